package app.zaldavio.core

/**
 * The complete lighting configuration: one [EffectSlot] per [EffectTarget]
 * (slots indexed 0..7, see [EffectTarget]) plus one strip mask per state
 * target (PARKED..TURN, in order).
 */
class EffectConfig private constructor(
    /** Exactly 8 entries: 0=parked,1=idle,2=accel,3=brake,4=turn,5=front,6=under,7=back. */
    val slots: List<EffectSlot>,
    /** Exactly 5 entries, one per state target, in state order. */
    val stateMasks: List<SegmentMask>
) {
    /** Encode as a version-2 payload (46 bytes). */
    fun encode(): ByteArray {
        val out = ArrayList<Byte>(payloadLength)
        out.add(version.toByte())
        // Each slot adds five bytes, so slots fill bytes 1..40 and the five masks fill bytes
        // 41..45.
        for (slot in slots) slot.bytes.forEach { out.add(it) }
        for (mask in stateMasks) out.add(mask.byte.toByte())
        return out.toByteArray()
    }

    /**
     * Encode as a version-4 payload (48 bytes): the v2 payload with a version
     * byte of 4, plus a trailing master-brightness byte (0-255) and a
     * lighting-flags byte.
     */
    fun encodeV4(lightFlags: Int, masterBrightness: Int = 255): ByteArray {
        val out = ArrayList<Byte>(v4PayloadLength)
        out.add(v4Version.toByte())
        for (slot in slots) slot.bytes.forEach { out.add(it) }
        for (mask in stateMasks) out.add(mask.byte.toByte())
        // toByte keeps the low 8 bits, so 255 is sent as 0xFF.
        out.add(masterBrightness.toByte())
        out.add(lightFlags.toByte())
        return out.toByteArray()
    }

    /**
     * Slot order must match EffectTarget.index.
     */
    fun get(target: EffectTarget): EffectSlot = slots[target.index]

    /** Summary of this config for the light canvas: the idle slot's preview. */
    fun representativePreview(): LightPreview {
        // Idle stands for the whole config in the preview.
        val s = slots[EffectTarget.IDLE.index]
        return LightPreview(effectId = s.fx, r = s.r, g = s.g, b = s.b, intensity = s.intensity)
    }

    companion object {
        /** Payload version written by [encode]. */
        const val version = 2

        /** 1 version + 8 slots*5 + 5 strip masks = 46 bytes. */
        const val payloadLength = 46

        /** Version 4 = v2 payload + master-brightness + flags bytes. */
        const val v4Version = 4

        /** 46 bytes plus master-brightness and flags bytes. */
        const val v4PayloadLength = 48

        const val slotCount = 8
        const val stateCount = 5

        /**
         * Must stay declared before defaults: invoke uses it as a default argument while defaults
         * is being built.
         */
        val defaultMasks = List(stateCount) { SegmentMask.ALL_ON }

        /**
         * Needs exactly slotCount entries; otherwise invoke would pad from defaults before it is
         * assigned.
         */
        val defaults = invoke(
            slots = listOf(
                // parked
                EffectSlot(fx = 0, r = 150, g = 180, b = 255, intensity = 60),
                // idle
                EffectSlot(fx = 0, r = 255, g = 255, b = 255, intensity = 110),
                // accel
                EffectSlot(fx = 0, r = 0, g = 255, b = 60, intensity = 255),
                // brake
                EffectSlot(fx = 0, r = 255, g = 0, b = 0, intensity = 255),
                // turn
                EffectSlot(fx = 1, r = 255, g = 150, b = 0, intensity = 255),
                // front
                EffectSlot(fx = 0, r = 150, g = 180, b = 255, intensity = 60),
                // under
                EffectSlot(fx = 0, r = 150, g = 180, b = 255, intensity = 60),
                // back
                EffectSlot(fx = 0, r = 150, g = 180, b = 255, intensity = 60)
            )
        )

        /**
         * Decode a version-4 effect payload (at least 48 bytes) into an
         * [EffectConfig], keeping every slot and mask verbatim; the trailing
         * master-brightness and flags bytes are not read. Returns null if the
         * payload is too short or has another version.
         */
        fun decodeV4(data: ByteArray): EffectConfig? {
            // Bytes are signed, so masking with 0xFF reads them as 0..255 before comparing.
            if (data.size < v4PayloadLength || (data[0].toInt() and 0xFF) != v4Version) return null
            var i = 1
            // i steps through bytes 1..40 for slots and 41..45 for masks; bytes 46 and 47 are
            // skipped.
            val slots = (0 until slotCount).map {
                EffectSlot(
                    data[i++].toInt() and 0xFF,
                    data[i++].toInt() and 0xFF,
                    data[i++].toInt() and 0xFF,
                    data[i++].toInt() and 0xFF,
                    data[i++].toInt() and 0xFF
                )
            }
            val masks = (0 until stateCount).map {
                SegmentMask.fromByte(data[i++].toInt() and 0xFF)
            }
            return EffectConfig(slots, masks)
        }

        /**
         * Builds a config with exactly [slotCount] slots and [stateCount] masks:
         * extra entries are dropped, missing slots are taken from [defaults]
         * and missing masks are all-on.
         */
        operator fun invoke(slots: List<EffectSlot>, stateMasks: List<SegmentMask> = defaultMasks): EffectConfig {
            var fixedSlots = slots
            // A list of the right size is kept as given.
            if (slots.size != slotCount) {
                val fallback = defaults.slots
                val padded = slots.take(slotCount).toMutableList()
                // Missing slots take the default at the same index: with 6 slots given, defaults 6
                // and 7 are appended.
                while (padded.size < slotCount) padded.add(fallback[padded.size])
                fixedSlots = padded
            }
            var fixedMasks = stateMasks
            if (stateMasks.size != stateCount) {
                val padded = stateMasks.take(stateCount).toMutableList()
                // Missing masks light every segment.
                while (padded.size < stateCount) padded.add(SegmentMask.ALL_ON)
                fixedMasks = padded
            }
            return EffectConfig(fixedSlots, fixedMasks)
        }
    }
}
