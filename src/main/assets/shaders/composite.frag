#version 300 es
#include "common.glsl"
// Keys the camera over the background and returns the view asked for by uLook.x:
// 0 composite, 1 matte, 2 camera, 3 masks (subject red, near green, far blue), 4 false colour.
// The key follows core's CPU maths: ChromaKeyMath, AdaptiveKeyMath and CleanPlateMath.
uniform sampler2D uCamera;
uniform sampler2D uBackground;
uniform sampler2D uWrap;
uniform sampler2D uMasks;
uniform sampler2D uScreenMap;
uniform sampler2D uPlate;
uniform vec4 uKey;        // strength, softness, despill, blue key
uniform vec4 uSample;     // sampled key colour; w = 1 when sampled
uniform vec4 uRouting;    // smart mode, protect people, depth protect, screen extension
uniform vec4 uLook;       // inspection, light wrap, colour match, smart props
uniform vec4 uAverage;    // plate average colour
uniform vec4 uAdaptive;   // on, gain, black clip
uniform vec4 uDifference; // on, tolerance, feather, shadow removal
uniform vec4 uGrain;      // amount, seed

// FalseColorScale's bands: lower bound in IRE and colour.
const float BAND_LOWER[10] = float[10](0.0, 2.5, 10.0, 22.0, 38.0, 48.0, 58.0, 70.0, 90.0, 98.0);
const vec3 BAND_COLOR[10] = vec3[10](
    vec3(0.55, 0.0, 0.75), vec3(0.0, 0.15, 0.70), vec3(0.0, 0.40, 0.85), vec3(0.0, 0.65, 0.85),
    vec3(0.0, 0.88, 0.35), vec3(0.55, 0.55, 0.55), vec3(1.0, 0.55, 0.70), vec3(0.85, 0.85, 0.85),
    vec3(1.0, 0.88, 0.0), vec3(1.0, 0.0, 0.0));

float brightest(vec3 c) {
    return max(c.r, max(c.g, c.b));
}

// ChromaKeyMath.output's matte: 1 where the pixel is screen.
float chromaMatte(vec3 c) {
    float softness = max(0.025, uKey.y);
    if (uSample.w > 0.5) {
        vec3 pixel = c / max(0.001, brightest(c));
        vec3 sampled = uSample.rgb / max(0.001, brightest(uSample.rgb));
        float tolerance = 0.055 + uKey.x * 0.28;
        return 1.0 - smoothstep(tolerance, tolerance + softness, distance(pixel, sampled));
    }
    float dominance = keyLead(c, uKey.w > 0.5) / max(0.001, brightest(c));
    float low = 0.24 - uKey.x * 0.20;
    return smoothstep(low, low + softness, dominance);
}

// AdaptiveKeyMath.alpha against the local screen colour.
float adaptiveAlpha(vec3 c, vec3 screen) {
    bool blue = uKey.w > 0.5;
    float ratio = keyLead(c, blue) / max(0.02, keyLead(screen, blue));
    return clamp((1.0 - uAdaptive.y * ratio - uAdaptive.z) / (1.0 - uAdaptive.z), 0.0, 1.0);
}

// CleanPlateMath.alpha: 1 where the pixel differs from the clean plate.
float differenceAlpha(vec3 c, vec3 plate) {
    float pixelLuma = luma(c);
    float plateLuma = luma(plate);
    float chroma = length(c / max(0.02, brightest(c)) - plate / max(0.02, brightest(plate)));
    float signal = smoothstepGuarded(0.03, 0.12, max(pixelLuma, plateLuma));
    float darkPenalty = pixelLuma < plateLuma ? 1.0 - clamp(uDifference.w, 0.0, 1.0) * 0.85 : 1.0;
    float difference = 0.75 * chroma * signal + abs(pixelLuma - plateLuma) * darkPenalty;
    return smoothstepGuarded(uDifference.y, uDifference.y + uDifference.z, difference);
}

void main() {
    vec3 camera = texture(uCamera, vUV).rgb;
    vec4 masks = texture(uMasks, vUV);
    bool blue = uKey.w > 0.5;
    vec3 background = texture(uBackground, vUV).rgb;
    // Grain on the plate so it sits with the camera's noise; the seed changes every frame.
    if (uGrain.x > 0.0) {
        float noise = fract(sin(dot(gl_FragCoord.xy + uGrain.y, vec2(12.9898, 78.233))) * 43758.5453) - 0.5;
        background = clamp(background + noise * uGrain.x * 0.12, 0.0, 1.0);
    }

    // Key alpha (1 = foreground) and the premultiplied foreground colour.
    float alpha;
    vec3 foreground;
    if (uDifference.x > 0.5) {
        alpha = differenceAlpha(camera, texture(uPlate, vUV).rgb);
        foreground = camera * alpha;
    } else if (uRouting.x > 0.5) {
        alpha = masks.r;
        foreground = camera * alpha;
    } else if (uAdaptive.x > 0.5) {
        vec3 screen = texture(uScreenMap, vUV).rgb;
        alpha = adaptiveAlpha(camera, screen);
        if (uRouting.w > 0.5) alpha = min(alpha, 1.0 - masks.b);
        // AdaptiveKeyMath.composite: the screen's share is taken out of the pixel.
        float amount = smoothstep(0.0, 1.0, clamp(alpha / 0.06, 0.0, 1.0));
        foreground = max(camera - screen * (1.0 - alpha), 0.0) * amount;
    } else {
        alpha = 1.0 - chromaMatte(camera);
        if (uRouting.w > 0.5) alpha = min(alpha, 1.0 - masks.b);
        // ChromaKeyMath's despill: key excess over a 0.02 margin, a quarter given to each channel.
        float key = blue ? camera.b : camera.g;
        float other = blue ? max(camera.r, camera.g) : max(camera.r, camera.b);
        float spill = max(0.0, key - (other + 0.02)) * uKey.z;
        vec3 despilled = camera + spill * 0.25;
        if (blue) despilled.b -= spill; else despilled.g -= spill;
        foreground = clamp(despilled, 0.0, 1.0) * alpha;
    }

    // Protected people and near props stay, whatever the key said.
    float protect = 0.0;
    if (uRouting.y > 0.5) protect = max(protect, masks.r);
    if (uRouting.z > 0.5 || uLook.w > 0.5) protect = max(protect, masks.g);
    float matte = max(alpha, protect);
    foreground += camera * (matte - alpha);

    // Light wrap: the blurred plate bleeds onto the subject's soft edge.
    float edge = 4.0 * matte * (1.0 - matte);
    foreground += texture(uWrap, vUV).rgb * uLook.y * edge * matte;
    // Colour match tints the subject toward the plate's average colour (30% at full).
    vec3 tint = clamp(uAverage.rgb / max(0.02, luma(uAverage.rgb)), 0.0, 2.0);
    foreground *= mix(vec3(1.0), tint, uLook.z * 0.3);

    vec3 composite = clamp(foreground + background * (1.0 - matte), 0.0, 1.0);
    int view = int(uLook.x + 0.5);
    vec3 color = composite;
    if (view == 1) {
        color = vec3(matte);
    } else if (view == 2) {
        color = camera;
    } else if (view == 3) {
        color = masks.rgb;
    } else if (view == 4) {
        float ire = clamp(luma(camera) * 100.0, 0.0, 100.0);
        color = BAND_COLOR[0];
        for (int i = 1; i < 10; i++) {
            if (ire >= BAND_LOWER[i]) color = BAND_COLOR[i];
        }
    }
    fragColor = vec4(color, 1.0);
}
