package app.zaldavio.core

/**
 * Decides which app surfaces need a cloud session, which need only a wheel paired on this phone,
 * and which are open to everyone.
 */
object RideAccessPolicy {

    /**
     * Grouping in this list is only visual; each surface's gate comes from gate() alone.
     */
    enum class Surface {
        // ---- Open to everyone. ----
        DIRECT_WHEEL_RIDE,
        SAFETY_ALARMS,
        /** Open to everyone except a passenger (see [Context.isPassenger]). */
        WHEEL_CONTROLS,
        BATTERY_HEALTH,
        RIDE_RECORDING,
        LOCAL_RIDES_AND_EXPORTS,
        RIDE_VIDEO,
        SPEED_CALIBRATION,
        CHARGE_PROFILES,
        VOICE_CONTROL,
        PASSENGER_RIDE,

        // ---- Gate depends on [mode]. ----
        /** Pairing-gated in both modes. */
        LUMPIO_RECONNECT,
        /** Pairing-gated in both modes. */
        HUB_RIDE,
        /** Pairing-gated under [Mode.CLAIM_USE_SPLIT], session-gated under [Mode.LITERAL]. */
        ACCESSORY_LOCAL_CONTROL,

        // ---- Session-gated. ----
        LUMPIO_CLAIMING,
        VEHICLE_REGISTRATION,
        COMMUNITY_EFFECTS,
        KATAS_IDENTITY,
        CLOUD_RIDE_SYNC,
        FIRMWARE_DOWNLOADS,
        RIDER_ISSUES,
        DEBUG_REPORTS,
        NAKAIPIT_REGISTRY,
        STORE,
        DEV_MODE,
    }

    /** How the cloud session bears on a surface. */
    enum class GateClass { ANONYMOUS, SESSION, PAIRING_STATE }

    /** The active transition mode; decides the gate of the mode-dependent surfaces. */
    var mode: Mode = Mode.CLAIM_USE_SPLIT

    enum class Mode {
        /** The default: every mode-dependent surface needs only a pairing. */
        CLAIM_USE_SPLIT,

        /** Mode-dependent surfaces need a session, except those in [literalGrace]. */
        LITERAL,
    }

    /** Mode-dependent surfaces that stay pairing-gated even in [Mode.LITERAL]. */
    private val literalGrace: Set<Surface> = setOf(Surface.LUMPIO_RECONNECT, Surface.HUB_RIDE)

    /**
     * Exhaustive when with no else branch, so a new Surface fails to compile until it is given a
     * gate here. Mode is read on every call, so changing mode takes effect at once.
     */
    fun gate(surface: Surface): GateClass = when (surface) {
        Surface.DIRECT_WHEEL_RIDE, Surface.SAFETY_ALARMS, Surface.WHEEL_CONTROLS, Surface.BATTERY_HEALTH,
        Surface.RIDE_RECORDING, Surface.LOCAL_RIDES_AND_EXPORTS, Surface.RIDE_VIDEO,
        Surface.SPEED_CALIBRATION, Surface.CHARGE_PROFILES, Surface.VOICE_CONTROL,
        Surface.PASSENGER_RIDE -> GateClass.ANONYMOUS

        Surface.LUMPIO_RECONNECT, Surface.HUB_RIDE, Surface.ACCESSORY_LOCAL_CONTROL -> when (mode) {
            Mode.CLAIM_USE_SPLIT -> GateClass.PAIRING_STATE
            // In LITERAL only ACCESSORY_LOCAL_CONTROL moves to SESSION; the grace surfaces keep
            // needing a pairing.
            Mode.LITERAL -> if (surface in literalGrace) GateClass.PAIRING_STATE else GateClass.SESSION
        }

        Surface.LUMPIO_CLAIMING, Surface.VEHICLE_REGISTRATION, Surface.COMMUNITY_EFFECTS,
        Surface.KATAS_IDENTITY, Surface.CLOUD_RIDE_SYNC, Surface.FIRMWARE_DOWNLOADS, Surface.RIDER_ISSUES,
        Surface.DEBUG_REPORTS, Surface.NAKAIPIT_REGISTRY, Surface.STORE, Surface.DEV_MODE -> GateClass.SESSION
    }

    /**
     * The state the gates are checked against.
     * - [signedIn] — a cloud session is held; satisfies SESSION gates.
     * - [pairedOnThisPhone] — a wheel is paired on this phone; satisfies PAIRING_STATE gates.
     * - [isPassenger] — the rider is a passenger, who never gets [Surface.WHEEL_CONTROLS].
     */
    data class Context(
        val signedIn: Boolean,
        val pairedOnThisPhone: Boolean = false,
        val isPassenger: Boolean = false,
    )

    /**
     * The passenger check must run before the gate lookup, because WHEEL_CONTROLS is ANONYMOUS and
     * would otherwise return true.
     */
    fun allowed(surface: Surface, context: Context): Boolean {
        // A passenger keeps every other surface but loses wheel control.
        if (context.isPassenger && surface == Surface.WHEEL_CONTROLS) return false
        return when (gate(surface)) {
            GateClass.ANONYMOUS -> true
            GateClass.SESSION -> context.signedIn
            // A session does not satisfy this gate: signedIn = true with no pairing is still
            // denied.
            GateClass.PAIRING_STATE -> context.pairedOnThisPhone
        }
    }
}
