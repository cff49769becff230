// Shared by every fragment shader, inlined by ShaderLibrary after the #version line.
precision highp float;

in vec2 vUV;
out vec4 fragColor;

// Rec. 709 luma of an encoded colour, as the CPU checks compute it.
float luma(vec3 c) {
    return dot(c, vec3(0.2126, 0.7152, 0.0722));
}

// Applies a column-major 3×3 UV transform; the divide lets it carry a perspective homography.
vec2 transformUV(mat3 m, vec2 uv) {
    vec3 p = m * vec3(uv, 1.0);
    return p.xy / p.z;
}

// A smoothstep whose edges may meet: the gap is floored so the result stays a step.
float smoothstepGuarded(float edge0, float edge1, float x) {
    float t = clamp((x - edge0) / max(1e-6, edge1 - edge0), 0.0, 1.0);
    return t * t * (3.0 - 2.0 * t);
}

// Key channel minus the strongest other channel: green against red/blue, or blue against red/green.
float keyLead(vec3 c, bool blueKey) {
    return blueKey ? c.b - max(c.r, c.g) : c.g - max(c.r, c.b);
}
