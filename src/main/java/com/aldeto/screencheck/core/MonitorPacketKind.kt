/*
 * Packet types keyed by the kind byte in the header; from returns null for unknown codes.
 */
package com.aldeto.screencheck.core

enum class MonitorPacketKind(val raw: Int) {
    HELLO(1),
    STATUS(2),
    VIDEO(3),
    ACKNOWLEDGE(4),
    KEYFRAME_REQUEST(5);

    companion object {
        fun from(raw: Int): MonitorPacketKind? = entries.firstOrNull { it.raw == raw }
    }
}
