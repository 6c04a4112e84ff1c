package app.zaldavio.core

/**
 * Pure parser for InMotion receive frames.
 *
 * Frame layout (post-assembly, escape-stuffed input):
 *   AA AA | flags | length | command | data[length - 1] | checksum
 * Checksum is XOR of (flags, length, command, data...) over the unescaped form.
 *
 * Only command 0x04 / 0x84 with at least 65 bytes after the command is treated
 * as telemetry; everything else returns null.
 */
object InMotionTelemetryParser {

    /**
     * IntArray compares by identity, so equals, hashCode and toString are written out by hand.
     */
    data class Frame(val flags: Int, val command: Int, val payload: IntArray) {
        // IntArray doesn't override equals — define structural equality.
        override fun equals(other: Any?): Boolean = other is Frame
            && flags == other.flags
            && command == other.command
            && payload.contentEquals(other.payload)
        override fun hashCode(): Int =
            ((flags * 31) + command) * 31 + payload.contentHashCode()
        override fun toString(): String =
            "Frame(flags=$flags, command=$command, payload=${payload.contentToString()})"
    }

    /**
     * Parse [data] as a complete frame and decode telemetry (cmd 4/0x84).
     * Returns null for non-telemetry frames or malformed input.
     */
    fun parse(data: ByteArray): EUCTelemetry? {
        // Two head bytes plus flags, length and command are the minimum.
        if (data.size < 5) return null
        val u = data.toUBytes()
        if (u[0] != 0xAA || u[1] != 0xAA) return null

        // Indexes below are relative to the unescaped content: 0 is flags, 1 is length, 2 is
        // command.
        val unescaped = u.copyOfRange(2, u.size).removeEscapeSequences()
        if (unescaped.size < 3) return null

        val command = unescaped[2]
        if (command != 0x04 && command != 0x84) return null

        // This slice still ends with the checksum byte, so the 65-byte minimum includes it. The
        // length byte is not compared with the actual size.
        val payload = unescaped.copyOfRange(3, unescaped.size)
        if (payload.size < 65) return null

        val checksumIdx = unescaped.size - 1
        var expected = 0
        // XOR of every byte except the last, matching InMotionCommandEncoder.encode.
        for (i in 0 until checksumIdx) expected = expected xor unescaped[i]
        if (expected != unescaped[checksumIdx]) return null

        return decodeV13V14Payload(payload.copyOfRange(0, payload.size - 1))
    }

    /**
     * Pull a complete frame's (flags, command, payload) out of [data] after escape-removing
     * and checksum-verifying. Useful for callers that want to decode a non-telemetry frame
     * without re-implementing the wire layout.
     */
    fun unwrapValidatedFrame(data: ByteArray): Frame? {
        if (data.size < 5) return null
        val u = data.toUBytes()
        if (u[0] != 0xAA || u[1] != 0xAA) return null

        val unescaped = u.copyOfRange(2, u.size).removeEscapeSequences()
        if (unescaped.size < 4) return null

        val checksumIdx = unescaped.size - 1
        var expected = 0
        for (i in 0 until checksumIdx) expected = expected xor unescaped[i]
        if (expected != unescaped[checksumIdx]) return null

        return Frame(
            flags = unescaped[0],
            command = unescaped[2],
            payload = unescaped.copyOfRange(3, unescaped.size - 1),
        )
    }

    /** Replace `A5 55` → `AA`, `A5 5A` → `A5`. Single-byte A5 outside those pairs is preserved. */
    private fun IntArray.removeEscapeSequences(): IntArray {
        val out = ArrayList<Int>(size)
        var i = 0
        while (i < size) {
            val b = this[i]
            if (b == 0xA5 && i + 1 < size) {
                when (this[i + 1]) {
                    0x55 -> { out.add(0xAA); i += 2; continue }
                    0x5A -> { out.add(0xA5); i += 2; continue }
                }
            }
            out.add(b); i += 1
        }
        return out.toIntArray()
    }

    private fun decodeV13V14Payload(data: IntArray): EUCTelemetry {
        val t = EUCTelemetry().apply { isConnected = true }
        // Offsets are into the payload after the command. Example: raw voltage 8400 gives 84.0.
        t.voltage = WheelBytes.u16LE(data, 0) / 100.0
        t.current = WheelBytes.i16LE(data, 2) / 100.0
        if (data.size > 9) {
            val speed = WheelBytes.i16LE(data, 8) / 100.0
            // An out-of-range speed is reported as 0 instead of rejecting the whole frame.
            t.speed = if (speed < -100.0 || speed > 150.0) 0.0 else speed
        }
        if (data.size > 25) {
            t.roll = WheelBytes.i16LE(data, 22) / 100.0
            t.pitch = WheelBytes.i16LE(data, 24) / 100.0
        }
        if (data.size > 37) {
            // Example: 8000 and 8100 average to 80.5, which truncates to 80.
            val avg = (WheelBytes.u16LE(data, 34) + WheelBytes.u16LE(data, 36)) / 2.0 / 100.0
            t.battery = avg.toInt()
        }
        if (data.size > 58) {
            // Example: raw byte 200 gives 200 + 80 - 256 = 24.0.
            t.temperature = (data[58] and 0xFF) + 80.0 - 256
        }
        if (data.size > 74) {
            t.workMode = data[74]
            // Bit 6: motor active, bit 7: charging.
            t.motorActive = ((data[74] shr 6) and 0x01) != 0
            t.charging = ((data[74] shr 7) and 0x01) == 1
            // The valid flags are set only when the byte exists, so a shorter payload leaves them
            // unset.
            t.chargingValid = true
        }
        if (data.size > 76) {
            // Bit 1: headlight on.
            t.headlightOn = ((data[76] shr 1) and 0x01) == 1
            t.headlightValid = true
        }
        // Using the absolute current means power is never negative.
        t.power = t.voltage * kotlin.math.abs(t.current)
        return t
    }
}
