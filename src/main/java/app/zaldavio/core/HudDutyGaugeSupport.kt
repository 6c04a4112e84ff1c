package app.zaldavio.core

/**
 * Duty-gauge feature gate for the HUD controls: only accessory firmware at or above
 * [minVersion] qualifies (inclusive). An unknown firmware version does not qualify.
 */
object HudDutyGaugeSupport {
    /** The minimum firmware version (0.12.0). */
    val minVersion: Triple<Int, Int, Int> = Triple(0, 12, 0)

    /** Whether a connected accessory qualifies for the duty-gauge controls. */
    fun isSupported(version: AccessoryFirmwareVersion?): Boolean =
        version != null && version.atLeast(minVersion.first, minVersion.second, minVersion.third)
}
