package app.zaldavio.core

import java.time.Instant

/** Auf- und Untergang eines Tages an einem Standort. */
data class SunTimes(val sunrise: Instant, val sunset: Instant)
