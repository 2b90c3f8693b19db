// Stand-in for Firestore's garbage-collection scheduler.
package tasks

import jobs.DelayedJob

/**
 * No start or stop, unlike Firestore's scheduler.
 */
open class GarbageCollectionScheduler(
    @JvmField var collector: Any?,
    @JvmField var settings: Any?,
    @JvmField var queue: Any?
) {
    @JvmField var hasRun = false
    @JvmField var gcTask: DelayedJob? = null
}
