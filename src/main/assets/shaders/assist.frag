#version 300 es
#include "common.glsl"
// Zebras and focus peaking over the displayed image, both judged on the camera picture.
// uParams: x = zebra level (luma, 0 = off), y = peaking gain (0 = off), z = peaking threshold,
// w = stripe width in pixels.
uniform sampler2D uDisplay;
uniform sampler2D uCamera;
uniform vec2 uTexel;
uniform vec4 uParams;

void main() {
    vec3 c = texture(uDisplay, vUV).rgb;
    float centre = luma(texture(uCamera, vUV).rgb);
    if (uParams.x > 0.0 && centre >= uParams.x) {
        float stripe = mod(gl_FragCoord.x + gl_FragCoord.y, uParams.w * 2.0) < uParams.w ? 1.0 : 0.0;
        c = mix(c, vec3(stripe), 0.6);
    }
    if (uParams.y > 0.0) {
        float laplacian = 4.0 * centre
            - luma(texture(uCamera, vUV + vec2(uTexel.x, 0.0)).rgb)
            - luma(texture(uCamera, vUV - vec2(uTexel.x, 0.0)).rgb)
            - luma(texture(uCamera, vUV + vec2(0.0, uTexel.y)).rgb)
            - luma(texture(uCamera, vUV - vec2(0.0, uTexel.y)).rgb);
        float edge = abs(laplacian) * uParams.y;
        c = mix(c, vec3(1.0, 0.15, 0.1), smoothstepGuarded(uParams.z, uParams.z * 2.0, edge));
    }
    fragColor = vec4(c, 1.0);
}
