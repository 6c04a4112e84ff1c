package app.zaldavio.core

/**
 * The static WLED effect catalog: `id → name` for every effect the app offers.
 */
object WLEDEffectCatalog {

    /** The offered effects, in ascending id order. */
    val all: List<WLEDEffect> = listOf(
        WLEDEffect(0, "Solid"),
        WLEDEffect(1, "Blink"),
        WLEDEffect(2, "Breathe"),
        WLEDEffect(3, "Wipe"),
        WLEDEffect(8, "Colorloop"),
        WLEDEffect(9, "Rainbow"),
        WLEDEffect(10, "Scan"),
        WLEDEffect(11, "Scan Dual"),
        WLEDEffect(12, "Fade"),
        WLEDEffect(13, "Theater"),
        WLEDEffect(15, "Running"),
        WLEDEffect(17, "Twinkle"),
        WLEDEffect(20, "Sparkle"),
        WLEDEffect(22, "Sparkle+"),
        WLEDEffect(23, "Strobe"),
        WLEDEffect(26, "Blink Rainbow"),
        WLEDEffect(28, "Chase"),
        WLEDEffect(30, "Chase Rainbow"),
        WLEDEffect(33, "Rainbow Runner"),
        WLEDEffect(34, "Colorful"),
        WLEDEffect(42, "Fireworks"),
        WLEDEffect(45, "Fire Flicker"),
        WLEDEffect(46, "Gradient"),
        WLEDEffect(47, "Loading"),
        WLEDEffect(57, "Lightning"),
        WLEDEffect(63, "Pride 2015"),
        WLEDEffect(65, "Colorwaves"),
        WLEDEffect(66, "Fire 2012"),
        WLEDEffect(74, "Colortwinkles"),
        WLEDEffect(101, "Pacifica"),
    )

    /** The catalog name for [id], or a neutral fallback for any id not in the list. */
    fun name(id: Int): String = all.firstOrNull { it.id == id }?.name ?: "Effect $id"
}
