// Stand-in for a delayed/debounced action: the handle of its scheduled job and what it still has to do.
package timers

import jobs.DelayedJob

open class DelayedAction(
    @JvmField var handle: DelayedJob? = null,
    @JvmField var pending: Any? = null,
)
