// Stand-in for Firestore's local jobs over the SQLite persistence: index backfill, garbage collection, migrations.
package local

import android.database.Cursor
import java.util.concurrent.Callable
import messaging.MessageReply
import webview.ChannelError
import webview.ReplyHandler

typealias SqlStore = localstore.SqlitePersistence

open class Backfiller(@JvmField val persistence: SqlStore, @JvmField val maxDocumentsToProcess: Int = 50) {
    /** Indexes remote documents that have no index entry yet; returns how many. */
    fun backfill(): Int {
        val paths = persistence.query(
            "SELECT path FROM remote_documents WHERE path NOT IN (SELECT path FROM index_entries) ORDER BY path LIMIT ?",
            maxDocumentsToProcess
        ).rows { it.getString(0) }
        for (path in paths) persistence.execute("INSERT INTO index_entries (path) VALUES (?)", path)
        return paths.size
    }

    companion object {
        @JvmField val delayMs = 60_000L
    }
}

open class GarbageCollector(@JvmField val persistence: SqlStore)

/** The LRU garbage collector: removes cached remote documents no pending write refers to. */
open class GcSettings : localstore.GcSettings {
    /**
     * Deletes every unreferenced document at once; Firestore's LRU collector only runs past a
     * cache-size threshold and removes a percentile of least-recently-used documents.
     */
    fun collect(collector: GarbageCollector): Int =
        collector.persistence.db.delete(
            "remote_documents", "path NOT IN (SELECT path FROM document_mutations)", null
        )

    companion object {
        @JvmField val delayMs = 300_000L
    }
}

/** A row callback; kind 1 flags a pending BUILD_OVERLAYS data migration. */
class RowConsumer(@JvmField val flags: Array<Boolean>, @JvmField val kind: Int) {
    fun accept(row: Cursor) {
        when (kind) {
            1 -> if (row.getString(0) == "BUILD_OVERLAYS") flags[0] = true
        }
    }
}

// Kind 0: the backfill of target (a Backfiller); kind 2: the removeStrongReference reply to target (a webview.ReplyHandler).
class TaskAdapter(@JvmField val target: Any?, @JvmField val kind: Int) : Callable<Any?>, MessageReply<Any?> {
    override fun call(): Any? =
        when (kind) {
            0 -> (target as Backfiller).backfill()
            else -> throw IllegalArgumentException("Unknown task adapter $kind")
        }

    override fun reply(reply: Any?) {
        when (kind) {
            2 -> {
                val result: Result<Unit> = if (reply !is List<*>) {
                    Result.failure(
                        ChannelError(
                            "channel-error",
                            "Unable to establish connection on channel: 'dev.flutter.pigeon.webview_flutter_android.PigeonInternalInstanceManager.removeStrongReference'.",
                            ""
                        )
                    )
                } else if (reply.size > 1) {
                    Result.failure(ChannelError(reply[0] as String, reply[1] as String?, reply[2]))
                } else {
                    Result.success(Unit)
                }
                (target as ReplyHandler).onResult(result)
            }
        }
    }
}
