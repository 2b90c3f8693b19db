// Stand-in for Google Play services' Preconditions.
package com.google.android.gms.common.internal

object Preconditions {
    @JvmStatic
    fun <T> checkNotNull(reference: T?): T = reference ?: throw NullPointerException("null reference")

    @JvmStatic
    fun checkNotEmpty(string: String?): String = checkNotEmpty(string, "Given String is empty or null")

    @JvmStatic
    fun checkNotEmpty(string: String?, errorMessage: Any?): String {
        if (string.isNullOrEmpty()) throw IllegalArgumentException(errorMessage.toString())
        return string
    }
}
