package app.zaldavio.phone.ui

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.rotate
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.zaldavio.core.RideAlarmThresholds
import app.zaldavio.core.RigTelemetry
import app.zaldavio.phone.R
import app.zaldavio.phone.tutorial.tutorialAnchor
import app.zaldavio.phone.ui.theme.LocalReloAccent
import app.zaldavio.phone.ui.theme.Palette
import app.zaldavio.phone.ui.theme.pwmZoneColor
import kotlin.math.abs
import kotlin.math.roundToInt

/** The HUD's speed ring: [CombinedGauge], anchored for the speed and PWM tutorial steps. */
@Composable
fun SpeedRingAndVisual(liveTelemetry: RigTelemetry?, isLive: Boolean, alarmThresholds: RideAlarmThresholds) {
    Box(Modifier.tutorialAnchor("ride.speed"), contentAlignment = Alignment.Center) {
        // Same size as the inner PWM ring, so the spotlight frames that ring.
        Box(Modifier.size(212.dp).tutorialAnchor("ride.pwm"))
        CombinedGauge(telemetry = liveTelemetry, live = isLive, thresholds = alarmThresholds)
    }
}

/**
 * **The combined gauge — speed and PWM load in one display.** A concentric ring
 * pair: the outer ring is speed in the rig's accent palette over a fixed
 * 0–40 km/h scale (anything past the arc end simply stays full); the inner ring
 * is PWM load over 0–100 %, tinted from loadGreen to loadRed, and glows red once
 * the load reaches the critical threshold.
 */
@Composable
internal fun CombinedGauge(telemetry: RigTelemetry?, live: Boolean, thresholds: RideAlarmThresholds) {
    val accent = LocalReloAccent.current
    val speedKmh = telemetry?.speedKmh ?: 0.0
    val pwmV = telemetry?.pwm
    // Only show the PWM ring if the channel reported; without it the ring holds
    // at zero rather than faking a figure.
    val showPwm = pwmV != null && live
    // Clamping keeps both the ring and the badge within 0–100, e.g. 112.4 draws a full ring and
    // reads "100%", and -3 reads "0%".
    val pwmPct = (pwmV ?: 0.0).coerceIn(0.0, 100.0)
    // This compares the raw reading, not the clamped one, so any value at or past the critical
    // threshold counts, e.g. 130 still glows. A null reading counts as 0.0, and the glow also
    // requires showPwm.
    val capped = (pwmV ?: 0.0) >= thresholds.pwmCritPct
    // The outer ring fills from the speed's magnitude, so a negative speed fills it as far as the
    // same forward speed would.
    Box(contentAlignment = Alignment.Center) {
        // Outer — speed, rig gradient.
        RingGauge(
            value = abs(speedKmh).coerceAtMost(40.0),
            range = 0.0..40.0,
            colors = listOf(accent.accent2, accent.accent, accent.accent2),
            modifier = Modifier.size(264.dp),
            stroke = 18.dp,
            animMillis = 100,
        )
        // Inner — PWM load (loadGreen → loadRed), glowing red at or above the
        // critical threshold.
        RingGauge(
            value = if (showPwm) pwmPct else 0.0,
            range = 0.0..100.0,
            colors = listOf(Palette.loadGreen, Palette.loadGreen, Palette.loadYellow, Palette.loadRed),
            modifier = Modifier.size(212.dp),
            stroke = 13.dp,
            glowColor = if (capped && showPwm) Palette.loadRed else Color.Transparent,
            animMillis = 60,
        )
        GaugeCenter(
            speedKmh = speedKmh,
            live = live,
            showPwm = showPwm,
            pwmPct = pwmPct,
            pwmEstimated = telemetry?.pwmEstimated == true,
            thresholds = thresholds,
        )
    }
}

@Composable
private fun GaugeCenter(
    speedKmh: Double,
    live: Boolean,
    showPwm: Boolean,
    pwmPct: Double,
    pwmEstimated: Boolean,
    thresholds: RideAlarmThresholds,
) {
    Column(
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The number comes from RigTelemetry.displaySpeed and is rounded, and it is greyed when
        // the data isn't live. A null telemetry shows the reading for 0.0.
        Text(
            text = RigTelemetry.displaySpeed(speedKmh).roundToInt().toString(),
            color = if (live) Palette.text else Palette.muted,
            fontSize = 78.sp,
            fontWeight = FontWeight.Black,
            fontFamily = FontFamily.Monospace,
        )
        Text("KM/H", color = Palette.muted, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
        Spacer(Modifier.height(8.dp))
        LoadBadge(showPwm = showPwm, pwmPct = pwmPct, pwmEstimated = pwmEstimated, thresholds = thresholds)
    }
}

/**
 * The PWM load readout under the speed — a coloured % whose colour follows the
 * same [pwmZoneColor] warn/critical thresholds, with the estimate said in words
 * next to the value when the reading is estimated.
 */
@Composable
private fun LoadBadge(showPwm: Boolean, pwmPct: Double, pwmEstimated: Boolean, thresholds: RideAlarmThresholds) {
    Row(horizontalArrangement = Arrangement.spacedBy(5.dp), verticalAlignment = Alignment.CenterVertically) {
        Text(
            stringResource(R.string.hud_load),
            color = Palette.muted,
            fontSize = 12.sp,
            fontWeight = FontWeight.Bold,
        )
        if (showPwm) {
            Text(
                "${pwmPct.roundToInt()}%",
                modifier = Modifier.width(48.dp),
                color = pwmZoneColor(pwmPct, thresholds.pwmWarnPct, thresholds.pwmCritPct),
                fontSize = 16.sp,
                fontWeight = FontWeight.Black,
                fontFamily = FontFamily.Monospace,
            )
            // The estimate note shows only next to a real figure, never next to the dash.
            if (pwmEstimated) {
                Text(
                    stringResource(R.string.hud_load_estimated),
                    color = Palette.muted,
                    fontSize = 11.sp,
                )
            }
        } else {
            // The dash also shows when a PWM value exists but the data isn't live, because showPwm
            // requires both.
            Text("—", color = Palette.muted, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
        }
    }
}

private const val RING_START_DEG = 135f
private const val RING_SWEEP_DEG = 270f

/**
 * Animated 270° arc gauge, open at the bottom: [value] within [range] fills the arc over a
 * [trackColor] track, [colors] run along the arc, and a non-transparent [glowColor] haloes the fill.
 */
@Composable
fun RingGauge(
    value: Double,
    range: ClosedFloatingPointRange<Double>,
    colors: List<Color>,
    modifier: Modifier = Modifier,
    stroke: Dp,
    glowColor: Color = Color.Transparent,
    trackColor: Color = Palette.line,
    animMillis: Int = 300,
) {
    val span = range.endInclusive - range.start
    val target = if (span > 0) ((value - range.start) / span).coerceIn(0.0, 1.0).toFloat() else 0f
    val fraction by animateFloatAsState(target, tween(animMillis), label = "ring")
    Canvas(modifier) {
        val w = stroke.toPx()
        val topLeft = Offset(w / 2, w / 2)
        val arc = Size(size.width - w, size.height - w)
        // Rotated so the arc starts at 0°, where the sweep gradient starts too.
        rotate(RING_START_DEG) {
            drawArc(trackColor, 0f, RING_SWEEP_DEG, false, topLeft, arc, style = Stroke(w, cap = StrokeCap.Round))
            if (fraction <= 0f) return@rotate
            val sweep = RING_SWEEP_DEG * fraction
            if (glowColor != Color.Transparent) {
                drawArc(glowColor.copy(alpha = 0.35f), 0f, sweep, false, topLeft, arc, style = Stroke(w * 2f, cap = StrokeCap.Round))
            }
            val brush = if (colors.size < 2) SolidColor(colors.firstOrNull() ?: Palette.text)
            else Brush.sweepGradient(
                *colors.mapIndexed { i, c -> i.toFloat() / (colors.size - 1) * (RING_SWEEP_DEG / 360f) to c }.toTypedArray(),
                center = center,
            )
            drawArc(brush, 0f, sweep, false, topLeft, arc, style = Stroke(w, cap = StrokeCap.Round))
        }
    }
}
