#version 300 es
#extension GL_OES_EGL_image_external_essl3 : require
#include "common.glsl"
// The camera (or video) stream, sampled through its SurfaceTexture transform.
uniform samplerExternalOES uCamera;
uniform mat4 uTexMatrix;

void main() {
    vec2 uv = (uTexMatrix * vec4(vUV, 0.0, 1.0)).xy;
    fragColor = vec4(texture(uCamera, uv).rgb, 1.0);
}
