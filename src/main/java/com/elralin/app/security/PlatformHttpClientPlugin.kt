/*
 * Connects the HTTP method channel to a Flutter engine. On attach, it opens the channel named
 * com.elralin.app/http_client and hands it to HttpClientMethodChannel, which registers itself as
 * the handler. On detach, that handler is cleared.
 */
package com.elralin.app.security

import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.MethodChannel

class PlatformHttpClientPlugin : FlutterPlugin {
    private lateinit var channel: MethodChannel
    private var httpClient: HttpClientMethodChannel? = null

    override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
        channel = MethodChannel(flutterPluginBinding.binaryMessenger, "com.elralin.app/http_client")
        httpClient = HttpClientMethodChannel(channel)
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        channel.setMethodCallHandler(null)
    }
}
