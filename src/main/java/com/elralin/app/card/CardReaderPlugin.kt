/*
 * Connects a Flutter method channel to a USB smart-card reader driven through the `Reader` class.
 * It lists attached USB devices, selects one and opens it, asking for USB permission through a
 * broadcast first when needed. It reports card insertion, card removal and slow operations back to
 * Flutter, and it runs APDU exchanges, including a PIN-verified certificate export and signing
 * flow that produces an auth token through `TaxCoreService`. Method calls arrive on the main
 * thread. Most work is queued on one single-thread scheduled executor, so all `Reader` calls,
 * polls and state checks run one at a time, and results are posted back through a main-thread
 * `Handler`. `selectedDevice` and `pendingDeviceConnect` are shared between threads under `lock`.
 * `onAttachedToEngine` must run first, because it creates `usbManager` and `reader`, which later
 * calls dereference with `!!`.
 */
package com.elralin.app.card

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import androidx.core.content.ContextCompat
import com.acs.smartcard.Reader
import com.elralin.app.taxcore.TaxCoreService
import com.elralin.app.utils.dLog
import com.elralin.app.utils.eLog
import com.elralin.app.utils.logCommand
import com.elralin.app.utils.logResponse
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.io.ByteArrayOutputStream
import java.util.concurrent.Executors
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException

/**
 * One instance serves both the plugin lifecycle callbacks and every incoming method call, so all
 * of the fields below live as long as the engine attachment.
 */
class CardReaderPlugin : FlutterPlugin, MethodChannel.MethodCallHandler {
    /**
     * Null before attach and after detach. Every `invokeMethod` goes through `?.`, so events
     * posted after detach are dropped.
     */
    private var channel: MethodChannel? = null
    private var context: Context? = null
    /**
     * Created in `onAttachedToEngine`. `listReaders`, `getDeviceByName` and `hasUsbPermission` use
     * `!!`, so any call before attach throws `NullPointerException`.
     */
    private var usbManager: UsbManager? = null
    /**
     * One `Reader` is kept for the whole attachment and is reopened with whichever device
     * `connect` is given. It is set to null only by the close task queued in
     * `onDetachedFromEngine`.
     */
    private var reader: Reader? = null
    @Volatile private var isMonitoring: Boolean = false
    /**
     * Guards `selectedDevice` and `pendingDeviceConnect`, which are read and written both on the
     * main thread (permission receiver, timeout runnable, `isReaderSelected`) and on the reader
     * thread.
     */
    private val lock = Any()
    /**
     * Set by `setSelectedCardReader`, and by `connect` once `open` succeeds. Cleared only by
     * `disconnectReader`. Its `deviceName` is the reader id sent with card events.
     */
    private var selectedDevice: UsbDevice? = null
    /**
     * Every `getState`, `power`, `setProtocol` and `transmit` call uses this one slot.
     */
    private val slot = 0
    /**
     * Replaced on each `startCardPolling`. It is cancelled by `stopCardPolling`, which
     * `stopPeriodicStateCheck` also calls.
     */
    @Volatile private var cardPollFuture: ScheduledFuture<*>? = null
    /**
     * The repeating state-check task from `startPeriodicStateCheck`, cancelled by
     * `stopPeriodicStateCheck`.
     */
    @Volatile private var stateCheckFuture: ScheduledFuture<*>? = null
    /**
     * Name of the device whose permission request is still open. The receiver connects only when a
     * grant names this device. It is cleared on a grant, on a denial, on a direct `connect` and
     * after `PERMISSION_TIMEOUT`.
     */
    private var pendingDeviceConnect: String? = null

    // Single background thread for all ACS Reader native work
    private val readerExecutor: ScheduledExecutorService =
        Executors.newSingleThreadScheduledExecutor { r -> Thread(r, "card-reader-thread") }

    /**
     * Flutter method-channel replies and `invokeMethod` calls are posted here so that they run on
     * the main thread, whichever thread produced them.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * The receiver is registered without a handler, so `onReceive` runs on the main thread. It
     * only records state and queues the connect, so no `Reader` call happens on the main thread.
     */
    private val usbPermissionReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            if (ACTION_USB_PERMISSION == intent?.action) {
                synchronized(lock) {
                    val device = intent.getParcelableExtra<UsbDevice>(UsbManager.EXTRA_DEVICE)
                    val permissionGranted = intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)
                    device?.let {
                        dLog("USB Permission response for ${it.deviceName}: $permissionGranted")
                        if (permissionGranted) {
                            // A grant for some other device, or one that arrives after the timeout
                            // has cleared the pending name, is logged and ignored.
                            if (pendingDeviceConnect == it.deviceName) {
                                pendingDeviceConnect = null
                                // Permission granted for the pending device, attempt connection
                                safeExecuteOnReader {
                                    val start = SystemClock.elapsedRealtime()
                                    // `connect` checks the permission again. With it now granted,
                                    // it goes on to open the reader.
                                    this@CardReaderPlugin.connect(it.deviceName)
                                    reportIfSlow("usbPermissionConnect", start)
                                }
                            }
                        } else {
                            dLog("USB Permission denied for device: ${it.deviceName}")
                            // A denial clears the pending name even when that name belongs to a
                            // different device than the one denied.
                            pendingDeviceConnect = null
                        }
                    }
                }
            }
        }
    }

    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        // The channel name must match the one the Dart side opens. Calls on it are dispatched to
        // `onMethodCall`.
        channel = MethodChannel(binding.binaryMessenger, CHANNEL_NAME).apply {
            setMethodCallHandler(this@CardReaderPlugin)
        }
        context = binding.applicationContext
        // If the USB service were unavailable, this cast would throw, and attach would fail before
        // `reader` is created.
        usbManager = context?.getSystemService(Context.USB_SERVICE) as UsbManager
        reader = Reader(usbManager)
        // `RECEIVER_NOT_EXPORTED` limits delivery to broadcasts from this app. The permission
        // result arrives through the `PendingIntent` built in `requestUsbPermission`, which is
        // aimed at this package.
        ContextCompat.registerReceiver(
            context!!,
            usbPermissionReceiver,
            IntentFilter(ACTION_USB_PERMISSION),
            ContextCompat.RECEIVER_NOT_EXPORTED
        )
    }

    /**
     * The receiver is removed first, so no new connect is queued. The channel handler and both
     * schedules are then stopped. The close is queued behind any work already waiting, and only
     * then is the executor shut down.
     */
    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        try {
            context?.unregisterReceiver(usbPermissionReceiver)
        } catch (e: Exception) {
            dLog("Error unregistering receiver: ${e.message}")
        }
        channel?.setMethodCallHandler(null)
        channel = null
        stopPeriodicStateCheck()
        // Queued rather than run here so the close happens on the reader thread after any task
        // already in the queue.
        safeExecuteOnReader {
            reader?.close()
            reader = null
        }
        // `shutdown` lets tasks already queued, including the close above, still run. Any later
        // `execute` or `schedule` throws `RejectedExecutionException`, which both helpers catch.
        readerExecutor.shutdown()
    }

    /**
     * Calls that touch the `Reader` go through `runOnReader`. `setSelectedCardReader`,
     * `hasUsbPermission` and `isReaderSelected` use only `usbManager` and answer straight away on
     * the main thread.
     */
    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        dLog("Method call: ${call.method}")
        when (call.method) {
            METHOD_LIST_READERS -> {
                runOnReader(METHOD_LIST_READERS, "LIST_READERS_ERROR", result) {
                    val readers = listReaders()
                    val device = synchronized(lock) { selectedDevice }
                    // Auto-select runs only when nothing is selected and exactly one USB device is
                    // attached. The list returned is the one read before auto-select, and may
                    // include any attached USB device, not only readers.
                    if (device == null && readers.size == 1) {
                        tryAutoSelectReader()
                    }
                    readers
                }
            }
            METHOD_SET_SELECTED_CARD_READER -> {
                val deviceName = call.argument<String>(ARG_DEVICE_NAME)
                // Replies true or false from the lookup only. The reader is not opened here.
                result.success(setSelectedCardReader(deviceName))
            }
            METHOD_START -> {
                runOnReader(METHOD_START, "START_ERROR", result) { startMonitoring() }
            }
            METHOD_STOP -> {
                runOnReader(METHOD_STOP, "STOP_ERROR", result) { stopMonitoring() }
            }
            METHOD_FETCH_TOKEN -> {
                val url = call.argument<String>(ARG_URL)
                // The PIN is accepted under either argument name, and `pin` wins when both are
                // given.
                val pin = call.argument<String>(ARG_PIN) ?: call.argument<String>(ARG_PIN_CODE)
                if (url.isNullOrEmpty() || pin.isNullOrEmpty()) {
                    result.error("INVALID_ARGUMENTS", "URL and PIN are required", null)
                    return
                }
                // Run the full fetchToken APDU flow on the reader executor — off main thread
                safeExecuteOnReader {
                    val start = SystemClock.elapsedRealtime()
                    try {
                        fetchAuthToken(url, pin) { token, error ->
                            mainHandler.post {
                                if (token != null) {
                                    result.success(token)
                                } else {
                                    result.error("FETCH_TOKEN_ERROR", error ?: "Unknown error", null)
                                }
                            }
                        }
                        // Measures only until `fetchAuthToken` returns on this thread.
                        reportIfSlow("fetchTokenApdu", start)
                    } catch (e: Exception) {
                        reportIfSlow("fetchTokenApdu", start)
                        eLog("fetchToken error: ${e.message}", e)
                        mainHandler.post { result.error("FETCH_TOKEN_ERROR", e.message ?: "Unknown error", null) }
                    }
                }
            }
            METHOD_DISCONNECT -> {
                runOnReader(METHOD_DISCONNECT, "DISCONNECT_ERROR", result) { disconnectReader() }
            }
            METHOD_HAS_USB_PERMISSION -> {
                val deviceName = call.argument<String>(ARG_DEVICE_NAME)
                result.success(hasUsbPermission(deviceName))
            }
            METHOD_IS_READER_SELECTED -> {
                // True only when a device is selected and is still in the USB device list. For
                // example, a reader unplugged after selection makes this false, even though
                // `selectedDevice` is still set.
                val isSelected = synchronized(lock) {
                    selectedDevice?.let { getDeviceByName(it.deviceName) != null } ?: false
                }
                dLog("Reader selected check: $isSelected")
                result.success(isSelected)
            }
            METHOD_CHECK_READER_STATE -> {
                runOnReader(METHOD_CHECK_READER_STATE, "CHECK_STATE_ERROR", result) {
                    dLog("Forced reader state check requested")
                    // `checkReaderState` runs the same auto-select when the selection is empty.
                    // Doing it here first means the check itself finds a selection.
                    if (synchronized(lock) { selectedDevice } == null) {
                        tryAutoSelectReader()
                    }
                    checkReaderState()
                    "Reader state checked"
                }
            }
            METHOD_SEND_COMMAND -> {
                // Flutter's standard codec delivers a `Uint8List` argument as a `ByteArray`. Any
                // other type or a missing argument reads as null here.
                val apdu = call.argument<ByteArray>(ARG_COMMAND_APDU)
                if (apdu == null) {
                    Log.e(TAG, "Command APDU is null")
                    result.error("COMMAND_NULL", "Command APDU is null", null)
                    return
                }
                runOnReader(METHOD_SEND_COMMAND, "SEND_COMMAND_ERROR", result) {
                    if (synchronized(lock) { selectedDevice } == null) {
                        tryAutoSelectReader()
                    }
                    // `sendCommand` returns an empty array instead of throwing on a transmit
                    // error, so such a failure reaches Flutter as a success carrying zero bytes.
                    sendCommand(apdu)
                }
            }
            METHOD_CONNECT -> {
                val deviceName = call.argument<String>(ARG_DEVICE_NAME)
                if (deviceName == null) {
                    result.error("CONNECT_ERROR", "No device name provided", null)
                    return
                }
                runOnReader(METHOD_CONNECT, "CONNECT_ERROR", result) {
                    // The device is recorded as selected before `connect`. `connect` returns
                    // normally whether it opened the reader, asked for permission or logged an
                    // error, so this reply string is sent in each of those cases.
                    setSelectedCardReader(deviceName)
                    connect(deviceName)
                    "Connected to $deviceName"
                }
            }
            else -> result.notImplemented()
        }
    }

    /**
     * Runs [task] on the reader executor and returns its result to Flutter via
     * [mainHandler]; failures are reported with [errorCode].
     */
    private fun runOnReader(
        tag: String,
        errorCode: String,
        result: MethodChannel.Result,
        task: () -> Any?
    ) {
        // A rejection is thrown synchronously on the calling thread, so the error reply in the
        // catch below is made directly on the main thread without posting.
        try {
            readerExecutor.execute(Runnable {
                val start = SystemClock.elapsedRealtime()
                try {
                    // Whatever the task returns (a list of names, a status string, response bytes)
                    // is sent as-is and must be a type the channel codec can encode.
                    val returnValue = task()
                    reportIfSlow(tag, start)
                    mainHandler.post { result.success(returnValue) }
                } catch (e: Exception) {
                    reportIfSlow(tag, start)
                    eLog("$tag error: ${e.message}", e)
                    // The exception message becomes the error message. The error code identifies
                    // which call failed.
                    mainHandler.post { result.error(errorCode, e.message, null) }
                }
            })
        } catch (e: RejectedExecutionException) {
            // Executor is shut down (e.g. plugin detached).
            result.error(errorCode, "Card reader is shutting down", null)
        }
    }

    /**
     * Returns the names of all attached USB devices. Nothing filters them by device class, and an
     * empty list means no USB device is attached.
     */
    private fun listReaders(): List<String> {
        val devices = usbManager!!.deviceList
        val readers = devices.values.map { it.deviceName }
        dLog("Found readers: $readers")
        return readers
    }

    private fun startMonitoring(): String {
        // The flag is set before `connect`, so the card polling that `connect` starts is active
        // from its first run.
        isMonitoring = true
        if (synchronized(lock) { selectedDevice } == null) {
            tryAutoSelectReader()
        }
        val device = synchronized(lock) { selectedDevice }
        if (device != null) {
            // With no device selected, or none found, nothing is opened. Monitoring still starts,
            // and each periodic check tries auto-selection again.
            connect(device.deviceName)
        }
        // The first check runs immediately, then every `PERIODIC_CHECK_INTERVAL` after the
        // previous one ends.
        startPeriodicStateCheck()
        return "Started monitoring"
    }

    private fun stopMonitoring(): String {
        // The selection is kept, so a later start reopens the same device without a new selection.
        isMonitoring = false
        stopPeriodicStateCheck()
        reader?.close()
        return "Stopped monitoring"
    }

    private fun disconnectReader(): String {
        dLog("Disconnecting from device")
        // Polling and state checks are not cancelled. If monitoring is still on, the next periodic
        // check finds no selection and, when exactly one USB device is attached, selects and
        // reconnects it.
        reader?.close()
        synchronized(lock) {
            selectedDevice = null
        }
        return "Disconnected"
    }

    /**
     * Callers in this file run it on the reader thread. It returns quietly when the device is
     * missing or permission is lacking, and every exception is logged here, not rethrown.
     */
    internal fun connect(deviceName: String) {
        try {
            val device = getDeviceByName(deviceName) ?: run {
                Log.e(TAG, "Device not found: $deviceName")
                return
            }
            if (!hasUsbPermission(deviceName)) {
                dLog("No permission for device: $deviceName, requesting permission...")
                // Returns without opening. Once the user grants access, the permission receiver
                // calls `connect` again for the same device.
                requestUsbPermission(deviceName)
                return
            }
            dLog("Connecting to device: $deviceName")
            reader?.let { currentReader ->
                synchronized(lock) {
                    // Clear any pending device connect since we're directly connecting
                    pendingDeviceConnect = null
                }
                if (currentReader.isOpened) {
                    dLog("Closing previous connection")
                    currentReader.close()
                }
                dLog("Opening reader for device: $deviceName")
                // If `open` throws, the outer catch logs it, and `selectedDevice` keeps its
                // earlier value because the assignment below is skipped.
                currentReader.open(device)
                synchronized(lock) {
                    selectedDevice = device
                }
                // This sleep holds the single reader thread for half a second, delaying every
                // other queued reader task by that much.
                Thread.sleep(500)
                // The callback hops onto `readerExecutor`, so `handleStateChange` never runs
                // alongside another `Reader` call.
                currentReader.setOnStateChangeListener { slotNum, prevState, currState ->
                    dLog("State changed: Slot $slotNum, Prev: $prevState, Curr: $currState")
                    safeExecuteOnReader {
                        val start = SystemClock.elapsedRealtime()
                        handleStateChange(slotNum, prevState, currState)
                        reportIfSlow("stateChange", start)
                    }
                }
                try {
                    // A card already present at open gets no state-change callback from the
                    // listener, so it is powered up and reported here.
                    val status = currentReader.getState(slot)
                    dLog("Initial card status: $status")
                    if (status == Reader.CARD_PRESENT) {
                        // Warm reset, then T=0/T=1 protocol
                        currentReader.power(slot, 2)
                        currentReader.setProtocol(slot, 3)
                        sendCardInsertedEventToFlutter(slot)
                    }
                } catch (e: Exception) {
                    dLog("Error initializing card: ${e.message}")
                }
                // Polls are no-ops unless monitoring is on
                startCardPolling()
            }
        } catch (e: Exception) {
            Log.e(TAG, "Connection error: ${e.message}", e)
        }
    }

    /**
     * Matches on the exact device name. A null or unknown name returns null, and callers treat
     * that as "not found".
     */
    private fun getDeviceByName(deviceName: String?): UsbDevice? {
        return usbManager!!.deviceList.values.firstOrNull { it.deviceName == deviceName }
    }

    /**
     * Reports only transitions. For example, prev `CARD_ABSENT` and curr `CARD_PRESENT` sends one
     * insert event, while `CARD_PRESENT` to `CARD_PRESENT` sends nothing. Card polling still
     * repeats events every 2.5 s.
     */
    private fun handleStateChange(slotNum: Int, prevState: Int, currState: Int) {
        dLog("Handling state change: Prev: $prevState, Curr: $currState")
        when (currState) {
            Reader.CARD_UNKNOWN -> {
                dLog("Reader state changed to unknown")
                // Each transition is reported once. A drop to CARD_UNKNOWN after CARD_PRESENT is
                // reported as removal and then triggers a reconnect to the selected device.
                if (prevState == Reader.CARD_PRESENT) {
                    sendCardRemovedEventToFlutter(slotNum)
                }
                val device = synchronized(lock) { selectedDevice }
                if (device != null) {
                    dLog("Attempting to reconnect to device after unknown state")
                    // `connect` closes the reader if it is still open, reopens it and installs the
                    // listener again, so the state is read afresh.
                    connect(device.deviceName)
                }
            }
            Reader.CARD_ABSENT -> {
                // Covers both `CARD_PRESENT` and `CARD_UNKNOWN` as the previous state, so a card
                // leaving from either state is reported.
                if (prevState != Reader.CARD_ABSENT) {
                    dLog("Card removed detected")
                    sendCardRemovedEventToFlutter(slotNum)
                }
            }
            Reader.CARD_PRESENT -> {
                if (prevState != Reader.CARD_PRESENT) {
                    dLog("Card inserted detected")
                    sendCardInsertedEventToFlutter(slotNum)
                }
            }
            else -> dLog("Unhandled reader state: $currState")
        }
    }

    private fun requestUsbPermission(deviceName: String) {
        val device = getDeviceByName(deviceName) ?: return
        synchronized(lock) {
            // Recorded before asking, so the answer broadcast, which may arrive quickly on the
            // main thread, finds the pending name already set.
            pendingDeviceConnect = deviceName
        }
        // Request code 0 and a fixed action mean every request shares one PendingIntent. The
        // receiver tells devices apart by EXTRA_DEVICE, which the system adds to the intent, so
        // it is mutable and, being mutable, names this app's package.
        val permissionIntent = PendingIntent.getBroadcast(
            context,
            0,
            Intent(ACTION_USB_PERMISSION).setPackage(context!!.packageName),
            PendingIntent.FLAG_MUTABLE
        )
        dLog("Requesting USB permission for device: $deviceName")
        // The system shows its dialog, and the answer is delivered to `usbPermissionReceiver` with
        // the device in `EXTRA_DEVICE`.
        usbManager?.requestPermission(device, permissionIntent)
        // Auto-expire the pending request so a never-answered permission dialog
        // does not leave pendingDeviceConnect stuck forever.
        mainHandler.postDelayed({
            synchronized(lock) {
                if (pendingDeviceConnect == deviceName) {
                    dLog("USB permission request timed out for: $deviceName")
                    pendingDeviceConnect = null
                }
            }
        }, PERMISSION_TIMEOUT)
    }

    private fun hasUsbPermission(deviceName: String?): Boolean {
        // An unknown or null device name counts as no permission.
        val device = getDeviceByName(deviceName) ?: return false
        val hasPermission = usbManager!!.hasPermission(device)
        dLog("USB permission check for $deviceName: $hasPermission")
        return hasPermission
    }

    private fun startCardPolling() {
        // Cancelling first keeps a single poll schedule, however many times `connect` runs.
        stopCardPolling()
        // Use a Future so the poll can be cancelled when monitoring stops
        cardPollFuture = readerExecutor.scheduleWithFixedDelay(
            { pollCard() },
            0, 2500, TimeUnit.MILLISECONDS
        )
    }

    private fun pollCard() {
        // Skips the poll while monitoring is off or the reader is closed, so a poll scheduled
        // before stop or disconnect does no work.
        if (!isMonitoring || reader == null || !reader!!.isOpened) return
        val start = SystemClock.elapsedRealtime()
        try {
            val status = reader?.getState(slot) ?: Reader.CARD_UNKNOWN
            dLog("Card poll status: $status")
            // Events go out on every poll, not only on change. A card left in the reader produces
            // a `cardInserted` event about every 2.5 s, and `CARD_UNKNOWN` sends nothing.
            when (status) {
                Reader.CARD_PRESENT -> sendCardInsertedEventToFlutter(slot)
                Reader.CARD_ABSENT -> sendCardRemovedEventToFlutter(slot)
            }
        } catch (e: Exception) {
            dLog("Error during card polling: ${e.message}")
        }
        reportIfSlow("cardPoll", start)
    }

    private fun stopCardPolling() {
        // `cancel(false)` lets a poll that is already running finish. Only future runs are
        // dropped.
        cardPollFuture?.cancel(false)
        cardPollFuture = null
    }

    private fun startPeriodicStateCheck() {
        // Only the old check is cancelled: the card polling that connect has just started stays.
        stateCheckFuture?.cancel(false)
        stateCheckFuture = readerExecutor.scheduleWithFixedDelay(
            { periodicStateCheck() },
            0, PERIODIC_CHECK_INTERVAL, TimeUnit.MILLISECONDS
        )
    }

    private fun periodicStateCheck() {
        // Returns without work when monitoring is off, which covers a run already queued when stop
        // happens.
        if (!isMonitoring) return
        val start = SystemClock.elapsedRealtime()
        try {
            checkReaderState()
        } catch (e: Exception) {
            dLog("Error during periodic state check: ${e.message}")
        }
        reportIfSlow("checkReaderState", start)
    }

    private fun stopPeriodicStateCheck() {
        stateCheckFuture?.cancel(false)
        stateCheckFuture = null
        // Stopping the checks also stops card polling, so stop and detach end both schedules with
        // this one call.
        stopCardPolling()
    }

    /**
     * The selection is re-read after auto-select. CARD_ABSENT and CARD_PRESENT send an event on
     * every check, as polling does. CARD_UNKNOWN, or a closed reader, triggers a reconnect when a
     * device is selected.
     */
    private fun checkReaderState() {
        try {
            var device = synchronized(lock) { selectedDevice }
            if (device == null) {
                dLog("No reader selected during state check, attempting auto-selection")
                tryAutoSelectReader()
            }
            device = synchronized(lock) { selectedDevice }
            // `CARD_UNKNOWN` on an open reader triggers a reconnect. Absent or present sends the
            // matching event. Other states do nothing.
            if (reader != null && reader!!.isOpened) {
                val currentState = reader?.getState(slot) ?: Reader.CARD_UNKNOWN
                dLog("Current reader state check: $currentState")
                when (currentState) {
                    Reader.CARD_UNKNOWN -> {
                        if (device != null) {
                            dLog("Reader appears disconnected, attempting to reconnect")
                            connect(device.deviceName)
                        }
                    }
                    Reader.CARD_ABSENT -> sendCardRemovedEventToFlutter(slot)
                    Reader.CARD_PRESENT -> sendCardInsertedEventToFlutter(slot)
                }
            } else if (device != null) {
                dLog("Reader is not open, attempting to connect")
                connect(device.deviceName)
            }
        } catch (e: Exception) {
            dLog("Error checking reader state: ${e.message}")
        }
    }

    /**
     * Returns true once a single attached device is selected and `connect` is attempted, even if
     * `connect` only asked for permission. For example, two attached devices return false and the
     * selection stays as it was.
     */
    private fun tryAutoSelectReader(): Boolean {
        return try {
            val availableReaders = listReaders()
            dLog("Auto-select reader check - available readers: $availableReaders")
            when {
                availableReaders.size == 1 -> {
                    val newReader = availableReaders[0]
                    dLog("Auto-selecting the only available reader: $newReader")
                    if (setSelectedCardReader(newReader)) {
                        connect(newReader)
                        true
                    } else false
                }
                availableReaders.size > 1 -> {
                    dLog("Multiple readers available (${availableReaders.size}), not auto-selecting any")
                    false
                }
                else -> {
                    dLog("No readers available for auto-selection")
                    false
                }
            }
        } catch (e: Exception) {
            dLog("Error during auto-selection of reader: ${e.message}")
            false
        }
    }

    /**
     * Replaces the selection without opening it or closing the reader already open, so the open
     * device and `selectedDevice` can differ until the next `connect`.
     */
    private fun setSelectedCardReader(deviceName: String?): Boolean {
        dLog("setSelectedCardReader called with deviceName: $deviceName")
        return if (deviceName.isNullOrEmpty()) {
            Log.e(TAG, "Device name is null or empty")
            false
        } else {
            val device = getDeviceByName(deviceName) ?: run {
                Log.e(TAG, "Device not found: $deviceName")
                return false
            }
            dLog("Setting selected reader: $deviceName")
            synchronized(lock) {
                selectedDevice = device
            }
            true
        }
    }

    /**
     * Fetch-token flow:
     * 1. Reconnect to the selected reader
     * 2. Read the SE version and select the PKI applet
     * 3. Verify the PIN
     * 4. Export the certificate
     * 5. Hand the certificate and a card signer to [TaxCoreService.fetchAuthToken]
     *
     * Called from a task on [readerExecutor].
     */
    private fun fetchAuthToken(
        readerProfileUrl: String,
        pinCode: String,
        callback: (token: String?, error: String?) -> Unit
    ) {
        // Reconnect to the reader
        reconnectToSelectedReader()

        // SE Version + select PKI
        val seVersionCommand = ApduCommand.getSEVersion()
        // The version read here feeds the applet-select command and is later reused for every
        // signing request.
        val seVersionResponse = sendCommand(seVersionCommand)
        val seVersionString = ApduResponse(seVersionResponse).getVersionString()

        val selectPkiCommand = ApduCommand.pkiSelectApplet(seVersionString)
        val selectPkiResponse = ApduResponse(sendCommand(selectPkiCommand))

        // A failure here throws, and the throw reaches the catch in `onMethodCall`, which replies
        // with `FETCH_TOKEN_ERROR`.
        if (!selectPkiResponse.ok) {
            dLog("Error selecting PKI applet")
            throw Exception("Error selecting PKI applet")
        }
        dLog("PKI applet selected")

        // The PIN goes into the command as given. Its check is the card's response status.
        val verifyPinCommand = ApduCommand.pkiVerifyPin(pinCode)
        val verifyPinResponse = ApduResponse(sendCommand(verifyPinCommand))

        // The reply carries only this fixed message, without the status word the card returned.
        if (!verifyPinResponse.ok) {
            dLog("Error verifying PIN")
            throw Exception("Error verifying PIN")
        }
        dLog("PIN verified")

        // Export the certificate
        val exportCertCommand = ApduCommand.pkiExportCert()
        val exportCertCommands = listOf(exportCertCommand)
        // `collectDataResponse` gets the command list plus a sender that goes through
        // `sendCommand`, so each exchange reconnects first if the reader is closed.
        val certResponseData = CardService.collectDataResponse(exportCertCommands) {
            sendCommand(it)
        }

        // The signer lambda captures the version and PIN, so each signing request reselects the
        // applet and verifies the PIN again. The callback is handed on and is what replies to
        // Flutter.
        TaxCoreService.fetchAuthToken(
            readerProfileUrl,
            certResponseData,
            { data, isDigest -> fetchAuthTokenSigned(seVersionString, pinCode, data, isDigest) },
            callback
        )
    }

    /**
     * Signs [data] with the card on [readerExecutor]. The caller waits at most
     * [SIGN_TIMEOUT_MS] and gets an empty array on timeout.
     */
    private fun fetchAuthTokenSigned(
        versionString: String,
        pin: String,
        data: ByteArray,
        isDigest: Boolean
    ): ByteArray {
        // Submitted to the same single-thread executor, so it waits behind any task already queued
        // there before it starts, while the caller blocks in `get` below.
        val future = readerExecutor.submit<ByteArray> {
            val start = SystemClock.elapsedRealtime()
            try {
                reconnectToSelectedReader()

                val selectPkiCommand = ApduCommand.pkiSelectApplet(versionString)
                val verifyPinCommand = ApduCommand.pkiVerifyPin(pin)
                val getKeyCommand = ApduCommand.pkiGetSigningKeyMetadata()
                val setAlgoCommand = ApduCommand.pkiSetSigningAlgorithm(isDigest)

                // Select PKI, verify PIN, read key metadata and set the algorithm;
                // only the last response is checked.
                val setAlgoResponse = sendCommands(listOf(
                    selectPkiCommand,
                    verifyPinCommand,
                    getKeyCommand,
                    setAlgoCommand
                ))
                // A failed algorithm set returns an empty array, the same value a timeout returns,
                // so the caller cannot tell the two apart.
                if (!setAlgoResponse.ok) return@submit byteArrayOf()
                // Plain data other than a full 256-byte block goes in one APDU; otherwise chained.
                val signApdus = if (!isDigest && data.size != 256) {
                    listOf(ApduCommand.pkiSignData(data))
                } else {
                    ApduCommand.pkiSignDataChained(data).toList()
                }
                CardService.collectDataResponse(signApdus) { sendCommand(it) }
            } finally {
                reportIfSlow("fetchTokenSign", start)
            }
        }
        // Only a timeout is caught here. An exception thrown inside the task reaches the caller
        // wrapped in `ExecutionException`.
        return try {
            future.get(SIGN_TIMEOUT_MS, TimeUnit.MILLISECONDS)
        } catch (e: TimeoutException) {
            // `cancel(true)` interrupts the reader thread if the task is still running there. A
            // task still in the queue never starts.
            future.cancel(true)
            eLog("Signing timed out after ${SIGN_TIMEOUT_MS}ms")
            return byteArrayOf()
        }
    }

    /**
     * Sends a command and follows 61xx responses with GET RESPONSE,
     * concatenating the returned data.
     */
    private fun sendApduCommand(commandApdu: ByteArray): ByteArray {
        val baos = ByteArrayOutputStream()
        var response = sendCommand(commandApdu)
        while (response[response.size - 2].toInt() and 0xFF == 0x61) {
            baos.write(response, 0, response.size - 2)
            val getResponseApdu = byteArrayOf(
                0x00, 0xC0.toByte(), 0x00, 0x00, response[response.size - 1]
            )
            response = sendCommand(getResponseApdu)
        }
        baos.write(response, 0, response.size)
        return baos.toByteArray()
    }

    /** Run multiple APDU commands and return the last response. */
    private fun sendCommands(commands: List<ByteArray>): ApduResponse {
        // Every command is sent, even after an earlier one fails. An empty list would throw from
        // `last()`.
        val responses = commands.map { ApduResponse(sendCommand(it)) }
        return responses.last()
    }

    /** Reconnect to the already-selected reader if it is not open. */
    private fun reconnectToSelectedReader() {
        // Without a selection it returns at once, and the caller then transmits on whatever reader
        // state exists.
        val device = synchronized(lock) { selectedDevice } ?: return

        // `reader` is dereferenced with `!!`. After detach has nulled it, this throws, and
        // `sendCommand`'s catch turns that into an empty response.
        if (!reader!!.isOpened) {
            connect(device.deviceName)
        } else {
            dLog("Reader is already connected")
        }
    }

    /** Send a single APDU command and return the response, reconnecting first if needed. */
    internal fun sendCommand(commandApdu: ByteArray): ByteArray {
        // The command is logged before any reconnect, so a command that then fails still appears
        // in the log.
        commandApdu.logCommand()
        return try {
            reconnectToSelectedReader()

            // The response is received into a fixed 2048-byte buffer and trimmed to the length
            // `transmit` reports. For example, a bare 2-byte status word comes back as a 2-byte
            // array.
            val responseApdu = ByteArray(2048)
            val responseBytesLength = reader!!.transmit(slot, commandApdu, commandApdu.size, responseApdu, 2048)
            val finalResponse = responseApdu.copyOf(responseBytesLength)
            finalResponse.logResponse()
            finalResponse
        } catch (e: Exception) {
            Log.e(TAG, "Error sending command: ${e.message}", e)
            byteArrayOf()
        }
    }

    companion object {
        const val TAG = "ACSCardReaderPlugin"
        /**
         * The channel name, event names and argument keys below are the contract with the Dart
         * side, and changing any of them breaks that side.
         */
        private const val CHANNEL_NAME = "acs_card_reader"
        private const val EVENT_CARD_INSERTED = "cardInserted"
        private const val EVENT_CARD_REMOVED = "cardRemoved"
        private const val EVENT_SLOW_CARD_OP = "slowCardOp"
        private const val KEY_OP = "op"
        private const val KEY_ELAPSED_MS = "elapsedMs"
        /** Card ops slower than this are reported to Flutter. */
        private const val SLOW_OP_THRESHOLD_MS = 2000L
        private const val ARG_DEVICE_NAME = "deviceName"
        private const val ARG_COMMAND_APDU = "commandApdu"
        private const val ARG_URL = "url"
        private const val ARG_PIN = "pin"
        private const val ARG_PIN_CODE = "pinCode"
        private const val METHOD_LIST_READERS = "listReaders"
        private const val METHOD_SET_SELECTED_CARD_READER = "setSelectedCardReader"
        private const val METHOD_START = "start"
        private const val METHOD_STOP = "stop"
        private const val METHOD_FETCH_TOKEN = "fetchToken"
        private const val METHOD_DISCONNECT = "disconnect"
        private const val METHOD_HAS_USB_PERMISSION = "hasUsbPermission"
        private const val METHOD_IS_READER_SELECTED = "isReaderSelected"
        private const val METHOD_CHECK_READER_STATE = "checkReaderState"
        private const val METHOD_SEND_COMMAND = "sendCommand"
        private const val METHOD_CONNECT = "connect"

        // Constants
        private const val ACTION_USB_PERMISSION = "com.elralin.app.USB_PERMISSION"
        /**
         * Spacing between state checks. Card polling uses its own 2500 ms spacing, so a 5 s window
         * normally holds two polls and one check.
         */
        private const val PERIODIC_CHECK_INTERVAL = 5000L
        /** Cap on a single signing request. */
        private const val SIGN_TIMEOUT_MS = 45_000L
        /** How long to wait for the user to respond to a USB permission dialog before
         *  giving up and clearing [pendingDeviceConnect]. */
        private const val PERMISSION_TIMEOUT = 30_000L
    }

    /**
     * Posts a slow card operation back to Flutter.
     * No-op for ops faster than [SLOW_OP_THRESHOLD_MS]; never blocks.
     */
    private fun reportIfSlow(op: String, startMs: Long) {
        // Example: an op started at 10 000 ms and ending at 12 000 ms gives 2000, which is
        // reported. One ending at 11 999 ms is not.
        val elapsed = SystemClock.elapsedRealtime() - startMs
        if (elapsed < SLOW_OP_THRESHOLD_MS) return
        eLog("Slow card op '$op' took ${elapsed}ms")
        // Reporting is only posted, so the reader thread never waits on the main thread.
        mainHandler.post {
            channel?.invokeMethod(
                EVENT_SLOW_CARD_OP,
                mapOf(KEY_OP to op, KEY_ELAPSED_MS to elapsed)
            )
        }
    }

    private fun sendCardInsertedEventToFlutter(slot: Int) {
        // The id is read when the event is sent, so an event for an old state carries whichever
        // device is selected now, or "unknown_reader" if none is. The slot number appears only in
        // the log.
        val readerId = synchronized(lock) {
            selectedDevice?.deviceName ?: "unknown_reader"
        }

        dLog("Sending cardInserted event for reader: $readerId (Slot: $slot)")
        mainHandler.post {
            try {
                channel?.invokeMethod(EVENT_CARD_INSERTED, readerId)
            } catch (e: Exception) {
                Log.e(TAG, "Error sending cardInserted event: ${e.message}", e)
            }
        }
    }

    private fun sendCardRemovedEventToFlutter(slot: Int) {
        // Same id rule as the insert event: the current selection's name, or "unknown_reader" when
        // nothing is selected.
        val readerId = synchronized(lock) {
            selectedDevice?.deviceName ?: "unknown_reader"
        }

        dLog("Sending cardRemoved event for reader: $readerId (Slot: $slot)")
        mainHandler.post {
            try {
                channel?.invokeMethod(EVENT_CARD_REMOVED, readerId)
            } catch (e: Exception) {
                Log.e(TAG, "Error sending cardRemoved event: ${e.message}", e)
            }
        }
    }

    /**
     * Runs [block] on [readerExecutor] if it is not shut down; otherwise
     * logs and drops the task. Used from USB broadcast / plugin-lifecycle paths
     * where the executor may already be terminated.
     */
    private fun safeExecuteOnReader(block: () -> Unit) {
        // A rejected task is dropped after a log line, so a path that runs through here sends no
        // reply to Flutter once the executor is shut down.
        try {
            readerExecutor.execute(block)
        } catch (e: RejectedExecutionException) {
            dLog("Reader executor rejected task (plugin shutting down)")
        }
    }

}
