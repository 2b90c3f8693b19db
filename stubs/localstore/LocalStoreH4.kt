// Stand-in for Firestore's SQLite persistence and local store (runs real SQL on android.database.sqlite).
package localstore

import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteCursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteException
import android.database.sqlite.SQLiteProgram
import app.dispatch2.StoreErrorCode
import app.dispatch2.StoreException
import auth.User
import com.google.protobuf.m_2
import core.CompositeTask
import java.net.URLEncoder
import java.util.concurrent.Callable
import local.RowConsumer
import model.DocumentKey
import model.DocumentKeySet
import mutation.Mutation
import mutation.MutationBatch

/** The SQLite persistence of one Firestore instance (also named local.SqlStore). */
open class SqlitePersistence(context: Context, persistenceKey: Any?, databaseId: Any?) {
    @JvmField val db: SQLiteDatabase =
        context.openOrCreateDatabase(databaseName(persistenceKey, databaseId), Context.MODE_PRIVATE, null)

    @JvmField val remoteDocuments = RemoteDocuments(this)

    private val fieldIndexes = LinkedHashSet<Any?>()
    private val overlayCaches = HashMap<String?, OverlayCache>()

    init {
        for (statement in SCHEMA) db.execSQL(statement)
    }

    /** Runs [operation] inside one database transaction labelled [name] and returns its result. */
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

    /** Runs a write statement with [args] bound to its placeholders in order. */
    fun execute(sql: String, vararg args: Any?) {
        db.execSQL(sql, arrayOf(*args))
    }

    fun query(sql: String, vararg args: Any?): Query = Query(db, sql, arrayOf(*args))

    fun mutationQueue(user: User, indexManager: Any?): MutationQueue = MutationQueue(this, user)

    fun indexManager(user: User): IndexManager = IndexManager(user, fieldIndexes)

    fun overlayCache(user: User): OverlayCache =
        synchronized(overlayCaches) { overlayCaches.getOrPut(user.uid) { OverlayCache(user) } }

    /** A prepared query with bound arguments. */
    class Query(private val db: SQLiteDatabase, private val sql: String, private val args: Array<Any?>) {
        /** Feeds every row to [consumer] and returns the number of rows. */
        fun forEach(consumer: RowConsumer): Int {
            var rows = 0
            startCursor().use { cursor ->
                while (cursor.moveToNext()) {
                    consumer.accept(cursor)
                    rows++
                }
            }
            return rows
        }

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
                is ByteArray -> program.bindBlob(index, arg)
                is Double, is Float -> program.bindDouble(index, (arg as Number).toDouble())
                is Number -> program.bindLong(index, arg.toLong())
                is Boolean -> program.bindLong(index, if (arg) 1L else 0L)
                else -> program.bindString(index, arg.toString())
            }
        }
    }

    /** The remote document cache (path to stored contents). */
    class RemoteDocuments(private val persistence: SqlitePersistence) {
        /** The stored contents of each key, or null for a key with no document. */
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

        /** The database file name of one Firestore instance. */
        @JvmStatic
        fun databaseName(persistenceKey: Any?, databaseId: Any?): String =
            "firestore." + URLEncoder.encode(persistenceKey.toString(), "utf-8") + "." +
                URLEncoder.encode(databaseId.toString(), "utf-8")

        /** Deletes the database files of that Firestore instance. */
        @JvmStatic
        fun clearPersistence(context: Any?, databaseId: Any?, persistenceKey: Any?) {
            val file = (context as Context).getDatabasePath(databaseName(persistenceKey, databaseId))
            try {
                SQLiteDatabase.deleteDatabase(file)
            } catch (e: SQLiteException) {
                throw StoreException("Failed to clear persistence.$e", StoreErrorCode.UNKNOWN)
            }
        }
    }
}

/** One user's queue of unacknowledged write batches, stored in SQLite. */
class MutationQueue(private val persistence: SqlitePersistence, @JvmField val user: User) : CompositeTask() {
    private val uid: String = user.uid ?: ""

    @JvmField var lastStreamToken: m_2? = null

    /** Loads the queue's state, creating its row on first use. */
    fun start() {
        val tokens = persistence.query("SELECT last_stream_token FROM mutation_queues WHERE uid = ?", uid)
            .rows { it.getBlob(0) }
        if (tokens.isEmpty()) writeMetadata() else lastStreamToken = tokens[0]?.let { m_2(it) }
    }

    /** The highest unacknowledged batch id, or -1 when the queue is empty. */
    fun lastBatchId(): Int =
        persistence.query("SELECT IFNULL(MAX(batch_id), -1) FROM document_mutations WHERE uid = ?", uid)
            .rows { it.getInt(0) }[0]

    /** A snapshot copy of all pending batches in batch-id order. */
    override fun allBatches(): List<MutationBatch> {
        val byId = LinkedHashMap<Int, MutableList<Mutation>>()
        persistence.query("SELECT batch_id, path FROM document_mutations WHERE uid = ? ORDER BY batch_id, path", uid)
            .rows { Pair(it.getInt(0), it.getString(1)) }
            .forEach { (id, path) -> byId.getOrPut(id) { ArrayList() }.add(Mutation(DocumentKey(path))) }
        return byId.map { (id, mutations) -> MutationBatch(id, mutations) }
    }

    fun updateStreamToken(token: m_2) {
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

/** The configured field indexes (shared by all users) as seen by one user. */
class IndexManager(@JvmField val user: User, private val fieldIndexes: MutableSet<Any?>) {
    @JvmField var started = false

    fun start() {
        started = true
    }

    fun fieldIndexes(): Set<Any?> = synchronized(fieldIndexes) { LinkedHashSet(fieldIndexes) }

    fun addFieldIndex(index: Any?) {
        synchronized(fieldIndexes) { fieldIndexes.add(index) }
    }

    fun deleteFieldIndex(index: Any?) {
        synchronized(fieldIndexes) { fieldIndexes.remove(index) }
    }
}

/** One user's document overlays (document key to the locally mutated document). */
class OverlayCache(@JvmField val user: User) {
    @JvmField val overlays = HashMap<Any?, Any?>()
}

/** The local view of documents: the overlay when there is one, else the remote document. */
class LocalDocumentsView(
    private val remoteDocuments: SqlitePersistence.RemoteDocuments,
    private val overlayCache: OverlayCache
) {
    fun getDocuments(keys: DocumentKeySet): Map<DocumentKey, Any?> {
        val remote = remoteDocuments.getAll(keys)
        val result = LinkedHashMap<DocumentKey, Any?>()
        for (key in keys) result[key] = overlayCache.overlays[key] ?: remote[key]
        return result
    }
}

/** The bundle cache: mode 12 keeps bundles in a HashMap, any other mode writes to SQLite. */
class BundleCache(@JvmField val mode: Int, @JvmField val store: Any)

/** Firestore's local store: the per-user components over one persistence. */
class LocalStore(
    @JvmField val persistence: SqlitePersistence,
    user: User,
    @JvmField val bundleCache: BundleCache = BundleCache(0, persistence)
) {
    @JvmField var indexManager: IndexManager = persistence.indexManager(user)
    @JvmField var mutationQueue: MutationQueue = persistence.mutationQueue(user, indexManager)
    @JvmField var localDocuments: LocalDocumentsView =
        LocalDocumentsView(persistence.remoteDocuments, persistence.overlayCache(user))

    /** Switches the per-user components to [user]; starting them is left to the caller. */
    fun handleUserChange(user: User) {
        indexManager = persistence.indexManager(user)
        mutationQueue = persistence.mutationQueue(user, indexManager)
        localDocuments = LocalDocumentsView(persistence.remoteDocuments, persistence.overlayCache(user))
    }
}

/** Kind 0 starts the index manager, kind 1 the current user's mutation queue. */
class LocalStoreTask(@JvmField val localStore: LocalStore, @JvmField val kind: Int) : Runnable, Callable<Any?> {
    override fun run() {
        when (kind) {
            0 -> localStore.indexManager.start()
            1 -> localStore.mutationQueue.start()
            else -> throw IllegalArgumentException("Unknown local store task $kind")
        }
    }

    override fun call(): Any? {
        run()
        return null
    }
}

/** Kind 1 configures the field indexes: adds the new ones and deletes the removed ones. */
class LocalStoreListTask(@JvmField val localStore: LocalStore, @JvmField val list: List<*>, @JvmField val kind: Int) :
    Runnable, Callable<Any?> {
    override fun run() {
        when (kind) {
            1 -> {
                val manager = localStore.indexManager
                val existing = manager.fieldIndexes()
                val wanted = LinkedHashSet<Any?>(list)
                for (index in existing) if (index !in wanted) manager.deleteFieldIndex(index)
                for (index in wanted) if (index !in existing) manager.addFieldIndex(index)
            }
            else -> throw IllegalArgumentException("Unknown local store list task $kind")
        }
    }

    override fun call(): Any? {
        run()
        return null
    }
}

/** Marks a garbage-collector settings object for the local store. */
interface GcSettings
