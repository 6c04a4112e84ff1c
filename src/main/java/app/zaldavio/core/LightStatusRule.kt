package app.zaldavio.core

/** Aktionen für Scheinwerfer und Tagfahrlicht. */
data class LightStatusRule(
    val headlight: LightAction = LightAction.KEEP,
    val drl: LightAction = LightAction.KEEP,
)
