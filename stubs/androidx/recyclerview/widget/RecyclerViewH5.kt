// Stand-in for androidx.recyclerview.widget.StaggeredGridLayoutManager (not served by any reachable registry).
package androidx.recyclerview.widget

open class StaggeredGridLayoutManager(
    @JvmField val spanCount: Int,
    @JvmField val orientation: Int
)
