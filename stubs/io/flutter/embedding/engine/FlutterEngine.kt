// Stand-in for the Flutter engine: it only holds the messenger to Dart.
package io.flutter.embedding.engine

import transport.Messenger

open class FlutterEngine {
    @JvmField val dartExecutor = Messenger()
}
