package com.elralin.app.card

/**
 * Builds raw command APDUs in the form CLA INS P1 P2 [Lc data] [Le]. Each call returns a new
 * array.
 */
object ApduCommand {

    private const val CLA_EXECUTE: Byte = 0x88.toByte()
    private const val INS_SE_VERSION: Byte = 0x08
    private const val P1_DEFAULT: Byte = 0x04
    private const val P2_DEFAULT: Byte = 0x00
    private const val LE_DEFAULT: Byte = 0x00

    /**
     * This command has a header and Le 0x00 only, with no data: 88 08 04 00 00.
     */
    fun getSEVersion(): ByteArray {
        return buildCommandApdu(
            claByte = CLA_EXECUTE,
            insByte = INS_SE_VERSION,
            p1Byte = P1_DEFAULT,
            p2Byte = P2_DEFAULT,
            lenByte = null,
            dataBytes = null,
            leByte = LE_DEFAULT,
            hashByte = null,
            expByte = null,
        )
    }

    fun pkiExportCert(): ByteArray {
        // This is GET DATA (INS CB) with Lc 4 over the tag list 5C 02 DF 24, then Le 0x00. It
        // differs from pkiGetSigningKeyMetadata only in P2 and the last tag byte.
        return byteArrayOf(
            0x00, 0xCB.toByte(), 0xA0.toByte(), 0x10, 0x04, 0x5C, 0x02, 0xDF.toByte(), 0x24, 0x00
        )
    }

    fun pkiGetSigningKeyMetadata(): ByteArray {
        return byteArrayOf(
            0x00, 0xCB.toByte(), 0xA0.toByte(), 0x00, 0x04, 0x5C, 0x02, 0xDF.toByte(), 0x20, 0x00
        )
    }

    /**
     * A version of 3.1.1 or higher ends the data with 00 09, and an older one with 02 01. For
     * example, "3.0.9" gives 02 01, while "3.1.1" and "4.0.0" give 00 09. Parts are read only as
     * far as the comparison needs, so "4" alone is accepted but "3.1" throws
     * IndexOutOfBoundsException. A part that is not a number throws NumberFormatException.
     */
    fun pkiSelectApplet(seVersion: String): ByteArray {
        var parsedData = byteArrayOf(0x02, 0x01)
        val parts = seVersion.split(".").map { it.toInt() }
        if (
            parts[0] > 3 ||
            (parts[0] == 3 && parts[1] > 1) ||
            (parts[0] == 3 && parts[1] == 1 && parts[2] >= 1)
        ) {
            parsedData = byteArrayOf(0x00, 0x09)
        }

        return buildList<Byte> {
            add(0x00)
            add(0xA4.toByte())
            add(0x04)
            add(0x00)
            // Lc 0x0B = 11, made of the nine fixed bytes below plus the two version-dependent
            // bytes.
            add(0x0B)
            add(0xA0.toByte()) // A0 00 00 03 97 42 54 46 59
            add(0x00)
            add(0x00)
            add(0x03)
            add(0x97.toByte())
            add(0x42)
            add(0x54)
            add(0x46)
            add(0x59)
            addAll(parsedData.asList())
        }.toByteArray()
    }

    /**
     * Builds the MSE SET command that selects the signing algorithm.
     * The algorithm byte is 0x17 when largeAlg is set and 0x57 otherwise.
     */
    fun pkiSetSigningAlgorithm(largeAlg: Boolean = false): ByteArray {
        val keyReference = 0x81
        val algoByte = if (largeAlg) 0x17 else 0x57
        // Lc 6 covers the two 3-byte TLVs that follow.
        return byteArrayOf(
            0x00,         //  Class
            0x22,         //  Instruction: MSE = Manage Security Environment
            0x41,         //  Parameter 1
            0xB6.toByte(),  //  Parameter 2
            0x06,         //  Lc: Size of data to follow
            // start data
            0x80.toByte(),  //  TAG - Algorithms Algorithm Identifier
            0x01,         //  Length of algorithm identifier
            algoByte.toByte(),
            0x84.toByte(),  //  TAG - Key References
            0x01,         //  Length of key reference
            keyReference.toByte()
        )
    }

    /**
     * Lc is a single byte, so this form only encodes data up to 255 bytes. pkiSignDataChained
     * splits longer input.
     */
    fun pkiSignData(data: ByteArray): ByteArray {
        val CMD_C_SIGN_DATA = 0x2A.toByte()
        val KEY_C_PROTECTEDSIGN = 0x9E.toByte()
        val CMD_P2_DATA = 0x9A.toByte()

        val DATA_LE_ALL_BYTES = 0x00.toByte()

        return buildCommandApdu(
            claByte = 0x00,
            insByte = CMD_C_SIGN_DATA,
            p1Byte = KEY_C_PROTECTEDSIGN,
            p2Byte = CMD_P2_DATA,
            lenByte = null,
            dataBytes = data,
            leByte = DATA_LE_ALL_BYTES,
            hashByte = null,
            expByte = null,
        )
    }

    /**
     * Splits the data into blocks of at most 250 bytes and builds one chained sign command per block.
     */
    fun pkiSignDataChained(data: ByteArray): Array<ByteArray> {
        val CMD_C_SIGN_DATA = 0x2A.toByte()
        val KEY_C_PROTECTEDSIGN = 0x9E.toByte()
        val CMD_P2_DATA = 0x9A.toByte()
        // A limit of 250 keeps each block's length within a one-byte Lc.
        val MAX_APDU = 250

        val DATA_LE_ALL_BYTES = 0x00.toByte()
        val CLA_CHAIN = 0x10.toByte()
        val CLA_LAST = 0x00.toByte()

        val commands = mutableListOf<ByteArray>()
        var offset = 0
        // Example: 600 bytes give blocks of 250, 250 and 100. The first two blocks carry CLA 0x10
        // (ISO 7816-4 command chaining) and no Le. The last block carries CLA 0x00 and Le 0x00.
        // Empty data gives an empty array.
        while (offset < data.size) {
            val remaining = data.size - offset
            val blockSize = minOf(remaining, MAX_APDU)
            val isTerminal = (offset + blockSize) >= data.size
            val claByte =
                if (isTerminal) CLA_LAST else CLA_CHAIN  // Set C to 0x10 for chained commands

            // Extract the block for the command
            val block = data.copyOfRange(offset, offset + blockSize)

            // Build the command APDU for the data block
            val commandApdu = buildCommandApdu(
                claByte = claByte,
                insByte = CMD_C_SIGN_DATA,
                p1Byte = KEY_C_PROTECTEDSIGN,
                p2Byte = CMD_P2_DATA,
                lenByte = null, // Uses the block size as the length
                dataBytes = block,
                // Le only on the last command
                leByte = if (isTerminal) DATA_LE_ALL_BYTES else null,
                hashByte = null,
                expByte = null
            )

            commands.add(commandApdu)
            offset += blockSize
        }

        return commands.toTypedArray()
    }

    /**
     * Lc is the PIN's length, and the PIN follows as its UTF-8 bytes with no padding.
     */
    fun pkiVerifyPin(pin: String): ByteArray {
        val pinBytes = pin.toByteArray()

        return buildList<Byte> {
            add(0x00)
            add(0x20)
            add(0x00)
            add(0x80.toByte())
            add(pinBytes.size.toByte())
            addAll(pinBytes.asList())
        }.toByteArray()
    }

    /**
     * Builds a command APDU from the header bytes, an optional length byte, optional data
     * (prefixed by its size) and optional trailing bytes.
     */
    private fun buildCommandApdu(
        claByte: Byte,
        insByte: Byte,
        p1Byte: Byte,
        p2Byte: Byte,
        lenByte: Byte?,
        dataBytes: ByteArray?,
        leByte: Byte?,
        hashByte: Byte?,
        expByte: Byte?
    ): ByteArray {
        val commandApdu = mutableListOf<Byte>()
        commandApdu.add(claByte)
        commandApdu.add(insByte)
        commandApdu.add(p1Byte)
        commandApdu.add(p2Byte)

        lenByte?.let {
            // If lenByte is provided, add it; Typically, it is used for specifying the length of dataBytes
            commandApdu.add(it)
        }

        // The size is written as one byte, so sizes above 255 wrap: 300 bytes give Lc 0x2C. Empty
        // data still adds Lc 0x00.
        dataBytes?.let {
            // If dataBytes is provided, add its size as a single byte followed by its content
            commandApdu.add(it.size.toByte()) // length of data
            commandApdu.addAll(it.toList())
        }

        // Trailing bytes are appended in the order leByte, hashByte, expByte. In this file only
        // leByte is ever passed.
        leByte?.let {
            // If leByte or hashByte or expiration is provided, add each directly
            commandApdu.add(it)
        }
        hashByte?.let {
            commandApdu.add(it)
        }
        expByte?.let {
            commandApdu.add(it)
        }
        return commandApdu.toByteArray()
    }
}
