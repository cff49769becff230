#version 300 es
#include "common.glsl"
// Builds the mask grid: r = subject (person or extra mask), g = near (closer than the screen plane
// by more than the margin), b = far (at or behind that line), a = 1 where depth was trusted.
uniform sampler2D uPerson;
uniform sampler2D uExtra;
uniform sampler2D uDepth;
uniform sampler2D uConfidence;
uniform mat3 uPersonUV;
uniform mat3 uExtraUV;
uniform mat3 uDepthUV;
uniform ivec2 uMaskSize;
uniform vec3 uRayX;
uniform vec3 uRayY;
uniform vec4 uPlane;   // camera-space normal, distance (ScreenPlane)
uniform vec4 uParams;  // x = margin (m), y = feather (m), z = depth present, w = confidence gate

void main() {
    float subject = max(texture(uPerson, transformUV(uPersonUV, vUV)).r,
                        texture(uExtra, transformUV(uExtraUV, vUV)).r);
    float near = 0.0;
    float far = 0.0;
    float trusted = 0.0;
    if (uParams.z > 0.5) {
        vec2 depthUV = transformUV(uDepthUV, vUV);
        float depth = texture(uDepth, depthUV).r;
        // The gate keeps confidence of 128/255 and up, as depth calibration does.
        bool confident = uParams.w < 0.5 || texture(uConfidence, depthUV).r >= 0.5;
        // CameraRayMapping.ray for this texel; its z is -1, so plane hits are z depths like the map's.
        vec3 pixel = vec3(vUV * vec2(uMaskSize), 1.0);
        vec3 ray = vec3(dot(uRayX, pixel), dot(uRayY, pixel), -1.0);
        float facing = dot(uPlane.xyz, ray);
        // As ScreenPlane.depth: rays that do not meet the plane get no screen depth.
        if (depth > 0.0 && confident && facing > 1e-4) {
            float edge = uPlane.w / facing - uParams.x;
            near = 1.0 - smoothstepGuarded(edge - uParams.y, edge, depth);
            far = 1.0 - near;
            trusted = 1.0;
        }
    }
    fragColor = vec4(subject, near, far, trusted);
}
