// Stand-in for the pigeon-generated Result callback of the Firestore plugin.
package pigeon

interface PigeonResult {
    fun success(result: Any?)

    fun error(error: Throwable)
}
