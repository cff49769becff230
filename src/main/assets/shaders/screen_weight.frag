#version 300 es
#include "common.glsl"
// Screen colour weighted by how surely the pixel is bare screen, premultiplied so that blurring
// and dividing by alpha averages only screen pixels. uParams: x = blue key, y..z = the key lead
// over which a pixel becomes screen. Protected subjects (mask red) never count as screen.
uniform sampler2D uCamera;
uniform sampler2D uMasks;
uniform vec4 uParams;

void main() {
    vec3 c = texture(uCamera, vUV).rgb;
    float lead = keyLead(c, uParams.x > 0.5);
    float weight = smoothstepGuarded(uParams.y, uParams.z, lead) * (1.0 - texture(uMasks, vUV).r);
    fragColor = vec4(c * weight, weight);
}
