// Stand-in for the FlutterFire auth plugin's exception-to-FlutterError conversion (not served by any reachable registry).
package results

class FlutterError(
    @JvmField val code: String,
    message: String?,
    @JvmField val details: Any?,
) : RuntimeException(message)

object ResultFactory {
    @JvmStatic
    fun failure(e: Exception): Throwable =
        e as? FlutterError ?: FlutterError("unknown", e.message, null)
}
