package com.elralin.app

import android.hardware.usb.IUsbSerialReader
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import android.os.Looper
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodChannel
import java.util.concurrent.CopyOnWriteArrayList
import org.junit.Assert.fail
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** One reply from a platform handler, as the host side sees it. */
class Reply : MethodChannel.Result {
    @Volatile var done = false
    @Volatile var value: Any? = null
    @Volatile var errorCode: String? = null
    @Volatile var notImplemented = false

    override fun success(result: Any?) = finish { value = result }
    override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) =
        finish { this.errorCode = errorCode; value = errorMessage }
    override fun notImplemented() = finish { notImplemented = true }

    private fun finish(record: () -> Unit) {
        check(!done) { "answered twice" }
        record()
        done = true
    }
}

/**
 * Does the Flutter engine's part for tests: attaches a plugin through the stand-in binding,
 * calls its channel and records what it invokes back, running the main looper while it waits.
 */
class PluginHost(val plugin: FlutterPlugin, private val channel: String) {
    val context = RuntimeEnvironment.getApplication()
    val messenger = BinaryMessenger()
    val binding = FlutterPlugin.FlutterPluginBinding(context, messenger)
    val events = CopyOnWriteArrayList<Pair<String, Any?>>()

    init {
        messenger.setHostReceiver(channel) { call, result ->
            events.add(call.method to call.arguments)
            result.success(null)
        }
        plugin.onAttachedToEngine(binding)
    }

    fun call(method: String, arguments: Any? = null, timeoutMs: Long = 20_000): Reply {
        val reply = Reply()
        messenger.call(channel, method, arguments, reply)
        waitFor(timeoutMs) { reply.done }
        return reply
    }

    fun waitFor(timeoutMs: Long = 20_000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            if (System.currentTimeMillis() > end) fail("timed out waiting")
            Thread.sleep(10)
        }
    }

    fun detach() = plugin.onDetachedFromEngine(binding)

    companion object {
        fun usbManager(): UsbManager =
            RuntimeEnvironment.getApplication().getSystemService(UsbManager::class.java)!!

        /** Attaches a USB device, as plugging in a reader would. */
        fun attachDevice(name: String, permitted: Boolean): UsbDevice {
            val device = UsbDevice.Builder(
                name, 0x072F, 0x9000, 0, 0, 0, "ACS", "ACR39U", "1.0", arrayOf(), null,
                false, false, false, false, false
            ).build(IUsbSerialReader.Default())
            shadowOf(usbManager()).addOrUpdateUsbDevice(device, permitted)
            return device
        }
    }
}
