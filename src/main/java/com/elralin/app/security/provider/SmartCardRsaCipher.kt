package com.elralin.app.security.provider

import com.elralin.app.utils.dLog
import com.elralin.app.utils.eLog
import java.security.AlgorithmParameters
import java.security.InvalidAlgorithmParameterException
import java.security.InvalidKeyException
import java.security.Key
import java.security.NoSuchAlgorithmException
import java.security.PrivateKey
import java.security.SecureRandom
import java.security.spec.AlgorithmParameterSpec
import javax.crypto.Cipher
import javax.crypto.CipherSpi
import javax.crypto.IllegalBlockSizeException
import javax.crypto.NoSuchPaddingException

/**
 * Custom implementation of an RSA cipher that uses a Smart Card to perform signing operations.
 * The cipher allows configuration for ECB mode, with options for PKCS1 padding or no padding.
 *
 * @property generateSignature A function to generate a signature using the smart card.
 */

class SmartCardRsaCipher(
    transformation: String?,
    private val generateSignature: (ByteArray, Boolean) -> ByteArray
) : CipherSpi() {

    /**
     * Constants used by the cipher.
     */
    companion object {
        /**
         * 256 bytes is the length of a 2048-bit RSA block. The reported output size is 256
         * whatever the input length.
         */
        private const val BLOCK_SIZE = 256
        private const val OUTPUT_SIZE = 256
        /**
         * All input for one doFinal is held here, up to 65536 bytes.
         */
        private const val MAX_BUFFER_SIZE = 65536
    }

    /**
     * Buffer for temporary data storage during cipher operations.
     */
    private var buffer = ByteArray(MAX_BUFFER_SIZE)

    /**
     * Offset in the buffer for the next write operation.
     */
    private var bufferOffset = 0

    /**
     * Current operation mode of the cipher. (-1 means not initialized)
     */
    private var operationMode = -1


    /**
     * Indicates whether the cipher is configured to use no padding or PKCS1 padding.
     */
    private var noPadding = false

    /**
     * The key currently being used by the cipher.
     */
    private var key: Key? = null

    init {
        if (transformation != null) {
            dLog(this, "RSA cipher transformation: $transformation")
            // Only the transformation sets the initial padding flag, and engineSetPadding can
            // override it later. A null transformation keeps PKCS1 padding (noPadding false).
            noPadding = transformation.contains("NoPadding", ignoreCase = true)
        }
    }

    override fun engineGetBlockSize() = BLOCK_SIZE

    override fun engineGetOutputSize(inputLen: Int) = OUTPUT_SIZE

    override fun engineGetIV(): ByteArray {
        return ByteArray(0)
    }

    override fun engineGetParameters(): AlgorithmParameters? {
        return null
    }

    override fun engineInit(opmode: Int, key: Key, random: SecureRandom?) {

        // Signing arrives as encryption with the private key, so every other mode is rejected.
        if (opmode != Cipher.ENCRYPT_MODE) {
            throw InvalidKeyException("Only encryption and signing are supported")
        }
        if (key !is PrivateKey) {
            throw InvalidKeyException("Only private keys are supported")
        }
        // Check if it's our specific key implementation
        if (key !is SmartCardPrivateKey) {
            // The key is stored but its bytes are never read by this class.
            throw InvalidKeyException("Only SmartCardPrivateKey is supported")
        }
        operationMode = opmode
        this.key = key
        // Reinitialising discards any input already buffered.
        bufferOffset = 0
    }

    override fun engineInit(
        opmode: Int,
        key: Key,
        params: AlgorithmParameters?,
        random: SecureRandom?
    ) {
        // Parameters are rejected rather than ignored. A null value falls through to the
        // three-argument init.
        if (params != null) {
            throw InvalidAlgorithmParameterException("Parameters not supported")
        }
        engineInit(opmode, key, random)
    }

    override fun engineInit(
        opmode: Int,
        key: Key,
        params: AlgorithmParameterSpec?,
        random: SecureRandom?
    ) {
        if (params != null) {
            throw InvalidAlgorithmParameterException("Parameters not supported")
        }
        engineInit(opmode, key, random)
    }

    override fun engineSetMode(mode: String) {
        // Mode names are compared case-sensitively, unlike padding names.
        if (mode != "ECB") {
            throw NoSuchAlgorithmException("Only ECB mode is supported")
        }
    }

    override fun engineSetPadding(padding: String) {
        // Padding names are compared case-insensitively, so "pkcs1padding" is accepted.
        noPadding = when (padding.uppercase()) {
            "NOPADDING" -> true
            "PKCS1PADDING" -> false
            else -> throw NoSuchPaddingException("Padding $padding not supported")
        }
    }

    override fun engineUpdate(
        input: ByteArray,
        inputOffset: Int,
        inputLen: Int,
        output: ByteArray,
        outputOffset: Int
    ): Int {
        engineUpdate(input, inputOffset, inputLen)
        // Input is only buffered, so this reports 0 bytes written. All output comes from doFinal.
        return 0 // We don't output anything until doFinal
    }

    override fun engineUpdate(input: ByteArray, inputOffset: Int, inputLen: Int): ByteArray {
        // Example: with 65000 bytes buffered, a 600-byte update gives 65600, which exceeds 65536
        // and throws before the buffer changes.
        if (bufferOffset + inputLen > MAX_BUFFER_SIZE) {
            throw IllegalArgumentException("Buffer overflow")
        }
        input.copyInto(buffer, bufferOffset, inputOffset, inputOffset + inputLen)
        bufferOffset += inputLen
        return ByteArray(0)
    }

    override fun engineDoFinal(input: ByteArray?, inputOffset: Int, inputLen: Int): ByteArray {
        // This also fails when init was never called, because operationMode starts at -1.
        if (operationMode != Cipher.ENCRYPT_MODE) {
            throw IllegalStateException("Cipher not initialized for encryption or signing")
        }

        // Add remaining input if any
        if (input != null) {
            engineUpdate(input, inputOffset, inputLen)
        }

        return try {
            // Only the bytes written so far are passed. With no input, an empty array goes to
            // generateSignature together with the padding flag.
            val dataToSign = buffer.copyOfRange(0, bufferOffset)
            val signature = generateSignature(dataToSign, noPadding)
            // The offset is cleared only after generateSignature returns.
            bufferOffset = 0 // Reset for next operation
            signature
        } catch (e: Exception) {
            eLog(this, "Failed to perform final operation", e)
            // Any failure in the signing function reaches callers as IllegalBlockSizeException.
            throw IllegalBlockSizeException("Failed to perform final operation")
        }
    }

    override fun engineDoFinal(
        input: ByteArray?,
        inputOffset: Int,
        inputLen: Int,
        output: ByteArray,
        outputOffset: Int
    ): Int {
        val result = engineDoFinal(input, inputOffset, inputLen)

        // The size check runs after signing, so the buffered input is consumed even when this
        // throws. Example: a 256-byte signature at outputOffset 10 needs an output array of at
        // least 266 bytes.
        if (result.size > output.size - outputOffset) {
            throw IllegalBlockSizeException("Output buffer too small")
        }
        System.arraycopy(result, 0, output, outputOffset, result.size)
        return result.size
    }
}
