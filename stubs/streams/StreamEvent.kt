// Stand-in for the Firestore "stream opened" event.
package streams

open class StreamEvent(@JvmField val stream: Any?)
