package com.aldeto.screencheck.review

import com.aldeto.screencheck.core.SetReview

/** How one set review ended. */
sealed interface ReviewOutcome {
    /** The model's reply parsed into a [review]. */
    data class Reviewed(val review: SetReview) : ReviewOutcome

    /** The model could not run; [reason] says why in the crew's words. */
    data class Unavailable(val reason: String) : ReviewOutcome

    /** The model answered, but nothing usable could be read from the reply. */
    data object Failed : ReviewOutcome
}
