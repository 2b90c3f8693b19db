// Stand-in for Firestore's Transaction.Function: the user's transaction body, returning a Task.
package functional

fun interface Transform {
    fun apply(input: Any?): Any?
}
