/*
 * Shared constants: the DNS-SD service type, the protocol version and the viewer limit.
 */
package com.aldeto.screencheck.core

object DirectorsMonitorService {
    const val TYPE = "_screencheck._tcp"
    const val PROTOCOL_VERSION = 1
    const val MAXIMUM_VIEWERS = 4
}
