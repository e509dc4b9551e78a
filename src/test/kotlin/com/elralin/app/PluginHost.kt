/*
 * Lets tests act as the Flutter engine for a single plugin. PluginHost routes the plugin's channel
 * through its own BinaryMessenger, sends each call with a fresh Reply as the result, and pumps the
 * main looper until the Reply is filled. A Reply refuses a second answer and records whether the
 * answer came on the main thread, and call asserts that it did. The companion sets the JVM trust
 * store and adds USB devices to Robolectric's UsbManager shadow.
 */
package com.elralin.app

import android.hardware.usb.IUsbSerialReader
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import android.os.Looper
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodChannel
import java.io.File
import java.security.KeyStore
import java.security.cert.X509Certificate
import java.util.concurrent.CopyOnWriteArrayList
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** One reply from a platform handler, as the host side sees it. */
class Reply : MethodChannel.Result {
    /**
     * The fields are volatile because the plugin may write them on its own thread while the test
     * thread polls done in waitFor.
     */
    @Volatile var done = false
    @Volatile var value: Any? = null
    @Volatile var errorCode: String? = null
    @Volatile var notImplemented = false
    /** The engine takes replies only on the platform's main thread. */
    @Volatile var onMainThread = false

    override fun success(result: Any?) = finish { value = result }
    override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) =
        finish { this.errorCode = errorCode; value = errorMessage }
    override fun notImplemented() = finish { notImplemented = true }

    private fun finish(record: () -> Unit) {
        // A second answer throws IllegalStateException on whichever thread answered.
        check(!done) { "answered twice" }
        record()
        onMainThread = Looper.getMainLooper().isCurrentThread
        // done is written last. Once waitFor sees it true, the volatile ordering makes value,
        // errorCode and the thread flag visible too.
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
        // Every invocation the plugin makes is stored as a method-to-arguments pair and answered
        // with success(null).
        messenger.setHostReceiver(channel) { call, result ->
            events.add(call.method to call.arguments)
            result.success(null)
        }
        plugin.onAttachedToEngine(binding)
    }

    fun call(method: String, arguments: Any? = null, timeoutMs: Long = 20_000): Reply {
        val reply = Reply()
        messenger.call(channel, method, arguments, reply)
        // If no answer arrives, waitFor fails with its timeout message rather than returning an
        // unfinished Reply.
        waitFor(timeoutMs) { reply.done }
        assertTrue("answered off the main thread", reply.onMainThread)
        return reply
    }

    fun waitFor(timeoutMs: Long = 20_000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            // The looper is idled before the condition is checked, so waitFor { true } does
            // exactly one pass. Tests use that to flush posted work.
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            // The deadline is checked after the condition, so a condition met right at the
            // deadline still passes.
            if (System.currentTimeMillis() > end) fail("timed out waiting")
            Thread.sleep(10)
        }
    }

    fun detach() = plugin.onDetachedFromEngine(binding)

    companion object {
        /** The run trusts servers whose certificates ca signed, through the trust store setting. */
        fun trust(ca: X509Certificate) {
            // The file is deleted only when the JVM exits, so the trust store stays readable for
            // the whole run.
            val trustStore = File.createTempFile("trust", ".p12").apply { deleteOnExit() }
            KeyStore.getInstance("PKCS12").apply {
                load(null, null)
                setCertificateEntry("ca", ca)
                trustStore.outputStream().use { store(it, "changeit".toCharArray()) }
            }
            // These JVM-wide properties are read when the default SSL context is first built, so
            // trust must run before the first TLS connection.
            System.setProperty("javax.net.ssl.trustStore", trustStore.path)
            System.setProperty("javax.net.ssl.trustStoreType", "PKCS12")
            System.setProperty("javax.net.ssl.trustStorePassword", "changeit")
        }

        fun usbManager(): UsbManager =
            RuntimeEnvironment.getApplication().getSystemService(UsbManager::class.java)!!

        /** Attaches a USB device, as plugging in a reader would. */
        fun attachDevice(name: String, permitted: Boolean): UsbDevice {
            val device = UsbDevice.Builder(
                name, 0x072F, 0x9000, 0, 0, 0, "ACS", "ACR39U", "1.0", arrayOf(), null,
                false, false, false, false, false
            ).build(IUsbSerialReader.Default())
            // permitted sets the shadow's answer to hasPermission for this device.
            shadowOf(usbManager()).addOrUpdateUsbDevice(device, permitted)
            return device
        }
    }
}
