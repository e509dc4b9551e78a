/*
 * Runs a foreground Android service that, once started, loops on a background coroutine and every
 * five minutes asks the Dart side to perform a sync through SyncServicePlugin's shared method
 * channel. onCreate raises the running flag and promotes the service to the foreground with a
 * low-importance ongoing notification. onStartCommand (re)starts the loop, and onDestroy clears
 * the flag and cancels both the loop and its scope. The service only triggers each sync; the
 * outcome is logged by the plugin and never awaited here.
 */
package com.elralin.app.sync

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.util.Log
import androidx.core.app.NotificationCompat
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.util.concurrent.TimeUnit

class SyncService : Service() {

    companion object {
        private const val TAG = "SyncService"
        private const val NOTIFICATION_CHANNEL_ID = "elralin_sync_service"
        private const val NOTIFICATION_CHANNEL_NAME = "ElraLin Sync Service"
        private const val NOTIFICATION_ID = 1001
        private const val SYNC_INTERVAL_MINUTES = 5L

        /** True from onCreate until onDestroy; read by SyncServicePlugin.isServiceRunning. */
        @Volatile
        var isRunning = false
            private set
    }

    /**
     * SupervisorJob keeps one failed child from cancelling the scope; once onDestroy cancels the
     * scope, nothing more can be launched in it.
     */
    private val serviceScope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    /**
     * Holds the current sync loop so that a later start command can replace it.
     */
    private var serviceJob: Job? = null
    /**
     * Main-looper handler that executeSyncTask posts to, because Flutter method channel calls must
     * be made on the platform (main) thread.
     */
    val handler = Handler(Looper.getMainLooper())

    override fun onCreate() {
        super.onCreate()
        Log.d(TAG, "SyncService created")
        isRunning = true

        createNotificationChannel()
        // Promoting in onCreate means this runs before the first onStartCommand, which meets the
        // prompt-startForeground requirement that comes with startForegroundService.
        startForeground(NOTIFICATION_ID, createNotification())
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        Log.d(TAG, "SyncService started")
        startPeriodicSync()
        // After the system kills the service it recreates it and calls this again with a null
        // intent; the intent is ignored, so the loop simply restarts.
        return START_STICKY
    }

    override fun onDestroy() {
        super.onDestroy()
        Log.d(TAG, "SyncService destroyed")
        isRunning = false
        serviceJob?.cancel()
        serviceScope.cancel()
    }

    private fun createNotificationChannel() {
        val channel = NotificationChannel(
            NOTIFICATION_CHANNEL_ID,
            NOTIFICATION_CHANNEL_NAME,
            NotificationManager.IMPORTANCE_LOW
        ).apply {
            description = "Background sync service for TaxCore"
            setShowBadge(false)
        }

        getSystemService(NotificationManager::class.java)?.createNotificationChannel(channel)
    }

    private fun createNotification(): Notification = NotificationCompat.Builder(
        this,
        NOTIFICATION_CHANNEL_ID
    )
        .setContentTitle("ElraLin Sync")
        .setContentText("Syncing with TaxCore server")
        .setSmallIcon(android.R.drawable.ic_dialog_info)
        .setPriority(NotificationCompat.PRIORITY_LOW)
        .setOngoing(true)
        .build()

    private fun startPeriodicSync() {
        // Cancelling first stops repeated start commands from running parallel loops; each start
        // also syncs at once, because the task runs before the first delay.
        serviceJob?.cancel()
        serviceJob = serviceScope.launch {
            // Example: a start at minute 0 gives sync requests at about 0, 5 and 10. The delay
            // counts from when the post returns, not from when the Dart sync finishes.
            while (isActive) {
                try {
                    Log.d(TAG, "Executing sync task")
                    executeSyncTask()
                } catch (e: Exception) {
                    Log.e(TAG, "Error during sync", e)
                }
                delay(TimeUnit.MINUTES.toMillis(SYNC_INTERVAL_MINUTES))
            }
        }
    }

    /**
     * Returns right after posting, so a slow or failing Dart sync never holds up the loop; the try
     * covers only the post itself.
     */
    private suspend fun executeSyncTask() = withContext(Dispatchers.IO) {
        try {
            // Execute sync on IO thread but call Flutter methods on main thread
            handler.post {
                SyncServicePlugin.executeSyncViaFlutter()
            }
        } catch (e: Exception) {
            Log.e(TAG, "Failed to execute sync task", e)
        }
    }
}
