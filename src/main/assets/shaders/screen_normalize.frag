#version 300 es
#include "common.glsl"
// Local screen colour: the fine map where it has screen pixels, else the coarse map, else the
// fallback (sampled or default key colour).
uniform sampler2D uFine;
uniform sampler2D uCoarse;
uniform vec4 uFallback;

void main() {
    vec4 fine = texture(uFine, vUV);
    vec4 coarse = texture(uCoarse, vUV);
    vec3 color = uFallback.rgb;
    color = mix(color, coarse.rgb / max(coarse.a, 1e-4), smoothstepGuarded(0.0, 0.05, coarse.a));
    color = mix(color, fine.rgb / max(fine.a, 1e-4), smoothstepGuarded(0.0, 0.05, fine.a));
    fragColor = vec4(color, 1.0);
}
