// Stand-in for Gson's internal object constructors, with the app's obfuscated static helpers (s, e).
package com.google.gson.internal

import java.lang.reflect.Constructor
import java.lang.reflect.InvocationTargetException

fun interface ObjectConstructor<T> {
    fun construct(): T
}

class ConstructorConstructor {
    companion object {
        @JvmStatic
        fun s(constructor: Constructor<*>): Any? =
            try {
                constructor.newInstance()
            } catch (e: ReflectiveOperationException) {
                val cause = if (e is InvocationTargetException) e.cause else e
                throw RuntimeException("Failed to invoke constructor '$constructor' with no args", cause)
            }

        @JvmStatic
        fun e(type: Class<*>): Any? =
            try {
                // This stub tries only sun.misc.Unsafe, unlike Gson's UnsafeAllocator, which falls
                // back to the ObjectStreamClass and ObjectInputStream allocators when it is
                // missing.
                val unsafeClass = Class.forName("sun.misc.Unsafe")
                val field = unsafeClass.getDeclaredField("theUnsafe")
                field.isAccessible = true
                unsafeClass.getMethod("allocateInstance", Class::class.java).invoke(field.get(null), type)
            } catch (e: Exception) {
                throw RuntimeException("Unable to create instance of $type.", e)
            }
    }
}
