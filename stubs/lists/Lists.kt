// Stand-ins for a list-updating component and its listener.
package lists

fun interface ListListener {
    fun onListChanged(items: List<*>)
}

class ListUpdater(@JvmField val listener: ListListener)
