package app.zaldavio.core

/** Where the battery indicator sits on the HUD. */
enum class HudBatteryPosition(val raw: Int) {
    /**
     * raw is a fixed integer code, independent of declaration order or ordinal.
     */
    BOTTOM(0),
    TOP(1),
}
