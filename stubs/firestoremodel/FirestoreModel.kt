// Stand-in for Firestore's document model (looked-up document and snapshot version).
package firestoremodel

data class SnapshotVersion(val seconds: Long, val nanos: Int) {
    companion object {
        @JvmField val NONE = SnapshotVersion(0, 0)
    }
}

/** A looked-up document: found, known missing, or neither (unknown). */
class LookupState(
    @JvmField val key: Any?,
    @JvmField val version: SnapshotVersion,
    private val state: State,
    private val localMutations: Boolean = false,
) {
    enum class State { FOUND, NO_DOCUMENT, UNKNOWN }

    fun hasLocalMutations(): Boolean = localMutations

    fun isFoundDocument(): Boolean = state == State.FOUND

    fun isNoDocument(): Boolean = state == State.NO_DOCUMENT

    override fun toString(): String =
        "Document{key=$key, version=$version, type=$state, hasLocalMutations=$localMutations}"
}
