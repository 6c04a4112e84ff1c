/*
 * Parses a versioned capability record. Byte 0 must match version, byte 1 carries flag bits, byte
 * 3 gives the segment count, and byte 2 is not read.
 */
package app.zaldavio.core

data class DeviceCapabilities(
    val devkitSeroHero: Boolean,
    val hasTurnSignals: Boolean,
    val hasBrake: Boolean,
    val hasChargeGauge: Boolean,
    val hasLumpiaMesh: Boolean,
    val segmentCount: Int,
) {
    val segmentCustomization: Boolean get() = devkitSeroHero && segmentCount > 1

    companion object {
        const val version: Int = 1
        const val bitDevkitSeroHero: Int = 0x01
        const val bitHasTurnSignals: Int = 0x02
        const val bitHasBrake: Int = 0x04
        const val bitHasChargeGauge: Int = 0x08
        const val bitHasLumpiaMesh: Int = 0x10

        fun decode(data: ByteArray): DeviceCapabilities? {
            // If the record has fewer than 4 bytes or a different version, decode returns null
            // instead of a partial result.
            if (data.size < 4 || (data[0].toInt() and 0xFF) != version) return null
            // For example, flags 0x06 sets only hasTurnSignals and hasBrake, and 0x11 sets
            // devkitSeroHero and hasLumpiaMesh.
            val flags = data[1].toInt() and 0xFF
            return DeviceCapabilities(
                devkitSeroHero = (flags and bitDevkitSeroHero) != 0,
                hasTurnSignals = (flags and bitHasTurnSignals) != 0,
                hasBrake = (flags and bitHasBrake) != 0,
                hasChargeGauge = (flags and bitHasChargeGauge) != 0,
                hasLumpiaMesh = (flags and bitHasLumpiaMesh) != 0,
                segmentCount = data[3].toInt() and 0xFF,
            )
        }
    }
}
