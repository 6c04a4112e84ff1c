/*
 * Draws the device-discovery screen from the view model's state, read as lifecycle-aware values:
 * scan controls, an error line and a lazy list of found devices under a wheel-direct card. Start
 * scan first asks for BLE permissions if they are missing, and the permission callback starts the
 * scan only when every request was granted. The wheel-direct card reads three more flows and picks
 * one status hint from them. Each row gets new, connecting and live flags by comparing its address
 * with the saved hub, the connecting address and the live link address, and these flags set its
 * colours, badge and trailing indicator.
 */
package app.zaldavio.phone.ui

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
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
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import app.zaldavio.core.RideTelemetryOrigin
import app.zaldavio.core.WheelBrand
import app.zaldavio.phone.R
import app.zaldavio.phone.WheelSessionViewModel
import app.zaldavio.phone.tutorial.tutorialAnchor
import app.zaldavio.phone.ui.theme.LocalReloAccent
import app.zaldavio.phone.ui.theme.Palette
import app.zaldavio.transport.BlePermissions
import app.zaldavio.transport.DiscoveredDevice

/**
 * Devices — the wheels and hubs found by the BLE scan, with RSSI, plus the
 * wheel-direct toggle and scan / disconnect controls.
 */
@Composable
fun DevicesScreen(vm: WheelSessionViewModel, modifier: Modifier = Modifier) {
    val context = LocalContext.current
    // These flows are collected only while the lifecycle is at least STARTED, and each new value
    // recomposes the screen.
    val devices by vm.devices.collectAsStateWithLifecycle()
    val scanning by vm.scanning.collectAsStateWithLifecycle()
    val connectingAddress by vm.connectingAddress.collectAsStateWithLifecycle()
    val ui by vm.ui.collectAsStateWithLifecycle()
    // The hub address saved on this phone, read once per composition.
    val knownHub = remember { vm.knownHubAddress() }
    // The permission check runs once, on first composition, and the result is remembered; after
    // that only the launcher callback below changes it.
    var hasPermission by remember { mutableStateOf(BlePermissions.granted(context)) }
    val launcher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions(),
    ) { result ->
        hasPermission = result.values.all { it }
        // Permission counts as granted only if every entry in the result is true. For example,
        // {scan: true, connect: false} gives false, so no scan starts and the permission hint
        // shows. An empty result also counts as granted, because all() over no entries is true.
        if (hasPermission) vm.startScan()
    }

    Column(
        modifier = modifier.fillMaxSize().padding(20.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            stringResource(R.string.devices_title),
            color = Palette.text,
            fontSize = 26.sp,
            fontWeight = FontWeight.Bold,
        )
        Spacer(Modifier.height(4.dp))
        Text(
            stringResource(R.string.devices_subtitle),
            modifier = Modifier.tutorialAnchor("devices.nearby"),
            color = Palette.muted,
            fontSize = 13.sp,
        )
        Spacer(Modifier.height(16.dp))
        // The wheel-direct card reads its own flows, so its state changes do not depend on the
        // device list.
        WheelDirectCard(vm)
        Spacer(Modifier.height(16.dp))

        Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
            // Only one of Stop or Start is shown at a time. The spinner sits beside Stop for as
            // long as the scanning flow stays true.
            if (scanning) {
                OutlinedButton(onClick = { vm.stopScan() }) { Text(stringResource(R.string.scan_stop)) }
                CircularProgressIndicator(
                    modifier = Modifier.size(18.dp),
                    strokeWidth = 2.dp,
                )
            } else {
                // With permission the scan starts at once. Otherwise the system dialog opens, and
                // the launcher callback decides whether to scan.
                Button(onClick = {
                    if (hasPermission) vm.startScan() else launcher.launch(BlePermissions.required)
                }) { Text(stringResource(R.string.scan_start)) }
            }
            // Manual disconnect, offered only while the hub link is live.
            if (ui.hubLink.isLiveNow) {
                OutlinedButton(onClick = { vm.disconnect() }, content = devicesScreenDisconnectLabel)
            }
        }

        // The spacer is inside let, so no gap is left when there is no error.
        ui.error?.let {
            Spacer(Modifier.height(8.dp))
            Text(it, color = Palette.crit, fontSize = 13.sp)
        }
        Spacer(Modifier.height(16.dp))

        // The hint is hidden during a scan, even if hasPermission is still false.
        if (!hasPermission && !scanning) {
            Text(stringResource(R.string.ble_permission_hint), color = Palette.muted, fontSize = 13.sp)
        }

        LazyColumn(Modifier.tutorialAnchor("devices.pairedRow"), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            // Rows are keyed by address, so a row keeps its identity when the list reorders.
            // LazyColumn needs unique keys, so two entries with the same address cannot both be
            // listed.
            items(devices, key = { it.address }) { d ->
                // A hub other than the one saved on this phone is shown as a new Lumpio.
                val isNew = d.isHub && d.address != knownHub
                // Live needs both ui.link to be live now and ui.address to match this device. A
                // matching address on a dropped link shows as not live.
                DeviceRow(
                    device = d,
                    isNew = isNew,
                    connecting = connectingAddress == d.address,
                    live = ui.link.isLiveNow && ui.address == d.address,
                    onClick = { vm.connect(d) },
                )
            }
        }
    }
}

/**
 * Shows the wheel-direct switch and one status line. The switch calls setWheelDirectEnabled, and
 * its checked state changes only when the enabled flow emits the new value.
 */
@Composable
private fun WheelDirectCard(model: WheelSessionViewModel) {
    val enabled by model.wheelDirectEnabled.collectAsStateWithLifecycle()
    val yieldedToHub by model.yieldedToHub.collectAsStateWithLifecycle()
    val telemetryOrigin by model.telemetryOrigin.collectAsStateWithLifecycle()
    Column(
        modifier = Modifier.fillMaxWidth().background(Palette.panel, RoundedCornerShape(12.dp)).padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
            Column(modifier = Modifier.weight(1f)) {
                Text(stringResource(R.string.wheel_direct_title), color = Palette.text, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
                Text(stringResource(R.string.wheel_direct_free), color = Palette.muted, fontSize = 12.sp)
            }
            Switch(checked = enabled, onCheckedChange = { model.setWheelDirectEnabled(it) })
        }
        Text(
            stringResource(
                when {
                    // The branches are checked in order, so earlier states win. For example,
                    // enabled with yieldedToHub true and origin DIRECT shows the yielded hint, not
                    // the live one.
                    !enabled -> R.string.wheel_direct_off_hint
                    yieldedToHub -> R.string.wheel_direct_yielded
                    telemetryOrigin == RideTelemetryOrigin.DIRECT -> R.string.wheel_direct_live
                    else -> R.string.wheel_direct_searching
                },
            ),
            color = Palette.muted,
            fontSize = 12.sp,
        )
    }
}

/**
 * Shows one discovered device. The caller computes all flags, and a tap calls onClick only while
 * the device is not connecting.
 */
@Composable
private fun DeviceRow(
    device: DiscoveredDevice,
    isNew: Boolean,
    connecting: Boolean,
    live: Boolean,
    onClick: () -> Unit,
) {
    // New hubs get a panel tinted with the accent colour at 10% alpha, plus accent-coloured
    // subtitle and badge. Other rows use the plain panel colour.
    val accent = LocalReloAccent.current.accent
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(
                if (isNew) accent.copy(alpha = 0.10f) else Palette.panel,
                RoundedCornerShape(12.dp),
            )
            // Not clickable while this device is connecting.
            .clickable(enabled = !connecting, onClick = onClick)
            .padding(14.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Live is checked before connecting, so a row that is both shows the ok colour.
        StatusDot(when {
            live -> Palette.ok
            connecting -> Palette.warn
            else -> Palette.line
        })
        Column(modifier = Modifier.weight(1f)) {
            Text(device.name, color = Palette.text, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
            // For a new hub the fixed new-Lumpio text replaces the device's own subtitle.
            Text(
                if (isNew) stringResource(R.string.discovery_new_lumpio_sub) else device.subtitle(),
                color = if (isNew) accent else Palette.muted,
                fontSize = 12.sp,
            )
        }
        if (isNew) {
            Text(
                stringResource(R.string.discovery_new_lumpio),
                color = Palette.bg,
                fontSize = 11.sp,
                fontWeight = FontWeight.Bold,
                modifier = Modifier
                    .clip(RoundedCornerShape(8.dp))
                    .background(accent)
                    .padding(horizontal = 8.dp, vertical = 3.dp),
            )
        }
        // RSSI is printed as received, for example "-67 dBm". The monospace font keeps the digits
        // aligned between rows.
        Text("${device.rssi} dBm", color = Palette.muted, fontSize = 12.sp, fontFamily = FontFamily.Monospace)
        // The spinner takes priority over the live label, so a row that is both connecting and
        // live shows only the spinner.
        if (connecting) {
            CircularProgressIndicator(modifier = Modifier.size(16.dp), strokeWidth = 2.dp)
        } else if (live) {
            Text(stringResource(R.string.device_live), color = Palette.ok, fontSize = 12.sp, fontWeight = FontWeight.Bold)
        }
    }
}

/**
 * Hubs are checked first, then an UNKNOWN brand hint gives the generic wheel label. Any other
 * brand is put into the guess string by its displayName. It is composable because stringResource
 * needs a composition.
 */
@Composable
private fun DiscoveredDevice.subtitle(): String = when {
    isHub -> stringResource(R.string.device_hub)
    brandHint == WheelBrand.UNKNOWN -> stringResource(R.string.device_wheel)
    else -> stringResource(R.string.device_brand_guess, brandHint.displayName)
}
