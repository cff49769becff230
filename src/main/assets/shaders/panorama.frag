#version 300 es
#include "common.glsl"
// An equirectangular plate seen along each pixel's camera ray, turned by the camera motion
// (uRot, column-major camera-to-reference rotation). uParams: x = yaw, y = pitch (radians),
// z = zoom. uLook as in plate.frag.
uniform sampler2D uPano;
uniform vec3 uRayX;
uniform vec3 uRayY;
uniform mat3 uRot;
uniform vec4 uParams;
uniform vec4 uLook;

const float PI = 3.14159265;

void main() {
    vec3 pixel = vec3(gl_FragCoord.xy, 1.0);
    float zoom = max(uParams.z, 0.01);
    vec3 dir = normalize(vec3(dot(uRayX, pixel) / zoom, dot(uRayY, pixel) / zoom, -1.0));
    float cp = cos(uParams.y);
    float sp = sin(uParams.y);
    dir = vec3(dir.x, cp * dir.y - sp * dir.z, sp * dir.y + cp * dir.z);
    float cy = cos(uParams.x);
    float sy = sin(uParams.x);
    dir = vec3(cy * dir.x + sy * dir.z, dir.y, -sy * dir.x + cy * dir.z);
    dir = uRot * dir;
    // Longitude 0 straight ahead (-z); the plate's top row (v = 0) is straight up.
    float longitude = atan(dir.x, -dir.z);
    float latitude = asin(clamp(dir.y, -1.0, 1.0));
    vec2 uv = vec2(0.5 + longitude / (2.0 * PI), 0.5 - latitude / PI);
    vec3 c = texture(uPano, uv).rgb;
    c = mix(vec3(luma(c)), c, uLook.y) * (1.0 + 2.0 * uLook.x);
    fragColor = vec4(clamp(c, 0.0, 1.0), 1.0);
}
