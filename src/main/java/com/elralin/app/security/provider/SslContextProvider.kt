package com.elralin.app.security.provider

import com.elralin.app.utils.dLog
import java.security.KeyStore
import java.security.Security
import java.security.cert.X509Certificate
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager

/**
 * Provides SSL/TLS context functionality for secure communications.
 * Handles certificate validation using trusted root (RCA) and intermediate (ICA) certificates.
 *
 * @property rca Root Certificate Authority certificate for trusted chain
 * @property ica Intermediate Certificate Authority certificate for chain building
 */


abstract class SslContextProvider(
    private val rca: X509Certificate?,
    private val ica: X509Certificate?
) {
    /**
     * Cached SSL context for authenticated connections.
     */
    var sslContextAuth: SSLContext? = null

    /**
     * Builds the platform's default trust managers.
     * Used when neither an RCA nor an ICA certificate is available.
     *
     * @return Array of X509TrustManager instances backed by the platform's default trust store
     */

    private fun buildDefaultTrustManagerList(): Array<X509TrustManager> {
        val tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
        // A null KeyStore makes the factory fall back to the platform's default trust store.
        tmf.init(null as KeyStore?)

        // Managers that are not X509TrustManager are dropped so the result fits the array type.
        return tmf.trustManagers.filterIsInstance<X509TrustManager>().toTypedArray()
    }


    /**
     * Builds an array of trust managers using the provided ICA and RCA certificates.
     * Creates a keystore containing the provided certificates and initializes trust managers
     * with the default trust manager factory algorithm.
     *
     * @param icaCert Intermediate Certificate Authority certificate
     * @param rcaCert Root Certificate Authority certificate
     * @return Array of X509TrustManager instances configured with the provided certificates
     */

    private fun buildFullTrustManagerList(
        icaCert: X509Certificate?,
        rcaCert: X509Certificate?
    ): Array<X509TrustManager> {
        // load(null, null) creates an empty keystore. Entries cannot be set until the keystore is
        // loaded.
        val truststore = KeyStore.getInstance(KeyStore.getDefaultType()).apply { load(null, null) }

        // Only the supplied certificates become trust anchors, and the platform roots are not
        // added. A server chain must therefore lead to ICA or RCA.
        icaCert?.let { truststore.setCertificateEntry("ICA", it) }
        // Aliases are fixed, and a null certificate simply leaves its entry out.
        rcaCert?.let { truststore.setCertificateEntry("RCA", it) }

        val tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
        tmf.init(truststore)

        return tmf.trustManagers.filterIsInstance<X509TrustManager>().toTypedArray()
    }

    /**
     * Returns an array of X509TrustManager instances for authentication.
     * If no ICA or RCA certificates are provided, returns the platform's default trust managers.
     * Otherwise, builds a full trust chain using the provided certificates.
     *
     * @return Array containing either:
     *         - The platform's default trust managers if no certificates are provided
     *         - A list of trust managers configured with the ICA/RCA certificates
     */

    val authTrustManagers: Array<X509TrustManager>
        get() = if (rca != null || ica != null) {
            // A single certificate is enough to replace the platform trust store entirely.
            buildFullTrustManagerList(ica, rca)
        } else {
            buildDefaultTrustManagerList()
        }


    /**
     * Cleans up security resources and removes the custom security provider.
     * - Removes the custom security provider
     * - Clears internal state
     * - Handles any cleanup exceptions gracefully
     */

    fun cleanup() {
        try {
            dLog(this, "Cleaning up SmartCard provider")
            // Remove the SmartCard provider if it is registered
            if (Security.getProvider(SmartCardProvider.NAME) != null) {
                // The Security provider list is process-wide, so this removes the provider for
                // every caller, not just this instance.
                Security.removeProvider(SmartCardProvider.NAME)
            }
            // Clear any cached state
            sslContextAuth = null
        } catch (e: Exception) {
            // Exceptions are logged and swallowed, so cleanup never throws.
            dLog(this, "Error cleaning up provider: ${e.message}")
        }
    }
}
