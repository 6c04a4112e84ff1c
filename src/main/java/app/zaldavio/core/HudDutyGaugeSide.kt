package app.zaldavio.core

/**
 * Which side the duty gauge sits on. Maps to displayFlags bit1.
 */
enum class HudDutyGaugeSide(val raw: Int) {
    /**
     * raw is the unshifted value. encode packs the side with FLAG_DUTY_GAUGE_RIGHT (0x02), not
     * with raw.
     */
    LEFT(0x00),
    RIGHT(0x01),
}
