/*
 * Ride setup screen that reads most of its state from WheelSessionViewModel flows and writes back
 * through its setters. The Lumpio part reconnects the saved hub. "Connect now" first tries a
 * direct connect by the saved address. If that fails, it starts a phone scan and sets
 * connectWanted, and an effect then retries the connect against each new device list until one
 * succeeds. The wheel part drives a scan run by the hub, tracked by the local wheelScanning flag,
 * then binds a tapped candidate or forgets the bound one. Disposal effects stop both scans and
 * clear the refused notice when the screen leaves composition.
 */
package app.zaldavio.phone.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import app.zaldavio.core.WheelCandidate
import app.zaldavio.phone.R
import app.zaldavio.phone.WheelSessionViewModel
import app.zaldavio.phone.settings.SettingsViewModel
import app.zaldavio.phone.ui.theme.LocalReloAccent
import app.zaldavio.phone.ui.theme.Palette

/**
 * Ride setup: auto-connect, passenger mode, the Sulyap ticker, the Lumpio list and the wheel
 * bound on the Lumpio (hub-side wheel scan, select, forget).
 */
@Composable
fun RideSetupScreen(vm: WheelSessionViewModel, settingsVm: SettingsViewModel, onBack: () -> Unit) {
    val autoConnect by vm.autoConnectEnabled.collectAsStateWithLifecycle()
    val passenger by vm.isPassenger.collectAsStateWithLifecycle()
    val sulyap by vm.sulyapEnabled.collectAsStateWithLifecycle()
    val ui by vm.ui.collectAsStateWithLifecycle()
    val devices by vm.devices.collectAsStateWithLifecycle()
    val scanning by vm.scanning.collectAsStateWithLifecycle()
    val candidates by vm.hubWheelCandidates.collectAsStateWithLifecycle()
    val bound by vm.hubBoundWheel.collectAsStateWithLifecycle()
    val forgetRefused by vm.forgetRefused.collectAsStateWithLifecycle()
    val accent = LocalReloAccent.current.accent
    val hubLive = ui.hubLink.isLiveNow
    // Read once when the screen enters composition and not refreshed, unlike the name below; a
    // null address hides the Connect now row and turns the retry effect into a no-op.
    val knownHub = remember { vm.knownHubAddress() }
    // The saved Lumpio, read again as the hub link comes and goes, since a connect saves it.
    val lumpias = listOfNotNull(remember(hubLive) { vm.knownHubName() })
    // Set by "Connect now" when the saved Lumpio was not in the last scan; the scan result connects it.
    var connectWanted by remember { mutableStateOf(false) }
    // Local only: it is set beside each setWheelScan call and decides which button shows and
    // whether leaving must stop the scan.
    var wheelScanning by remember { mutableStateOf(false) }

    LaunchedEffect(connectWanted, devices) {
        // Keyed on devices too, so while connectWanted is true every new device list retries the
        // connect; a true result from connectByAddress clears the flag and ends the retries, and a
        // false one leaves it set for the next list.
        if (connectWanted && knownHub != null && vm.connectByAddress(knownHub)) connectWanted = false
    }
    // Leaving the screen stops the phone scan that "Connect now" may have started.
    DisposableEffect(vm) { StopDeviceScanOnDispose(vm) }
    // Leaving also stops a running hub-side wheel scan and drops the refused notice.
    DisposableEffect(vm) {
        // wheelScanning is a delegated state read, so this lambda sees its value at disposal time
        // rather than when the effect was set up; the hub scan is stopped only if it is marked
        // running.
        onDispose {
            if (wheelScanning) vm.setWheelScan(false)
            vm.clearForgetRefused()
        }
    }

    // The whole screen scrolls as one column, so the candidate list below lengthens the page
    // rather than scrolling on its own.
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
        Header(stringResource(R.string.ride_setup_title), onBack)
        Column(Modifier.padding(horizontal = 20.dp)) {
            ToggleRow(
                title = stringResource(R.string.ride_setup_autoconnect),
                sub = stringResource(R.string.ride_setup_autoconnect_sub),
                checked = autoConnect,
                onChange = vm::setAutoConnectEnabled,
            )
            ToggleRow(
                title = stringResource(R.string.ride_setup_passenger),
                sub = stringResource(R.string.ride_setup_passenger_sub),
                checked = passenger,
                onChange = vm::setPassengerMode,
            )
            if (passenger) {
                Text(stringResource(R.string.ride_setup_passenger_active), color = Palette.warn, fontSize = 12.sp)
                Spacer(Modifier.height(10.dp))
            }
            ToggleRow(
                title = stringResource(R.string.ride_setup_sulyap),
                sub = stringResource(R.string.ride_setup_sulyap_sub),
                checked = sulyap,
                onChange = vm::setSulyapEnabled,
            )
            Text(stringResource(R.string.ride_setup_sulyap_foot), color = Palette.muted, fontSize = 12.sp)

            Spacer(Modifier.height(22.dp))
            SettingsSectionLabel(stringResource(R.string.ride_setup_lumpios))
            // lumpias holds at most one name, the saved one, so this shows either the empty text
            // or a single card.
            if (lumpias.isEmpty()) {
                Text(stringResource(R.string.ride_setup_no_lumpio), color = Palette.muted, fontSize = 13.sp)
            } else {
                lumpias.forEach { name ->
                    Text(
                        name,
                        Modifier.fillMaxWidth().padding(bottom = 8.dp).clip(RoundedCornerShape(12.dp))
                            .background(Palette.panel).padding(14.dp),
                        color = Palette.text, fontSize = 15.sp, fontWeight = FontWeight.SemiBold,
                    )
                }
            }
            Spacer(Modifier.height(4.dp))
            // The footer text and its colour both follow hubLive: the on text in the ok colour,
            // the off text muted.
            Text(
                stringResource(if (hubLive) R.string.ride_setup_lumpio_foot_on else R.string.ride_setup_lumpio_foot_off),
                color = if (hubLive) Palette.ok else Palette.muted,
                fontSize = 12.sp,
            )
            // Offered only while the hub link is down and an address has been saved.
            if (!hubLive && knownHub != null) {
                Spacer(Modifier.height(10.dp))
                Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
                    Button(
                        onClick = {
                            if (!vm.connectByAddress(knownHub)) {
                                connectWanted = true
                                vm.startScan()
                            }
                        },
                        colors = ButtonDefaults.buttonColors(containerColor = accent, contentColor = Palette.bg),
                    ) { Text(stringResource(R.string.ride_setup_now)) }
                    // The spinner follows vm.scanning, the phone scan, not the connectWanted
                    // request.
                    if (scanning) CircularProgressIndicator(Modifier.size(18.dp), strokeWidth = 2.dp)
                }
            }

            Spacer(Modifier.height(22.dp))
            SettingsSectionLabel(stringResource(R.string.wheel_bind_section))
            // Forget is disabled while the hub is offline; the refused notice below comes from
            // forgetRefused and is cleared when the screen leaves.
            BoundWheelCard(bound, hubLive, onForget = vm::forgetWheel)
            if (forgetRefused) {
                Text(stringResource(R.string.wheel_bind_forget_refused), color = Palette.crit, fontSize = 12.sp)
                Spacer(Modifier.height(8.dp))
            }
            Text(stringResource(R.string.wheel_bind_hint), color = Palette.muted, fontSize = 12.sp)
            Spacer(Modifier.height(10.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
                // The stop button has no enabled condition while scan needs hubLive, so a running
                // wheel scan can still be stopped after the hub link drops.
                if (wheelScanning) {
                    OutlinedButton(onClick = { wheelScanning = false; vm.setWheelScan(false) }) {
                        Text(stringResource(R.string.wheel_bind_stop))
                    }
                    CircularProgressIndicator(Modifier.size(18.dp), strokeWidth = 2.dp)
                    Text(stringResource(R.string.ride_setup_wheel_scanning), color = Palette.muted, fontSize = 12.sp)
                } else {
                    Button(
                        onClick = { wheelScanning = true; vm.setWheelScan(true) },
                        enabled = hubLive,
                        colors = ButtonDefaults.buttonColors(containerColor = accent, contentColor = Palette.bg),
                    ) { Text(stringResource(R.string.wheel_bind_scan)) }
                }
            }
            Spacer(Modifier.height(10.dp))
            // The rows come straight from hubWheelCandidates and are not filtered here; a tap
            // passes that candidate to vm.selectWheel.
            candidates.forEach { c -> CandidateRow(c, onClick = { vm.selectWheel(c) }) }
            Spacer(Modifier.height(24.dp))
        }
    }
}

/** The wheel the Lumpio is bound to, with its forget button. */
@Composable
private fun BoundWheelCard(bound: WheelCandidate?, hubLive: Boolean, onForget: () -> Unit) {
    Column(
        Modifier.fillMaxWidth().padding(bottom = 10.dp).clip(RoundedCornerShape(12.dp))
            .background(Palette.panel).padding(16.dp),
    ) {
        Text(stringResource(R.string.ride_setup_wheel), color = Palette.muted, fontSize = 12.sp)
        // A null bound wheel shows the none text and no forget button.
        if (bound == null) {
            Text(stringResource(R.string.wheel_bind_none), color = Palette.text, fontSize = 15.sp)
        } else {
            Text(bound.name, color = Palette.text, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
            // nameTruncated adds the short-name note under the name, the same note the candidate
            // rows use.
            if (bound.nameTruncated) {
                Text(stringResource(R.string.wheel_bind_short_name), color = Palette.muted, fontSize = 12.sp)
            }
            Text(stringResource(R.string.ride_setup_wheel_foot), color = Palette.muted, fontSize = 12.sp)
            Spacer(Modifier.height(8.dp))
            OutlinedButton(
                onClick = onForget,
                enabled = hubLive,
                colors = ButtonDefaults.outlinedButtonColors(contentColor = Palette.crit),
            ) { Text(stringResource(R.string.wheel_bind_forget)) }
        }
    }
}

/** One wheel the Lumpio found in its wheel scan; tapping binds it. */
@Composable
private fun CandidateRow(c: WheelCandidate, onClick: () -> Unit) {
    // clickable comes after clip and background, so the ripple fills the rounded card, and before
    // the inner padding, so the whole card is the touch target.
    Row(
        Modifier.fillMaxWidth().padding(bottom = 8.dp).clip(RoundedCornerShape(12.dp))
            .background(Palette.panel).clickable(onClick = onClick).padding(14.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // weight(1f) gives the text column the leftover width, keeping the signal reading pinned
        // to the end of the row.
        Column(Modifier.weight(1f)) {
            Text(c.name, color = Palette.text, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
            Text(c.display, color = Palette.muted, fontSize = 12.sp)
            if (c.nameTruncated) {
                Text(stringResource(R.string.wheel_bind_short_name), color = Palette.muted, fontSize = 12.sp)
            }
        }
        // rssi is printed as given with a dBm suffix; the monospace font keeps the digits the same
        // width from row to row.
        Text("${c.rssi} dBm", color = Palette.muted, fontSize = 12.sp, fontFamily = FontFamily.Monospace)
    }
}

/** Stops the wheel session's device scan when the effect is disposed. */
class StopDeviceScanOnDispose(
    private val vm: WheelSessionViewModel,
) : DisposableEffectResult {
    /**
     * Runs when the effect leaves composition or its keys change.
     */
    override fun dispose() {
        // Both ride setup and the devices tab in ReloApp return an instance from a
        // DisposableEffect block, so the phone scan is stopped whenever that effect is disposed,
        // whether or not a scan is running.
        vm.stopScan()
    }
}
