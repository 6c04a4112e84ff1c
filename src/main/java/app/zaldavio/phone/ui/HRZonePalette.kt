package app.zaldavio.phone.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource

import app.zaldavio.core.ArousalZone
import app.zaldavio.phone.R

/**
 * Zentrale Arousal-Zonen-Palette: Farbe und Beschriftung je Zone. Verlauf von Grün über
 * Limette, Amber und Orange bis Rot; ohne Zone ein gedämpftes Grau.
 */
object HRZonePalette {

    /**
     * Without an else branch, this covers every zone plus null, so a new zone will not compile
     * until it gets a colour here and a label below.
     */
    fun color(zone: ArousalZone?): Color = when (zone) {
        ArousalZone.CALM -> Color(0xFF22C55E)      // green
        ArousalZone.ENGAGED -> Color(0xFFA3E635)   // chartreuse
        ArousalZone.ELEVATED -> Color(0xFFFBBF24)  // amber
        ArousalZone.TENSE -> Color(0xFFFB923C)     // orange
        ArousalZone.PEAK -> Color(0xFFEF4444)      // red
        null -> Color.Gray.copy(alpha = 0.45f)     // keine Zone
    }

    /**
     * Composable only because stringResource reads resources from composition; plain code cannot
     * call it.
     */
    @Composable
    fun label(zone: ArousalZone): String = stringResource(
        when (zone) {
            ArousalZone.CALM -> R.string.zone_calm
            ArousalZone.ENGAGED -> R.string.zone_engaged
            ArousalZone.ELEVATED -> R.string.zone_elevated
            ArousalZone.TENSE -> R.string.zone_tense
            ArousalZone.PEAK -> R.string.zone_peak
        },
    )
}
