package com.aldeto.screencheck.review

import com.google.mlkit.genai.prompt.GenerativeModel

/** Whether the on-device model can review a setup on this device now. */
sealed interface ReviewAvailability {
    /** The model is ready; a review runs on this [model]. */
    data class Available(val model: GenerativeModel) : ReviewAvailability

    /** No review can run; [reason] is shown in its place. */
    data class Unavailable(val reason: String) : ReviewAvailability
}
