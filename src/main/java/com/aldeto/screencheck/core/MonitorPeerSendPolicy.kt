/*
 * Decides per video frame whether to send or drop, capping unacknowledged frames. After the cap
 * forces a drop, and at the start, only a keyframe may be sent next. Acknowledgements free slots,
 * and isStalled reports when the oldest unacknowledged frame has waited past stallTimeout.
 */
package com.aldeto.screencheck.core

class MonitorPeerSendPolicy(
    var maximumFramesInFlight: Int = 2,
    var stallTimeout: Double = 4.0,
) {
    data class InFlightFrame(
        val number: Long,
        val sentAt: Double,
    )

    enum class Decision {
        SEND,
        DROP,
        DROP_AND_REQUEST_KEYFRAME,
    }

    val inFlight = ArrayDeque<InFlightFrame>()
    var awaitingKeyframe = true
        private set

    var droppedFrames: Int = 0
        private set
    var sentFrames: Int = 0
        private set

    fun decide(
        frameNumber: Long,
        isKeyframe: Boolean,
        time: Double,
    ): Decision {
        // Example: with the cap of 2 full, a frame is dropped and awaitingKeyframe is set. After
        // an acknowledgement, the next non-keyframe gets DROP_AND_REQUEST_KEYFRAME.
        if (inFlight.size >= maximumFramesInFlight) {
            droppedFrames += 1
            awaitingKeyframe = true
            return Decision.DROP
        }

        if (awaitingKeyframe && !isKeyframe) {
            droppedFrames += 1
            return Decision.DROP_AND_REQUEST_KEYFRAME
        }

        awaitingKeyframe = false
        inFlight.addLast(InFlightFrame(number = frameNumber, sentAt = time))
        sentFrames += 1
        return Decision.SEND
    }

    fun acknowledge(frameNumber: Long) {
        // Acknowledgement is cumulative: every frame numbered up to and including the given number
        // is released.
        inFlight.removeAll { it.number <= frameNumber }
    }

    fun isStalled(time: Double): Boolean {
        // inFlight is filled with addLast, so its first entry is the earliest frame sent.
        val oldestFrame = inFlight.firstOrNull() ?: return false
        return time - oldestFrame.sentAt > stallTimeout
    }
}
