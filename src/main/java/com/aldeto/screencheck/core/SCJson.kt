package com.aldeto.screencheck.core

import kotlinx.serialization.json.Json

/**
 * The app's one JSON configuration, for files, preferences, monitor packets and model replies.
 * Unknown keys are ignored so files and packets written by newer versions still load. It is public
 * because `MonitorPacket.decodeJson` is a public inline function.
 */
val SCJson: Json = Json { ignoreUnknownKeys = true }

/** [SCJson], pretty-printed, for files people may open and read. */
val SCJsonPretty: Json = Json(SCJson) { prettyPrint = true }
