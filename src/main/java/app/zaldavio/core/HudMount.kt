package app.zaldavio.core

/**
 * How the HUD is mounted. Maps to mountFlags bit0.
 */
enum class HudMount(val raw: Int) {
    /**
     * encode writes mountFlags from FLAG_PORTRAIT, not raw. The two agree at 0x01.
     */
    LANDSCAPE(0x00),
    PORTRAIT(0x01),
}
