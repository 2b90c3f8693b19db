// Stand-in for a value supplier (dependency-injection Provider).
package sources

fun interface ValueSource {
    fun get(): Any?
}
