/*
 * Renders a scrollable, read-only diagnostics page from two view-model state flows: the UI state,
 * which supplies the link status, and the rig diagnostics, which supply counters, the MTU,
 * discovery data and the last error. The main composable collects both flows and lays out a link
 * section and a characteristics section, each row passing through DiagRow. Small private helpers
 * turn booleans, the link enum and the counters into localized strings. A stale-discovery warning
 * is shown first when the diagnostics say so for the current link state.
 */
package app.zaldavio.phone.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import app.zaldavio.core.LinkStatus
import app.zaldavio.core.RigDiagnostics
import app.zaldavio.phone.R
import app.zaldavio.phone.WheelSessionViewModel
import app.zaldavio.phone.ui.theme.Palette

/**
 * Diagnostics — shows the protocol facts observed on the link (MTU, which characteristics exist,
 * what the rig returns). This screen lives under Settings.
 *
 * Backed by [WheelSessionViewModel.ui] / [WheelSessionViewModel.rigDiagnostics].
 */
@Composable
fun DiagnosticsScreen(
  vm: WheelSessionViewModel,
  onBack: () -> Unit,
) {
  // collectAsStateWithLifecycle collects only while the lifecycle is at least STARTED, and each
  // new value recomposes the screen.
  val ui by vm.ui.collectAsStateWithLifecycle()
  val rig by vm.rigDiagnostics.collectAsStateWithLifecycle()
  // This is read once per recomposition and used only to decide whether the stale warning appears.
  val linked = ui.link.isLiveNow

  // The outer column scrolls because the two sections can be taller than the screen.
  Column(modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
    Header(title = stringResource(R.string.settings_diagnostics), onBack = onBack)

    Column(modifier = Modifier.padding(horizontal = 20.dp)) {
      // If rig discovery looks stale we say so before showing the numbers.
      if (rig.discoveryLooksStale(linked)) {
        StaleDiscoveryWarning()
        Spacer(Modifier.height(14.dp))
      }

      SettingsSectionLabel(stringResource(R.string.diag_sec_link))
      DiagRow(stringResource(R.string.diag_link), linkText(ui.link))
      // A null MTU shows the not-discovered string; a negotiated value such as 247 shows as "247".
      DiagRow(stringResource(R.string.diag_mtu), rig.negotiatedMtu?.toString() ?: stringResource(R.string.diag_not_discovered))
      DiagRow(stringResource(R.string.diag_telemetry_subscribed), yesNo(rig.telemetrySubscribed))
      DiagRow("-0005 ${stringResource(R.string.diag_properties)}", rig.telemetryCharProps ?: stringResource(R.string.diag_not_discovered))
      DiagRow("-0005 ${stringResource(R.string.diag_notify_events)}", rig.notifyStateEventCount.toString())
      DiagRow(stringResource(R.string.diag_value_callbacks), valueCallbackText(rig))
      DiagRow("-0005 ${stringResource(R.string.diag_raw_received)}", rawProbeText(rig))
      DiagRow(stringResource(R.string.diag_frames_decoded), rig.decodedFrameCount.toString())
      DiagRow(stringResource(R.string.diag_rich_frames), rig.richFrameCount.toString())
      DiagRow("-0018 ${stringResource(R.string.diag_relay_notifies)}", rig.bmsRelayNotifyCount.toString())
      // This row exists only while lastError is non-null, so the section's row count can change
      // between recompositions.
      rig.lastError?.let { DiagRow(stringResource(R.string.diag_last_error), it) }

      Spacer(Modifier.height(22.dp))
      SettingsSectionLabel(stringResource(R.string.diag_sec_chars))
      // The yes/no rows are drawn only when a snapshot exists; otherwise one muted line takes the
      // place of the whole block.
      if (!rig.chars.hasSnapshot) {
        Text(stringResource(R.string.diag_no_snapshot), color = Palette.muted, fontSize = 12.sp)
      } else {
        val c = rig.chars
        DiagRow(stringResource(R.string.diag_total_in_service), c.totalInService.toString())
        DiagRow("-0002 ${stringResource(R.string.diag_char_light)}", yesNo(c.light))
        DiagRow("-0005 ${stringResource(R.string.diag_char_telemetry)}", yesNo(c.telemetry))
        DiagRow("-000F ${stringResource(R.string.diag_char_rich)}", yesNo(c.richTelemetry))
        DiagRow("-0006 ${stringResource(R.string.diag_char_control)}", yesNo(c.wheelControl))
        DiagRow("-000A ${stringResource(R.string.diag_char_device_id)}", yesNo(c.deviceId))
        DiagRow("-000B ${stringResource(R.string.diag_char_wheel_scan)}", yesNo(c.wheelScan))
        DiagRow("-000C ${stringResource(R.string.diag_char_wheel_list)}", yesNo(c.wheelList))
        DiagRow("-000D ${stringResource(R.string.diag_char_wheel_select)}", yesNo(c.wheelSelect))
        DiagRow("-000E ${stringResource(R.string.diag_char_wheel_bound)}", yesNo(c.wheelBound))
        DiagRow("-0016 ${stringResource(R.string.diag_char_brightness)}", yesNo(c.displayBrightness))
        DiagRow("-0018 ${stringResource(R.string.diag_char_bms_relay)}", yesNo(c.bmsRelay))
      }

      Spacer(Modifier.height(24.dp))
    }
  }
}

/**
 * Draws a warning-coloured title over a muted explanation, with a 4dp gap between them.
 */
@Composable
private fun StaleDiscoveryWarning() {
  // Warn colour for the title, muted body.
  Column {
    Text(
      stringResource(R.string.diag_stale_title),
      color = Palette.warn, fontSize = 14.sp, fontWeight = FontWeight.SemiBold,
    )
    Spacer(Modifier.height(4.dp))
    Text(stringResource(R.string.diag_stale_body), color = Palette.muted, fontSize = 12.sp)
  }
}

/**
 * SpaceBetween pushes the value to the right edge, and Top alignment keeps the label level with
 * the first line of a value that wraps.
 */
@Composable
private fun DiagRow(label: String, value: String) {
  // Two columns, mono on the value side, right-aligned.
  Row(
    modifier = Modifier.fillMaxWidth().padding(vertical = 5.dp),
    horizontalArrangement = Arrangement.SpaceBetween,
    verticalAlignment = Alignment.Top,
  ) {
    Text(label, color = Palette.text, fontSize = 13.sp)
    Text(
      value,
      color = Palette.muted, fontSize = 12.sp,
      fontFamily = FontFamily.Monospace,
      textAlign = TextAlign.End,
    )
  }
}

/**
 * This must be composable because stringResource reads the current configuration's resources.
 */
@Composable
private fun yesNo(b: Boolean): String = stringResource(if (b) R.string.diag_yes else R.string.diag_no)

/**
 * The when is used as an expression, so it has to cover every LinkStatus case, and a new case
 * needs a string here before the code compiles.
 */
@Composable
private fun linkText(status: LinkStatus): String = stringResource(
  when (status) {
    LinkStatus.CONNECTED -> R.string.diag_link_connected
    LinkStatus.CONNECTING -> R.string.diag_link_connecting
    LinkStatus.OFFLINE -> R.string.diag_link_offline
    LinkStatus.NOT_PAIRED -> R.string.diag_link_not_paired
  }
)

/**
 * A zero count shortcuts to the literal "0" and skips the format string; for example, a count of 3
 * with no last short id formats as (3, "?").
 */
@Composable
private fun valueCallbackText(diagnostics: RigDiagnostics): String = if (diagnostics.valueCallbackCount == 0) {
  "0"
} else {
  stringResource(
    R.string.diag_value_callbacks_fmt,
    diagnostics.valueCallbackCount,
    diagnostics.lastValueCharShortId ?: "?",
  )
}

/**
 * A zero count shows "0"; otherwise a missing length becomes "?" and a missing hex prefix becomes
 * an empty string, so 5 frames with no length and no prefix format as (5, "?", "").
 */
@Composable
private fun rawProbeText(diagnostics: RigDiagnostics): String = if (diagnostics.rawTelemetryCount == 0) {
  "0"
} else {
  stringResource(
    R.string.diag_raw_fmt,
    diagnostics.rawTelemetryCount,
    diagnostics.lastRawLength?.toString() ?: "?",
    diagnostics.lastRawPrefixHex ?: "",
  )
}
