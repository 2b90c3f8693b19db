package com.ronaldodev.medintime

import app.bridge.CallbackAdapter
import channels.PlatformChannel
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine

/**
 * The app's start: a Flutter activity whose icon channel switches the launcher alias.
 */
class MainActivity : FlutterActivity() {
    companion object {
        const val ICON_CHANNEL = "app_icon"
    }

    /**
     * Calling super first keeps the default plugin setup; the icon channel handler is then added
     * on the same Dart executor.
     */
    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
        PlatformChannel(flutterEngine.dartExecutor, ICON_CHANNEL).setHandler(CallbackAdapter(this, 0))
    }
}
