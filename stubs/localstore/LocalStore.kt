// Stand-in for Firestore's SQLite persistence and local store (runs real SQL on android.database.sqlite).
package localstore

import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteCursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteProgram
import app.dispatch2.StoreErrorCode
import app.dispatch2.StoreException
import auth.User
import com.google.protobuf.ByteString
import core.CompositeTask
import java.net.URLEncoder
import java.util.concurrent.Callable
import local.RowConsumer
import model.DocumentKey
import model.DocumentKeySet
import mutation.Mutation
import mutation.MutationBatch

/** The one SQLite persistence (also named local.SqlStore). */
open class SqlitePersistence(context: Context, persistenceKey: Any?, databaseId: Any?) {
    @JvmField val db: SQLiteDatabase =
        context.openOrCreateDatabase(databaseName(persistenceKey, databaseId), Context.MODE_PRIVATE, null)

    @JvmField val remoteDocuments = RemoteDocuments(this)

    private val fieldIndexes = LinkedHashSet<Any?>()
    private val overlayCaches = HashMap<String?, OverlayCache>()

    init {
        for (statement in SCHEMA) db.execSQL(statement)
    }

    /**
     * The name is ignored here, while Firestore's SQLitePersistence logs it when the transaction
     * starts.
     */
    fun runTransaction(name: String, operation: Callable<*>): Any? {
        db.beginTransaction()
        try {
            val result = operation.call()
            db.setTransactionSuccessful()
            return result
        } finally {
            db.endTransaction()
        }
    }

    fun execute(sql: String, vararg args: Any?) {
        db.execSQL(sql, arrayOf(*args))
    }

    fun query(sql: String, vararg args: Any?): Query = Query(db, sql, arrayOf(*args))

    /**
     * The index manager argument is ignored here, while Firestore's mutation queue uses it to
     * record the collection parents of written documents.
     */
    fun mutationQueue(user: User, indexManager: Any?): MutationQueue = MutationQueue(this, user)

    /**
     * The user is ignored here, so all users share one set of field indexes, while Firestore keeps
     * an index manager per user.
     */
    fun indexManager(user: User): IndexManager = IndexManager(fieldIndexes)

    fun overlayCache(user: User): OverlayCache = overlayCaches.getOrPut(user.uid) { OverlayCache() }

    class Query(private val db: SQLiteDatabase, private val sql: String, private val args: Array<Any?>) {
        fun forEach(consumer: RowConsumer) {
            rows { consumer.accept(it) }
        }

        // Args are bound by type (rawQuery binds strings only; LIMIT ? needs an integer).
        fun startCursor(): Cursor = db.rawQueryWithFactory({ _, driver, table, query ->
            args.forEachIndexed { i, arg -> bind(query, i + 1, arg) }
            SQLiteCursor(driver, table, query)
        }, sql, null, "")

        internal fun <T> rows(read: (Cursor) -> T): List<T> {
            val result = ArrayList<T>()
            startCursor().use { cursor -> while (cursor.moveToNext()) result.add(read(cursor)) }
            return result
        }

        private fun bind(program: SQLiteProgram, index: Int, arg: Any?) {
            when (arg) {
                null -> program.bindNull(index)
                is Number -> program.bindLong(index, arg.toLong())
                else -> program.bindString(index, arg.toString())
            }
        }
    }

    class RemoteDocuments(private val persistence: SqlitePersistence) {
        fun getAll(keys: Iterable<Any?>): Map<Any?, Any?> {
            val result = LinkedHashMap<Any?, Any?>()
            for (key in keys) {
                result[key] = persistence.query("SELECT contents FROM remote_documents WHERE path = ?", key.toString())
                    .rows { it.getString(0) }
                    .firstOrNull()
            }
            return result
        }
    }

    companion object {
        private val SCHEMA = listOf(
            "CREATE TABLE IF NOT EXISTS mutation_queues (uid TEXT PRIMARY KEY, last_stream_token BLOB)",
            "CREATE TABLE IF NOT EXISTS document_mutations (uid TEXT, path TEXT, batch_id INTEGER, PRIMARY KEY (uid, path, batch_id))",
            "CREATE TABLE IF NOT EXISTS remote_documents (path TEXT PRIMARY KEY, contents TEXT)",
            "CREATE TABLE IF NOT EXISTS index_entries (path TEXT PRIMARY KEY)",
            "CREATE TABLE IF NOT EXISTS bundles (bundle_id TEXT PRIMARY KEY, schema_version INTEGER, create_time_seconds INTEGER, create_time_nanos INTEGER, total_documents INTEGER, total_bytes INTEGER)",
            "CREATE TABLE IF NOT EXISTS data_migrations (migration_name TEXT PRIMARY KEY)"
        )

        @JvmStatic
        fun databaseName(persistenceKey: Any?, databaseId: Any?): String =
            "firestore." + URLEncoder.encode(persistenceKey.toString(), "utf-8") + "." +
                URLEncoder.encode(databaseId.toString(), "utf-8")

        @JvmStatic
        fun clearPersistence(context: Any?, databaseId: Any?, persistenceKey: Any?) {
            val file = (context as Context).getDatabasePath(databaseName(persistenceKey, databaseId))
            // deleteDatabase reports a file it could not delete by returning false, not by throwing.
            if (!SQLiteDatabase.deleteDatabase(file) && file.exists()) {
                throw StoreException("Failed to clear persistence.java.io.IOException: Failed to delete $file", StoreErrorCode.UNKNOWN)
            }
        }
    }
}

class MutationQueue(private val persistence: SqlitePersistence, user: User) : CompositeTask() {
    private val uid: String = user.uid ?: ""

    @JvmField var lastStreamToken: ByteString? = null

    /**
     * With no stored row, the token stays null and is written as NULL, while Firestore's queue
     * starts from an empty stream token.
     */
    fun start() {
        val tokens = persistence.query("SELECT last_stream_token FROM mutation_queues WHERE uid = ?", uid)
            .rows { it.getBlob(0) }
        if (tokens.isEmpty()) writeMetadata() else lastStreamToken = tokens[0]?.let { ByteString.copyFrom(it) }
    }

    /** The highest unacknowledged batch id, or -1 when the queue is empty. */
    fun lastBatchId(): Int =
        persistence.query("SELECT IFNULL(MAX(batch_id), -1) FROM document_mutations WHERE uid = ?", uid)
            .rows { it.getInt(0) }[0]

    /**
     * Each batch holds only the bare document keys read from document_mutations, while Firestore
     * decodes the stored mutation protos.
     */
    override fun allBatches(): List<MutationBatch> {
        val byId = LinkedHashMap<Int, MutableList<Mutation>>()
        persistence.query("SELECT batch_id, path FROM document_mutations WHERE uid = ? ORDER BY batch_id, path", uid)
            .rows { Pair(it.getInt(0), it.getString(1)) }
            .forEach { (id, path) -> byId.getOrPut(id) { ArrayList() }.add(Mutation(DocumentKey(path))) }
        return byId.map { (id, mutations) -> MutationBatch(id, mutations) }
    }

    fun updateStreamToken(token: ByteString) {
        lastStreamToken = token
        writeMetadata()
    }

    private fun writeMetadata() {
        persistence.execute(
            "INSERT OR REPLACE INTO mutation_queues (uid, last_stream_token) VALUES (?, ?)",
            uid, lastStreamToken?.toByteArray()
        )
    }
}

/** The configured field indexes, shared by all users. */
class IndexManager(@JvmField val fieldIndexes: MutableSet<Any?>) {
    @JvmField var started = false

    /**
     * This only sets the flag, while Firestore's start also loads the stored field indexes.
     */
    fun start() {
        started = true
    }
}

class OverlayCache {
    @JvmField val overlays = HashMap<Any?, Any?>()
}

class LocalDocumentsView(
    private val remoteDocuments: SqlitePersistence.RemoteDocuments,
    private val overlayCache: OverlayCache
) {
    fun getDocuments(keys: DocumentKeySet): Map<DocumentKey, Any?> {
        val remote = remoteDocuments.getAll(keys)
        val result = LinkedHashMap<DocumentKey, Any?>()
        // Here an overlay replaces the remote contents outright, while Firestore applies the
        // overlay's mutation to the remote document.
        for (key in keys) result[key] = overlayCache.overlays[key] ?: remote[key]
        return result
    }
}

/** Mode 12 keeps bundles in a HashMap, any other mode writes to SQLite. */
class BundleCache(@JvmField val mode: Int, @JvmField val store: Any)

class LocalStore(
    @JvmField val persistence: SqlitePersistence,
    user: User,
    @JvmField val bundleCache: BundleCache = BundleCache(0, persistence)
) {
    @JvmField var indexManager: IndexManager = persistence.indexManager(user)
    @JvmField var mutationQueue: MutationQueue = persistence.mutationQueue(user, indexManager)
    @JvmField var localDocuments: LocalDocumentsView =
        LocalDocumentsView(persistence.remoteDocuments, persistence.overlayCache(user))

    /** Starting the new components is left to the caller. */
    fun handleUserChange(user: User) {
        indexManager = persistence.indexManager(user)
        mutationQueue = persistence.mutationQueue(user, indexManager)
        localDocuments = LocalDocumentsView(persistence.remoteDocuments, persistence.overlayCache(user))
    }
}

class LocalStoreTask(@JvmField val localStore: LocalStore, @JvmField val kind: Int) : Callable<Any?> {
    override fun call(): Any? {
        when (kind) {
            0 -> localStore.indexManager.start()
            1 -> localStore.mutationQueue.start()
        }
        return null
    }
}

class LocalStoreListTask(@JvmField val localStore: LocalStore, @JvmField val list: List<*>, @JvmField val kind: Int) :
    Callable<Any?> {
    override fun call(): Any? {
        when (kind) {
            1 -> {
                val indexes = localStore.indexManager.fieldIndexes
                indexes.retainAll(list)
                indexes.addAll(list)
            }
        }
        return null
    }
}

interface GcSettings
