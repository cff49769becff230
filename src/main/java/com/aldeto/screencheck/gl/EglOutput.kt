package com.aldeto.screencheck.gl

import android.opengl.EGL14
import android.opengl.EGLConfig
import android.view.Surface

/**
 * A window surface (e.g. an external display's) on the engine's current EGL context, so the
 * engine's textures can be drawn to it directly. Create, draw and release on the GL thread.
 */
class EglOutput(surface: Surface) {
    private val display = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY)
    private val context = EGL14.eglGetCurrentContext()
    private val eglSurface = EGL14.eglCreateWindowSurface(display, contextConfig(), surface,
        intArrayOf(EGL14.EGL_NONE), 0)

    init {
        check(eglSurface != null && eglSurface != EGL14.EGL_NO_SURFACE) {
            "The output surface could not be wrapped (EGL error ${EGL14.eglGetError()})."
        }
    }

    /**
     * Runs [block] with this surface current and its size, shows the result, then makes the
     * engine's own surface current again.
     */
    fun draw(block: (width: Int, height: Int) -> Unit) {
        val draw = EGL14.eglGetCurrentSurface(EGL14.EGL_DRAW)
        val read = EGL14.eglGetCurrentSurface(EGL14.EGL_READ)
        if (!EGL14.eglMakeCurrent(display, eglSurface, eglSurface, context)) return
        val size = IntArray(2)
        EGL14.eglQuerySurface(display, eglSurface, EGL14.EGL_WIDTH, size, 0)
        EGL14.eglQuerySurface(display, eglSurface, EGL14.EGL_HEIGHT, size, 1)
        try {
            block(size[0], size[1])
            EGL14.eglSwapBuffers(display, eglSurface)
        } finally {
            EGL14.eglMakeCurrent(display, draw, read, context)
        }
    }

    /** Destroys the window surface; the surface it wraps stays its owner's. */
    fun release() {
        EGL14.eglDestroySurface(display, eglSurface)
    }

    // The window surface must use the context's own config to be made current with it.
    private fun contextConfig(): EGLConfig? {
        val id = IntArray(1)
        EGL14.eglQueryContext(display, context, EGL14.EGL_CONFIG_ID, id, 0)
        val configs = arrayOfNulls<EGLConfig>(1)
        val count = IntArray(1)
        EGL14.eglChooseConfig(display, intArrayOf(EGL14.EGL_CONFIG_ID, id[0], EGL14.EGL_NONE), 0,
            configs, 0, 1, count, 0)
        return configs[0]
    }
}
