#version 300 es
// Full-viewport quad; Quad supplies the position at location 0 and the UV at location 1.
layout(location = 0) in vec2 aPosition;
layout(location = 1) in vec2 aUV;
out vec2 vUV;

void main() {
    vUV = aUV;
    gl_Position = vec4(aPosition, 0.0, 1.0);
}
