// Stand-in names for the Firestore exception and its codes (one class: firestore.FirestoreError).
package app.dispatch2

typealias StoreException = firestore.FirestoreError

typealias StoreErrorCode = firestore.ErrorCode
