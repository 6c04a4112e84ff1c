package app.zaldavio.phone.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * Identity accent. `accent` drives the primary colour; `accent2` drives the
 * secondary colour of the dark scheme. Four presets are available.
 */
data class ReloAccent(val accent: Color, val accent2: Color) {
    companion object {
        val Default = ReloAccent(Color(0xFFE8A33D), Color(0xFFF6D08A)) // Amber
        /**
         * linkedMapOf keeps insertion order, so iterating lists Amber, Cyan, Violet, Lime.
         */
        val presets: Map<String, ReloAccent> = linkedMapOf(
            "Amber" to Default,
            "Cyan" to ReloAccent(Color(0xFF38BDF8), Color(0xFF7DD3FC)),
            "Violet" to ReloAccent(Color(0xFFA78BFA), Color(0xFFC4B5FD)),
            "Lime" to ReloAccent(Color(0xFF84CC16), Color(0xFFBEF264)),
        )
        /**
         * An unknown or mistyped name falls back to Amber instead of throwing.
         */
        fun named(name: String): ReloAccent = presets[name] ?: Default
    }
}
