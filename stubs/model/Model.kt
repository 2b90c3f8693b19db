// Stand-in for Firestore's model value types: document keys, key sets and snapshot versions.
package model

import java.util.SortedSet
import java.util.TreeSet

class DocumentKey(@JvmField val path: String) : Comparable<DocumentKey> {
    /**
     * Whole-string order: "a-c" sorts before "a/b" here, after it in Firestore.
     */
    override fun compareTo(other: DocumentKey): Int = path.compareTo(other.path)

    override fun equals(other: Any?): Boolean = other is DocumentKey && other.path == path

    override fun hashCode(): Int = path.hashCode()

    override fun toString(): String = path

    companion object {
        @JvmField val emptyKeySet = DocumentKeySet(TreeSet())
    }
}

/** An immutable sorted set of document keys; [insert] returns a new set. */
class DocumentKeySet internal constructor(private val keys: SortedSet<DocumentKey>) : Iterable<DocumentKey> {
    fun insert(key: DocumentKey): DocumentKeySet {
        if (keys.contains(key)) return this
        val copy = TreeSet(keys)
        copy.add(key)
        return DocumentKeySet(copy)
    }

    override fun iterator(): Iterator<DocumentKey> = keys.toList().iterator()
}

class Timestamp(@JvmField val seconds: Long, @JvmField val nanos: Int)

class SnapshotVersion(@JvmField val value: Timestamp)
