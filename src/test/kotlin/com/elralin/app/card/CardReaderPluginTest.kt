/*
 * Drives CardReaderPlugin through PluginHost, with Robolectric's UsbManager shadow swapped for one
 * that keeps permission requests instead of answering them. Tests that need the system's answer
 * send the kept PendingIntent themselves. Cards are inserted into Reader by device name through
 * calls on the class, so they outlive one test instance. tearDown therefore detaches the plugin
 * and removes both cards after every test.
 */
package com.elralin.app.card

import android.app.PendingIntent
import android.content.Intent
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import com.acs.smartcard.Reader
import com.acs.smartcard.StandInCard
import com.elralin.app.PluginHost
import com.elralin.app.PluginHost.Companion.attachDevice
import com.elralin.app.PluginHost.Companion.usbManager
import java.security.KeyPairGenerator
import java.security.interfaces.RSAPrivateKey
import java.util.concurrent.ConcurrentHashMap
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowUsbManager

/** Keeps the pending intent of each permission request, which the system answers through. */
@Implements(UsbManager::class)
class PermissionRecordingUsbManager : ShadowUsbManager() {
    /**
     * This replaces the shadow's requestPermission. Nothing answers the request until a test calls
     * permissionBroadcast.
     */
    @Implementation
    fun requestPermission(device: UsbDevice, pendingIntent: PendingIntent) {
        requests[device.deviceName] = pendingIntent
    }

    companion object {
        /**
         * The map lives in the companion, so every shadow instance shares it. A new request for
         * the same device name replaces the older one.
         */
        val requests = ConcurrentHashMap<String, PendingIntent>()
    }
}

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [PermissionRecordingUsbManager::class])
class CardReaderPluginTest {
    private val first = "/dev/bus/usb/001/002"
    private val second = "/dev/bus/usb/001/003"
    /**
     * JUnit builds a new instance for each test, so every test gets a fresh plugin and host.
     */
    private val host = PluginHost(CardReaderPlugin(), "acs_card_reader")
    private val seVersion = byteArrayOf(0x88.toByte(), 0x08, 0x04, 0x00, 0x00)

    @After
    fun tearDown() {
        host.detach()
        Reader.removeCard(first)
        Reader.removeCard(second)
    }

    private fun insertCard(deviceName: String) {
        val key = KeyPairGenerator.getInstance("RSA").apply { initialize(1024) }.genKeyPair()
        // Cards report version 3.0.9 and take PIN 1234. The certificate is eight zero bytes.
        Reader.insertCard(deviceName, StandInCard("3.0.9", "1234", key.private as RSAPrivateKey, ByteArray(8)))
    }

    private fun call(method: String, vararg args: Pair<String, Any?>) = host.call(method, mapOf(*args))

    private fun eventsNamed(name: String) = host.events.filter { it.first == name }

    /** The system's answer: it fills the device and the grant into the plugin's pending intent. */
    private fun permissionBroadcast(deviceName: String, granted: Boolean) {
        val device = usbManager().deviceList.getValue(deviceName)
        // A grant is added to the shadow before the intent is sent, so the plugin's permission
        // check after the broadcast passes.
        if (granted) shadowOf(usbManager()).addOrUpdateUsbDevice(device, true)
        PermissionRecordingUsbManager.requests.getValue(deviceName).send(
            host.context, 0,
            Intent().putExtra(UsbManager.EXTRA_DEVICE, device)
                .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, granted)
        )
        // One looper pass lets the plugin's receiver handle the broadcast before the test goes on.
        host.waitFor { true }
    }

    @Test
    fun listReadersSelectsTheOnlyReader() {
        attachDevice(first, permitted = true)
        // With exactly one device attached, listing it also selects it.
        assertEquals(listOf(first), call("listReaders").value)
        assertEquals(true, call("isReaderSelected").value)
    }

    @Test
    fun listReadersNamesEveryDeviceButSelectsNoneOfTwo() {
        attachDevice(first, permitted = true)
        attachDevice(second, permitted = false)
        assertEquals(setOf(first, second), (call("listReaders").value as List<*>).toSet())
        // With two devices, both are listed and neither is selected.
        assertEquals(false, call("isReaderSelected").value)
        assertEquals(true, call("hasUsbPermission", "deviceName" to first).value)
        assertEquals(false, call("hasUsbPermission", "deviceName" to second).value)
        // An unknown device name answers false, not an error.
        assertEquals(false, call("hasUsbPermission", "deviceName" to "/dev/none").value)
    }

    @Test
    fun setSelectedCardReaderRefusesEmptyOrUnknownNamesAndKeepsTheSelection() {
        val device = attachDevice(first, permitted = true)
        attachDevice(second, permitted = true)
        assertEquals(true, call("setSelectedCardReader", "deviceName" to first).value)
        // Empty and unknown names answer false, and the check below shows the earlier selection
        // survives. Removing that device then clears it.
        assertEquals(false, call("setSelectedCardReader", "deviceName" to "").value)
        assertEquals(false, call("setSelectedCardReader", "deviceName" to "/dev/none").value)
        assertEquals(true, call("isReaderSelected").value)
        shadowOf(usbManager()).removeUsbDevice(device)
        assertEquals(false, call("isReaderSelected").value)
    }

    @Test
    fun connectWithoutPermissionWaitsForTheGrant() {
        attachDevice(first, permitted = false)
        insertCard(first)
        // connect replies at once even without permission. The cardInserted event comes only after
        // the grant.
        assertEquals("Connected to $first", call("connect", "deviceName" to first).value)
        assertTrue(host.events.isEmpty())
        permissionBroadcast(first, granted = true)
        host.waitFor { eventsNamed("cardInserted").isNotEmpty() }
        assertEquals(listOf("cardInserted" to first), host.events)
    }

    @Test
    fun aDenialClearsThePendingRequest() {
        attachDevice(first, permitted = false)
        insertCard(first)
        call("connect", "deviceName" to first)
        permissionBroadcast(first, granted = false)
        permissionBroadcast(first, granted = true)
        // A connect that the grant started would run on the reader thread before this call.
        call("stop")
        // The denial dropped the pending connect, so the later grant produces no cardInserted.
        assertTrue(host.events.isEmpty())
    }

    @Test
    fun connectWithoutDeviceNameIsAnError() {
        // A connect call without deviceName answers CONNECT_ERROR.
        assertEquals("CONNECT_ERROR", call("connect").errorCode)
    }

    @Test
    fun disconnectClosesTheReaderAndClearsTheSelection() {
        attachDevice(first, permitted = true)
        insertCard(first)
        call("connect", "deviceName" to first)
        assertEquals("Disconnected", call("disconnect").value)
        assertEquals(false, call("isReaderSelected").value)
        Reader.removeCard(first)
        // After disconnect, nothing listens to the card any more, so its removal sends no
        // cardRemoved.
        assertEquals(emptyList<Any>(), eventsNamed("cardRemoved"))
    }

    @Test
    fun startReportsTheCardAndTheListenerItsRemoval() {
        attachDevice(first, permitted = true)
        insertCard(first)
        assertEquals("Started monitoring", call("start").value)
        // cardInserted is already recorded when start's reply arrives, so it is sent before or
        // along with that reply.
        assertTrue(("cardInserted" to first) in host.events)
        Reader.removeCard(first)
        host.waitFor { eventsNamed("cardRemoved").isNotEmpty() }
        assertEquals("cardRemoved" to first, eventsNamed("cardRemoved").first())
    }

    @Test
    fun pollsReportARemovedCardUntilStopped() {
        attachDevice(first, permitted = true)
        insertCard(first)
        call("start")
        Reader.removeCard(first)
        // One from the listener, then one from the poll 2.5 s on, before the next periodic check.
        host.waitFor(4_200) { eventsNamed("cardRemoved").size >= 2 }
        call("stop")
        host.events.clear()
        // Three seconds is longer than the 2.5 s poll interval, so a poll still running after stop
        // would have added an event.
        Thread.sleep(3_000)
        host.waitFor { true }
        assertEquals(emptyList<Any>(), host.events)
    }

    @Test
    fun checkReaderStateReportsTheCardAndReconnectsAClosedReader() {
        attachDevice(first, permitted = true)
        insertCard(first)
        // listReaders selects the only reader and stop closes it. checkReaderState must then
        // reopen it and report the card.
        call("listReaders")
        call("stop")
        host.events.clear()
        assertEquals("Reader state checked", call("checkReaderState").value)
        assertEquals(listOf("cardInserted" to first), host.events)
        Reader.removeCard(first)
        host.waitFor { eventsNamed("cardRemoved").isNotEmpty() }
        host.events.clear()
        call("checkReaderState")
        // Once the card is gone, the same check reports cardRemoved instead.
        assertEquals(listOf("cardRemoved" to first), host.events)
    }

    @Test
    fun sendCommandAnswersTheCardsResponse() {
        attachDevice(first, permitted = true)
        insertCard(first)
        val response = call("sendCommand", "commandApdu" to seVersion).value as ByteArray
        // The 3.0.9 card answers with three 4-byte numbers, 3, 0 and 9, followed by 90 00.
        assertArrayEquals(byteArrayOf(0, 0, 0, 3, 0, 0, 0, 0, 0, 0, 0, 9, 0x90.toByte(), 0), response)
    }

    @Test
    fun sendCommandWithoutBytesAndUnknownMethodsAreRefused() {
        assertEquals("COMMAND_NULL", call("sendCommand").errorCode)
        // A missing commandApdu answers COMMAND_NULL, and an unknown method answers
        // notImplemented.
        assertTrue(call("noSuchMethod").notImplemented)
    }
}
