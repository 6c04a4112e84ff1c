package app.zaldavio.core

/**
 * The typed HUD display config bundle: mode, brightness, battery position, the helmet
 * LED ring, the duty gauge and the mount / orientation / view side.
 *
 * Encoded as a 16-byte frame `[0x11, mode, brightness, displayFlags, helmetLedsEnabled,
 * leftCount, rightCount, ledFlags2, mountFlags, reserved…]`.
 *
 * [encode] emits every field from this bundle, so a write-back never zeros a field
 * that was not edited.
 */
data class HudDisplayConfig(
    val mode: Int,
    val brightness: Int,
    val batteryPosition: HudBatteryPosition,
    /** Helmet LED ring on/off — independent of [mode]. */
    val helmetLedsEnabled: Boolean = false,
    /**
     * The lit-LED count (0..30) on the left and right of the ring. [decode] reads the
     * pair from bytes `0x05`/`0x06`.
     */
    val helmetLeftCount: Int = DEFAULT_HELMET_COUNT,
    val helmetRightCount: Int = DEFAULT_HELMET_COUNT,
    /** Swap the left/right sides. Packs bit0 of ledFlags2 (byte `0x07`). */
    val helmetSwapSides: Boolean = false,
    /** Helmet idle glow. Packs bit1 of ledFlags2 (byte `0x07`). */
    val helmetIdleGlow: Boolean = false,
    /**
     * Duty gauge on/off. Packs displayFlags (byte `0x03`) bit2; the side is bit1.
     * Availability is checked by [HudDutyGaugeSupport].
     */
    val dutyGaugeEnabled: Boolean = false,
    val dutyGaugeSide: HudDutyGaugeSide = HudDutyGaugeSide.LEFT,
    val mount: HudMount = HudMount.LANDSCAPE,
    /** The orientation sub-flag — mountFlags (byte `0x08`) bit1. */
    val orientationSubFlag: Boolean = false,
    /** The view side (front or back) — mountFlags (byte `0x08`) bit2. */
    val viewSide: HudViewSide = HudViewSide.FRONT,
) {
    /**
     * Encodes this bundle into exactly [FRAME_LENGTH] bytes. Every field comes from
     * `this`.
     */
    fun encode(): ByteArray {
        // Built as Ints and narrowed at the end. Every value written is masked or clamped to at
        // most 100, so each one fits in a byte without wrapping.
        val out = IntArray(FRAME_LENGTH)
        out[0] = KIND_BYTE
        // Only the low two bits are kept, so mode 5 encodes as 1 and -1 as 3. This matches the
        // four modes of MODE_COUNT.
        out[1] = mode and 0x03
        // Brightness is clamped here as well as in of and decode, because the primary constructor
        // accepts any value. For example, 150 goes out as 100 and -5 as 0.
        out[2] = brightness.coerceIn(0, MAX_BRIGHTNESS)
        // bit0 = battery top, bit1 = duty-gauge side right, bit2 = duty gauge enabled.
        out[3] =
            (if (batteryPosition == HudBatteryPosition.TOP) FLAG_BATTERY_TOP else 0) or
                (if (dutyGaugeSide == HudDutyGaugeSide.RIGHT) FLAG_DUTY_GAUGE_RIGHT else 0) or
                (if (dutyGaugeEnabled) FLAG_DUTY_GAUGE_ON else 0)
        // Written as 0 or 1. decode treats any non-zero byte as on.
        out[4] = if (helmetLedsEnabled) 1 else 0
        // Per-side lit-LED counts (0..30).
        out[5] = helmetLeftCount.coerceIn(0, MAX_HELMET_COUNT)
        // Counts are clamped on write, so a left count of 42 goes out as 30.
        out[6] = helmetRightCount.coerceIn(0, MAX_HELMET_COUNT)
        // bit0 = swap sides, bit1 = idle glow.
        out[7] = (if (helmetSwapSides) FLAG_SWAP_SIDES else 0) or
                (if (helmetIdleGlow) FLAG_IDLE_GLOW else 0)
        // The three mount bits do not overlap, so OR-ing them loses nothing. Landscape, front view
        // and no sub-flag give 0.
        out[8] = (if (mount == HudMount.PORTRAIT) FLAG_PORTRAIT else 0) or
            (if (orientationSubFlag) FLAG_ORIENT_SUB else 0) or
            (if (viewSide == HudViewSide.BACK) FLAG_VIEW_BACK else 0)
        // bytes 9..15 reserved, stay 0.
        return ByteArray(FRAME_LENGTH) { out[it].toByte() }
    }

    companion object {
        /** Default per-side lit-LED count. */
        const val DEFAULT_HELMET_COUNT = 10

        /** Per-side count cap; each count is clamped to 0..30. */
        const val MAX_HELMET_COUNT = 30

        /** The 16-byte frame length. */
        const val FRAME_LENGTH = 16

        /** The frame kind byte. */
        const val KIND_BYTE = 0x11

        /**
         * Four modes fit the two-bit mask 0x03 that encode, of and decode apply to mode.
         */
        const val MODE_COUNT = 4

        const val MAX_BRIGHTNESS = 100

        /** mountFlags bit0 (portrait) + bit1 (orientation sub-flag). */
        private const val FLAG_PORTRAIT = 0x01
        /**
         * Each flag must keep its own bit within its byte. A shared bit would make decode read one
         * setting as another.
         */
        private const val FLAG_ORIENT_SUB = 0x02

        /** mountFlags bit2 — the view side (back/front). */
        private const val FLAG_VIEW_BACK = 0x04

        /** ledFlags2 bit0 = swap left/right sides. */
        private const val FLAG_SWAP_SIDES = 0x01

        /** ledFlags2 bit1 = helmet idle glow. */
        private const val FLAG_IDLE_GLOW = 0x02

        /** displayFlags byte `0x03` bit0 = battery vertical position (top vs bottom). */
        private const val FLAG_BATTERY_TOP = 0x01

        /** Duty-gauge side (0=left, 1=right) — byte `0x03` bit1. */
        private const val FLAG_DUTY_GAUGE_RIGHT = 0x02

        /** Duty-gauge enabled flag — byte `0x03` bit2. */
        private const val FLAG_DUTY_GAUGE_ON = 0x04

        /**
         * The default bundle: mode `0`, brightness `80`, battery at the bottom, all other
         * fields at their defaults.
         */
        val defaults = HudDisplayConfig(
            mode = 0,
            brightness = 80,
            batteryPosition = HudBatteryPosition.BOTTOM,
            helmetLedsEnabled = false,
            helmetIdleGlow = false,
            dutyGaugeEnabled = false,
            dutyGaugeSide = HudDutyGaugeSide.LEFT,
            mount = HudMount.LANDSCAPE,
            orientationSubFlag = false,
            viewSide = HudViewSide.FRONT,
        )

        /**
         * Builds a bundle with a masked [mode] and clamped [brightness] and counts,
         * defaulting the other fields.
         */
        fun of(
            mode: Int,
            brightness: Int,
            batteryPosition: HudBatteryPosition,
            helmetLedsEnabled: Boolean = false,
            helmetLeftCount: Int = DEFAULT_HELMET_COUNT,
            helmetRightCount: Int = DEFAULT_HELMET_COUNT,
            helmetSwapSides: Boolean = false,
            helmetIdleGlow: Boolean = false,
            dutyGaugeEnabled: Boolean = false,
            dutyGaugeSide: HudDutyGaugeSide = HudDutyGaugeSide.LEFT,
            mount: HudMount = HudMount.LANDSCAPE,
            orientationSubFlag: Boolean = false,
            viewSide: HudViewSide = HudViewSide.FRONT,
        ): HudDisplayConfig = HudDisplayConfig(
            mode = mode and 0x03,
            brightness = brightness.coerceIn(0, MAX_BRIGHTNESS),
            batteryPosition = batteryPosition,
            helmetLedsEnabled = helmetLedsEnabled,
            helmetLeftCount = helmetLeftCount.coerceIn(0, MAX_HELMET_COUNT),
            helmetRightCount = helmetRightCount.coerceIn(0, MAX_HELMET_COUNT),
            helmetSwapSides = helmetSwapSides,
            helmetIdleGlow = helmetIdleGlow,
            dutyGaugeEnabled = dutyGaugeEnabled,
            dutyGaugeSide = dutyGaugeSide,
            mount = mount,
            orientationSubFlag = orientationSubFlag,
            viewSide = viewSide,
        )

        /**
         * Decodes a display config frame. Returns null unless the frame is
         * [FRAME_LENGTH] bytes long and starts with [KIND_BYTE].
         */
        fun decode(data: ByteArray): HudDisplayConfig? {
            val b = data.toUBytes()
            // Any other length, such as 15 or 17 bytes, is rejected rather than partly read.
            if (b.size != FRAME_LENGTH) return null
            // A frame of another kind is rejected here even when its length matches.
            if (b[0] != KIND_BYTE) return null
            // Mode, brightness and counts are masked and clamped the same way as in encode.
            // Decoding the result of encode therefore gives back the same bundle.
            val mode = b[1] and 0x03
            val brightness = b[2].coerceIn(0, MAX_BRIGHTNESS)
            // byte 0x03 bit0 = battery vertical position.
            val batteryPosition = if ((b[3] and 0x01) != 0) HudBatteryPosition.TOP else HudBatteryPosition.BOTTOM
            // Any non-zero value counts as on, so 0x02 decodes as enabled and re-encodes as 1.
            val helmetLedsEnabled = b[4] != 0
            // Per-side counts (clamped) from bytes 0x05/0x06.
            val helmetLeftCount = b[5].coerceIn(0, MAX_HELMET_COUNT)
            val helmetRightCount = b[6].coerceIn(0, MAX_HELMET_COUNT)
            // ledFlags2: bit0 = swap sides, bit1 = idle glow.
            val helmetSwapSides = (b[7] and 0x01) != 0
            val helmetIdleGlow = (b[7] and 0x02) != 0
            // Duty gauge: byte 0x03 bit2 = enabled, bit1 = side.
            val dutyGaugeEnabled = (b[3] and 0x04) != 0
            val dutyGaugeSide = if ((b[3] and 0x02) != 0) HudDutyGaugeSide.RIGHT else HudDutyGaugeSide.LEFT
            // mountFlags byte 0x08: bit0 = portrait, bit1 = orientation sub-flag, bit2 = back view.
            val orientationSubFlag = (b[8] and 0x02) != 0
            val viewSide = if ((b[8] and 0x04) != 0) HudViewSide.BACK else HudViewSide.FRONT
            // Bytes 9..15 and the unnamed bits of bytes 3, 7 and 8 are not read. They come back as
            // 0 on the next encode.
            return HudDisplayConfig(
                mode = mode,
                brightness = brightness,
                batteryPosition = batteryPosition,
                helmetLedsEnabled = helmetLedsEnabled,
                helmetLeftCount = helmetLeftCount,
                helmetRightCount = helmetRightCount,
                helmetSwapSides = helmetSwapSides,
                helmetIdleGlow = helmetIdleGlow,
                dutyGaugeEnabled = dutyGaugeEnabled,
                dutyGaugeSide = dutyGaugeSide,
                mount = if ((b[8] and 0x01) != 0) HudMount.PORTRAIT else HudMount.LANDSCAPE,
                orientationSubFlag = orientationSubFlag,
                viewSide = viewSide,
            )
        }
    }

}
