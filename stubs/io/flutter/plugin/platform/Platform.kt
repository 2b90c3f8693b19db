// Stand-in for an obfuscated Flutter platform class.
package io.flutter.plugin.platform

open class q_2 {
    @JvmField
    var flag: Boolean? = null

    fun f(z: Boolean) {
        flag = z
    }
}

