/*
 * Tests the "fetchToken" call of CardReaderPlugin on the "acs_card_reader" channel. It makes a TLS
 * request to a url whose client side of the handshake is authenticated with the certificate and
 * RSA key of a card in a USB reader, after the PIN, and answers the response body. setUp builds
 * two CAs. The first signs the server's certificate and is trusted through PluginHost.trust. The
 * second signs the card's certificate and is trusted by the server, which requires a client
 * certificate. The card, with PIN "1234", sits in the Reader attached as deviceName.
 */
package com.elralin.app.taxcore

import com.acs.smartcard.Reader
import com.acs.smartcard.StandInCard
import com.elralin.app.PluginHost
import com.elralin.app.card.CardReaderPlugin
import java.net.InetAddress
import java.security.interfaces.RSAPrivateKey
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FetchTokenTest {
    private val server = MockWebServer()
    private lateinit var host: PluginHost
    /**
     * The Reader keeps its cards under this device name, and attachDevice and insertCard use the
     * same string.
     */
    private val deviceName = "/dev/bus/usb/001/002"

    @Before
    fun setUp() {
        // The certificates are RSA, since the card takes an RSAPrivateKey.
        val serverCa = HeldCertificate.Builder().certificateAuthority(0).rsa2048().build()
        val serverCert = HeldCertificate.Builder().rsa2048().signedBy(serverCa)
            .addSubjectAlternativeName("localhost").addSubjectAlternativeName("127.0.0.1").build()
        val clientCa = HeldCertificate.Builder().certificateAuthority(0).rsa2048().build()
        val cardCert = HeldCertificate.Builder().rsa2048().signedBy(clientCa).commonName("card").build()

        // The client trusts the server through the run's trust store setting.
        PluginHost.trust(serverCa.certificate)

        server.useHttps(
            HandshakeCertificates.Builder().heldCertificate(serverCert)
                .addTrustedCertificate(clientCa.certificate).build().sslSocketFactory(),
            false
        )
        // Without a client certificate that clientCa signed, the handshake fails.
        server.requireClientAuth()
        server.start(InetAddress.getByName("127.0.0.1"), 0)

        // permitted = true lets Reader.open pass its hasPermission check for this device.
        PluginHost.attachDevice(deviceName, permitted = true)
        val cardKey = cardCert.keyPair.private as RSAPrivateKey
        // The card reports SE version 3.1.1, accepts PIN "1234", and signs with cardKey.
        Reader.insertCard(deviceName, StandInCard("3.1.1", "1234", cardKey, cardCert.certificate.encoded))
        host = PluginHost(CardReaderPlugin(), "acs_card_reader")
        host.call("listReaders")
    }

    @After
    fun tearDown() {
        host.detach()
        Reader.removeCard(deviceName)
        server.shutdown()
    }

    private fun fetchToken(vararg args: Pair<String, String>) = host.call("fetchToken", mapOf(*args))

    @Test
    fun fetchTokenAnswersTheServersBody() {
        server.enqueue(MockResponse().setBody("token-123"))
        val reply = fetchToken("url" to server.url("/token").toString(), "pin" to "1234")
        assertEquals(null, reply.errorCode)
        assertEquals("token-123", reply.value)
        // The server accepted the card's certificate, so the handshake was signed with its key.
        val request = server.takeRequest()
        // On the server side, peerPrincipal is the client certificate's subject, which is the
        // card's CN.
        assertEquals("CN=card", request.handshake!!.peerPrincipal!!.name)
        assertEquals("GET", request.method)
    }

    @Test
    fun aWrongPinOrARefusingServerIsAFetchTokenError() {
        val url = server.url("/token").toString()
        // A wrong PIN fails before any HTTP request reaches the server, so requestCount stays 0.
        assertEquals("FETCH_TOKEN_ERROR", fetchToken("url" to url, "pin" to "9999").errorCode)
        assertEquals(0, server.requestCount)
        server.enqueue(MockResponse().setResponseCode(401))
        // The PIN is also accepted under the key "pinCode". Here the request does reach the
        // server, as requestCount 1 shows, and the 401 answer turns into FETCH_TOKEN_ERROR.
        assertEquals("FETCH_TOKEN_ERROR", fetchToken("url" to url, "pinCode" to "1234").errorCode)
        assertEquals(1, server.requestCount)
    }

    @Test
    fun fetchTokenNeedsUrlAndPin() {
        val url = server.url("/token").toString()
        assertEquals("INVALID_ARGUMENTS", fetchToken("pin" to "1234").errorCode)
        assertEquals("INVALID_ARGUMENTS", fetchToken("url" to url).errorCode)
        // An empty PIN is treated like a missing one.
        assertEquals("INVALID_ARGUMENTS", fetchToken("url" to url, "pin" to "").errorCode)
    }
}
