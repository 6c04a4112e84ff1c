package app.zaldavio.core

/**
 * A decoded extended telemetry frame.
 *
 * @property pwm the raw PWM byte, `null` when the PWM-valid flag is clear.
 * @property pwmEstimated `true` when the PWM-estimated flag is set alongside a valid PWM reading.
 * @property current controller current in amps.
 * @property temperature temperature in °C, `null` for the sentinel or out-of-range values
 *   [plausibleTemperature] rejects.
 * @property power the raw power field.
 * @property brand the frame's last byte, exposed raw.
 */
data class RichTelemetryFrame(
    val pwm: Double?,
    val pwmEstimated: Boolean,
    val current: Double?,
    val temperature: Double?,
    val power: Double?,
    /** The frame's last byte, exposed raw. */
    val brand: Int,
) {
    companion object {
        /** Version byte this decoder understands, and the exact frame size. */
        const val EXPECTED_VERSION = 1
        const val FRAME_LENGTH = 10

        /** The flags byte's PWM-is-present bit. */
        private const val FLAG_PWM_VALID = 0x01

        /** The flags byte's PWM-is-estimated bit. */
        private const val FLAG_PWM_ESTIMATED = 0x02

        /** Temperatures outside this range are treated as junk reads. */
        val PLAUSIBLE_TEMP_RANGE_C = -20.0..150.0

        /**
         * Maps the raw deci-°C temperature field, read as a signed 16-bit value, to °C, or null for
         * sentinel values and readings outside [PLAUSIBLE_TEMP_RANGE_C].
         */
        fun plausibleTemperature(deciCRaw: Int): Double? {
            // Only the low 16 bits matter, and 0x8000, 0xFFFF and 0x7FFF are the sentinels.
            if (deciCRaw.toShort() == Short.MIN_VALUE ||
                deciCRaw.toShort() == (-1).toShort() ||
                deciCRaw.toShort() == Short.MAX_VALUE
            ) return null // sentinel values: no reading
            // Raw 0xFF38 (65336) becomes -200, giving -20.0 °C, the lower end of the range.
            val c = deciCRaw.toShort() / 10.0
            // Both ends are inclusive: raw 1500 gives 150.0, and raw 1501 gives null.
            return c.takeIf { it in PLAUSIBLE_TEMP_RANGE_C }
        }

        /**
         * Parses a frame. Returns null for a length other than [FRAME_LENGTH] or a version other
         * than [EXPECTED_VERSION].
         *
         * Layout:
         * ```
         * [0]      version (expect 1)
         * [1]      flags: bit0 = PWM-valid, bit1 = PWM-is-estimated
         * [2]      pwmRaw
         * [3..4]   current       i16 LE, hundredths of an amp
         * [5..6]   temperature   u16 LE, deci-°C
         * [7..8]   power         i16 LE
         * [9]      brand         u8
         * ```
         */
        fun decode(data: ByteArray): RichTelemetryFrame? {
            val b = data.toUBytes()
            // The length is checked first, so the fixed reads up to index 9 below stay in bounds.
            if (b.size != FRAME_LENGTH || b[0] != EXPECTED_VERSION) return null

            val flags = b[1]
            val pwmValid = (flags and FLAG_PWM_VALID) != 0
            // The estimated bit counts only with the valid bit, so pwmEstimated is false whenever
            // pwm is null.
            val pwmEstimated = pwmValid && (flags and FLAG_PWM_ESTIMATED) != 0
            val pwm = if (pwmValid) b[2].toDouble() else null

            val rawCurrent = WheelBytes.i16LE(b, 3)
            // Hundredths of an amp: raw -250 gives -2.5 A.
            val current = rawCurrent / 100.0

            // This is read unsigned, and plausibleTemperature reinterprets it as signed, so
            // sub-zero readings survive.
            val temperature = plausibleTemperature(WheelBytes.u16LE(b, 5))
            val power = WheelBytes.i16LE(b, 7).toDouble()
            val brand = b[9]

            return RichTelemetryFrame(pwm, pwmEstimated, current, temperature, power, brand)
        }
    }
}
