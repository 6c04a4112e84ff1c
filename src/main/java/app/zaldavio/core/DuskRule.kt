package app.zaldavio.core

/**
 * Dusk lighting automation settings: whether it is enabled, which schedule kind drives it, and a
 * time window (default 19:00–06:30). Disabled and [DuskScheduleKind.SUN] by default.
 */
data class DuskRule(
    val enabled: Boolean = false,
    val kind: DuskScheduleKind = DuskScheduleKind.SUN,
    val windowStart: TimeOfDay = TimeOfDay(19, 0),
    val windowEnd: TimeOfDay = TimeOfDay(6, 30),
)
