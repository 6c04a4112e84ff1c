package app.zaldavio.core

/**
 * One logged frame between the phone and the charger: time in [ms], direction
 * [dir], payload as [hex] and a free-text [note].
 */
data class ChargerFrame(val ms: Long, val dir: ChargerFrameDir, val hex: String, val note: String)
