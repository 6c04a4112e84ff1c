package app.zaldavio.core

/**
 * Capabilities of the connected light controller.
 *
 *   isConnected         — an accessory is connected at all → controls enabled / faded.
 *   effectTxnSupported  — effect transactions are supported on the link.
 *   signalsSupported    — hardware exposes turn-signal outputs → the Signals row in the
 *                         Reactive config.
 *   rideTuningSupported — additional lighting capabilities.
 *   devAccess           — full dev access.
 *   turnSignalControl   — turn signals controllable individually.
 *   brakeControl        — brake output can be enabled/disabled.
 */
data class LightingCapabilities(
    val isConnected: Boolean,
    val effectTxnSupported: Boolean,
    val signalsSupported: Boolean,
    val rideTuningSupported: Boolean = false,
    val segmentCustomization: Boolean = false,
    val devAccess: Boolean = false,
    val turnSignalControl: Boolean = false,
    val brakeControl: Boolean = false,
) {
    /** The Signals row shows only in Reactive mode and only with signals hardware connected. */
    fun showsSignals(mode: LightingMode) =
        mode == LightingMode.REACTIVE && signalsSupported && isConnected

    /** The Turn signals / Brake lights toggles show only in Reactive mode with the independent
     *  bits set (turnSignalControl / brakeControl). */
    fun showsFeatureToggles(mode: LightingMode) =
        mode == LightingMode.REACTIVE && isConnected && (turnSignalControl || brakeControl)
}
