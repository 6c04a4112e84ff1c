package app.zaldavio.phone.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.zaldavio.phone.R
import app.zaldavio.phone.ui.theme.LocalReloAccent
import app.zaldavio.phone.ui.theme.Palette

@Composable
private fun ModeButton(label: String, sub: String, volts: Float, onClick: () -> Unit) {
    // Modifier order matters. Clip comes before background and clickable so the fill and the touch
    // ripple follow the rounded corners. The bottom padding sits outside the clip as spacing
    // between buttons, while the 14.dp padding sits inside the tappable area.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(bottom = 8.dp)
            .clip(RoundedCornerShape(12.dp))
            .background(Palette.panel)
            .clickable(onClick = onClick)
            .padding(14.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The weight makes the label column take the free width, pinning the voltage to the right
        // edge.
        Column(modifier = Modifier.weight(1f)) {
            Text(label, color = Palette.text, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
            Text(sub, color = Palette.muted, fontSize = 12.sp)
        }
        // Formats with the default locale to one decimal, e.g. 5.0f gives "5.0 V"; some locales
        // show a comma instead.
        Text(
            "%.1f V".format(volts),
            color = LocalReloAccent.current.accent,
            fontSize = 15.sp,
            fontFamily = FontFamily.Monospace
        )
    }
}

@Composable
private fun LiveSection(volts: Float?, charging: Boolean, onStop: () -> Unit) {
    SectionLabel(stringResource(R.string.charge_sec_live))
    Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Text(
            stringResource(R.string.charge_output_voltage),
            color = Palette.text,
            fontSize = 15.sp,
            modifier = Modifier.weight(1f)
        )
        // A null reading shows a dash rather than a number.
        Text(
            volts?.let { "%.1f V".format(it) } ?: "—",
            color = Palette.text,
            fontSize = 20.sp,
            fontWeight = FontWeight.Bold,
            fontFamily = FontFamily.Monospace
        )
    }
    Spacer(Modifier.height(10.dp))
    // The stop button is offered only while charging; otherwise a hint is shown instead.
    if (charging) {
        Text(
            stringResource(R.string.charge_charging_now),
            color = LocalReloAccent.current.accent,
            fontSize = 12.sp
        )
        Spacer(Modifier.height(8.dp))
        OutlinedButton(
            onClick = onStop,
            colors = ButtonDefaults.outlinedButtonColors(contentColor = Palette.crit)
        ) { Text(stringResource(R.string.charge_stop_now)) }
    } else {
        Text(
            stringResource(R.string.charge_pick_goal_hint),
            color = Palette.muted,
            fontSize = 12.sp
        )
    }
}
