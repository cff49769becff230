/*
 * Builds each program from the shared "quad.vert" and a per-name fragment source under "shaders/"
 * in assets, caching expanded sources and built programs by name. release frees all cached
 * programs and clears that cache so later calls rebuild them; sources stay cached.
 */
package com.aldeto.screencheck.gl

import android.content.res.AssetManager

/** Loads shader sources from app assets and builds and caches programs from them. */
class ShaderLibrary(private val assets: AssetManager) {
    private val sources = HashMap<String, String>()
    private val programs = HashMap<String, Program>()

    // Inlines `#include "common.glsl"` lines with the shared source.
    private fun source(name: String): String = sources.getOrPut(name) {
        // Each name is read from assets once; the include match ignores only whitespace around the
        // line.
        assets.open("shaders/$name").bufferedReader().use { reader ->
            reader.readText().lineSequence().joinToString("\n") { line ->
                if (line.trim() == "#include \"common.glsl\"") source("common.glsl") else line
            }
        }
    }

    fun program(name: String): Program = programs.getOrPut(name) {
        Program(name, source("quad.vert"), source("$name.frag"))
    }

    fun release() {
        programs.values.forEach { it.release() }
        programs.clear()
    }

    companion object {
        /**
         * Fragment names without the ".frag" suffix, as program expects.
         */
        val ALL = listOf(
            "camera_oes",
            "copy",
            "mask_build",
            "temporal",
            "guided_upsample",
            "blur",
            "screen_weight",
            "screen_normalize",
            "plate",
            "panorama",
            "composite",
            "assist",
            "mix",
        )
    }
}
