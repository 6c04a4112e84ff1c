package app.zaldavio.phone.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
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
import app.zaldavio.transport.DiscoveredCharger
import app.zaldavio.transport.KatasChargerSession.LinkState

// Charger status row with the connect or disconnect action, followed by the list of
// discovered chargers while no charger is connected.
@Composable
private fun ConnectionSection(
  state: LinkState,
  chargerName: String?,
  chargers: List<DiscoveredCharger>,
  onConnect: () -> Unit,
  onPick: (DiscoveredCharger) -> Unit,
  onDisconnect: () -> Unit,
) {
  val accent = LocalReloAccent.current.accent
  val connected = state == LinkState.CONNECTED
  SectionLabel(stringResource(R.string.charge_sec_charger))
  Row(
    modifier = Modifier.fillMaxWidth(),
    verticalAlignment = Alignment.CenterVertically,
  ) {
    Text(
      text = stateText(state, chargerName),
      color = Palette.muted,
      fontSize = 14.sp,
      modifier = Modifier.weight(1f),
    )
    // IDLE and UNAVAILABLE both fall through to the scan button, so scanning can be retried from
    // either state.
    when {
      connected -> OutlinedButton(onClick = onDisconnect) {
        Text(stringResource(R.string.charge_disconnect))
      }
      // While scanning or connecting, a spinner replaces the button, so neither connect nor
      // disconnect can be tapped mid-attempt.
      state == LinkState.SCANNING || state == LinkState.CONNECTING ->
        CircularProgressIndicator(
          modifier = Modifier.size(18.dp),
          strokeWidth = 2.dp,
        )
      else -> Button(
        onClick = onConnect,
        colors = ButtonDefaults.buttonColors(containerColor = accent, contentColor = Palette.bg),
      ) { Text(stringResource(R.string.charge_scan)) }
    }
  }
  // The list is hidden only when connected; it stays visible during scanning and connecting. An
  // empty list leaves just the spacer.
  if (!connected) {
    Spacer(Modifier.height(10.dp))
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
      for (charger in chargers) {
        // Modifier order matters: clip before background and clickable keeps the fill and ripple
        // inside the rounded shape, and padding after clickable makes the whole padded row
        // tappable.
        Row(
          modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(Palette.panel)
            .clickable { onPick(charger) }
            .padding(14.dp),
          verticalAlignment = Alignment.CenterVertically,
        ) {
          Text(
            text = charger.name,
            color = Palette.text,
            fontSize = 15.sp,
            fontWeight = FontWeight.SemiBold,
            modifier = Modifier.weight(1f),
          )
          // Monospace keeps the signal values aligned across rows.
          Text(
            text = stringResource(R.string.charge_rssi, charger.rssi),
            color = Palette.muted,
            fontSize = 12.sp,
            fontFamily = FontFamily.Monospace,
          )
        }
      }
    }
  }
}

/**
 * This has to be composable because it calls stringResource. The when has no else, so a new
 * LinkState value needs its own branch here.
 */
@Composable
private fun stateText(state: LinkState, chargerName: String?): String = when (state) {
  LinkState.IDLE -> stringResource(R.string.charge_state_idle)
  LinkState.SCANNING -> stringResource(R.string.charge_state_scanning)
  LinkState.CONNECTING -> stringResource(R.string.charge_state_connecting)
  LinkState.CONNECTED -> stringResource(
    R.string.charge_state_connected,
    chargerName ?: stringResource(R.string.charge_charger_fallback),
  )
  LinkState.UNAVAILABLE -> stringResource(R.string.charge_state_unavailable)
}
