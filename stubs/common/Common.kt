// Stand-in for a merged helper class: emoji metadata holder, message channel and local-documents view.
package common

import core.CompositeTask
import localstore.OverlayCache
import messaging.MessageChannel
import messaging.MessageReply
import transport.Messenger

typealias ResultForwarder = messaging.MethodResult

// Three roles by arity: (typeface, metadata) emoji metadata repo; (messenger, name, codec, taskQueue)
// message channel; (remoteDocuments, mutationQueue, overlayCache, indexManager, kind) local-documents view.
open class Composite {
    @JvmField val first: Any?
    @JvmField val second: Any?
    @JvmField val third: Any?
    @JvmField val fourth: Any?
    private val channel: MessageChannel?

    constructor(a: Any?, b: Any?) {
        first = a
        second = b
        third = null
        fourth = null
        channel = null
    }

    constructor(a: Any?, b: Any?, c: Any?, d: Any?) {
        first = null
        second = null
        third = null
        fourth = null
        channel = MessageChannel(a as Messenger, b as String, c, d)
    }

    constructor(a: Any?, b: Any?, c: Any?, d: Any?, kind: Int) {
        first = a
        second = b
        third = c
        fourth = d
        channel = null
    }

    /** Saves each document's overlay (the batches that touch it) into the overlay cache it was handed. */
    fun recalculate(documents: Any?) {
        val batches = (second as CompositeTask).allBatches()
        for (key in (documents as Map<*, *>).keys) {
            (third as OverlayCache).overlays[key] = batches.filter { key in it.keys() }
        }
    }

    fun send(message: Any?, reply: MessageReply<Any?>?) {
        channel!!.send(message, reply)
    }
}
