package app.zaldavio.core

/// Time spent in one arousal zone.
data class ArousalZoneBin(val zone: ArousalZone, val seconds: Double)
