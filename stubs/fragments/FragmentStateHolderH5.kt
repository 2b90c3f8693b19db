// Stand-in for a fragment state holder (androidx.fragment glue, not served by any reachable registry).
package fragments

class FragmentStateHolder(@JvmField val state: Any?)
