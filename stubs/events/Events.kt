// Stand-ins for plugin event objects delivered to a callback.ResultSink.
package events

class ErrorEvent(@JvmField val message: String?)

class StateEvent

class StatusEvent
