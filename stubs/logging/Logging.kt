// Stand-in for Firestore's Logger and its global log level.
package logging

import android.util.Log

/** The log-level threshold: 1 = debug (logging on), 2 = warnings only. */
object LogConfig {
    @JvmField var level: Int = 2
}

object Logger {
    @JvmStatic
    fun isDebugEnabled(): Boolean = LogConfig.level <= 1

    @JvmStatic
    fun log(level: Int, tag: String, message: String, vararg args: Any?) {
        if (level < LogConfig.level) return
        val text = String.format(message, *args)
        if (level <= 1) Log.d(tag, text) else Log.w(tag, text)
    }
}
