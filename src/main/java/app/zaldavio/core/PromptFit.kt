package app.zaldavio.core

/**
 * Decides how to present a [RidePrompt]'s choices on a narrow phone display.
 * Pure so it is JVM-unit-tested without Compose.
 */
object PromptFit {
    enum class Presentation {
        /** Full labels side-by-side. */
        FULL,

        /** Full labels at a smaller text scale (narrow screens). */
        COMPACT,

        /** No text — equal-width icons. */
        ICONS,
    }

    /** Approx. average glyph width (dp) of the button font per character. */
    const val CHAR_DP = 8.0

    /** Horizontal padding + gap around a choice (dp). */
    const val CHROME_DP = 12.0

    /** Footprint of one icon-only choice = icon touch-target width (dp). */
    const val ICON_DP = 40.0

    /** Text scale used for the compact presentation. */
    const val COMPACT_SCALE = 0.78

    /** Estimated width (dp) of one choice button, with optional text [scale]. */
    fun choiceWidthDp(labelChars: Int, fontScale: Double, scale: Double = 1.0): Double =
        labelChars * CHAR_DP * fontScale * scale + CHROME_DP

    /** Largest presentation that fits [choiceCount] choices in [availableWidthDp]. */
    fun choose(
        availableWidthDp: Double,
        choiceCount: Int,
        longestLabelChars: Int,
        fontScale: Double,
    ): Presentation {
        // A zero or negative count returns early, avoiding division by zero.
        if (choiceCount <= 0) return Presentation.ICONS
        // For example, 360dp across 3 choices gives 120dp each. A 10-char label at scale 1.0 needs
        // 92dp, so FULL. A 14-char label needs 124dp, so FULL fails, but compact needs about 99dp,
        // so COMPACT.
        val perChoice = availableWidthDp / choiceCount
        if (choiceWidthDp(longestLabelChars, fontScale) <= perChoice) return Presentation.FULL
        if (choiceWidthDp(longestLabelChars, fontScale, COMPACT_SCALE) <= perChoice) {
            return Presentation.COMPACT
        }
        // ICONS is returned without checking width; iconsFit is the separate check.
        return Presentation.ICONS
    }

    /** Whether [choiceCount] icon-only choices fit (the ICONS fallback's floor). */
    fun iconsFit(availableWidthDp: Double, choiceCount: Int): Boolean =
        choiceCount * ICON_DP + CHROME_DP <= availableWidthDp
}
