package app.zaldavio.core

/**
 * KATAS charge startup state machine — gated at the **decision** level so callers cannot bypass it.
 *
 * The decision (which wheel, which mode, how much current) is made from a runtime
 * [BatteryEnvelope] / [ChargePlan]; this class drives [ChargerControlling] through a charge plan.
 *
 * The only path from here to the charger is [charger] (a [ChargerControlling]); callers read only
 * [liveVoltage] from it.
 */
class ChargeSession(
    /** The runtime-derived charge envelope this session operates within. */
    val envelope: BatteryEnvelope,
    /** Display name of the wheel being charged; echoed onto every [plan]. */
    val wheelName: String,
    private val charger: ChargerControlling,
) {
    /** The current lifecycle phase of the session. */
    enum class Phase { IDLE, CHARGING, STOPPED }

    /** The current lifecycle phase. */
    var phase: Phase = Phase.IDLE
        private set

    /** The plan last armed by [start], or null before the first start. */
    var activePlan: ChargePlan? = null
        private set

    /** Total commands written (set voltage + set current + charge state). Surfaced only for verification. */
    var commandCount: Int = 0
        private set

    /** The last voltage commanded, or null if none. Surfaced only for verification. */
    var lastCommandedVoltage: Float? = null
        private set

    /**
     * Builds a charge plan within the envelope: voltage from [BatteryEnvelope.targetVoltage],
     * current from [BatteryEnvelope.clampCurrent] using [chargerMaxCurrent].
     */
    fun plan(mode: BatteryEnvelope.Mode, current: Float = 5f, chargerMaxCurrent: Float = 10f): ChargePlan =
        ChargePlan(
            wheelName = wheelName,
            cellCount = envelope.cellCount,
            mode = mode,
            targetVoltage = envelope.targetVoltage(mode),
            current = envelope.clampCurrent(current, chargerMaxCurrent),
        )

    /**
     * Arm and start charging per plan.
     *
     * [BatteryEnvelope.clamp] and [BatteryEnvelope.clampCurrent] are applied again here so no caller
     * can push a value past the envelope.
     */
    fun start(plan: ChargePlan) {
        // Clamped again because a plan can be built or copied by hand without going through
        // plan().
        val safeVoltage = envelope.clamp(plan.targetVoltage)
        val safeCurrent = envelope.clampCurrent(plan.current)
        // Voltage and current are written before beginCharging so charging starts at the clamped
        // values.
        charger.setVoltage(safeVoltage)
        charger.setCurrent(safeCurrent)
        charger.beginCharging()
        lastCommandedVoltage = safeVoltage
        // One each for setVoltage, setCurrent and beginCharging.
        commandCount += 3
        // Records the clamped values actually sent, not the caller's plan.
        activePlan = plan.copy(targetVoltage = safeVoltage, current = safeCurrent)
        // Set only after every charger call returns, so a throwing call leaves the phase and
        // activePlan unchanged.
        phase = Phase.CHARGING
    }

    /** Stop charging and mark the session stopped. */
    fun stop() {
        charger.stopCharging()
        // stopCharging is the single write counted here.
        commandCount += 1
        phase = Phase.STOPPED
    }

    /** The live charger operating voltage, or null if unknown. */
    val liveVoltage: Float?
        get() = charger.voltage
}
