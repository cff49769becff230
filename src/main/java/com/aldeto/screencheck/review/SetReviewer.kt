package com.aldeto.screencheck.review

import android.content.Context
import com.aldeto.screencheck.core.SetReviewPrompt
import com.google.mlkit.genai.prompt.FeatureStatus
import com.google.mlkit.genai.prompt.Generation
import kotlin.coroutines.cancellation.CancellationException

/**
 * The AI set review: a second opinion on the measured setup from the on-device language model.
 * Nothing leaves the device.
 */
class SetReviewer(private val context: Context) {
    /** Asks the model whether it can run now. */
    suspend fun availability(): ReviewAvailability {
        val model = Generation.getClient(context)
        return try {
            when (model.checkStatus()) {
                FeatureStatus.AVAILABLE -> ReviewAvailability.Available(model)
                FeatureStatus.DOWNLOADING ->
                    ReviewAvailability.Unavailable("The on-device model is still downloading. Try again in a few minutes.")
                else -> ReviewAvailability.Unavailable("This device has no on-device model for set review.")
            }
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            ReviewAvailability.Unavailable(SetReviewPrompt.message(error))
        }
    }

    /**
     * Sends the brief (and the composite when there is one) to the model and parses its reply.
     * An unusable reply is [ReviewOutcome.Failed]; a model error is [ReviewOutcome.Unavailable]
     * with a readable reason.
     */
    suspend fun review(request: SetReviewContext): ReviewOutcome {
        val image = request.composite
        val reply = try {
            request.availability.model.generateContent(SetReviewPrompt.prompt(request.brief, image != null), image)
        } catch (error: CancellationException) {
            // Leaving the sheet cancels the review; that is not a model failure.
            throw error
        } catch (error: Exception) {
            return ReviewOutcome.Unavailable(SetReviewPrompt.message(error))
        }
        return SetReviewPrompt.parse(reply)?.let { ReviewOutcome.Reviewed(it) } ?: ReviewOutcome.Failed
    }
}
