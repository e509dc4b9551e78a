/*
 * Builds the TLS context for client authentication, with signing delegated to the supplied
 * generateSignature function. The init block registers a fresh SmartCardProvider at top priority
 * and obtains the "SmartCard" key manager factory through that registration. It then initialises
 * sslContextAuth from those key managers and the inherited authTrustManagers.
 */
package com.elralin.app.security.provider

import com.elralin.app.utils.dLog
import java.security.KeyStore
import java.security.SecureRandom
import java.security.Security
import java.security.cert.X509Certificate
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

/**
 * Android implementation of SslContextProvider that uses SmartCard for client authentication
 */
class SmartCardAndroidSslContextProvider(
    clientCertificate: X509Certificate,
    rca: X509Certificate? = null,
    ica: X509Certificate? = null,
    generateSignature: (ByteArray, Boolean) -> ByteArray,
) : SslContextProvider(
    rca,
    ica
) {

    init {
        dLog("Initializing SmartCard (Android) auth provider")

        // Register the SmartCard provider
        if (Security.getProvider(SmartCardProvider.NAME) != null) {
            // Removing any earlier registration makes lookups resolve to the provider holding this
            // instance's certificate and signing function; the most recently constructed instance
            // replaces it process-wide.
            Security.removeProvider(SmartCardProvider.NAME)
        }

        // Position 1 places it ahead of every other installed provider.
        Security.insertProviderAt(
            SmartCardProvider(
                clientCertificate,
                generateSignature
            ), 1
        )

        // Create key manager from SmartCard provider
        val keyManagerFactory = KeyManagerFactory.getInstance("SmartCard")
        val ks = KeyStore.getInstance(SmartCardKeyStore.TYPE)
        // The certificate serial number, in decimal, is passed as the password.
        keyManagerFactory.init(ks, clientCertificate.serialNumber.toString().toCharArray())

        // Create SSL context for authentication
        sslContextAuth = SSLContext.getInstance("TLS")
        sslContextAuth?.init(
            keyManagerFactory.keyManagers,
            authTrustManagers,
            SecureRandom()
        )
    }
}
