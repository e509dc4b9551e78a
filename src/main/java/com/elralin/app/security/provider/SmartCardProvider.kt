package com.elralin.app.security.provider

import java.security.Provider
import java.security.cert.X509Certificate

/**
 * Implementation of a custom security provider for smart card cryptography.
 * This provider integrates smart card operations such as key storage, encryption, and key management
 * with the Java security infrastructure.
 *
 * @param clientCertificate The client certificate handed to the registered services.
 * @param generateSignature A function to generate a signature with optional padding disabled.
 */

class SmartCardProvider(
    clientCertificate: X509Certificate,
    generateSignature: (ByteArray, Boolean) -> ByteArray
) : Provider(NAME, 1.0, INFO) {

    /**
     * Companion object that provides constants for the provider's name and information.
     */
    companion object {
        /**
         * Providers are registered and looked up by this name, including the removal in
         * SslContextProvider.cleanup.
         */
        const val NAME = "SmartCard"
        const val INFO = "SmartCard"
    }

    /**
     * Initializes the custom security provider by adding necessary services.
     * These services include:
     * - KeyManagerFactory for SSL/TLS key management.
     * - Cipher implementations for RSA encryption and signing.
     * - KeyStore for storing and accessing keys from the smart card.
     */
    init {
        // Create and register the KeyManagerFactory
        val kmfService = SmartCardProviderService(
            provider = this,
            type = "KeyManagerFactory",
            algorithm = "SmartCard",
            clazzName = SmartCardKeyManagerFactory::class.qualifiedName!!,
            list = listOf("X509"),
            map = null,
            clientCertificate = clientCertificate,
            generateSignature = generateSignature
        )
        // Registered as KeyManagerFactory "SmartCard" with alias "X509". newInstance builds a new
        // SmartCardKeyManagerFactory around clientCertificate for each request.
        putService(kmfService)

        // Create and register the Cipher implementation
        val cipherService = SmartCardProviderService(
            provider = this,
            type = "Cipher",
            algorithm = "RSA/ECB/PKCS1Padding",
            clazzName = SmartCardRsaCipher::class.qualifiedName!!,
            list = listOf("RSA/None/PKCS1Padding", "RSA/ECB/OAEPPadding"),
            map = null,
            clientCertificate = clientCertificate,
            generateSignature = generateSignature
        )
        // Every alias of this service reaches newInstance with the service algorithm
        // "RSA/ECB/PKCS1Padding". So all three names start the cipher with noPadding false.
        putService(cipherService)

        // Create and register the Cipher implementation
        val noPaddingCipherService = SmartCardProviderService(
            provider = this,
            type = "Cipher",
            algorithm = "RSA/ECB/NoPadding",
            clazzName = SmartCardRsaCipher::class.qualifiedName!!,
            list = listOf("RSA/ECB/NoPadding"),
            map = null,
            clientCertificate = clientCertificate,
            generateSignature = generateSignature
        )
        // NoPadding needs its own service because the cipher takes its padding flag from the
        // service algorithm, not from the name the caller requested. The alias only repeats the
        // algorithm name.
        putService(noPaddingCipherService)

        // Create and register the KeyStore implementation
        val keyStoreService = SmartCardProviderService(
            provider = this,
            type = "KeyStore",
            algorithm = SmartCardKeyStore.TYPE,
            clazzName = SmartCardKeyStore::class.qualifiedName!!,
            list = null,
            map = null,
            clientCertificate = clientCertificate,
            generateSignature = generateSignature
        )
        // No alias is given, so this KeyStore is reachable only as "SmartCardKeyStore".
        putService(keyStoreService)
    }
}
