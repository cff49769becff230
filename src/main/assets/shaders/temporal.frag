#version 300 es
#include "common.glsl"
// Blends this frame with the last one to calm flicker. uParams: x = weight of the previous frame,
// y..z = the change over which that weight fades to zero, so moving edges follow at once.
uniform sampler2D uCurrent;
uniform sampler2D uPrevious;
uniform vec4 uParams;

void main() {
    vec4 current = texture(uCurrent, vUV);
    vec4 previous = texture(uPrevious, vUV);
    vec4 change = abs(current - previous);
    float difference = max(max(change.r, change.g), max(change.b, change.a));
    float weight = uParams.x * (1.0 - smoothstepGuarded(uParams.y, uParams.z, difference));
    fragColor = mix(current, previous, weight);
}
