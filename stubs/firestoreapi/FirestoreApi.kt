// Stand-in for the Firestore SDK's public objects (document reference, snapshots, query, transaction).
package firestoreapi

import firestorecore.ViewSnapshot
import firestoremodel.LookupState

typealias AbortedException = firestore.FirestoreError

typealias ErrorCode = firestore.ErrorCode

/** DocumentReference. */
class DocumentRefResult(@JvmField val firestore: Any?, @JvmField val key: Any?)

/** DocumentSnapshot: [doc] is null when the document does not exist. */
class DocumentSnapshotData(
    @JvmField val firestore: Any?,
    @JvmField val key: Any?,
    @JvmField val doc: LookupState?,
    @JvmField val isFromCache: Boolean,
    @JvmField val hasPendingWrites: Boolean,
)

/** Query. */
class QueryRef(@JvmField val query: Any?, @JvmField val firestore: Any?)

/** QuerySnapshot. */
class QueryResult(@JvmField val query: QueryRef, @JvmField val snapshot: ViewSnapshot?, @JvmField val firestore: Any?)

/** Transaction. */
class TransactionFetch(@JvmField val firestore: Any?)
