package com.elralin.app.card

import java.io.ByteArrayOutputStream

object CardService {
    /**
     * Sends each command and concatenates the data of all responses in order. A 61 xx status is
     * followed with GET RESPONSE until some other status arrives. Every response must hold at
     * least two bytes. The final status word is not returned.
     */
    fun collectDataResponse(
        commands: List<ByteArray>,
        sendAPDU: (ByteArray) -> ByteArray
    ): ByteArray {
        val outputStream = ByteArrayOutputStream()
        for (command in commands) {
            var responseApdu: ByteArray = sendAPDU(command)
            var responseStatus = responseApdu[responseApdu.size - 2].toInt() and 0xFF
            var bytesRemaining = responseApdu[responseApdu.size - 1].toInt() and 0xFF

            // If response has an 61 status (more bytes remaining)
            while (responseStatus == 0x61) {
                // Write the sw-stripped response data to the output stream because this is more data coming from the reader
                outputStream.write(responseApdu, 0, responseApdu.size - 2)
                // The current response's data is written before the next chunk is fetched, so
                // chunks stay in card order. SW2 gives the number of bytes still waiting.
                responseApdu = getDataChain(bytesRemaining, sendAPDU)
                responseStatus = responseApdu[responseApdu.size - 2].toInt() and 0xFF
                bytesRemaining = responseApdu[responseApdu.size - 1].toInt() and 0xFF
            }

            // Write the sw-stripped response data to the output stream
            outputStream.write(responseApdu, 0, responseApdu.size - 2)
        }

        return outputStream.toByteArray()
    }

    private fun getDataChain(bytesRemaining: Int, sendAPDU: (ByteArray) -> ByteArray): ByteArray {
        // SW2 0x00 means 256 bytes are waiting. Le 0x00 requests 256 bytes, and 256.toByte() is
        // also 0x00.
        val newLe = if (bytesRemaining == 0) 256.toByte() else bytesRemaining.toByte()
        // APDU command to get a chunk of the data response
        val getDataChain = byteArrayOf(
            0x00.toByte(),  // APDU class
            0xC0.toByte(),  // APDU instruction
            0x00.toByte(),  // APDU P1
            0x00.toByte(),  // APDU P2
            newLe
        )
        return sendAPDU(getDataChain)
    }
}
