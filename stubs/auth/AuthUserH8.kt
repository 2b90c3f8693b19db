// Stand-in for Firestore's auth User value (not served by any reachable registry).
package auth

class User(@JvmField val uid: String?) {
    override fun equals(other: Any?): Boolean = other is User && other.uid == uid

    override fun hashCode(): Int = uid?.hashCode() ?: 0

    override fun toString(): String = "User(uid=$uid)"
}
