// Stand-in for the Mapbox bindgen value-or-error types (com.mapbox.bindgen).
package com.mapbox.bindgen

class Expected<E, V>(val error: E?, val value: V?) {
    val isError: Boolean
        get() = error != null

    fun interface Transformer<I, O> {
        fun invoke(input: I): O
    }

    companion object {
        @JvmStatic
        fun <E, V> error(error: E): Expected<E, V> = Expected(error, null)

        @JvmStatic
        fun <E, V> value(value: V): Expected<E, V> = Expected(null, value)
    }
}

object None
