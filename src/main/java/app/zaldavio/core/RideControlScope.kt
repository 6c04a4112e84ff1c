package app.zaldavio.core

/**
 * How much control is available during a ride, resolved from the supported
 * control capabilities.
 */
enum class RideControlScope {
    FULL,
    WHEEL_DIRECT,
    TELEMETRY_ONLY;

    companion object {
        fun resolve(
            controlsSupported: Boolean,
            wheelDirectControlsSupported: Boolean,
        ): RideControlScope = when {
            // Order matters: when both flags are true the result is FULL, so WHEEL_DIRECT needs
            // controlsSupported false.
            controlsSupported -> FULL
            wheelDirectControlsSupported -> WHEEL_DIRECT
            else -> TELEMETRY_ONLY
        }
    }
}
