@file:JvmName("ScreenCheckApplicationKt")

package com.aldeto.screencheck

import android.content.Context

/** Convenience accessor for the application graph from any Context (e.g. a Service). */
val Context.graph: AppGraph get() = (applicationContext as ScreenCheckApplication).graph
