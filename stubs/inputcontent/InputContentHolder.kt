// Stand-in for androidx.core's InputContentInfoCompat wrapper.
package inputcontent

class InputContentHolder(@JvmField val impl: Any)
