/*
 * Builds the app's Material 3 theme from fixed dark and light schemes, swapping in the chosen
 * accent and publishing it through a composition local, and maps PWM safety zones and battery
 * levels onto palette colours.
 */
package app.zaldavio.phone.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color

import app.zaldavio.core.SafetyZone
import app.zaldavio.core.pwmSafetyZone

/**
 * Static local: composables outside any ReloTheme read the Amber default, and changing the
 * provided accent recomposes the whole subtree.
 */
val LocalReloAccent = staticCompositionLocalOf { ReloAccent.Default }

private val DarkColors = darkColorScheme(
    primary = ReloAccent.Default.accent,
    secondary = ReloAccent.Default.accent2,
    background = Palette.bg,
    onBackground = Palette.text,
    surface = Palette.panel,
    onSurface = Palette.text,
    outline = Palette.line,
)

private val LightColors = lightColorScheme(
    primary = Color(0xFFB8791F),
    secondary = ReloAccent.Default.accent,
)

/** Maps a PWM value onto the load palette using the given caution and
 *  critical thresholds. */
fun pwmZoneColor(value: Double, warnPct: Double, critPct: Double): Color =
    when (pwmSafetyZone(value, warnPct, critPct)) {
        SafetyZone.CRITICAL -> Palette.loadRed
        SafetyZone.CAUTION -> Palette.loadYellow
        SafetyZone.NORMAL -> Palette.loadGreen
    }

/** Battery colour thresholds (amber ≤ 50, red < 20). */
fun batteryColor(percent: Int?): Color =
    when {
        percent == null -> Palette.muted
        percent > 50 -> Palette.ok
        // Boundaries trace as 51 to ok, 50 and 20 to warn, 19 to crit.
        percent >= 20 -> Palette.warn
        else -> Palette.crit
    }

@Composable
fun ReloTheme(
    darkTheme: Boolean = true,
    accent: ReloAccent = ReloAccent.Default,
    content: @Composable () -> Unit,
) {
    // Provided here so composables can read accent2 even in light mode, where the scheme drops it.
    CompositionLocalProvider(LocalReloAccent provides accent) {
        MaterialTheme(
            colorScheme =
                if (darkTheme) {
                    DarkColors.copy(primary = accent.accent, secondary = accent.accent2)
                } else {
                    // Light mode replaces only primary, so secondary stays the default Amber
                    // accent whatever preset is chosen.
                    LightColors.copy(primary = accent.accent)
                },
            content = content,
        )
    }
}
