/*
 * Exercises SetReviewPrompt.parse on model replies. A good reply is normalised, the same reply
 * wrapped in prose and a fenced block parses identically, and malformed replies come back as null.
 */
package com.aldeto.screencheck.core

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class SetReviewPromptTest {
    private val reply = """
        {"verdict": "Close, fix the spill", "readiness": 140, "mood": "calm",
         "priorities": [
           {"department": " camera ", "priority": "now", "problem": "Spill on the shoulders", "fix": "Flag the screen light."},
           {"department": "Catering", "priority": "whenever", "problem": "Hot spot left", "fix": "Feather it."},
           {"department": "Art", "priority": "Now", "problem": "  ", "fix": "Nothing"}],
         "lightingNotes": "Key is warmer than the plate."}
    """.trimIndent()

    @Test
    fun goodReplyIsNormalised() {
        val review = SetReviewPrompt.parse(reply)!!
        // The readiness of 140 in the reply is clamped down to 100.
        assertEquals(100, review.readiness)
        assertEquals("Close, fix the spill", review.verdict)
        // Labels are matched loosely, unknown ones fall back, blank problems are dropped.
        assertEquals(
            listOf("Camera" to "Now", "VFX" to "Before the take"),
            review.priorities.map { it.department to it.priority },
        )
    }

    @Test
    fun fencedReplyParsesLikeABareOne() {
        // The text before and after the fence is ignored, so both parses yield equal reviews.
        assertEquals(SetReviewPrompt.parse(reply), SetReviewPrompt.parse("Here is the review:\n```json\n$reply\n```\nGood luck!"))
    }

    @Test
    fun brokenRepliesGiveNull() {
        // Dropping the last character leaves the object unclosed. The next three replies fail on a
        // string readiness, a missing verdict, and a reply with no JSON at all.
        assertNull(SetReviewPrompt.parse(reply.dropLast(1)))
        assertNull(SetReviewPrompt.parse("{\"verdict\": \"ok\", \"readiness\": \"high\"}"))
        assertNull(SetReviewPrompt.parse("{\"readiness\": 70}"))
        assertNull(SetReviewPrompt.parse("I can't review this frame."))
    }
}
