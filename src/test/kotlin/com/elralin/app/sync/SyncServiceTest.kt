/*
 * Tests SyncServicePlugin on the "com.elralin.app/sync_service" channel together with SyncService.
 * Under Robolectric, startSyncService only records the started-service intent. The test therefore
 * creates and starts the service itself through a ServiceController. It checks the foreground
 * notification, the low-importance channel, an immediate executeTaxCoreSync call sent back to the
 * host, and that destroying the service cancels its serviceJob. Without an attached engine, a sync
 * tick only logs a warning.
 */
package com.elralin.app.sync

import android.app.Notification
import android.app.NotificationManager
import android.util.Log
import com.elralin.app.PluginHost
import kotlinx.coroutines.Job
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class SyncServiceTest {
    private val host = PluginHost(SyncServicePlugin(), "com.elralin.app/sync_service")
    /**
     * Set to false by a test that has already detached, so that tearDown does not detach a second
     * time.
     */
    private var attached = true

    @After
    fun tearDown() {
        if (attached) host.detach()
    }

    /**
     * Reads the private field serviceJob by reflection, so renaming that field makes this throw
     * NoSuchFieldException.
     */
    private fun syncLoop(service: SyncService): Job {
        val field = SyncService::class.java.getDeclaredField("serviceJob")
        field.isAccessible = true
        return field.get(service) as Job
    }

    @Test
    fun startedServicePostsItsNotificationAndSyncsAtOnceUntilStopped() {
        assertEquals(false, host.call("isSyncServiceRunning").value)
        assertEquals(true, host.call("startSyncService").value)
        // Takes the intent that startSyncService recorded. The ServiceController below is built
        // from this intent.
        val intent = shadowOf(host.context).nextStartedService
        assertEquals(SyncService::class.java.name, intent.component!!.className)

        val controller = Robolectric.buildService(SyncService::class.java, intent)
        // Passes flags 0 and startId 1 to onStartCommand.
        controller.create().startCommand(0, 1)
        val service = controller.get()
        val notification = shadowOf(service).lastForegroundNotification
        assertEquals("elralin_sync_service", notification.channelId)
        assertTrue(notification.flags and Notification.FLAG_ONGOING_EVENT != 0)
        val manager = host.context.getSystemService(NotificationManager::class.java)!!
        val channel = manager.getNotificationChannel("elralin_sync_service")
        assertEquals(NotificationManager.IMPORTANCE_LOW, channel.importance)

        // The first sync reaches the host from another thread, so this waits for it.
        host.waitFor { host.events.isNotEmpty() }
        // Exactly one event, with null arguments, has arrived right after start, without waiting
        // for any period.
        assertEquals(listOf("executeTaxCoreSync" to null), host.events)
        assertTrue(syncLoop(service).isActive)
        assertEquals(true, host.call("isSyncServiceRunning").value)

        assertEquals(true, host.call("stopSyncService").value)
        // stopSyncService stops the same component that was started.
        assertEquals(intent.component, shadowOf(host.context).nextStoppedService.component)
        // Robolectric does not destroy the service on stopService, so onDestroy is driven here.
        // Only after that is the job cancelled.
        controller.destroy()
        assertTrue(syncLoop(service).isCancelled)
        assertEquals(false, host.call("isSyncServiceRunning").value)
    }

    @Test
    fun aTickWithNoEngineOnlyLogs() {
        host.detach()
        attached = false
        // Calls the static tick directly while no engine is attached.
        SyncServicePlugin.executeSyncViaFlutter()
        assertTrue(host.events.isEmpty())
        val logged = ShadowLog.getLogsForTag("SyncServicePlugin")
        assertTrue(logged.any { it.type == Log.WARN && "not available" in it.msg })
    }
}
