/*
 * Tests SmartCardProvider's RSA Cipher. The Cipher hands its input to the callback given to the
 * provider and returns that callback's result, without doing any RSA itself. The callback records
 * each call's bytes and flag and always answers 7, 7. Only encrypt mode with a SmartCardPrivateKey
 * is accepted.
 */
package com.elralin.app.security.provider

import java.security.InvalidKeyException
import java.security.KeyPairGenerator
import javax.crypto.Cipher
import okhttp3.tls.HeldCertificate
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class SmartCardRsaCipherTest {
    private val calls = mutableListOf<Pair<List<Byte>, Boolean>>()
    private val certificate = HeldCertificate.Builder().build().certificate
    /**
     * The callback receives the bytes to sign and a Boolean. Each call is stored as a (byte list,
     * flag) pair.
     */
    private val provider = SmartCardProvider(certificate) { data, isDigest ->
        calls.add(data.asList() to isDigest)
        byteArrayOf(7, 7)
    }

    @Test
    fun signingPassesTheDataAndThePaddingFlagToTheCard() {
        val key = SmartCardPrivateKey()
        val raw = Cipher.getInstance("RSA/ECB/NoPadding", provider)
        raw.init(Cipher.ENCRYPT_MODE, key)
        assertArrayEquals(byteArrayOf(7, 7), raw.doFinal(byteArrayOf(1, 2)))
        val padded = Cipher.getInstance("RSA/ECB/PKCS1Padding", provider)
        padded.init(Cipher.ENCRYPT_MODE, key)
        padded.update(byteArrayOf(3))
        padded.doFinal(byteArrayOf(4))
        // NoPadding passes true and PKCS1Padding passes false. The bytes from update and doFinal
        // reach the card as one call, [3, 4].
        assertEquals(listOf(listOf<Byte>(1, 2) to true, listOf<Byte>(3, 4) to false), calls)
    }

    @Test
    fun decryptModeAndOtherKeysAreRefused() {
        val cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding", provider)
        val cardKey = SmartCardPrivateKey()
        // Decrypt mode is refused at init, even with the card key.
        assertThrows(InvalidKeyException::class.java) { cipher.init(Cipher.DECRYPT_MODE, cardKey) }
        val softwareKey = KeyPairGenerator.getInstance("RSA").apply { initialize(1024) }.genKeyPair().private
        // An ordinary software RSA key is refused in encrypt mode.
        assertThrows(InvalidKeyException::class.java) { cipher.init(Cipher.ENCRYPT_MODE, softwareKey) }
    }
}
