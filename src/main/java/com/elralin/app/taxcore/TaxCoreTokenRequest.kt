package com.elralin.app.taxcore

import android.util.Base64
import java.io.ByteArrayInputStream
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import java.util.regex.Pattern

/**
 * Represents a token request.
 * All fields are required except for optional certificate chain parameters (ica, rca).
 *
 * @property url The service endpoint where tokens are issued
 * @property clientCertificate The client certificate in X509 format
 * @property ica Optional Intermediate Certificate Authority certificate. Leaf cert issuer
 * @property rca Optional Root Certificate Authority certificate. ICA cert issuer
 * @property generateSignature A function that generates a signature for the given data
 */

class TaxCoreTokenRequest private constructor(
    val url: String,
    val clientCertificate: X509Certificate,
    val ica: X509Certificate?,
    val rca: X509Certificate?,
    val generateSignature: Function2<*, *, *>
) {
    /**
     * Builder class for constructing TaxCoreTokenRequest instances.
     */
    class Builder {
        /**
         * Builder fields stay null until set. build() demands url, clientCertificate and
         * generateSignature, while ica and rca may stay null.
         */
        private var url: String? = null
        private var clientCertificate: X509Certificate? = null
        private var ica: X509Certificate? = null
        private var rca: X509Certificate? = null
        private var generateSignature: Function2<*, *, *>? = null

        /**
         * Sets the service endpoint URL.
         * @param url The URL of the service
         * @return Builder instance for method chaining
         */
        fun url(url: String): Builder = apply { this.url = url }

        /**
         * Sets the client certificate directly as an X509Certificate.
         * @param cert The client certificate
         * @return Builder instance for method chaining
         */
        fun clientCertificate(cert: X509Certificate): Builder = apply { this.clientCertificate = cert }

        /**
         * Sets the client certificate from raw bytes.
         * @param certBytes The certificate bytes
         * @return Builder instance for method chaining
         */
        fun clientCertificateBytes(certBytes: ByteArray): Builder = apply {
            // Parsing runs eagerly, so malformed bytes throw from this setter, not from build(),
            // and leave the previous value in place.
            this.clientCertificate = parseCertificateFromBytes(certBytes)
        }

        /**
         * Sets the client certificate from PEM format string.
         * @param certPem The certificate in PEM format
         * @return Builder instance for method chaining
         */
        fun clientCertificatePem(certPem: String): Builder = apply {
            // The PEM text is decoded here, so a bad Base64 body or certificate throws at this
            // call.
            this.clientCertificate = parseCertificateFromPem(certPem)
        }

        /**
         * Sets the Intermediate Certificate Authority certificate directly.
         * @param ica The ICA certificate
         * @return Builder instance for method chaining
         */
        fun ica(ica: X509Certificate?): Builder = apply { this.ica = ica }

        /**
         * Sets the Intermediate Certificate Authority certificate from raw bytes.
         * @param certBytes The certificate bytes
         * @return Builder instance for method chaining
         */
        fun icaBytes(certBytes: ByteArray): Builder = apply {
            this.ica = parseCertificateFromBytes(certBytes)
        }

        /**
         * Sets the Intermediate Certificate Authority certificate from PEM format string.
         * @param certPem The certificate in PEM format
         * @return Builder instance for method chaining
         */
        fun icaPem(certPem: String): Builder = apply {
            this.ica = parseCertificateFromPem(certPem)
        }

        /**
         * Sets the Root Certificate Authority certificate directly.
         * @param rca The RCA certificate
         * @return Builder instance for method chaining
         */
        fun rca(rca: X509Certificate?): Builder = apply { this.rca = rca }

        /**
         * Sets the Root Certificate Authority certificate from raw bytes.
         * @param certBytes The certificate bytes
         * @return Builder instance for method chaining
         */
        fun rcaBytes(certBytes: ByteArray): Builder = apply {
            this.rca = parseCertificateFromBytes(certBytes)
        }

        /**
         * Sets the Root Certificate Authority certificate from PEM format string.
         * @param certPem The certificate in PEM format
         * @return Builder instance for method chaining
         */
        fun rcaPem(certPem: String): Builder = apply {
            this.rca = parseCertificateFromPem(certPem)
        }

        /**
         * Sets the signature generation function.
         * @param generateSignature Function that generates a signature for the given data
         * @return Builder instance for method chaining
         */
        fun generateSignature(generateSignature: Function2<*, *, *>): Builder = apply {
            // Function2<*, *, *> fixes no parameter or result types, so nothing checks the
            // function's signature here.
            this.generateSignature = generateSignature
        }

        /**
         * Builds a new TaxCoreTokenRequest instance with the configured parameters.
         * @return A new TaxCoreTokenRequest instance
         * @throws IllegalArgumentException if required parameters are missing
         */
        fun build(): TaxCoreTokenRequest {
            // Builder properties are mutable, so these checks cannot smart-cast them; the values
            // are re-read with !! below, which the checks keep from throwing.
            require(url != null) { "URL is required" }
            require(clientCertificate != null) { "Client certificate is required" }
            // A missing value throws IllegalArgumentException carrying this message.
            requireNotNull(generateSignature) { "Generate signature function is required" }

            // ica and rca pass through unchanged, null included.
            return TaxCoreTokenRequest(
                url = url!!,
                clientCertificate = clientCertificate!!,
                ica = ica,
                rca = rca,
                generateSignature = generateSignature!!
            )
        }

        private fun parseCertificateFromBytes(bytes: ByteArray): X509Certificate {
            // A new factory is obtained per call; "X.509" is the standard certificate type name.
            val certificateFactory = CertificateFactory.getInstance("X.509")
            // The stream supports mark/reset, so only the first certificate in the bytes is
            // returned. A non-certificate input throws CertificateException.
            return certificateFactory.generateCertificate(ByteArrayInputStream(bytes)) as X509Certificate
        }

        private fun parseCertificateFromPem(pem: String): X509Certificate {
            // Strips only these exact CERTIFICATE markers and every whitespace character, leaving
            // the bare Base64 body. Any other PEM label stays in and makes decoding fail.
            val pemContent = pem
                .replace("-----BEGIN CERTIFICATE-----", "")
                .replace("-----END CERTIFICATE-----", "")
                .replace(Pattern.compile("\\s").toRegex(), "")

            // Base64.DEFAULT expects the standard alphabet; invalid padding throws
            // IllegalArgumentException.
            return parseCertificateFromBytes(Base64.decode(pemContent, Base64.DEFAULT))
        }
    }
}
