// Stand-in for a forwarding method-channel result; one class with messaging.MethodResult.
package reply

typealias ForwardingResult = messaging.MethodResult
