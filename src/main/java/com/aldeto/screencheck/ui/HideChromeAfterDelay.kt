/*
 * Waits two seconds, then hides the chrome unless cancelled first.
 */
package com.aldeto.screencheck.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

internal suspend fun hideChromeAfterDelay(showChrome: MutableState<Boolean>) {
    delay(2_000)
    showChrome.value = false
}
