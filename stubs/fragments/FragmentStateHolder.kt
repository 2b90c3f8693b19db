// Stand-in for a fragment state holder (androidx.fragment glue).
package fragments

class FragmentStateHolder(@JvmField val state: Any?)
