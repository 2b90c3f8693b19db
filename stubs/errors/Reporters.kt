// Stand-in for the FlutterFire Firestore plugin's ExceptionConverter (errors sent back to Dart).
package errors

import bridge.Reply
import firestore.FirestoreError
import java.util.concurrent.ExecutionException
import pigeon.PigeonResult

/** The plugin's Firestore error as Dart receives it. */
class FirestorePluginError(
    @JvmField val code: String,
    message: String?,
    @JvmField val details: Map<String, Any?>,
) : RuntimeException(message)

private fun toPluginError(e: Throwable): FirestorePluginError {
    val cause = if (e is ExecutionException && e.cause != null) e.cause!! else e
    val code = if (cause is FirestoreError) cause.code.name.lowercase().replace('_', '-') else "unknown"
    val message = cause.message ?: cause.toString()
    return FirestorePluginError(code, message, mapOf("code" to code, "message" to message))
}

object ExceptionReporter {
    @JvmStatic
    fun report(result: PigeonResult, e: Exception) {
        result.error(toPluginError(e))
    }
}

object ErrorReporter {
    @JvmStatic
    fun reportError(reply: Reply, e: Exception) {
        reply.fail(toPluginError(e))
    }
}
