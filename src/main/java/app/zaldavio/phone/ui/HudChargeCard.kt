/*
 * Renders a tappable charge row with a leading gauge, the name and a status line, and a trailing
 * action pill. The incoming voltage is filtered once into `live`, and that value decides the gauge
 * fraction, the status text and whether the pill appears. A tap anywhere on the row calls onTap.
 */
package app.zaldavio.phone.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.zaldavio.core.BatteryEnvelope
import app.zaldavio.phone.R
import app.zaldavio.phone.ui.theme.LocalReloAccent
import app.zaldavio.phone.ui.theme.Palette
import kotlin.math.roundToInt

/**
 * Charge card — battery ring, charging status and a tap action.
 */
@Composable
fun HudChargeCard(
    name: String,
    connected: Boolean,
    liveVoltage: Float?,
    envelope: BatteryEnvelope?,
    onTap: () -> Unit,
) {
    // The accent colour from the composition local tints the border, ring, glyph and pill. Because
    // the live check below uses a strict comparison, exactly 5.0 V is not treated as live.
    val accent = LocalReloAccent.current.accent
    // A reading only counts as live while connected and above 5 V.
    val live = if (connected && liveVoltage != null && liveVoltage > 5.0f) liveVoltage else null
    // This is null whenever envelope is null, and Leading then shows the glyph instead of the
    // ring.
    val fraction = chargeFraction(live, envelope)

    // The clip comes before the clickable, so the press ripple stays inside the rounded corners.
    // The padding comes after the clickable, so the padded margin is also tappable.
    Row(
        modifier =
            Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(14.dp))
                .background(Palette.panel)
                .border(1.dp, accent.copy(alpha = 0.25f), RoundedCornerShape(14.dp))
                .clickable { onTap() }
                .padding(horizontal = 14.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Leading(fraction, accent)

        // The weight makes this column take the leftover width, which pushes the pill to the end
        // of the row.
        Column(modifier = Modifier.weight(1f)) {
            // With one line allowed, a long name is cut off rather than making the row taller.
            Text(
                text = name,
                color = Palette.text,
                fontSize = 15.sp,
                fontWeight = FontWeight.SemiBold,
                maxLines = 1,
            )
            Text(
                text = statusLine(connected, live),
                color = Palette.muted,
                fontSize = 12.sp,
            )
        }

        // Trailing action pill — only while there is no live charging voltage.
        if (live == null) {
            // The pill is only a styled Text with no click handler of its own, so tapping it
            // reaches the row's onTap.
            Text(
                text = stringResource(R.string.hud_charge_action),
                modifier =
                    Modifier
                        .clip(CircleShape)
                        .background(accent.copy(alpha = 0.18f))
                        .padding(horizontal = 12.dp, vertical = 6.dp),
                color = accent,
                fontSize = 12.sp,
                fontWeight = FontWeight.Bold,
            )
        }
    }
}

// Leading: ring + percent, or a centred charging glyph.
@Composable
private fun Leading(
    fraction: Double?,
    accent: Color,
) {
    // The ring and the percent share one 40 dp Box. The Box draws its children in order, so the
    // number sits on top of the ring.
    if (fraction != null) {
        Box(modifier = Modifier.size(40.dp), contentAlignment = Alignment.Center) {
            RingGauge(
                value = fraction,
                range = 0.0..1.0,
                colors = listOf(accent.copy(alpha = 0.7f), accent),
                modifier = Modifier.size(40.dp),
                stroke = 5.dp,
                trackColor = accent.copy(alpha = 0.5f),
            )
            // roundToInt rounds ties upward. For example, a fraction of 0.875 gives 87.5, which
            // shows as 88.
            Text(
                text = "${(fraction * 100).roundToInt()}",
                color = Palette.text,
                fontSize = 12.sp,
                fontWeight = FontWeight.Bold,
                fontFamily = FontFamily.Monospace,
            )
        }
    } else {
        // This uses the same 40 dp size as the ring, so the row does not shift when the fraction
        // appears or disappears.
        Box(modifier = Modifier.size(40.dp), contentAlignment = Alignment.Center) {
            Text(text = "⚡", color = accent, fontSize = 22.sp, fontWeight = FontWeight.Black)
        }
    }
}

/**
 * A null envelope or a null result from coarseVoltageFraction gives null. Otherwise the result is
 * widened to Double for RingGauge.
 */
private fun chargeFraction(
    liveVoltage: Float?,
    envelope: BatteryEnvelope?,
): Double? = envelope?.coarseVoltageFraction(liveVoltage)?.toDouble()

@Composable
private fun statusLine(
    connected: Boolean,
    liveVoltage: Float?,
): String =
    when {
        // The branch order matters, because a live voltage takes priority over plain connected. A
        // connected reading of 4.2 V leaves live null, so the text falls through to the connected
        // string. The voltage itself is the format argument for the charging string.
        liveVoltage != null -> stringResource(R.string.hud_charge_charging, liveVoltage)
        connected -> stringResource(R.string.hud_charge_connected)
        else -> stringResource(R.string.hud_charge_nearby)
    }
