package app.zaldavio.core

/// Arousal zone bins, each with its lower bound as a fraction of HRmax.
// Anchors: PEAK HR ≥ 0.90·HRmax, TENSE ≥ 0.80, ELEVATED ≥ 0.70, ENGAGED ≥ 0.60, else CALM.
enum class ArousalZone(val lowerPercentHRmax: Double, val label: String) {
    /**
     * Entries must stay in ascending lower-bound order, since rawValue follows declaration order
     * (CALM 0 through PEAK 4).
     */
    CALM(0.0, "Calm"),
    ENGAGED(0.6, "Engaged"),
    ELEVATED(0.7, "Elevated"),
    TENSE(0.8, "Tense"),
    PEAK(0.9, "Peak");

    val rawValue: Int get() = ordinal
}
