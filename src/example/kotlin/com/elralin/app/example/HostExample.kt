/*
 * Runs the app's three Flutter plugins end to end in one Robolectric test, with the test acting as
 * the engine: one BinaryMessenger carries the host's calls to the plugins and the plugins'
 * invocations back. Setup order matters. The USB reader and its card are plugged in, and the HTTPS
 * server with its trust store properties is built, before any plugin attaches or opens a
 * connection. Each call blocks by idling the main looper until the reply lands. The method names
 * collected in events let the sync step wait for the service's callback.
 */
package com.elralin.app.example

import android.content.Intent
import android.hardware.usb.IUsbSerialReader
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import android.os.Looper
import com.acs.smartcard.Reader
import com.acs.smartcard.StandInCard
import com.elralin.app.card.CardReaderPlugin
import com.elralin.app.security.PlatformHttpClientPlugin
import com.elralin.app.sync.SyncService
import com.elralin.app.sync.SyncServicePlugin
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodChannel
import java.io.File
import java.net.InetAddress
import java.security.KeyStore
import java.security.interfaces.RSAPrivateKey
import java.util.concurrent.CopyOnWriteArrayList
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The start: does the Flutter engine's part under Robolectric. It attaches the three plugins
 * through the stand-in binding, sends a few calls on their channels and prints each reply and
 * each event the plugins invoke back. A USB reader with a stand-in card is plugged in, and a local
 * HTTPS server that asks for the card's certificate plays TaxCore.
 */
@RunWith(RobolectricTestRunner::class)
class HostExample {
    private val context = RuntimeEnvironment.getApplication()
    private val messenger = BinaryMessenger()
    /**
     * The copy-on-write list lets waitUntil's `in` check iterate while another thread appends
     * without a ConcurrentModificationException.
     */
    private val events = CopyOnWriteArrayList<String>()

    @Test
    fun run() {
        // The same string names the USB device and keys the card in Reader.insertCard, so the
        // plugin finds the card under the device it lists.
        val device = "/dev/bus/usb/001/002"
        val card = HeldCertificate.Builder().rsa2048().commonName("card").build()
        plugReaderWithCard(device, card)
        val server = taxCoreServer(card)

        attach(CardReaderPlugin(), "acs_card_reader")
        attach(PlatformHttpClientPlugin(), "com.elralin.app/http_client")
        attach(SyncServicePlugin(), "com.elralin.app/sync_service")

        call("acs_card_reader", "listReaders")
        call("acs_card_reader", "isReaderSelected")
        call("acs_card_reader", "start")
        val seVersion = byteArrayOf(0x88.toByte(), 0x08, 0x04, 0x00, 0x00)
        call("acs_card_reader", "sendCommand", mapOf("commandApdu" to seVersion))
        // The response is queued before fetchToken so it is waiting when the plugin's request
        // arrives. MockWebServer hands out queued responses in order.
        server.enqueue(MockResponse().setBody("token-from-taxcore"))
        val tokenUrl = server.url("/api/v3/sdc/token").toString()
        call("acs_card_reader", "fetchToken", mapOf("url" to tokenUrl, "pin" to "1234"))
        call("acs_card_reader", "stop")

        // A second server on an ephemeral port (0) without HTTPS or client auth, so makeRequest
        // needs no card certificate.
        val web = MockWebServer().apply { start(InetAddress.getByName("127.0.0.1"), 0) }
        web.enqueue(MockResponse().setBody("{\"status\":\"ok\"}").addHeader("X-Server", "local"))
        call("com.elralin.app/http_client", "makeRequest", mapOf("url" to web.url("/status").toString(),
            "method" to "GET", "headers" to mapOf("Accept" to "application/json")))

        call("com.elralin.app/sync_service", "startSyncService")
        // The system creates the service that startForegroundService asked for.
        val started = shadowOf(context).nextStartedService
        // The started Intent is passed on, so the service sees the same extras the plugin put in.
        // startCommand(0, 1) delivers flags 0 and start id 1.
        val service = Robolectric.buildService(SyncService::class.java, started).create().startCommand(0, 1)
        // The sync service's invocation of executeTaxCoreSync comes back over the sync channel,
        // and the receiver in attach records it in events.
        waitUntil { "executeTaxCoreSync" in events }
        call("com.elralin.app/sync_service", "isSyncServiceRunning")
        call("com.elralin.app/sync_service", "stopSyncService")
        service.destroy()
        server.shutdown()
        web.shutdown()
    }

    private fun attach(plugin: FlutterPlugin, channel: String) {
        // Every plugin-to-Dart invocation is printed, recorded by method name and answered with
        // success(null), so a plugin awaiting a Dart result gets null.
        messenger.setHostReceiver(channel) { call, result ->
            println("event  $channel.${call.method}(${show(call.arguments)})")
            events.add(call.method)
            result.success(null)
        }
        // The receiver is registered before onAttachedToEngine, so an invocation the plugin makes
        // while attaching is already recorded.
        plugin.onAttachedToEngine(FlutterPlugin.FlutterPluginBinding(context, messenger))
    }

    private fun call(channel: String, method: String, arguments: Any? = null) {
        var answer: String? = null
        // The callbacks only store text. The reply may arrive later on the main looper, so the
        // wait below pumps it.
        messenger.call(channel, method, arguments, object : MethodChannel.Result {
            override fun success(result: Any?) { answer = show(result) }
            override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
                answer = "error $errorCode: $errorMessage"
            }
            override fun notImplemented() { answer = "not implemented" }
        })
        // If nothing answers within 20 seconds, answer stays null and the line prints "null"
        // instead of failing the run.
        waitUntil { answer != null }
        println("call   $channel.$method(${show(arguments)}) -> $answer")
    }

    /** Runs the main looper, where replies and events arrive, until done or 20 seconds pass. */
    private fun waitUntil(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        // The condition is checked before idling, so one that is already true returns without
        // running the looper. The 20 ms sleep gives background threads time to post.
        while (!done() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    /**
     * Bytes print as uppercase hex with no separators, for example 0x88, 0x08 gives "8808". Maps
     * recurse, so byte arrays inside arguments print the same way.
     */
    private fun show(value: Any?): String = when (value) {
        is ByteArray -> value.joinToString("") { "%02X".format(it) }
        is Map<*, *> -> value.entries.joinToString(", ", "{", "}") { "${it.key}=${show(it.value)}" }
        else -> value.toString()
    }

    private fun plugReaderWithCard(device: String, card: HeldCertificate) {
        val usb = context.getSystemService(UsbManager::class.java)!!
        val reader = UsbDevice.Builder(device, 0x072F, 0x9000, 0, 0, 0, "ACS", "ACR39U", "1.0",
            arrayOf(), null, false, false, false, false, false).build(IUsbSerialReader.Default())
        // Passing true grants permission up front, so the plugin never has to request it.
        shadowOf(usb).addOrUpdateUsbDevice(reader, true)
        Reader.insertCard(device, StandInCard("3.1.1", "1234",
            card.keyPair.private as RSAPrivateKey, card.certificate.encoded))
    }

    /** A local HTTPS server that asks for the card's certificate; the run trusts its own. */
    private fun taxCoreServer(card: HeldCertificate): MockWebServer {
        val serverCert = HeldCertificate.Builder().rsa2048()
            .addSubjectAlternativeName("localhost").addSubjectAlternativeName("127.0.0.1").build()
        val trustStore = File.createTempFile("taxcore-trust", ".p12")
        KeyStore.getInstance("PKCS12").apply {
            load(null, null)
            setCertificateEntry("taxcore", serverCert.certificate)
            trustStore.outputStream().use { store(it, "changeit".toCharArray()) }
        }
        // These JVM-wide properties are read when the default SSL context is first built. Setting
        // them after a TLS connection has created that context would have no effect.
        System.setProperty("javax.net.ssl.trustStore", trustStore.path)
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12")
        System.setProperty("javax.net.ssl.trustStorePassword", "changeit")
        return MockWebServer().apply {
            // The false argument turns off proxy tunnelling. Only the card's certificate is added
            // as trusted for clients.
            useHttps(HandshakeCertificates.Builder().heldCertificate(serverCert)
                .addTrustedCertificate(card.certificate).build().sslSocketFactory(), false)
            // With client auth required, the handshake fails unless the client presents a
            // certificate the server trusts, which here is only the card's.
            requireClientAuth()
            start(InetAddress.getByName("127.0.0.1"), 0)
        }
    }
}
