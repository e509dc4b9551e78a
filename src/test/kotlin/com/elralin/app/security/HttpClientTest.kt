/*
 * Tests HTTPS requests made two ways: through the "com.elralin.app/http_client" channel of
 * PlatformHttpClientPlugin, called with PluginHost.call, and through TaxCoreService.makeRequest,
 * which answers later into a Reply that the host waits on. Each test instance builds a CA,
 * registers it with PluginHost.trust, and starts a local MockWebServer whose certificate that CA
 * signs for "localhost". tearDown detaches the plugin and stops that server. A reply holds
 * statusCode, body and headers, with header names in lower case, or it holds an errorCode.
 */
package com.elralin.app.security

import com.elralin.app.PluginHost
import com.elralin.app.Reply
import com.elralin.app.taxcore.TaxCoreService
import java.net.InetAddress
import java.util.logging.Handler
import java.util.logging.LogRecord
import java.util.logging.Logger
import okhttp3.OkHttpClient
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The HTTP client channel and TaxCoreService.makeRequest. */
@RunWith(RobolectricTestRunner::class)
class HttpClientTest {
    // The run trusts this CA through its trust store setting, as a device trusts its CAs.
    private val ca = HeldCertificate.Builder().certificateAuthority(0).build()
        .also { PluginHost.trust(it.certificate) }
    /**
     * The certificate is signed by ca and names localhost, so both the chain check and the
     * hostname check pass. The refusal test at the end breaks each of these checks in turn.
     */
    private val server = httpsServer(HeldCertificate.Builder().signedBy(ca).addSubjectAlternativeName("localhost"))
    /**
     * Wraps the plugin under its channel name. Each test's calls go through this host, which is
     * detached in tearDown.
     */
    private val host = PluginHost(PlatformHttpClientPlugin(), "com.elralin.app/http_client")

    @After
    fun tearDown() {
        host.detach()
        server.shutdown()
    }

    /**
     * Builds the certificate and serves it over TLS. The false argument is useHttps's tunnelProxy
     * flag. Port 0 lets the OS pick a free port, and server.url reports the port it picked.
     */
    private fun httpsServer(cert: HeldCertificate.Builder) = MockWebServer().apply {
        useHttps(HandshakeCertificates.Builder().heldCertificate(cert.build()).build().sslSocketFactory(), false)
        start(InetAddress.getByName("127.0.0.1"), 0)
    }

    /**
     * Passes the pairs as the argument map. A key that is left out is absent from the map, while a
     * pair with a null value is present as null.
     */
    private fun makeRequest(vararg args: Pair<String, Any?>) = host.call("makeRequest", mapOf(*args))

    @Test
    fun makeRequestSendsMethodHeadersAndBody() {
        // Enqueues one response per method, so each takeRequest returns the request just made, in
        // order.
        for (method in listOf("GET", "POST", "PUT")) {
            server.enqueue(
                MockResponse().setResponseCode(201).addHeader("X-Reply", method).setBody("got $method")
            )
            val body = if (method == "GET") null else "{\"m\":\"$method\"}"
            val reply = makeRequest("url" to server.url("/r").toString(), "method" to method,
                "headers" to mapOf("X-Token" to "t1"), "body" to body, "timeoutSeconds" to 5)
            val sent = server.takeRequest()
            assertEquals(method, sent.method)
            assertEquals("t1", sent.getHeader("X-Token"))
            assertEquals(body ?: "", sent.body.readUtf8())
            val answer = reply.value as Map<*, *>
            assertEquals(201, answer["statusCode"])
            assertEquals("got $method", answer["body"])
            // The server sent "X-Reply", yet the reply's map is read with "x-reply", so header
            // names come back in lower case.
            assertEquals(method, (answer["headers"] as Map<*, *>)["x-reply"])
        }
    }

    @Test
    fun badArgumentsRefusedConnectionsAndOtherMethodsAreErrors() {
        // With no url, the call is a CLIENT_ERROR.
        assertEquals("CLIENT_ERROR", makeRequest("method" to "GET").errorCode)
        val closed = server.url("/").toString()
        // PATCH is a CLIENT_ERROR even with a well-formed url.
        assertEquals("CLIENT_ERROR", makeRequest("url" to closed, "method" to "PATCH").errorCode)
        server.shutdown()
        // The server is now shut down, so this url points at a closed port. The connection fails
        // and gives REQUEST_FAILED, not CLIENT_ERROR.
        assertEquals("REQUEST_FAILED", makeRequest("url" to closed, "method" to "GET").errorCode)
        // The channel has no "download" method, so the call answers notImplemented.
        assertTrue(host.call("download").notImplemented)
    }

    /**
     * Each call sends header X-Id with the Int 7, and the server receives it as the text "7".
     */
    private fun taxCoreRequest(method: String, body: String?, url: String = server.url("/sync").toString()): Reply {
        val reply = Reply()
        TaxCoreService.makeRequest(method, url, mapOf("X-Id" to 7), body, reply)
        // The answer arrives on another thread, so this waits until the Reply is done.
        host.waitFor { reply.done }
        // The Reply must have been answered on the main thread. The string is only the assertion's
        // failure message.
        assertTrue("answered off the main thread", reply.onMainThread)
        return reply
    }

    @Test
    fun taxCoreServiceMakeRequestSendsGetAndPost() {
        val logged = mutableListOf<String>()
        // Listens to the java.util.logging logger named after OkHttpClient to catch what gets
        // logged during the two requests.
        val okHttpLog = Logger.getLogger(OkHttpClient::class.java.name)
        val handler = object : Handler() {
            override fun publish(record: LogRecord) { logged.add(record.message) }
            override fun flush() {}
            override fun close() {}
        }
        okHttpLog.addHandler(handler)
        for (method in listOf("GET", "POST")) {
            server.enqueue(MockResponse().addHeader("X-Reply", method).setBody("ok $method"))
            val answer = taxCoreRequest(method, if (method == "POST") "{\"pin\":\"secret\"}" else null).value as Map<*, *>
            val sent = server.takeRequest()
            assertEquals(method, sent.method)
            assertEquals("7", sent.getHeader("X-Id"))
            assertEquals(if (method == "POST") "{\"pin\":\"secret\"}" else "", sent.body.readUtf8())
            assertEquals(200, answer["statusCode"])
            assertEquals("ok $method", answer["body"])
            assertEquals(method, (answer["headers"] as Map<*, *>)["x-reply"])
        }
        // Removes the handler before asserting, so that a failed check cannot leave it attached
        // for later tests.
        okHttpLog.removeHandler(handler)
        // Requests are logged, but not their headers or bodies.
        assertTrue(logged.any { "--> POST" in it })
        assertTrue(logged.none { "X-Id" in it || "secret" in it })
        // TaxCoreService refuses PUT with UNSUPPORTED_METHOD, although the http_client channel
        // accepts PUT.
        assertEquals("UNSUPPORTED_METHOD", taxCoreRequest("PUT", "{}").errorCode)
    }

    @Test
    fun serversThatTheTrustStoreDoesNotVouchForAreRefused() {
        // Has no CA signature, so the chain check fails.
        val selfSigned = httpsServer(HeldCertificate.Builder().addSubjectAlternativeName("localhost"))
        // Is signed by the trusted ca but names other.test, so only the hostname check fails.
        val otherHost = httpsServer(HeldCertificate.Builder().signedBy(ca).addSubjectAlternativeName("other.test"))
        for (untrusted in listOf(selfSigned, otherHost)) {
            untrusted.enqueue(MockResponse())
            untrusted.enqueue(MockResponse())
            val url = untrusted.url("/r").toString()
            assertEquals("REQUEST_FAILED", makeRequest("url" to url, "method" to "GET").errorCode)
            assertEquals("REQUEST_FAILED", taxCoreRequest("GET", null, url).errorCode)
            assertEquals(0, untrusted.requestCount)
            // These servers are not the server that tearDown stops, so each one is shut down here.
            untrusted.shutdown()
        }
    }
}
