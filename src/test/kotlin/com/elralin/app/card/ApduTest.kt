/*
 * Checks the bytes that ApduCommand's builders produce, ApduResponse's status and version parsing,
 * and how CardService.collectDataResponse follows 61xx replies with GET RESPONSE, using
 * hand-traced byte sequences.
 */
package com.elralin.app.card

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class ApduTest {
    /**
     * Each Int is truncated to a byte, so 0x90 becomes -112. That lets literals like 0x90 and 0xC0
     * be written unsigned.
     */
    private fun bytes(vararg values: Int) = ByteArray(values.size) { values[it].toByte() }

    @Test
    fun pkiSelectAppletEndsWithTheBytesOfTheVersion() {
        // Only the last two bytes depend on the version. 2.9.9 and 3.0.9 end 02 01, while 3.1.1,
        // 3.2.0 and "4" end 00 09.
        fun ending(version: String) = ApduCommand.pkiSelectApplet(version).takeLast(2)
        assertEquals(bytes(0x02, 0x01).asList(), ending("3.0.9"))
        assertEquals(bytes(0x02, 0x01).asList(), ending("2.9.9"))
        assertEquals(bytes(0x00, 0x09).asList(), ending("3.1.1"))
        assertEquals(bytes(0x00, 0x09).asList(), ending("3.2.0"))
        assertEquals(bytes(0x00, 0x09).asList(), ending("4"))
        assertEquals(16, ApduCommand.pkiSelectApplet("3.1.1").size)
    }

    @Test
    fun pkiSignDataChainedSplitsInto250ByteBlocks() {
        val data = ByteArray(600) { it.toByte() }
        val commands = ApduCommand.pkiSignDataChained(data)
        // 600 bytes split as 250 + 250 + 100. Each command has a 5-byte header, and the last adds
        // one trailing byte: 255, 255 and 5 + 100 + 1 = 106.
        assertEquals(listOf(255, 255, 106), commands.map { it.size })
        // The first byte is 0x10 on every block but the last, which is 0x00.
        assertEquals(listOf(0x10, 0x10, 0x00), commands.map { it[0].toInt() })
        assertEquals(listOf(250, 250, 100), commands.map { it[4].toInt() and 0xFF })
        assertArrayEquals(bytes(0x00, 0x2A, 0x9E, 0x9A, 100), commands[2].copyOf(5))
        val blocks = commands.map { it.copyOfRange(5, 5 + (it[4].toInt() and 0xFF)) }
        assertArrayEquals(data, blocks.reduce { all, block -> all + block })
        // Only the final command carries the trailing 0x00. The middle blocks end with data.
        assertEquals(0x00, commands[2].last().toInt())
        // Empty data yields no commands at all, not one empty block.
        assertEquals(0, ApduCommand.pkiSignDataChained(ByteArray(0)).size)
    }

    @Test
    fun pkiVerifyPinGivesTheLengthOfThePinAsLc() {
        val verify = ApduCommand.pkiVerifyPin("123456")
        assertArrayEquals(bytes(0x00, 0x20, 0x00, 0x80, 6) + "123456".toByteArray(), verify)
    }

    @Test
    fun apduResponseIsOkOnlyFor9000AndReadsTheVersion() {
        // The version is three 4-byte big-endian numbers, 3, 1 and 11, followed by 90 00, which
        // gives "3.1.11".
        val version = ApduResponse(bytes(0, 0, 0, 3, 0, 0, 0, 1, 0, 0, 0, 11, 0x90, 0x00))
        assertTrue(version.ok)
        assertEquals("3.1.11", version.getVersionString())
        // 61 10 and 63 00 are both not ok. Only a trailing 90 00 counts.
        assertFalse(ApduResponse(bytes(1, 0x61, 0x10)).ok)
        assertFalse(ApduResponse(bytes(0x63, 0x00)).ok)
        // With fewer than the twelve version bytes, the result is "0.0.0" rather than an
        // exception.
        assertEquals("0.0.0", ApduResponse(bytes(0, 0, 3, 0x90, 0x00)).getVersionString())
        assertArrayEquals(bytes(1, 2), ApduResponse(bytes(1, 2, 0x90, 0x00)).getData())
    }

    @Test
    fun collectDataResponseFollows61xxWithGetResponse() {
        val sent = mutableListOf<List<Byte>>()
        // Trace: command 0A gets 1 2 61 00, so 1 2 is kept and GET RESPONSE goes out with Le 00.
        // That gets 3 61 02, so 3 is kept and GET RESPONSE goes out with Le 02. Then 4 5 90 00
        // ends the chain. Command 0B gets 6 90 00, giving 1 to 6 in all.
        val answers = ArrayDeque(listOf(
            bytes(1, 2, 0x61, 0x00), bytes(3, 0x61, 0x02), bytes(4, 5, 0x90, 0x00), bytes(6, 0x90, 0x00)
        ))
        val data = CardService.collectDataResponse(listOf(bytes(0xA), bytes(0xB))) {
            sent.add(it.asList())
            answers.removeFirst()
        }
        assertArrayEquals(bytes(1, 2, 3, 4, 5, 6), data)
        val getResponse = listOf(bytes(0, 0xC0, 0, 0, 0), bytes(0, 0xC0, 0, 0, 2))
        assertEquals(listOf(bytes(0xA), *getResponse.toTypedArray(), bytes(0xB)).map { it.asList() }, sent)
    }
}
