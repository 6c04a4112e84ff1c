package app.zaldavio.core

import java.time.Instant
import java.time.ZoneId

sealed class DarknessResolution {
    /** Darkness unknown — never reported as dark. */
    object Unavailable : DarknessResolution()

    /** Dark before sunrise or from sunset on. */
    data class Sun(val sunrise: Instant, val sunset: Instant) : DarknessResolution()

    /** Fixed window; wraps midnight when [start] > [end]. */
    data class Fixed(val start: TimeOfDay, val end: TimeOfDay) : DarknessResolution()

    fun isDark(now: Instant, zone: ZoneId): Boolean = when (this) {
        is Unavailable -> false
        is Sun -> now < sunrise || now >= sunset
        is Fixed -> {
            val nowT = now.atZone(zone)
            // Minute of day in the given zone; seconds are dropped.
            val cur = nowT.hour * 60 + nowT.minute
            val s = start.minutesOfDay
            val e = end.minutesOfDay
            // With wrap, 22:00–06:00 is dark at 23:30 but not at 06:00.
            when {
                // Equal bounds mean an empty window, never dark.
                s == e -> false
                s < e -> cur in s until e
                else -> cur >= s || cur < e
            }
        }
    }
}
