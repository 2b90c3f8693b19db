package com.ronaldodev.medintime

import methodchannel.ChannelCall
import methodchannel.ChannelMethodHandler
import methodchannel.ChannelResult
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/**
 * Starts the app under Robolectric (the app's host here) and delivers the method calls given in
 * the system property "calls" to the icon channel, as the Flutter side would, printing each reply.
 * "changeIcon" takes the next word as its icon name.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Without the property, a single getCurrentIcon is sent; empty words from repeated spaces
        // are dropped.
        val words = System.getProperty("calls", "getCurrentIcon").split(" ").filter { it.isNotEmpty() }
        var i = 0
        while (i < words.size) {
            val method = words[i++]
            // Only changeIcon consumes the next word, and a trailing changeIcon is sent with null
            // arguments.
            val arguments = if (method == "changeIcon" && i < words.size) mapOf("iconName" to words[i++]) else null
            println("$method ${arguments ?: ""}-> ${deliver(activity, method, arguments)}")
        }
    }
}

/** Delivers one method call to the channel that [activity] registered and returns its reply. */
fun deliver(activity: MainActivity, method: String, arguments: Any?): String {
    // Throws ClassCastException if the channel's handler is not a ChannelMethodHandler.
    val handler = activity.flutterEngine!!.dartExecutor.handlerFor(MainActivity.ICON_CHANNEL) as ChannelMethodHandler
    // Kept when the handler answers later or not at all, since only a synchronous reply is
    // captured.
    var reply = "no reply"
    handler.onMethodCall(ChannelCall(method, arguments), object : ChannelResult {
        override fun success(result: Any?) { reply = "success $result" }
        override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) { reply = "error $errorCode $errorMessage" }
        override fun notImplemented() { reply = "not implemented" }
    })
    return reply
}
