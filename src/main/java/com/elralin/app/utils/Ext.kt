/*
 * Holds logging helpers that tag each message with a fixed prefix and the receiver's class name.
 * Also converts between byte arrays, hex text and decimal digit strings. Debug logging stays off
 * unless the caller passes isEnable as true.
 */
package com.elralin.app.utils

import android.util.Log

private const val APP_PREFIX = "ElraLin"

private val HEX_CHARS_ARRAY = "0123456789ABCDEF".toCharArray()

fun Any.dLog(
    message: String,
    isEnable: Boolean = false
) {
    if (!isEnable) return
    // For a receiver of class Foo the tag is "ElraLin:Foo".
    val tag = "$APP_PREFIX:${this::class.java.simpleName}"
    Log.d(tag, message)
}

fun Any.eLog(
    message: String,
    throwable: Any? = null
) {
    val tag = "$APP_PREFIX:${this::class.java.simpleName}"
    // A throwable argument of any other type is dropped, and the message is logged without a stack
    // trace.
    Log.e(tag, message, if (throwable is Throwable) throwable else null)
}

/** The same logging for callers that name the receiver: dLog(this, ..) and eLog(this, .., e). */
fun dLog(receiver: Any, message: String) = receiver.dLog(message)

/**
 * Without this JVM name the function would clash with the eLog extension, since both compile to a
 * static method taking Object, String and Object.
 */
@JvmName("eLogFor")
fun eLog(receiver: Any, message: String, throwable: Any? = null) = receiver.eLog(message, throwable)

fun String.toDigitByteArray(): ByteArray {
    return ByteArray(this.length).apply {
        this@toDigitByteArray.forEachIndexed { index, value ->
            Character.digit(value, 10).also { digit ->
                if (digit < 0) {
                    // An empty string yields an empty array; "1203" yields 1, 2, 0, 3.
                    throw IllegalArgumentException("Char $value is not a decimal digit")
                }
                this[index] = digit.toByte()
            }
        }
    }
}

fun ByteArray.toHex(): String {
    val result = StringBuffer()

    forEach {
        val octet = it.toInt()
        // Masking after the sign-extending toInt keeps negative bytes right: byte -1 masks to 0xF0
        // and shifts to 15, giving "FF".
        val firstIndex = (octet and 0xF0).ushr(4)
        val secondIndex = octet and 0x0F
        result.append(HEX_CHARS_ARRAY[firstIndex])
        result.append(HEX_CHARS_ARRAY[secondIndex])
    }

    return result.toString()
}
// LOGGING UTILITIES
fun ByteArray.logResponse(tag: String = "APDU") {
    val hexResponse = this.joinToString("") { "%02X".format(it) }
    Log.wtf(tag, "Response: $hexResponse")
}

fun ByteArray.logCommand(tag: String = "APDUCommand") {
    val hexCommand = this.joinToString("") { "%02X".format(it) }
    Log.wtf(tag, hexCommand)
}

fun ByteArray.toHexString(): String {
    return joinToString("") { "%02x".format(it) }.also { dLog(it) }
}

fun toHexString(b: Short): String {
    // Gives four lowercase digits: 255 gives "00ff".
    return String.format("%04x", b)
}
