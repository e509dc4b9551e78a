package com.elralin.app.security

import com.elralin.app.PluginHost
import com.elralin.app.Reply
import com.elralin.app.taxcore.TaxCoreService
import java.net.InetAddress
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

/** The HTTP client channel (job 6) and TaxCoreService.makeRequest (job 7), both lenient on TLS. */
@RunWith(RobolectricTestRunner::class)
class HttpClientTest {
    // A self-signed certificate that nothing trusts: the lenient clients accept it all the same.
    private val server = MockWebServer().apply {
        val cert = HeldCertificate.Builder().addSubjectAlternativeName("localhost").build()
        useHttps(HandshakeCertificates.Builder().heldCertificate(cert).build().sslSocketFactory(), false)
        start(InetAddress.getByName("127.0.0.1"), 0)
    }
    private val host = PluginHost(PlatformHttpClientPlugin(), "com.elralin.app/http_client")

    @After
    fun tearDown() {
        host.detach()
        server.shutdown()
    }

    private fun makeRequest(vararg args: Pair<String, Any?>) = host.call("makeRequest", mapOf(*args))

    @Test
    fun makeRequestSendsMethodHeadersAndBody() {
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
            assertEquals(method, (answer["headers"] as Map<*, *>)["x-reply"])
        }
    }

    @Test
    fun badArgumentsRefusedConnectionsAndOtherMethodsAreErrors() {
        assertEquals("CLIENT_ERROR", makeRequest("method" to "GET").errorCode)
        val closed = server.url("/").toString()
        assertEquals("CLIENT_ERROR", makeRequest("url" to closed, "method" to "PATCH").errorCode)
        server.shutdown()
        assertEquals("REQUEST_FAILED", makeRequest("url" to closed, "method" to "GET").errorCode)
        assertTrue(host.call("download").notImplemented)
    }

    private fun taxCoreRequest(method: String, body: String?): Reply {
        val reply = Reply()
        val url = server.url("/sync").toString()
        TaxCoreService.makeRequest(method, url, mapOf("X-Id" to 7), body, reply)
        host.waitFor { reply.done }
        return reply
    }

    @Test
    fun taxCoreServiceMakeRequestSendsGetAndPost() {
        for (method in listOf("GET", "POST")) {
            server.enqueue(MockResponse().addHeader("X-Reply", method).setBody("ok $method"))
            val answer = taxCoreRequest(method, if (method == "POST") "{}" else null).value as Map<*, *>
            val sent = server.takeRequest()
            assertEquals(method, sent.method)
            assertEquals("7", sent.getHeader("X-Id"))
            assertEquals(if (method == "POST") "{}" else "", sent.body.readUtf8())
            assertEquals(200, answer["statusCode"])
            assertEquals("ok $method", answer["body"])
            assertEquals(method, (answer["headers"] as Map<*, *>)["x-reply"])
        }
        assertEquals("UNSUPPORTED_METHOD", taxCoreRequest("PUT", "{}").errorCode)
    }
}
