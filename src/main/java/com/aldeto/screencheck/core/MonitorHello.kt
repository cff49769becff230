package com.aldeto.screencheck.core

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** First message on any monitor connection — the peer's identity. */
@Serializable
data class MonitorHello(val role: Role, val name: String) {
    @Serializable
    enum class Role {
        /**
         * Serialized as lowercase "camera" and "monitor", so renaming the constants keeps the wire
         * names.
         */
        @SerialName("camera") CAMERA,
        @SerialName("monitor") MONITOR;
    }
}
