package com.aldeto.screencheck

import android.content.Context
import android.os.Build
import android.provider.Settings

import com.aldeto.screencheck.engine.LivePrevisEngine
import com.aldeto.screencheck.export.Exports
import com.aldeto.screencheck.monitor.MonitorBroadcaster
import com.aldeto.screencheck.monitor.MonitorFeed
import com.aldeto.screencheck.monitor.MonitorReceiver
import com.aldeto.screencheck.record.TakeRecorder
import com.aldeto.screencheck.review.SetReviewer
import com.aldeto.screencheck.session.ScreenCheckSession

/**
 * Manual dependency graph. Owns the app-wide singletons that must outlive
 * any single Activity.
 */
class AppGraph(context: Context) {
    /**
     * A missing "device_name" setting gives null, and a failed read is caught by runCatching; both
     * fall back to Build.MODEL.
     */
    val deviceName: String = runCatching {
        Settings.Global.getString(context.contentResolver, "device_name")
    }.getOrNull() ?: Build.MODEL

    val engine = LivePrevisEngine(context)

    /**
     * Properties initialize in declaration order, so engine must be declared before the session
     * that takes it.
     */
    val session = ScreenCheckSession(context, engine)

    val recorder = TakeRecorder(Exports.takesDirectory(context))

    val broadcaster = MonitorBroadcaster(context)

    /**
     * The feed wraps the broadcaster, so the broadcaster is declared first.
     */
    val feed = MonitorFeed(broadcaster)

    val receiver = MonitorReceiver(context, deviceName)

    val reviewer = SetReviewer(context)

    /**
     * This block is declared after every property, so recorder and feed already exist when they
     * are added as outputs.
     */
    init {
        // Fan engine frames out to the take recorder and the monitor feed.
        engine.addOutput(recorder)
        engine.addOutput(feed)
    }
}
