#version 300 es
#include "common.glsl"
// One pass of a separable Gaussian; uDirection is one texel along the pass, uSigma in texels.
uniform sampler2D uSource;
uniform vec2 uDirection;
uniform float uSigma;

void main() {
    float sigma = max(uSigma, 0.01);
    // Three sigmas hold 99.7% of the weight; the cap bounds the cost of a large sigma.
    int radius = min(int(ceil(sigma * 3.0)), 24);
    vec4 sum = vec4(0.0);
    float total = 0.0;
    for (int i = -radius; i <= radius; i++) {
        float w = exp(-float(i * i) / (2.0 * sigma * sigma));
        sum += texture(uSource, vUV + uDirection * float(i)) * w;
        total += w;
    }
    fragColor = sum / total;
}
