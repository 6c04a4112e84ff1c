package app.zaldavio.phone.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import app.zaldavio.core.LinkStatus
import app.zaldavio.phone.R
import app.zaldavio.phone.ui.theme.Palette

/**
 * Wheel-link status chip: a 10dp status dot (`muted` except the live `CONNECTED` state, tinted
 * `ok`, and the connecting states, tinted `warn`) plus a semi-bold label.
 *
 * While the hub link ([hubLink]) is connected but the wheel is not, the chip shows a warning
 * state instead of the wheel's own status.
 */
@Composable
fun LinkChip(status: LinkStatus, hubLink: LinkStatus, name: String) {
    // The hub-side state takes precedence over what the wheel itself is doing.
    val wheelMissingAtHub = hubLink == LinkStatus.CONNECTED && status != LinkStatus.CONNECTED
    // Branch order matters: the hub cases must come before the plain status checks, or a
    // hub-connected OFFLINE wheel would show muted instead of warn.
    val (tint, label) = when {
        // Checked before the next branch so a wheel still connecting keeps the connecting label
        // while the hub is up.
        wheelMissingAtHub && status == LinkStatus.CONNECTING -> Palette.warn to stringResource(R.string.link_connecting)
        wheelMissingAtHub -> Palette.warn to stringResource(R.string.link_hub_no_wheel)
        // Connected shows the bare wheel name.
        status == LinkStatus.CONNECTED -> Palette.ok to name
        status == LinkStatus.CONNECTING -> Palette.warn to stringResource(R.string.link_connecting)
        status == LinkStatus.OFFLINE -> Palette.muted to stringResource(R.string.link_offline, name)
        else -> Palette.muted to stringResource(R.string.link_no_wheel)
    }
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
        StatusDot(tint)
        Text(label, color = Palette.text, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
    }
}

@Composable
fun StatusDot(color: Color) {
    // drawCircle defaults to a radius of half the smaller side, centred, so the dot is 10dp
    // across.
    Box(Modifier.size(10.dp)) {
        Canvas(Modifier.fillMaxSize()) { drawCircle(color) }
    }
}
