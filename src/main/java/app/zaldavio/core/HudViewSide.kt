package app.zaldavio.core

/**
 * The HUD view side: `front`=0, `back`=1. Packs mountFlags bit2. The separate swap flag
 * is ledFlags2 bit0 (see [HudDisplayConfig.helmetSwapSides]).
 */
enum class HudViewSide(val raw: Int) {
    /**
     * raw 1 is not the packed value. encode sets bit2 (0x04) for BACK.
     */
    FRONT(0x00),
    BACK(0x01),
}
