/*
 * Converts raw wheel readings held in a mutable EUCTelemetry into RigTelemetry through fromWheel,
 * which derives a motion state from current and speed and clamps battery to 0..100 and PWM to
 * 0..100. fromInMotion forwards to fromWheel, so both entry points give the same result.
 */
package app.zaldavio.core

import kotlin.math.abs

/**
 * Normalized wheel telemetry.
 */
data class EUCTelemetry(
    var speed: Double = 0.0,
    var voltage: Double = 0.0,
    var current: Double = 0.0,
    var power: Double = 0.0,
    var temperature: Double = 0.0,
    var battery: Int = 0,
    var pitch: Double = 0.0,
    var roll: Double = 0.0,
    var workMode: Int = 0,
    var motorActive: Boolean = true,
    var headlightOn: Boolean = false,
    var headlightValid: Boolean = false,
    var charging: Boolean = false,
    var chargingValid: Boolean = false,
    var pwm: Double = 0.0,
    var pwmValid: Boolean = false,
    var isConnected: Boolean = false
)

/**
 * Maps wheel telemetry to rig telemetry: negative current below -1 A counts as
 * braking, a speed of at least 0.5 as accelerating, anything else as idle.
 */
fun RigTelemetry.Companion.fromWheel(euc: EUCTelemetry): RigTelemetry {
    val state = when {
        // Braking is tested first, so a wheel at speed 10 drawing -2 A counts as braking, not
        // accelerating.
        euc.current < -1.0 -> MotionState.BRAKING
        // abs lets reverse motion count too, so a speed of -0.7 gives ACCELERATING.
        abs(euc.speed) >= 0.5 -> MotionState.ACCELERATING
        else -> MotionState.IDLE
    }
    /**
     * PWM becomes null when pwmValid is false, and charging is reported only when chargingValid is
     * also true.
     */
    return RigTelemetry(
        true,
        state,
        TurnState.NONE,
        1.0,
        euc.pitch,
        euc.speed,
        euc.battery.coerceIn(0, 100),
        euc.voltage,
        if (euc.pwmValid) euc.pwm.coerceIn(0.0, 100.0) else null,
        euc.current,
        euc.temperature,
        headlightOn = euc.headlightOn,
        headlightValid = euc.headlightValid,
        wheelCharging = euc.chargingValid && euc.charging
    )
}

fun RigTelemetry.Companion.fromInMotion(euc: EUCTelemetry): RigTelemetry = fromWheel(euc)
