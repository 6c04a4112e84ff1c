package app.zaldavio.phone.ui.theme

import androidx.compose.ui.graphics.Color

object Palette {
    val bg = Color(0xFF08090D)
    val panel = Color(0xFF14161E)
    val surface = panel // card fill of the charge screen's sections
    val line = Color(0xFF242834)
    val text = Color(0xFFEEF0F6)
    val muted = Color(0xFF9198A6)
    val mutedLight = Color(0xFFB6BCC8) // between muted and text, for field labels
    val ok = Color(0xFF34D399)    // safety green
    val warn = Color(0xFFFBBF24)  // safety amber
    val crit = Color(0xFFF87171)  // safety red
    /**
     * The load colours are separate from the safety colours. Yellow and red match warn and crit,
     * but green does not.
     */
    val loadGreen = Color(0xFF22C55E)
    val loadYellow = Color(0xFFFBBF24)
    val loadRed = Color(0xFFF87171)
}
