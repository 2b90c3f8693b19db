// Stand-in for the Flutter engine's messenger (DartExecutor); one class with transport.Messenger.
package engine

typealias EngineMessenger = transport.Messenger
