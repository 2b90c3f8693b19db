// Stand-in names for the Firestore client chain (the same classes as client.FirestoreClient, client.SyncEngine, remote.RemoteStore).
package firestorecore

typealias CoreClient = client.FirestoreClient

typealias SyncEngine = client.SyncEngine

typealias RemoteStore = remote.RemoteStore
