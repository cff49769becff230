/*
 * Names the image from the current slate's scene plus wall-clock milliseconds, and does the write
 * on the IO dispatcher.
 */
package com.aldeto.screencheck.ui

import android.content.Context
import android.graphics.Bitmap
import androidx.compose.runtime.State
import com.aldeto.screencheck.core.SlateMetadata
import com.aldeto.screencheck.export.Exports
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Saves the bitmap to the gallery, then confirms with a toast. */
internal suspend fun saveScreenshot(context: Context, bmp: Bitmap, slate: State<SlateMetadata>) {
    withContext(Dispatchers.IO) {
        Exports.saveToGallery(
            context,
            bmp,
            "ScreenCheck-SC${slate.value.scene}-${System.currentTimeMillis()}"
        )
    }
    // Reached only when the save returns without throwing, and it runs back on the caller's
    // dispatcher.
    toast(context, "Saved to Pictures › Screen Check")
}
