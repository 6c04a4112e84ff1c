package app.zaldavio.core

import java.time.Instant

/** A date-stamped heart-rate sample. */
data class HeartRateSample(val date: Instant, val bpm: Int)
