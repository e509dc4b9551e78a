package com.elralin.app.security.provider

import com.elralin.app.utils.dLog
import java.security.NoSuchAlgorithmException
import java.security.Provider
import java.security.cert.X509Certificate

/**
 * Custom implementation of the Provider.Service class to create and manage services
 * for the smart card security provider.
 *
 * This service handles the creation of instances for different types of security-related
 * services including Cipher, KeyManagerFactory and KeyStore.
 *
 * @property provider The security provider this service is associated with
 * @property type The type of service to create ("Cipher", "KeyManagerFactory", or "KeyStore")
 * @property algorithm The algorithm name identifier for the service
 * @property clazzName The class name of the implementation to use
 * @property list A list of supported algorithms/types (can be null)
 * @property map Additional configuration parameters (can be null)
 * @property clientCertificate The X509 certificate used for client authentication
 * @property generateSignature Function that generates digital signatures from input data
 */

class SmartCardProviderService(
    provider: Provider,
    type: String,
    algorithm: String,
    clazzName: String,
    list: List<String>?,
    map: Map<String, String>?,
    private val clientCertificate: X509Certificate,
    private val generateSignature: (ByteArray, Boolean) -> ByteArray
) : Provider.Service(provider, type, algorithm, clazzName, list, map) {

    /**
     * This replaces the reflective default, so implementations are built directly with the
     * certificate and signing function. The parameter and clazzName are not used here.
     */
    override fun newInstance(parameter: Any?): Any? {
        dLog(this, "New instance of $type")

        // type is matched case-sensitively against the strings SmartCardProvider registers. Any
        // other type fails with NoSuchAlgorithmException.
        return when (type) {
            "KeyStore" -> SmartCardKeyStore(clientCertificate)
            "Cipher" -> SmartCardRsaCipher(algorithm, generateSignature)
            "KeyManagerFactory" -> SmartCardKeyManagerFactory(clientCertificate)
            else -> throw NoSuchAlgorithmException("Unknown type:  $type")
        }
    }
}
