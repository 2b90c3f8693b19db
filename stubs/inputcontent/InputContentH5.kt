// Stand-in for androidx.core's InputContentInfoCompat wrapper (not served by any reachable registry).
package inputcontent

/** Compat wrapper for committed IME content; [impl] is an inputinfo.ContentInfoImpl. */
class InputContentHolder(@JvmField val impl: Any)
