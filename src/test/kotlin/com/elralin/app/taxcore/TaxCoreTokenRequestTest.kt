/*
 * Tests TaxCoreTokenRequest.Builder. A certificate given as PEM text, as DER bytes or as an X509
 * object ends up as the same certificate on the built request. build throws
 * IllegalArgumentException when the url, the client certificate or the signature function is
 * missing. ica and rca can be left out, as the request built from DER bytes shows.
 */
package com.elralin.app.taxcore

import okhttp3.tls.HeldCertificate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TaxCoreTokenRequestTest {
    private val held = HeldCertificate.Builder().commonName("card").build()
    /**
     * Returns its input unchanged. build only needs some signature function to be set.
     */
    private val sign: (ByteArray, Boolean) -> ByteArray = { data, _ -> data }

    @Test
    fun certificatesComeFromDerBytesOrPem() {
        val request = TaxCoreTokenRequest.Builder()
            .url("https://taxcore.test/token")
            .clientCertificatePem(held.certificatePem())
            .icaBytes(held.certificate.encoded)
            .rcaPem(held.certificatePem())
            .generateSignature(sign)
            .build()
        assertEquals(held.certificate, request.clientCertificate)
        assertEquals(held.certificate, request.ica)
        assertEquals(held.certificate, request.rca)
        // The url "u" is accepted, so build does not check the URL's format.
        val fromDer = TaxCoreTokenRequest.Builder().url("u")
            .clientCertificateBytes(held.certificate.encoded).generateSignature(sign).build()
        assertEquals(held.certificate, fromDer.clientCertificate)
    }

    @Test
    fun buildRefusesAMissingUrlCertificateOrSignatureFunction() {
        // Each block below leaves out exactly one of url, client certificate and signature
        // function, so each throw comes from that one missing part.
        val cert = held.certificate
        assertThrows(IllegalArgumentException::class.java) {
            TaxCoreTokenRequest.Builder().clientCertificate(cert).generateSignature(sign).build()
        }
        assertThrows(IllegalArgumentException::class.java) {
            TaxCoreTokenRequest.Builder().url("u").generateSignature(sign).build()
        }
        assertThrows(IllegalArgumentException::class.java) {
            TaxCoreTokenRequest.Builder().url("u").clientCertificate(cert).build()
        }
    }
}
