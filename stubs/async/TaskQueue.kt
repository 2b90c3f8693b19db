// Stand-in for Firestore's AsyncQueue under its other name: the same class as scheduling.WorkQueue.
package async

typealias TaskQueue = scheduling.WorkQueue
