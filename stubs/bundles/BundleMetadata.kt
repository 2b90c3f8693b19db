// Stand-in for Firestore's bundle metadata (not served by any reachable registry).
package bundles

import model.SnapshotVersion

class BundleMetadata(
    @JvmField val bundleId: String,
    @JvmField val schemaVersion: Int,
    @JvmField val createTime: SnapshotVersion,
    @JvmField val totalDocuments: Int,
    @JvmField val totalBytes: Long
)
