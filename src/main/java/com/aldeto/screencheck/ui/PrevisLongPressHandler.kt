/*
 * Lets a long press release touch lock by setting the shared lock flag to false.
 */
package com.aldeto.screencheck.ui

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

internal class PrevisLongPressHandler(
    private val touchLocked: MutableState<Boolean>,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        // Only a long-press callback is given, so ordinary taps change nothing here.
        detectTapGestures(onLongPress = { touchLocked.value = false })
    }
}
