// Stand-in for a wrapping CharSequence (text glue).
package text

open class WrappedText(private val wrapped: CharSequence) : CharSequence by wrapped {
    override fun toString(): String = wrapped.toString()
}
