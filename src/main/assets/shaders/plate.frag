#version 300 es
#include "common.glsl"
// The background plate placed by PlatePlacement's homography. uLook: x = brightness (-0.5..0.5,
// ±100%), y = saturation (1 = unchanged).
uniform sampler2D uPlate;
uniform mat3 uPlateUV;
uniform vec4 uLook;

void main() {
    vec3 c = texture(uPlate, transformUV(uPlateUV, vUV)).rgb;
    c = mix(vec3(luma(c)), c, uLook.y) * (1.0 + 2.0 * uLook.x);
    fragColor = vec4(clamp(c, 0.0, 1.0), 1.0);
}
