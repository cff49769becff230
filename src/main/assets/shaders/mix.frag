#version 300 es
#include "common.glsl"
// Moves A toward B by uT: the clean plate's running mean.
uniform sampler2D uA;
uniform sampler2D uB;
uniform float uT;

void main() {
    fragColor = mix(texture(uA, vUV), texture(uB, vUV), uT);
}
