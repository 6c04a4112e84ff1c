/*
 * Converts alarm thresholds to and from a flat map of numbers under fixed string keys, so they can
 * be stored and read back; toMap and fromMap must share these constants for a round trip to keep
 * every value. Keys absent from the map fall back to defaults on reading.
 */
package app.zaldavio.core

object ThresholdSnapshot {

    // Präfixfreie Roh-Keys der Schwellwert-Map.
    const val PWM_WARN = "pwmWarn"
    const val PWM_CRIT = "pwmCrit"
    const val OVERSPEED = "overspeed"
    const val TEMP_WARN = "tempWarn"
    const val TEMP_CRIT = "tempCrit"
    const val BATT_WARN = "battWarn"
    const val BATT_CRIT = "battCrit"

    /** Schreibt die Schwellwerte als flache Key→Zahl-Map. */
    fun toMap(t: RideAlarmThresholds): Map<String, Number> = mapOf(
        PWM_WARN to t.pwmWarnPct,
        PWM_CRIT to t.pwmCritPct,
        OVERSPEED to t.overspeedKmh,
        TEMP_WARN to t.tempWarnC,
        TEMP_CRIT to t.tempCritC,
        BATT_WARN to t.lowBatteryWarnPct,
        BATT_CRIT to t.lowBatteryCritPct,
    )

    /**
     * Liest die Schwellwerte aus einer Key→Zahl-Map. Fehlende Schlüssel erben
     * den Default von [RideAlarmThresholds].
     */
    fun fromMap(m: Map<String, Number>): RideAlarmThresholds {
        // A no-argument instance supplies the defaults, so each key missing from m keeps that
        // instance's field value.
        val d = RideAlarmThresholds()
        // Battery thresholds are read with toInt, which truncates: a stored 15.7 comes back as 15,
        // while the other fields are read as Double.
        return RideAlarmThresholds(
            pwmWarnPct = m[PWM_WARN]?.toDouble() ?: d.pwmWarnPct,
            pwmCritPct = m[PWM_CRIT]?.toDouble() ?: d.pwmCritPct,
            overspeedKmh = m[OVERSPEED]?.toDouble() ?: d.overspeedKmh,
            tempWarnC = m[TEMP_WARN]?.toDouble() ?: d.tempWarnC,
            tempCritC = m[TEMP_CRIT]?.toDouble() ?: d.tempCritC,
            lowBatteryWarnPct = m[BATT_WARN]?.toInt() ?: d.lowBatteryWarnPct,
            lowBatteryCritPct = m[BATT_CRIT]?.toInt() ?: d.lowBatteryCritPct,
        )
    }
}
