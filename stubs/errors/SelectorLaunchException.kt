// Stand-in for the credential manager's "selector could not be launched" error.
package errors

class SelectorLaunchException(message: String?) : Exception(message)
