/*
 * Splits a raw card response into its trailing two-byte status word and any data before it. The
 * constructor needs at least two bytes; shorter input throws ArrayIndexOutOfBoundsException.
 * Callers then read ok, a copy of the data, or a version string decoded from the data.
 */
package com.elralin.app.card

import com.elralin.app.utils.toHex

class ApduResponse(rawResponse: ByteArray) {
    private var sw = ByteArray(0)
    private var data: ByteArray? = null
    private val statusWord1: Byte
    private val statusWord2: Byte

    init {
        data = getData(rawResponse)
        sw = getStatus(rawResponse)
        statusWord1 = rawResponse[rawResponse.size - 2]
        statusWord2 = rawResponse[rawResponse.size - 1]
    }

    private fun getStatus(data: ByteArray): ByteArray {
        return byteArrayOf(
            data[data.size - 2],
            data[data.size - 1]
        )
    }

    /**
     * Only the exact status 90 00 counts; 61 xx or 6C xx give false.
     */
    val ok: Boolean
        get() = sw.contentEquals(SELECT_OK_SW)

    fun getData(): ByteArray {
        return data?.clone() ?: ByteArray(0)
    }

    /**
     * Status-only input keeps data null: 90 00 gives null, 01 02 90 00 gives 01 02.
     */
    private fun getData(data: ByteArray): ByteArray? {
        return if (data.size <= 2) {
            null
        } else data.copyOf(data.size - 2)
    }

    /**
     * Bytes 0x00000003, 0x00000001, 0x00000001 give "3.1.1"; bytes past the twelfth are ignored.
     */
    fun getVersionString(): String {
        if (data != null && data!!.size >= 12) {
            // Infix calls evaluate left to right, so the mask comes before the shift; a first byte
            // of 0x80 or more makes the component negative.
            val major = (data!![0].toInt() and 0xFF shl 24
                    or (data!![1].toInt() and 0xFF shl 16)
                    or (data!![2].toInt() and 0xFF shl 8)
                    or (data!![3].toInt() and 0xFF))
            val minor = (data!![4].toInt() and 0xFF shl 24
                    or (data!![5].toInt() and 0xFF shl 16)
                    or (data!![6].toInt() and 0xFF shl 8)
                    or (data!![7].toInt() and 0xFF))
            val patch = (data!![8].toInt() and 0xFF shl 24
                    or (data!![9].toInt() and 0xFF shl 16)
                    or (data!![10].toInt() and 0xFF shl 8)
                    or (data!![11].toInt() and 0xFF))
            return "$major.$minor.$patch"
        }
        // Handle the case where data is null or does not have enough elements
        return "0.0.0"
    }

    override fun toString(): String {
        return "<-- " + (if (data != null) data!!.toHex() + " " else "") + sw.toHex()
    }

    companion object {
        private val SELECT_OK_SW = byteArrayOf(0x90.toByte(), 0x00.toByte())
    }
}
