package app.zaldavio.core

/** Uhrzeit ohne Datum und ohne Zone. */
data class TimeOfDay(val hour: Int, val minute: Int) {
    val clampedHour: Int = hour.coerceIn(0, 23)
    val clampedMinute: Int = minute.coerceIn(0, 59)
    /**
     * Uses the clamped values: hour 25, minute 70 gives 1439.
     */
    val minutesOfDay: Int get() = clampedHour * 60 + clampedMinute
}
