// Stand-in for the on-device language model (no such model runs on this machine). Only the
// members SetReviewer calls are here; the model answers from the prompt's own measurements.
package com.google.mlkit.genai.prompt

import android.content.Context
import android.graphics.Bitmap
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray

/** Whether the model can run on this device: the values [GenerativeModel.checkStatus] returns. */
object FeatureStatus {
    const val DOWNLOADING = 2
    const val AVAILABLE = 3
}

/** The on-device language model. */
interface GenerativeModel {
    /** One of [FeatureStatus]. */
    suspend fun checkStatus(): Int

    /** The model's text reply to [prompt], with [image] attached when given. */
    suspend fun generateContent(prompt: String, image: Bitmap?): String
}

/** Hands out the device's model. */
object Generation {
    /** The stand-in is always available. */
    fun getClient(context: Context): GenerativeModel = StandInModel
}

/**
 * Reads the "Measurements:" block of the prompt and answers in the JSON shape the prompt asks for:
 * one priority per flagged check, readiness lowered by each flag's severity, and the light match
 * line as the lighting notes. It never looks at the image.
 */
private object StandInModel : GenerativeModel {
    private val flagged = Regex("""^- \[(.+?)] (.+?): (.*) Suggested fix: (.*)$""")

    override suspend fun checkStatus() = FeatureStatus.AVAILABLE

    override suspend fun generateContent(prompt: String, image: Bitmap?): String {
        val measurements = prompt.substringAfter("Measurements:\n").substringBefore("\n\n").lines()
        val flags = measurements.mapNotNull { flagged.matchEntire(it)?.destructured }
        val lightMatch = measurements.firstOrNull { it.startsWith("Light match:") }
        var readiness = 100
        return buildJsonObject {
            putJsonArray("priorities") {
                for ((severity, title, measurement, fix) in flags) {
                    val (priority, cost) = when (severity) {
                        "Advice" -> "Note for post" to 5
                        "Warning" -> "Before the take" to 15
                        else -> "Now" to 30
                    }
                    readiness -= cost
                    addJsonObject {
                        put("department", department(title))
                        put("priority", priority)
                        put("problem", "$title: $measurement")
                        put("fix", fix)
                    }
                }
            }
            put("verdict", if (flags.isEmpty()) "Nothing measured stands in the way of a clean composite."
                else "Not yet: ${flags.size} measured ${if (flags.size == 1) "problem" else "problems"} to fix before the take.")
            put("readiness", readiness.coerceAtLeast(0))
            put("lightingNotes", lightMatch?.removePrefix("Light match: ") ?: "No light match reading was measured.")
        }.toString()
    }

    private fun department(title: String): String {
        val t = title.lowercase()
        return when {
            "spill" in t || "light" in t || "clipping" in t || "exposed" in t || "uneven" in t -> "Lighting"
            "on the performer" in t -> "Wardrobe"
            "out of frame" in t -> "Art"
            "camera" in t || "grain" in t || "blur" in t || "soft" in t -> "Camera"
            else -> "VFX"
        }
    }
}
