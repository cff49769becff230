/*
 * Tests how SetReviewer turns an engine state with two flagged key-check issues into a review, and
 * how it reports a reply it cannot use or a model that throws. request builds a SetReviewContext
 * from the reviewer's own availability, with a stubbed GenerativeModel in its place when one is
 * given. model wraps a lambda as that stub: checkStatus reports the feature as available, and each
 * prompt is answered with the lambda's result.
 */
package com.aldeto.screencheck.review

import android.app.Application
import android.graphics.Bitmap
import androidx.test.core.app.ApplicationProvider
import com.aldeto.screencheck.core.KeyCheckIssue
import com.aldeto.screencheck.core.KeyCheckIssueKind
import com.aldeto.screencheck.core.KeyCheckSeverity
import com.aldeto.screencheck.core.LivePrevisSettings
import com.aldeto.screencheck.core.SetReviewPrompt
import com.aldeto.screencheck.engine.EngineState
import com.google.mlkit.genai.prompt.FeatureStatus
import com.google.mlkit.genai.prompt.GenerativeModel
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class SetReviewerTest {
    /** Built as AppGraph builds it. */
    private val reviewer = SetReviewer(ApplicationProvider.getApplicationContext())

    /**
     * A critical spill issue, with the title, detail and fix that the review is checked against.
     */
    private val spill = KeyCheckIssue(
        KeyCheckIssueKind.SPILL_ON_TALENT, KeyCheckSeverity.CRITICAL, "Green spill on the performer",
        "34% of the subject has a green cast.", "Move the performer further from the screen.",
    )
    private val wardrobe = KeyCheckIssue(
        KeyCheckIssueKind.SCREEN_WARDROBE, KeyCheckSeverity.WARNING, "Green on the performer",
        "5% of the subject is the same colour as the screen.", "Change the costume.",
    )

    /**
     * The cast fails the test with ClassCastException if the reviewer reports no usable model.
     * runBlocking is needed because availability suspends.
     */
    private fun request(model: GenerativeModel? = null) = runBlocking {
        val available = reviewer.availability() as ReviewAvailability.Available
        SetReviewContext(
            if (model == null) available else ReviewAvailability.Available(model),
            EngineState(coverage = 0.42, issues = listOf(spill, wardrobe)),
            LivePrevisSettings(),
            "Chroma and person segmentation",
        )
    }

    @Test
    fun reviewOfTwoFlaggedIssuesComesBackWithPrioritiesDrawnFromThem() = runBlocking {
        val outcome = reviewer.review(request())

        val review = (outcome as ReviewOutcome.Reviewed).review
        assertTrue(review.verdict.isNotBlank())
        // The critical spill issue is expected first, as Lighting to fix now, and the wardrobe
        // warning second, as Wardrobe to fix before the take.
        assertEquals(
            listOf("Lighting" to "Now", "Wardrobe" to "Before the take"),
            review.priorities.map { it.department to it.priority },
        )
        assertTrue(review.priorities[0].problem.startsWith(spill.title))
        assertEquals(wardrobe.fix, review.priorities[1].fix)
    }

    @Test
    fun unusableReplyFailsAndAModelErrorIsUnavailableWithItsMessage() = runBlocking {
        // Plain prose with no usable structure is expected to give Failed rather than a review.
        val prose = model { "I think the setup looks fine." }
        assertEquals(ReviewOutcome.Failed, reviewer.review(request(prose)))

        val error = IllegalStateException("Model is busy, quota exceeded")
        // An exception thrown by generateContent is expected to become Unavailable, carrying the
        // message SetReviewPrompt derives from it.
        val outcome = reviewer.review(request(model { throw error }))
        assertEquals(ReviewOutcome.Unavailable(SetReviewPrompt.message(error)), outcome)
    }

    private fun model(reply: (String) -> String) = object : GenerativeModel {
        override suspend fun checkStatus() = FeatureStatus.AVAILABLE
        override suspend fun generateContent(prompt: String, image: Bitmap?) = reply(prompt)
    }
}
