/*
 * Draws a rounded alarm banner for a ride from a list of active alarms. The list's first alarm
 * becomes the headline, with its title and live value. Any further alarms appear only as a
 * comma-separated list of titles. alarmTitle turns each alarm kind into a localized string and
 * feeds both the headline and that list. A looping transition drives the background's opacity, so
 * only the background pulses.
 */
package app.zaldavio.phone.ui

import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.zaldavio.core.ActiveAlarm
import app.zaldavio.core.AlarmSeverity
import app.zaldavio.core.RideAlarmKind
import app.zaldavio.core.valueText
import app.zaldavio.phone.R
import app.zaldavio.phone.ui.theme.Palette

/**
 * Composable because stringResource reads the current configuration. The when covers every listed
 * kind as an expression, so a new kind needs its own branch here.
 */
@Composable
fun alarmTitle(kind: RideAlarmKind): String = stringResource(
    when (kind) {
        RideAlarmKind.PWM -> R.string.alarm_banner_pwm
        RideAlarmKind.OVERSPEED -> R.string.alarm_banner_overspeed
        RideAlarmKind.TEMPERATURE -> R.string.alarm_banner_temp
        RideAlarmKind.LOW_BATTERY -> R.string.alarm_banner_battery
    },
)

/** Callout for the first active alarm, large, with the live value. Critical alarms pulse
 * between 0.72 and 0.98 alpha; warnings hold a steady 0.9 alpha. Further alarms are listed
 * by title below the headline. */
@Composable
fun RideAlarmBanner(alarms: List<ActiveAlarm>, modifier: Modifier = Modifier) {
    // An empty list draws nothing. No sorting happens here, so the caller's ordering decides which
    // alarm is headlined.
    val worst = alarms.firstOrNull() ?: return
    val critical = worst.severity == AlarmSeverity.CRITICAL
    val tone = if (critical) Palette.crit else Palette.warn
    // For warnings the start and target values are both 0.9, so the transition runs but the value
    // never changes. For critical alarms tween(450) with Reverse goes 0.72 to 0.98 in 450 ms and
    // back, a 900 ms cycle.
    val infinite = rememberInfiniteTransition(label = "alarm")
    val alpha by infinite.animateFloat(
        initialValue = if (critical) 0.72f else 0.9f,
        targetValue = if (critical) 0.98f else 0.90f,
        animationSpec = infiniteRepeatable(
            animation = tween(450),
            repeatMode = RepeatMode.Reverse,
        ),
        label = "alarmPulse",
    )
    val title = alarmTitle(worst.kind)
    // The value is formatted by its own kind and also reused in the accessibility description.
    val live = worst.kind.valueText(worst.value)
    // With three alarms, this holds the titles of the second and third.
    val others = alarms.drop(1).map { alarmTitle(it.kind) }
    // The first padding sits outside the clip and tinted background, so it spaces the banner from
    // its neighbours. The second padding sits inside, spacing the text from the rounded edge.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .padding(vertical = 6.dp)
            .clip(RoundedCornerShape(16.dp))
            .background(tone.copy(alpha = alpha))
            .padding(horizontal = 16.dp, vertical = 10.dp)
            .semantics { contentDescription = "$title $live" },
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.SpaceBetween,
    ) {
        // The pulsing alpha is applied only to the background colour, so the column's text stays
        // fully opaque.
        Column(modifier = Modifier.alpha(1f)) {
            Text(
                text = title.uppercase(),
                color = Color.White,
                fontSize = 15.sp,
                fontWeight = FontWeight.Black,
            )
            // One alarm shows the ease-off hint. Otherwise the extra titles are joined with ", "
            // into the "also" string.
            Text(
                text = if (others.isEmpty()) stringResource(R.string.alarm_banner_ease_off) else stringResource(R.string.alarm_banner_also, others.joinToString(", ")),
                color = Color.White.copy(alpha = 0.9f),
                fontSize = 12.sp,
                fontWeight = FontWeight.SemiBold,
            )
        }
        // SpaceBetween pushes this value to the right edge. A monospace font keeps the width
        // steady as the digits change.
        Text(
            text = live,
            color = Color.White,
            fontSize = 22.sp,
            fontWeight = FontWeight.Black,
            fontFamily = FontFamily.Monospace,
        )
    }
}
