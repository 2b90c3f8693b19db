// Stand-in for Google Play services' Preconditions (also under its obfuscated name H_2).
package com.google.android.gms.common.internal

object Preconditions {
    /** Throws NullPointerException for null; returns the reference otherwise. */
    @JvmStatic
    fun <T> checkNotNull(reference: T?): T = reference ?: throw NullPointerException("null reference")

    /** Throws IllegalArgumentException for null or ""; returns the string otherwise. */
    @JvmStatic
    fun checkNotEmpty(string: String?): String = checkNotEmpty(string, "Given String is empty or null")

    @JvmStatic
    fun checkNotEmpty(string: String?, errorMessage: Any?): String {
        if (string.isNullOrEmpty()) throw IllegalArgumentException(errorMessage.toString())
        return string
    }
}

/** Preconditions under its obfuscated name: g = checkNotNull, f = checkNotEmpty with a message. */
object H_2 {
    @JvmStatic
    fun g(obj: Any?): Any = Preconditions.checkNotNull(obj)

    @JvmStatic
    fun f(value: String?, errorMessage: Any?): String = Preconditions.checkNotEmpty(value, errorMessage)
}
