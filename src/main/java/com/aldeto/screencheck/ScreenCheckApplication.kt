package com.aldeto.screencheck

import android.app.Application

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
