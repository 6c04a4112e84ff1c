/*
 * Renders the secondary HUD readouts in Compose: a row of motion, temperature and current stats, a
 * heart-rate chip and a battery bar. The public composables take nullable telemetry plus a
 * showValues flag, and most readings go through takeIf { showValues } so a hidden or absent value
 * turns into null and then into a dash. StatItem is the shared value-over-label layout for the
 * stat row. Nothing is remembered between recompositions; colors come from Palette, batteryColor
 * and the LocalReloAccent composition local.
 */
package app.zaldavio.phone.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.zaldavio.core.MotionState
import app.zaldavio.core.RigTelemetry
import app.zaldavio.phone.R
import app.zaldavio.phone.ui.theme.LocalReloAccent
import app.zaldavio.phone.ui.theme.Palette
import app.zaldavio.phone.ui.theme.batteryColor
import kotlin.math.roundToInt

/**
 * Motion / temp / current stats. Motion shows the qualitative [MotionState] (accelerating/braking/…);
 * each stat shows a dash when values are hidden or missing.
 */
@Composable
fun SecondaryStrip(telemetry: RigTelemetry?, showValues: Boolean) {
    Row(horizontalArrangement = Arrangement.spacedBy(20.dp), verticalAlignment = Alignment.CenterVertically) {
        // Motion checks showValues only, so with values shown but telemetry null, motionLabel
        // receives null and shows the parked label rather than a dash.
        StatItem(stringResource(R.string.hud_motion), if (showValues) motionLabel(telemetry?.motionState) else "—")
        // takeIf sits before let so hidden values become null before formatting; a reading of 36.6
        // rounds to 37 and shows "37°C".
        StatItem(stringResource(R.string.hud_temp), telemetry?.temperature?.takeIf { showValues }?.let { "${it.roundToInt()}°C" } ?: "—")
        StatItem(stringResource(R.string.hud_current), telemetry?.current?.takeIf { showValues }?.let { "${it.roundToInt()} A" } ?: "—")
    }
}

/**
 * The else branch also catches a null state, so it never yields a string outside the four
 * resources.
 */
@Composable private fun motionLabel(state: MotionState?): String = stringResource(
    when (state) {
        MotionState.ACCELERATING -> R.string.motion_accel
        MotionState.BRAKING -> R.string.motion_brake
        MotionState.IDLE -> R.string.motion_idle
        else -> R.string.motion_parked
    },
)

/** Live heart rate as a quiet ♥ chip — drawn only when a value is present. */
@Composable
fun HeartRateChip(bpm: Int?) {
    // Returning before the Spacer means a missing heart rate leaves no empty gap either.
    bpm ?: return
    Spacer(Modifier.height(10.dp))
    Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
        Text("♥", color = LocalReloAccent.current.accent, fontSize = 16.sp, fontWeight = FontWeight.Bold)
        Text(
            bpm.toString(),
            color = Palette.text, fontSize = 20.sp, fontWeight = FontWeight.Black, fontFamily = FontFamily.Monospace,
        )
        Text(stringResource(R.string.hud_bpm), color = Palette.muted, fontSize = 11.sp, fontWeight = FontWeight.SemiBold)
    }
}

@Composable
private fun StatItem(label: String, v: String) {
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        // The value is drawn larger and in monospace above the muted label.
        Text(v, color = Palette.text, fontSize = 18.sp, fontWeight = FontWeight.Bold, fontFamily = FontFamily.Monospace)
        Text(label, color = Palette.muted, fontSize = 10.sp, fontWeight = FontWeight.SemiBold)
    }
}

/** Battery label, voltage and fill bar. When values are hidden or missing the labels show a dash
 *  and the bar over the track is empty. */
@Composable
fun BatteryBar(telemetry: RigTelemetry?, showValues: Boolean) {
    // battery is null when hidden or unreported, and that null is passed to batteryColor and to
    // the fill width below.
    val battery = telemetry?.reportedBattery?.takeIf { showValues }
    val color = batteryColor(battery)
    Column(modifier = Modifier.fillMaxWidth(), horizontalAlignment = Alignment.Start) {
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
            Text(battery?.let { "$it%" } ?: "—", color = color, fontSize = 14.sp, fontWeight = FontWeight.Bold)
            // "%.1f" uses the default locale, so 12.46 shows as "12.5 V" and the decimal separator
            // follows the device locale.
            Text(
                telemetry?.voltage?.takeIf { showValues }?.let { "%.1f V".format(it) } ?: "—",
                color = Palette.muted, fontSize = 14.sp,
            )
        }
        Spacer(Modifier.height(6.dp))
        Box(
            Modifier
                .fillMaxWidth()
                .height(6.dp)
                .background(Palette.line, RoundedCornerShape(3.dp)),
        ) {
            // The fill width is the battery percent over 100, so 75 fills 0.75 of the track and
            // null fills 0; it matches the track's height and corners so it lies exactly over it.
            Box(
                Modifier
                    .fillMaxWidth((battery ?: 0) / 100f)
                    .height(6.dp)
                    .background(color, RoundedCornerShape(3.dp)),
            )
        }
    }
}
