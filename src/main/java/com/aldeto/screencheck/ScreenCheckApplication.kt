package com.aldeto.screencheck

import android.app.Application
import android.content.Context

class ScreenCheckApplication : Application() {
    /**
     * Only the application assigns this.
     */
    lateinit var graph: AppGraph
        private set

    override fun onCreate() {
        super.onCreate()
        // Reading graph before this line throws UninitializedPropertyAccessException.
        graph = AppGraph(this)
    }
}

/** Convenience accessor for the application graph from any Context (e.g. a Service). */
val Context.graph: AppGraph get() = (applicationContext as ScreenCheckApplication).graph
