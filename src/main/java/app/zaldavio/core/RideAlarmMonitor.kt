package app.zaldavio.core

import kotlin.math.abs

/**
 * Armiert die Fahr-Warnungen mit Hysterese: Warnen beim Ueberschreiten, Ruhe erst
 * wieder nach klarer Erholung (Anti-Flap). Eine kritische Stufe bleibt aktiv, bis der
 * Wert unter crit - rearm faellt; ein Sprung unter warn - rearm loescht den Alarm
 * direkt (klare Erholung).
 */
class RideAlarmMonitor(var thresholds: RideAlarmThresholds = RideAlarmThresholds.DEFAULT) {

    data class Update(val active: List<ActiveAlarm>, val triggered: List<ActiveAlarm>)

    private val held = HashMap<RideAlarmKind, AlarmSeverity>()

    /** Verarbeitet einen Messwert. `triggered` enthaelt nur zu benachrichtigende Stufen. */
    fun evaluate(t: RigTelemetry?): Update {
        /**
         * No telemetry clears all held levels, so alarms still present in the next reading notify
         * again.
         */
        if (t == null) { reset(); return Update(emptyList(), emptyList()) }

        val activeNow = mutableListOf<ActiveAlarm>()
        val triggered = mutableListOf<ActiveAlarm>()

        fun apply(kind: RideAlarmKind, sev: AlarmSeverity?, v: Double) {
            val prev = held[kind]
            if (sev == null) { held.remove(kind); return }      // keine Queue: Erholung loescht direkt
            activeNow.add(ActiveAlarm(kind, sev, v))
            // Benachrichtigen, wenn neu aktiv oder eine Stufe schaerfer (warning -> critical)
            if (prev == null || sev.rawValue > prev.rawValue) triggered.add(ActiveAlarm(kind, sev, v))
            // The level is stored on downgrades too, so a later rise from warning back to critical
            // notifies again.
            held[kind] = sev
        }

        run {
            // PWM
            val pwm = t.pwm
            // A disabled check or missing value drops the held level, so the next alarm notifies
            // as new.
            if (thresholds.pwmEnabled && pwm != null) {
                apply(RideAlarmKind.PWM, highSeverity(pwm, thresholds.pwmWarnPct, thresholds.pwmCritPct, PWM_REARM, held[RideAlarmKind.PWM]), pwm)
            } else held.remove(RideAlarmKind.PWM)
            // Ueberschwindigkeit
            if (thresholds.overspeedEnabled) {
                val s = abs(t.speedKmh)
                // Crit is infinite, so overspeed never becomes critical. abs() makes reverse
                // travel count too.
                apply(RideAlarmKind.OVERSPEED, highSeverity(s, thresholds.overspeedKmh, Double.POSITIVE_INFINITY, SPEED_REARM, held[RideAlarmKind.OVERSPEED]), s)
            } else held.remove(RideAlarmKind.OVERSPEED)
            // Temperatur
            val tempC = t.temperature
            if (thresholds.temperatureEnabled && tempC != null) {
                apply(RideAlarmKind.TEMPERATURE, highSeverity(tempC, thresholds.tempWarnC, thresholds.tempCritC, TEMP_REARM, held[RideAlarmKind.TEMPERATURE]), tempC)
            } else held.remove(RideAlarmKind.TEMPERATURE)
            // Niedrige Akkuladung (nur berichteter Akku)
            val batt = t.reportedBattery
            if (thresholds.lowBatteryEnabled && batt != null) {
                val b = batt.toDouble()
                apply(RideAlarmKind.LOW_BATTERY, lowSeverity(b, thresholds.lowBatteryWarnPct.toDouble(), thresholds.lowBatteryCritPct.toDouble(), BATTERY_REARM, held[RideAlarmKind.LOW_BATTERY]), b)
            } else held.remove(RideAlarmKind.LOW_BATTERY)
        }

        // Aktive Alarme nach Schwere absteigend sortieren. Stabil: Reihenfolge bleibt
        // innerhalb gleicher Stufen.
        return Update(activeNow.sortedByDescending { it.severity.rawValue }, triggered)
    }

    /** Gehaltener Alarm mit der hoechsten Stufe (Wert 0.0), oder null. */
    val peak: ActiveAlarm?
        get() = held
            .map { ActiveAlarm(it.key, it.value, 0.0) }
            .maxByOrNull { it.severity.rawValue }

    fun reset() { held.clear() }

    /** Hohe Werte: warning bei >= Warn, critical bei >= Crit; Rueckschritt mit Mindest-Rearm (Hysterese). */
    private fun highSeverity(v: Double, warn: Double, crit: Double, rearm: Double, cur: AlarmSeverity?): AlarmSeverity? {
        if (v >= crit) return AlarmSeverity.CRITICAL
        // Once critical, the level holds until the value drops below crit - rearm. With PWM_REARM
        // 5 and crit 90, a reading of 86 stays critical.
        if (cur == AlarmSeverity.CRITICAL && v >= crit - rearm) return AlarmSeverity.CRITICAL
        if (v >= warn) return AlarmSeverity.WARNING
        // Any held level keeps a warning down to warn - rearm. A critical that recovers past crit
        // - rearm therefore falls to warning rather than clearing.
        if (cur != null && v >= warn - rearm) return AlarmSeverity.WARNING
        return null
    }

    /** Niedrige Werte (z. B. Akku): warning bei <= Warn, critical bei <= Crit; Rueckschritt nach unten. */
    private fun lowSeverity(v: Double, warn: Double, crit: Double, rearm: Double, cur: AlarmSeverity?): AlarmSeverity? {
        if (v <= crit) return AlarmSeverity.CRITICAL
        // This mirrors the high case. With crit 10 and BATTERY_REARM 3, a held critical lasts
        // until the charge exceeds 13.
        if (cur == AlarmSeverity.CRITICAL && v <= crit + rearm) return AlarmSeverity.CRITICAL
        if (v <= warn) return AlarmSeverity.WARNING
        if (cur != null && v <= warn + rearm) return AlarmSeverity.WARNING
        return null
    }

    private companion object {
        const val PWM_REARM = 5.0
        const val SPEED_REARM = 2.0
        const val TEMP_REARM = 3.0
        const val BATTERY_REARM = 3.0
    }
}
