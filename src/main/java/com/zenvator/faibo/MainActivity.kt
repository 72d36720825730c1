/*
 * Routes every call on the login channel to one OneClickLoginPlugin built on the application
 * context. Each call also passes this activity, on which a login page can open.
 */
package com.zenvator.faibo

import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel

class MainActivity : FlutterActivity() {
    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        val plugin = OneClickLoginPlugin(applicationContext)
        MethodChannel(flutterEngine.dartExecutor.binaryMessenger, OneClickLoginPlugin.CHANNEL)
            .setMethodCallHandler { call, result -> plugin.handle(this, call, result) }
    }
}
