// Stand-in for the credential manager's "selector could not be launched" error (not served by any reachable registry).
package errors

class SelectorLaunchException(message: String?) : Exception(message)
