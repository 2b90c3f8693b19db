// Stand-in name for the Firebase app (FirebaseApp); the class is appcore.AppHandle.
package apps

typealias AppHandle = appcore.AppHandle
