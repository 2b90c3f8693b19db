// Stand-in for the state flags of a scheduled job (cancelled / completed).
package concurrency

class JobState {
    @Volatile @JvmField var cancelled: Boolean = false
    @Volatile @JvmField var completed: Boolean = false
}
