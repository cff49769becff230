package com.aldeto.screencheck.segmentation

import android.graphics.Bitmap
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.segmentation.Segmentation
import com.google.mlkit.vision.segmentation.Segmenter
import com.google.mlkit.vision.segmentation.selfie.SelfieSegmenterOptions
import com.google.mlkit.vision.segmentation.subject.SubjectSegmentation
import com.google.mlkit.vision.segmentation.subject.SubjectSegmenter
import com.google.mlkit.vision.segmentation.subject.SubjectSegmenterOptions
import com.aldeto.screencheck.core.KeptObjectMath
import com.aldeto.screencheck.core.Vec2
import java.nio.FloatBuffer
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger

/**
 * Owns the ML Kit segmenters and the current masks. Two independent, non-blocking loops:
 *
 *  - **Person loop** — Selfie segmentation whenever a frame is submitted and the previous one is done.
 *  - **Subject loop** — Subject segmentation only when needed (the Objects feature is on, or
 *    something is kept). The subject containing (or nearest to) the kept seed becomes the kept mask,
 *    and the seed is re-anchored on it.
 */
class Segmenters {
    private val selfie: Segmenter = Segmentation.getClient(
        SelfieSegmenterOptions.Builder().setDetectorMode(1).build()
    )

    private val subjects: SubjectSegmenter = SubjectSegmentation.getClient(
        SubjectSegmenterOptions.Builder()
            .enableForegroundConfidenceMask()
            .enableMultipleSubjects(
                SubjectSegmenterOptions.SubjectResultOptions.Builder().enableConfidenceMask().build()
            )
            .build()
    )

    @Volatile var person: MaskImage? = null; private set
    /** Foreground confidence of every subject in the shot, only while Objects is on. */
    @Volatile var objects: MaskImage? = null; private set
    /** Mask of the subject picked by the kept seed. */
    @Volatile var kept: MaskImage? = null; private set
    /** The kept object's anchor point, stored NORMALIZED (0..1) so it survives resolution changes. */
    @Volatile var keptSeed: Vec2? = null; private set
    @Volatile var lastError: String? = null; private set

    val isPersonBusy get() = personBusy.get()
    val isSubjectBusy get() = subjectBusy.get()

    private val personBusy = AtomicBoolean(false)
    private val subjectBusy = AtomicBoolean(false)
    private val versions = AtomicInteger(0)

    fun submitPerson(bitmap: Bitmap) {
        // Drops this frame while one is still in flight; the complete listener clears the flag
        // after success or failure.
        if (!personBusy.compareAndSet(false, true)) return
        val img = InputImage.fromBitmap(bitmap, 0)
        selfie.process(img)
            .addOnSuccessListener { m ->
                val bytes = toBytes(m.buffer.asFloatBuffer(), m.width * m.height)
                // One counter serves all masks, so each new mask's version is higher than any mask
                // built before it.
                person = MaskImage(m.width, m.height, bytes, versions.incrementAndGet())
            }
            .addOnFailureListener { lastError = it.message }
            .addOnCompleteListener { personBusy.set(false) }
    }

    fun submitSubjects(bitmap: Bitmap, wantObjects: Boolean) {
        // Run only when something downstream needs it (Objects on, or a kept seed to re-anchor).
        if (!wantObjects && keptSeed == null) return
        // Same drop-if-busy rule as the person loop, with a separate flag.
        if (!subjectBusy.compareAndSet(false, true)) return
        val w = bitmap.width; val h = bitmap.height
        subjects.process(InputImage.fromBitmap(bitmap, 0))
            .addOnSuccessListener { r ->
                if (wantObjects) {
                    // A null confidence mask leaves the previous objects mask in place.
                    r.foregroundConfidenceMask?.let { objects = MaskImage(w, h, toBytes(it, w * h), versions.incrementAndGet()) }
                } else objects = null
                // Promote the subject containing the normalized keptSeed (else the nearest one) to the kept mask.
                val seed = keptSeed ?: return@addOnSuccessListener
                // Seed is 0..1; at w=640, x=0.5 gives 320, and x=1.0 is clamped to 639.
                val px = (seed.x * w).toInt().coerceIn(0, w - 1)
                val py = (seed.y * h).toInt().coerceIn(0, h - 1)
                var pickBytes: ByteArray? = null
                var best = Double.MAX_VALUE
                for (s in r.subjects) {
                    val m = s.confidenceMask ?: continue
                    // Each subject is copied into a full-frame buffer at its offset; pixels
                    // falling outside the frame are skipped.
                    val b = ByteArray(w * h)
                    m.position(0)
                    for (y in 0 until s.height) for (x in 0 until s.width) {
                        val c = m.get()
                        val fx = s.startX + x; val fy = s.startY + y
                        if (fx in 0 until w && fy in 0 until h) b[fy*w+fx] = (c.coerceIn(0f,1f)*255f).toInt().toByte()
                    }
                    // Containing means the seed is inside the subject's box and its confidence
                    // there is at least 128 (about 0.5).
                    val containing = px in s.startX until s.startX + s.width &&
                        py in s.startY until s.startY + s.height && b[py*w+px].u() >= 128
                    val cx = s.startX + s.width / 2.0; val cy = s.startY + s.height / 2.0
                    // -1 beats any squared distance, which is never negative; because the test is
                    // strict, the first containing subject wins.
                    val d = if (containing) -1.0 else (cx - px)*(cx - px) + (cy - py)*(cy - py)
                    if (d < best) { best = d; pickBytes = b }
                }
                val chosen = pickBytes
                // No subject had a mask, so the kept mask is cleared but the seed stays for the
                // next pass.
                if (chosen == null) {
                    kept = null
                    return@addOnSuccessListener
                }
                kept = MaskImage(w, h, chosen, versions.incrementAndGet())
                // The seed is replaced only when anchor() returns a point, so it follows the
                // chosen mask.
                KeptObjectMath.anchor(chosen, w, h)?.let { keptSeed = Vec2(it.x, it.y) }
            }
            .addOnFailureListener { lastError = it.message }
            .addOnCompleteListener { subjectBusy.set(false) }
    }

    /**
     * Drop the old mask so none is shown for the new seed until a subject pass finishes.
     */
    fun keep(at: Vec2) { keptSeed = at; kept = null }
    fun clearKept() { keptSeed = null; kept = null }
    fun clearObjects() { objects = null }
    fun close() { selfie.close(); subjects.close() }

    /** Objects (when wanted) merged with the kept mask by per-pixel max when their sizes match. */
    fun extraMask(wantObjects: Boolean): MaskImage? {
        val a = if (wantObjects) objects else null
        val b = kept
        if (a == null) return b
        // If the sizes differ, the kept mask is dropped and only the objects mask is returned.
        if (b != null && b.width == a.width && b.height == a.height) {
            val bytes = ByteArray(a.bytes.size) { i -> maxOf(a.bytes[i].u(), b.bytes[i].u()).toByte() }
            // For example, versions 5 and 2 give 157, so a change in either input changes the
            // result.
            return MaskImage(a.width, a.height, bytes, a.version * 31 + b.version)
        }
        return a
    }

    private fun toBytes(buffer: FloatBuffer, count: Int): ByteArray {
        buffer.position(0)
        val out = ByteArray(count)
        for (i in out.indices) {
            val v = buffer.get().coerceIn(0f, 1f)
            // Rounds to the nearest byte, so 0.5 gives 128.
            out[i] = (v * 255f + 0.5f).toInt().toByte()
        }
        return out
    }

    /**
     * Byte is signed, so 200 would read as -56 without the mask.
     */
    private fun Byte.u(): Int = toInt() and 0xFF
}
