/*
 * Provides a Flutter plugin whose method channel lets Dart start, stop and query SyncService, and
 * lets that service call back into Dart. On attach it creates the channel, registers itself as the
 * handler, keeps the application context and publishes the channel in a companion field; on detach
 * it clears that field. executeSyncViaFlutter reads the field, so service sync requests reach Dart
 * only while an engine is attached and are otherwise logged and dropped.
 */
package com.elralin.app.sync

import android.content.Context
import android.content.Intent
import android.util.Log
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

class SyncServicePlugin : FlutterPlugin, MethodChannel.MethodCallHandler {

    private lateinit var channel: MethodChannel
    private lateinit var context: Context

    companion object {
        private const val TAG = "SyncServicePlugin"
        private const val CHANNEL_NAME = "com.elralin.app/sync_service"
        /**
         * Channel of the most recently attached engine; null before any attach and after a detach.
         */
        private var sharedChannel: MethodChannel? = null
        
        /**
         * Called on the main thread from SyncService's handler, and fire-and-forget: nothing is
         * returned to the caller.
         */
        fun executeSyncViaFlutter() {
            val channel = sharedChannel ?: run {
                Log.w(TAG, "MethodChannel not available - Flutter engine may not be running")
                return
            }
            
            // Invokes the Dart sync method with no arguments; each of the three callbacks only
            // logs its outcome.
            channel.invokeMethod("executeTaxCoreSync", null, object : MethodChannel.Result {
                override fun success(result: Any?) {
                    Log.d(TAG, "Sync completed successfully via Flutter")
                }
                
                override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
                    Log.e(TAG, "Sync failed via Flutter: $errorCode - $errorMessage")
                }
                
                override fun notImplemented() {
                    Log.w(TAG, "Sync method not implemented in Flutter")
                }
            })
        }
    }

    override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
        channel = MethodChannel(flutterPluginBinding.binaryMessenger, CHANNEL_NAME)
        channel.setMethodCallHandler(this)
        // The application context outlives any activity, so the service intents built from it do
        // not depend on one.
        context = flutterPluginBinding.applicationContext
        sharedChannel = channel // Store shared reference
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        channel.setMethodCallHandler(null)
        sharedChannel = null // Clear shared reference
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "startSyncService" -> {
                // true means the start was requested; a start that throws is logged in
                // startService and answered false.
                result.success(startService())
            }
            "stopSyncService" -> {
                // Answered true even when the stop call threw, because stopService catches and
                // only logs errors.
                stopService()
                result.success(true)
            }
            "isSyncServiceRunning" -> {
                // The flag flips only in SyncService's onCreate and onDestroy, so it can read
                // false just after a start request returns true.
                result.success(isServiceRunning())
            }
            else -> result.notImplemented()
        }
    }

    private fun startService(): Boolean {
        try {
            val serviceIntent = Intent(context, SyncService::class.java)
            // The started service must call startForeground soon afterwards, which SyncService
            // does in onCreate.
            context.startForegroundService(serviceIntent)
            Log.d(TAG, "Sync service start requested")
            return true
        } catch (e: Exception) {
            Log.e(TAG, "Failed to start sync service", e)
            return false
        }
    }

    private fun stopService() {
        try {
            val serviceIntent = Intent(context, SyncService::class.java)
            // Stopping leads to onDestroy, which cancels the sync loop; the Boolean that
            // stopService returns is ignored.
            context.stopService(serviceIntent)
            Log.d(TAG, "Sync service stop requested")
        } catch (e: Exception) {
            Log.e(TAG, "Failed to stop sync service", e)
        }
    }

    private fun isServiceRunning(): Boolean {
        return SyncService.isRunning
    }
}
