package com.elralin.app.security.provider

import com.elralin.app.utils.dLog
import com.elralin.app.utils.eLog
import java.security.KeyPairGenerator
import java.security.PrivateKey

/**
 * Implementation of a private key for smart card usage.
 * This key implementation is used to interact with smart card-based key management systems.
 *
 */
class SmartCardPrivateKey : PrivateKey {
    /**
     * The private key material stored as a byte array.
     */
    private var privateKey: ByteArray = byteArrayOf()

    /**
     * Initializes a new instance of the SmartCardPrivateKey.
     * Generates a temporary key internally for the smart card key context.
     */
    init {
        dLog(this, "Initializing SmartCardPrivateKey")
        // The key bytes come from a freshly generated software RSA key, not from the card.
        // SmartCardRsaCipher checks only that the key is this type, and signing is done through
        // generateSignature.
        privateKey = generateTempKey()
        dLog(this, "Initializing SmartCard TEMP PrivateKey: ${privateKey.size} bytes")
    }

    /**
     * Companion object for generating the temporary key pair.
     */
    companion object {
        /**
         * Generates a temporary RSA key pair to initialize the private key.
         *
         * @return A byte array containing the encoded private key.
         * @throws RuntimeException If key generation fails.
         */
        fun generateTempKey(): ByteArray {
            try {
                dLog(this, "Generating temporary key pair")
                // Each construction generates a new 2048-bit pair, which is costly, and the public
                // half is discarded.
                val keyPairGenerator = KeyPairGenerator.getInstance("RSA")
                keyPairGenerator.initialize(2048)

                dLog(this, "Key pair generated successfully")
                val keyPair = keyPairGenerator.genKeyPair()

                // A null encoding throws here and is caught below, so any failure becomes a
                // RuntimeException and construction fails instead of leaving an empty key.
                return keyPair.private.encoded!!
            } catch (e: Exception) {
                eLog(this, "Failed to generate temp key pair", e)
                throw RuntimeException("Failed to generate temp key pair", e)
            }
        }
    }

    /**
     * Returns the algorithm used for this key.
     * This method always returns "RSA" to indicate the cryptographic algorithm.
     *
     * @return The algorithm identifier as a string.
     */
    override fun getAlgorithm(): String = "RSA"

    /**
     * Returns the encoded form of the private key.
     *
     * @return A byte array representing the encoded private key.
     */
    override fun getEncoded(): ByteArray = privateKey

    /**
     * Returns the format of the private key.
     * This method always returns "PEM" as the format of the key.
     *
     * @return The format of the key as a string.
     */
    override fun getFormat(): String = "PEM"
}
