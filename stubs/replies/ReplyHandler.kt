// Stand-in for the pigeon empty result callback; one class with webview.ResultListener.
package replies

typealias ReplyHandler = webview.ResultListener
