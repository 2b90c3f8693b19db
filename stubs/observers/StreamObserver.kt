// Stand-in for the gRPC call observer of a Firestore stream.
package observers

import remote.ServerStream

class StreamObserver(@JvmField val stream: ServerStream)
