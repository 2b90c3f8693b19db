// Stand-in for the Mapbox Maps Flutter plugin's pigeon viewport messenger.
package com.mapbox.maps.mapbox_maps.pigeons

import messaging.MessageReply

fun interface _ViewportMessenger {
    fun handle(message: Any?): Any?

    companion object {
        // Calls the api with the message and replies with the wrapped result or the wrapped error.
        fun a(api: _ViewportMessenger, message: Any?, reply: MessageReply<Any?>) {
            val wrapped: List<Any?> =
                try {
                    listOf(api.handle(message))
                } catch (e: Throwable) {
                    // Details are null here; pigeon's wrapError sends the cause and stack trace.
                    listOf(e.javaClass.simpleName, e.message, null)
                }
            reply.reply(wrapped)
        }
    }
}
