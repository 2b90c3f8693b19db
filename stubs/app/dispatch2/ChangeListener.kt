// Stand-in for Firestore's snapshots-in-sync listener under its other name (the same type as client.QueryListener).
package app.dispatch2

typealias ChangeListener = client.QueryListener
