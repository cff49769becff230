#version 300 es
#include "common.glsl"
// Joint bilateral upsample: mask taps one mask texel apart are weighted by how close the camera
// colour at each tap is to the colour here, so mask edges snap to picture edges.
uniform sampler2D uMask;
uniform sampler2D uGuide;
uniform vec2 uTexel;   // one guide texel
uniform float uStep;   // one mask texel, in guide texels
uniform float uSigma;  // colour distance scale

void main() {
    vec3 centre = texture(uGuide, vUV).rgb;
    vec4 sum = vec4(0.0);
    float total = 0.0;
    for (int y = -1; y <= 1; y++) {
        for (int x = -1; x <= 1; x++) {
            vec2 uv = vUV + vec2(float(x), float(y)) * uTexel * uStep;
            vec3 d = texture(uGuide, uv).rgb - centre;
            float w = exp(-dot(d, d) / (2.0 * uSigma * uSigma));
            sum += texture(uMask, uv) * w;
            total += w;
        }
    }
    fragColor = sum / total;
}
