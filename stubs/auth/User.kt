// Stand-in for Firestore's auth User value (not served by any reachable registry).
package auth

data class User(@JvmField val uid: String?)
