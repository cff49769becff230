// Stand-in for ML Kit (not served by any registry here): only the members this app calls.
package com.google.mlkit.vision.common

import android.graphics.Bitmap

/** An image handed to a detector, with its clockwise [rotationDegrees]. */
class InputImage private constructor(val bitmap: Bitmap, val rotationDegrees: Int) {
    val width: Int get() = bitmap.width
    val height: Int get() = bitmap.height

    companion object {
        @JvmStatic fun fromBitmap(bitmap: Bitmap, rotationDegrees: Int): InputImage = InputImage(bitmap, rotationDegrees)
    }
}
