/*
 * Walks a protobuf wire-format stream field by field, without decoding any values, to decide
 * whether it fills exactly a declared byte count. isComplete drives a private Reader that reads
 * varints and skips fixed-width or length-delimited payloads. The Reader keeps a running count of
 * every byte it passes, and isComplete compares that count with the declared size twice: to reject
 * length fields that would run past it, and to require an exact match at the end. A malformed tag,
 * an unknown wire type, an early end of stream or any thrown exception yields false.
 */
package ru.welnovex.connect.mvp.sub

import java.io.InputStream

/**
 * Checks that a geo data file is a well-formed stream of protobuf fields
 * that spans exactly the declared size, i.e. that it was not cut off.
 */
object GeoDat {

    fun isComplete(input: InputStream, declaredSize: Long): Boolean {
        // A zero or negative size can never be matched, so it fails before reading anything.
        if (declaredSize <= 0) return false
        val reader = Reader(input)
        return try {
            while (reader.consumed < declaredSize) {
                val tag = reader.varint() ?: return false
                // The field number is the tag shifted right by three, and protobuf field numbers
                // start at 1, so a zero here marks a corrupt tag.
                if (tag ushr 3 == 0L) return false
                when ((tag and 0x7).toInt()) {
                    WIRE_VARINT -> reader.varint() ?: return false
                    WIRE_64BIT -> if (!reader.skip(8)) return false
                    WIRE_32BIT -> if (!reader.skip(4)) return false
                    WIRE_LENGTH -> {
                        val length = reader.varint() ?: return false
                        // Checking the length against the declared size before skipping rejects a
                        // corrupt length without reading past it; for example, consumed 10 with
                        // length 100 and declaredSize 50 returns false at once.
                        if (length < 0 || reader.consumed + length > declaredSize ||
                            !reader.skip(length)
                        ) return false
                    }
                    else -> return false
                }
            }
            // The loop stops once consumed reaches or passes declaredSize, and an 8- or 4-byte
            // field can overshoot, so exact equality is still required.
            reader.consumed == declaredSize
        } catch (_: Exception) {
            false
        }
    }

    private class Reader(private val input: InputStream) {
        var consumed = 0L
            private set

        /**
         * Reads little-endian base-128: seven payload bits per byte, with the high bit meaning
         * more bytes follow; bytes 0x96 0x01 give 0x16 or (1 shl 7) = 150. Returns null at end of
         * stream or after ten bytes with no terminating byte.
         */
        fun varint(): Long? {
            var result = 0L
            for (shift in 0 until 64 step 7) {
                val byte = input.read()
                if (byte < 0) return null
                consumed++
                result = result or ((byte and 0x7F).toLong() shl shift)
                if (byte and 0x80 == 0) return result
            }
            return null
        }

        /**
         * InputStream.skip may return 0 without being at the end, so one read() tells a stalled
         * skip apart from a real end of stream; consumed only grows by bytes actually passed.
         */
        fun skip(bytes: Long): Boolean {
            var remaining = bytes
            while (remaining > 0) {
                val n = input.skip(remaining)
                if (n > 0) {
                    remaining -= n
                    consumed += n
                } else if (input.read() >= 0) {
                    remaining--
                    consumed++
                } else {
                    return false
                }
            }
            return true
        }
    }

    private const val WIRE_VARINT = 0
    private const val WIRE_64BIT = 1
    private const val WIRE_LENGTH = 2
    private const val WIRE_32BIT = 5
}
