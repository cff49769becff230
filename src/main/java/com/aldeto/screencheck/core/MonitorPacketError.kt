/*
 * Errors raised while parsing monitor packets. Each carries a message meant for the user, and most
 * share one generic text. The variants with a property keep the rejected version, kind or length.
 */
package com.aldeto.screencheck.core

sealed class MonitorPacketError(message: String) : Exception(message) {
    data object MalformedPayload : MonitorPacketError("The camera sent data this monitor could not read.")

    data object BadMagic : MonitorPacketError("The camera sent data this monitor could not read.")

    data class UnsupportedVersion(
        val version: Int,
    ) : MonitorPacketError("The camera runs a different version of Screen Check. Update both devices.")

    data class UnknownKind(
        val kind: Int,
    ) : MonitorPacketError("The camera sent data this monitor could not read.")

    data class PayloadTooLarge(
        val length: Long,
    ) : MonitorPacketError("The camera sent data this monitor could not read.")
}
