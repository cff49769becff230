/*
 * Turns single taps on the preview into actions. Taps are ignored while touch is locked, and in
 * clean-feed mode a tap only toggles the chrome. Otherwise the tap offset is mapped, using the
 * view size and the working size, to a normalized source point; if no point comes back, the tap is
 * dropped. The current tap mode then decides whether to sample a key colour, keep an object, or
 * close the inspector. Both one-shot modes go back to NONE after use.
 */
package com.aldeto.screencheck.ui

import android.content.Context
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import com.aldeto.screencheck.core.PreviewSamplingMath
import com.aldeto.screencheck.core.SizeD
import com.aldeto.screencheck.core.Vec2
import com.aldeto.screencheck.engine.LivePrevisEngine
import com.aldeto.screencheck.session.ScreenCheckSession

internal class PrevisTapHandler(
    private val viewW: Double,
    private val viewH: Double,
    private val workingSize: SizeD,
    private val engine: LivePrevisEngine,
    private val touchLocked: MutableState<Boolean>,
    private val cleanFeed: MutableState<Boolean>,
    private val showChrome: MutableState<Boolean>,
    private val tapMode: MutableState<TapMode>,
    private val session: ScreenCheckSession,
    private val context: Context,
    private val sheet: MutableState<PrevisSheet>,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        detectTapGestures(onTap = { offset ->
            if (touchLocked.value) return@detectTapGestures
            if (cleanFeed.value) {
                showChrome.value = !showChrome.value
                return@detectTapGestures
            }
            val p = PreviewSamplingMath.sourceNormalizedPoint(
                offset.x.toDouble(),
                offset.y.toDouble(),
                SizeD(viewW, viewH),
                workingSize
            ) ?: return@detectTapGestures
            when (tapMode.value) {
                // The mode is reset inside the callback, so it stays SAMPLE until the engine
                // reports back. On success the colour is stored in the session settings; on
                // failure the error message is shown in a toast.
                TapMode.SAMPLE -> engine.sampleKeyColor(p) { r ->
                    r.onSuccess { c -> session.updateSettings { it.copy(sampledKeyColor = c) } }
                    r.onFailure { toast(context, it.message ?: "") }
                    tapMode.value = TapMode.NONE
                }
                TapMode.KEEP -> {
                    engine.keepObject(Vec2(p.x, p.y))
                    tapMode.value = TapMode.NONE
                }
                // With no mode armed, a tap only closes the inspector; any other open sheet stays
                // open.
                TapMode.NONE -> if (sheet.value == PrevisSheet.INSPECTOR) sheet.value =
                    PrevisSheet.NONE
            }
        })
    }
}
