#version 300 es
#include "common.glsl"
// Copies a texture through a UV transform; outside the source (letterbox bars) is black.
uniform sampler2D uSource;
uniform mat3 uUVTransform;

void main() {
    vec2 uv = transformUV(uUVTransform, vUV);
    if (any(lessThan(uv, vec2(0.0))) || any(greaterThan(uv, vec2(1.0)))) {
        fragColor = vec4(0.0, 0.0, 0.0, 1.0);
    } else {
        fragColor = texture(uSource, uv);
    }
}
