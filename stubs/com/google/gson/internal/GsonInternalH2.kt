// Stand-in for Gson's internal object constructors, with the app's obfuscated static helpers (s, e).
package com.google.gson.internal

import java.lang.reflect.Constructor
import java.lang.reflect.InvocationTargetException

fun interface ObjectConstructor<T> {
    fun construct(): T
}

class ConstructorConstructor {
    companion object {
        /** Runs the no-arg [constructor]. */
        @JvmStatic
        fun s(constructor: Constructor<*>): Any? =
            try {
                constructor.newInstance()
            } catch (e: InstantiationException) {
                throw RuntimeException("Failed to invoke constructor '$constructor' with no args", e)
            } catch (e: InvocationTargetException) {
                throw RuntimeException("Failed to invoke constructor '$constructor' with no args", e.cause)
            } catch (e: IllegalAccessException) {
                throw RuntimeException("Failed to invoke constructor '$constructor' with no args", e)
            }

        /** Allocates an instance of [type] without running a constructor. */
        @JvmStatic
        fun e(type: Class<*>): Any? =
            try {
                val unsafeClass = Class.forName("sun.misc.Unsafe")
                val field = unsafeClass.getDeclaredField("theUnsafe")
                field.isAccessible = true
                unsafeClass.getMethod("allocateInstance", Class::class.java).invoke(field.get(null), type)
            } catch (e: Exception) {
                throw RuntimeException(
                    "Unable to create instance of $type. Registering an InstanceCreator or a TypeAdapter " +
                        "for this type, or adding a no-args constructor may fix this problem.",
                    e,
                )
            }
    }
}
