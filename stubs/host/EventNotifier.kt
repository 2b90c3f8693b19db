// Stand-in for a plugin's host notifier; its channel is one class with messaging.MessageChannel.
package host

typealias NotifierChannel = messaging.MessageChannel

class EventNotifier {
    @JvmField var channel: NotifierChannel? = null
}
