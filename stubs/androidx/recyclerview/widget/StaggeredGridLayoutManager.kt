// Stand-in for androidx.recyclerview.widget.StaggeredGridLayoutManager.
package androidx.recyclerview.widget

open class StaggeredGridLayoutManager
