/*
 * Builds the text prompt for a pre-take setup review, turns the model's JSON reply into a
 * cleaned-up SetReview, and maps failures to crew-facing messages. A caller sends prompt(brief,
 * withImage), then passes the reply text to parse, or any thrown error to message. The departments
 * and priorities lists serve two roles. They are written into the schema text the model is asked
 * to follow, and parse uses them to snap returned labels back onto the same spellings, so the
 * prompt and the parser stay in step from one source.
 */
package com.aldeto.screencheck.core

/**
 * The pre-take VFX review's prompt and its structured reply, kept in one place so the screen only
 * renders parsed fields, never a raw response.
 */
internal object SetReviewPrompt {

    /**
     * Matched case-insensitively after trimming in parse; an unmatched label becomes the literal
     * "VFX" there, so renaming that entry here would leave the fallback outside this list.
     */
    val departments = listOf("Lighting", "Camera", "Art", "Wardrobe", "Performance", "VFX")
    /**
     * Same matching as departments; the fallback in parse is the literal "Before the take", which
     * must stay spelled as in this list.
     */
    val priorities = listOf("Now", "Before the take", "Note for post")

    /**
     * trimIndent strips the common leading indentation, so the source indentation never reaches
     * the model.
     */
    val instructions = """
        You are an experienced VFX supervisor and gaffer checking a green-screen or virtual production setup through an on-set previs app, before the take.
        Rules:
        1. The measurements are accurate. Never contradict or invent a number.
        2. Only report a problem if it is in the measurements or you can clearly see it in an attached image. With no image, do not guess about wardrobe, hair, props, reflections or set dressing.
        3. Lines marked "Info" are context, not problems.
        4. Prioritise what would ruin the composite or cost time in post, then quick wins.
        5. Fixes must be physically correct: spill is reduced by moving the performer further from the screen, flagging screen light off the performer, or adding a back light; warming a light needs CTO, cooling needs CTB.
        6. Be specific, use crew language, keep every item short.
        If images are attached, also check what measurements can't see: screen-coloured wardrobe or props, reflective surfaces, hair against the screen, light direction and contrast versus the background plate, and eyelines.
    """.trimIndent()

    /**
     * Interpolates departments and priorities when the object initialises, so it must stay
     * declared after them; moved above, it would read them before they are set and fail.
     */
    val schema = """
        Reply with JSON only, no prose and no code fences, in exactly this shape:
        {"verdict": "<one line: will this composite convincingly?>",
         "readiness": <integer 0-100>,
         "priorities": [{"department": "<one of ${departments.joinToString(", ")}>",
                         "priority": "<one of ${priorities.joinToString(", ")}>",
                         "problem": "<one short sentence>",
                         "fix": "<one or two short sentences>"}],
         "lightingNotes": "<one or two sentences on how the performer's light matches the plate>"}
        Give 1 to 5 priorities, most important first.
    """.trimIndent()

    /** The instructions plus the brief: what the app measured, and whether a comp image follows. */
    fun prompt(brief: SetReviewBrief, withImage: Boolean): String = buildString {
        // Order is fixed: rules, the task, the optional image note, the measured facts, then the
        // reply shape last.
        append(instructions).append("\n\n")
        append("Review this setup and give the crew a prioritised fix list.\n\n")
        // Only announces an image; attaching it is up to the caller, and passing true without one
        // tells the model about a composite it cannot see.
        if (withImage) append("The attached image is the live composite over the background plate.\n\n")
        append("Measurements:\n").append(brief.facts).append("\n\n")
        append(schema)
    }

    /**
     * Extracts, validates and normalises a model reply into a [SetReview], or null if there is
     * nothing usable. Unknown departments and priorities fall back to "VFX" and "Before the take"
     * rather than failing the whole review over a label.
     */
    fun parse(reply: String): SetReview? {
        // Slices from the first '{' to the last '}', so surrounding prose or code fences are
        // dropped; a reply such as "} {" gives start 2 and end 0 and returns null.
        val start = reply.indexOf('{')
        val end = reply.lastIndexOf('}')
        if (start < 0 || end <= start) return null
        val candidate = reply.substring(start, end + 1)
        // A decode failure becomes null instead of throwing, so a malformed reply reads as no
        // review.
        val raw = runCatching {
            SCJson.decodeFromString(SetReview.serializer(), candidate)
        }.getOrNull() ?: return null

        // Readiness is clamped, so 140 becomes 100 and -5 becomes 0. Blank problems are removed
        // before keeping five, so seven items with two blank leave five. A label " now " maps to
        // "Now", and "Sound" maps to "VFX".
        val review = raw.copy(
            readiness = raw.readiness.coerceIn(0, 100),
            priorities = raw.priorities
                .filter { it.problem.isNotBlank() }
                .take(5)
                .map { item ->
                    item.copy(
                        department = departments.firstOrNull { it.equals(item.department.trim(), ignoreCase = true) } ?: "VFX",
                        priority = priorities.firstOrNull { it.equals(item.priority.trim(), ignoreCase = true) } ?: "Before the take",
                    )
                },
        )
        // A reply carrying only readiness or lighting notes counts as nothing usable.
        if (review.verdict.isBlank() && review.priorities.isEmpty()) return null
        return review
    }

    /** A readable message for the specific failure, instead of the raw error. */
    fun message(error: Throwable): String {
        // Combines the error's string form, which includes its class name, with its message and
        // lowercases both, so keywords match in either. Branches are checked in order and the
        // first hit wins, so "blocked: too many tokens" gets the declined message.
        val text = "$error ${error.message.orEmpty()}".lowercase()
        return when {
            "safety" in text || "blocked" in text || "refus" in text ->
                "The on-device model declined to review this frame. Try again, or go by the measured checks above."
            "context" in text || "too long" in text || "token" in text ->
                "There was too much to review at once. Resolve a few of the flagged items and try again."
            "download" in text || "not ready" in text || "unavailable" in text ->
                "The on-device model is still downloading. Try again in a few minutes."
            "quota" in text || "busy" in text || "background" in text ->
                "The on-device model is busy. Try again in a moment."
            else ->
                "The on-device model couldn't complete a review on this device right now. The measured checks above still apply."
        }
    }
}
