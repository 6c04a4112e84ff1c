/*
 * Drives the Pilik HUD accessory screen from PilikHudViewModel's state flows. While
 * connectedAddress is null it offers scan start and stop and lists the devices found. Once
 * connectedAddress is set it shows PilikSettings instead, which renders the firmware and display
 * config and sends each edit back through the view model's setters. Apart from the slider's drag
 * value, the composables keep no state of their own: they render flows and forward taps. Leaving
 * the screen stops any running scan through a disposable effect.
 */
package app.zaldavio.phone.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel

import app.zaldavio.core.HudBatteryPosition
import app.zaldavio.core.HudDisplayConfig
import app.zaldavio.core.HudDutyGaugeSide
import app.zaldavio.phone.PilikHudViewModel
import app.zaldavio.phone.R
import app.zaldavio.phone.ui.theme.LocalReloAccent
import app.zaldavio.phone.ui.theme.Palette
import app.zaldavio.transport.DiscoveredDevice

/** Pilik HUD: scan and connect the accessory, then edit its display config. */
@Composable
fun PilikHudScreen(onBack: () -> Unit) {
    // viewModel() ties the instance to the nearest ViewModelStoreOwner, so scan and connection
    // state outlive recomposition and configuration changes.
    val vm = viewModel<PilikHudViewModel>()
    // Each flow is collected only while the lifecycle is at least STARTED, and every new value
    // recomposes the screen.
    val piliks by vm.piliks.collectAsStateWithLifecycle()
    val scanning by vm.scanning.collectAsStateWithLifecycle()
    val connecting by vm.connecting.collectAsStateWithLifecycle()
    val error by vm.error.collectAsStateWithLifecycle()
    val connectedAddress by vm.connectedAddress.collectAsStateWithLifecycle()
    val accent = LocalReloAccent.current.accent
    // The accessory scan does not end by itself; leaving the screen stops it.
    DisposableEffect(vm) { onDispose { vm.stopScan() } }

    Column(Modifier.fillMaxSize()) {
        Header(stringResource(R.string.pilik_title), onBack)
        // weight(1f) gives this column the height left under the header, so the LazyColumn below
        // gets a bounded height to scroll in.
        Column(Modifier.weight(1f).padding(horizontal = 20.dp)) {
            Text(stringResource(R.string.pilik_blurb), color = Palette.muted, fontSize = 13.sp)
            Spacer(Modifier.height(16.dp))
            // The error sits above both modes, so a message from a failed scan or connect stays
            // visible after the mode switches.
            error?.let {
                Text(it, color = Palette.crit, fontSize = 13.sp)
                Spacer(Modifier.height(10.dp))
            }
            // connectedAddress alone chooses between settings mode and scan mode; scanning and
            // connecting play no part in that choice.
            if (connectedAddress != null) {
                PilikSettings(vm)
            } else {
                Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
                    // While a scan runs, the Scan button is replaced by Stop, so a second scan
                    // cannot be started on top of a running one.
                    if (scanning) {
                        OutlinedButton(onClick = { vm.stopScan() }) { PilikStopLabel() }
                        CircularProgressIndicator(Modifier.size(18.dp), strokeWidth = 2.dp)
                    } else {
                        // Scanning is disabled during a connect attempt, so a new scan cannot
                        // overlap it.
                        Button(
                            onClick = { vm.startScan() },
                            enabled = !connecting,
                            colors = ButtonDefaults.buttonColors(containerColor = accent, contentColor = Palette.bg),
                        ) { PilikScanLabel() }
                    }
                    // This spinner is separate from the scanning one, so both show if a scan and a
                    // connect are in progress together.
                    if (connecting) CircularProgressIndicator(Modifier.size(18.dp), strokeWidth = 2.dp)
                }
                Spacer(Modifier.height(12.dp))
                // The empty-list hint is hidden during a connect, so an empty list mid-connect
                // does not claim that nothing was found.
                if (piliks.isEmpty() && !connecting) {
                    Text(stringResource(R.string.pilik_none), color = Palette.muted, fontSize = 12.sp)
                }
                LazyColumn(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    // The key lambda reads each device's address. Lazy list keys must be unique,
                    // so piliks must not hold two entries with the same address.
                    items(
                        piliks.size,
                        ItemKey({ it.address }, piliks),
                        ItemContentType(NullContentType, piliks),
                        itemContent(piliks, vm),
                    )
                }
            }
        }
    }
}

/** The connected Pilik's firmware and display settings. */
@Composable
private fun PilikSettings(vm: PilikHudViewModel) {
    val firmware by vm.firmware.collectAsStateWithLifecycle()
    val stored by vm.config.collectAsStateWithLifecycle()
    // Until the accessory's config arrives, the controls show HudDisplayConfig.defaults, and taps
    // made meanwhile are sent as usual.
    val config = stored ?: HudDisplayConfig.defaults
    val accent = LocalReloAccent.current.accent
    // Follows the drag locally; the write goes out once the drag ends.
    var brightness by remember(config.brightness) { mutableFloatStateOf(config.brightness.toFloat()) }

    // The settings scroll on their own because they can be taller than the space the weighted
    // parent column leaves.
    Column(Modifier.fillMaxWidth().verticalScroll(rememberScrollState())) {
        Row(
            Modifier.fillMaxWidth().padding(bottom = 10.dp).clip(RoundedCornerShape(12.dp))
                .background(Palette.panel).padding(16.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(stringResource(R.string.pilik_firmware), Modifier.weight(1f), color = Palette.text, fontSize = 15.sp)
            // When firmware is null, the unknown-firmware string is shown in its place.
            Text(
                firmware?.displayString ?: stringResource(R.string.pilik_firmware_unknown),
                color = Palette.muted, fontSize = 13.sp, fontFamily = FontFamily.Monospace,
            )
        }

        SettingsSectionLabel(stringResource(R.string.pilik_brightness))
        // Because remember is keyed on config.brightness, a new stored value resets the local
        // thumb. Only the final position is written, and toInt truncates it: a drag ending at 37.8
        // sends 37. The range runs from 0 to MAX_BRIGHTNESS.
        Slider(
            value = brightness,
            onValueChange = { brightness = it },
            onValueChangeFinished = { vm.setBrightness(brightness.toInt()) },
            valueRange = 0f..HudDisplayConfig.MAX_BRIGHTNESS.toFloat(),
            colors = SliderDefaults.colors(thumbColor = accent, activeTrackColor = accent),
        )
        Spacer(Modifier.height(14.dp))

        SettingsSectionLabel(stringResource(R.string.pilik_battery_pos))
        Row {
            // Passing true keeps both battery positions always enabled; the selected one is
            // whichever matches the stored batteryPosition.
            Choice(stringResource(R.string.pilik_battery_top), config.batteryPosition == HudBatteryPosition.TOP, true) {
                vm.setBatteryPosition(HudBatteryPosition.TOP)
            }
            Choice(stringResource(R.string.pilik_battery_bottom), config.batteryPosition == HudBatteryPosition.BOTTOM, true) {
                vm.setBatteryPosition(HudBatteryPosition.BOTTOM)
            }
        }
        Spacer(Modifier.height(18.dp))

        // When the firmware does not support the duty gauge, the toggle shows unchecked and
        // disabled whatever dutyGaugeEnabled holds, its subtitle changes to the unavailable text,
        // and the side choice is hidden.
        val gaugeSupported = vm.supportsDutyGauge(firmware)
        ToggleRow(
            title = stringResource(R.string.pilik_duty_gauge),
            sub = stringResource(if (gaugeSupported) R.string.pilik_duty_gauge_sub else R.string.pilik_duty_gauge_unavailable),
            checked = gaugeSupported && config.dutyGaugeEnabled,
            enabled = gaugeSupported,
            onChange = vm::setDutyGaugeEnabled,
        )
        if (gaugeSupported) {
            SettingsSectionLabel(stringResource(R.string.pilik_duty_gauge_side))
            Row {
                // The side buttons stay disabled while the gauge is off, but they still highlight
                // the stored side.
                Choice(stringResource(R.string.pilik_side_left), config.dutyGaugeSide == HudDutyGaugeSide.LEFT, config.dutyGaugeEnabled) {
                    vm.setDutyGaugeSide(HudDutyGaugeSide.LEFT)
                }
                Choice(stringResource(R.string.pilik_side_right), config.dutyGaugeSide == HudDutyGaugeSide.RIGHT, config.dutyGaugeEnabled) {
                    vm.setDutyGaugeSide(HudDutyGaugeSide.RIGHT)
                }
            }
        }
        Spacer(Modifier.height(18.dp))
        // Disconnect goes through the view model; the screen returns to scan mode only once
        // connectedAddress turns null.
        OutlinedButton(
            onClick = { vm.disconnect() },
            colors = ButtonDefaults.outlinedButtonColors(contentColor = Palette.crit),
        ) { PilikDisconnectLabel() }
        Spacer(Modifier.height(24.dp))
    }
}

/** One option of a two-way choice, highlighted in the accent colour when selected. */
@Composable
private fun Choice(label: String, selected: Boolean, enabled: Boolean, onClick: () -> Unit) {
    val accent = LocalReloAccent.current.accent
    // Selection is shown only by the fill and text colour. Tapping the already selected option
    // still calls onClick.
    OutlinedButton(
        onClick = onClick,
        enabled = enabled,
        colors = ButtonDefaults.outlinedButtonColors(
            containerColor = if (selected) accent else Color.Transparent,
            contentColor = if (selected) Palette.bg else Palette.muted,
        ),
        modifier = Modifier.padding(end = 8.dp),
    ) { Text(label, fontSize = 13.sp) }
}

/** A Pilik (or any device) found by a scan, with its signal; tapping connects it. */
@Composable
fun PilikRow(device: DiscoveredDevice, onClick: () -> Unit, modifier: Modifier = Modifier) {
    // The caller's modifier is applied first. Because padding comes after clickable, the padded
    // area is also tappable.
    Row(
        modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(Palette.panel)
            .clickable(onClick = onClick).padding(14.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(device.name, Modifier.weight(1f), color = Palette.text, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
        // The RSSI is shown as the raw integer with a dBm suffix.
        Text("${device.rssi} dBm", color = Palette.muted, fontSize = 12.sp, fontFamily = FontFamily.Monospace)
    }
}

/**
 * The auto-mirrored arrow flips in right-to-left layouts, and its content description comes from
 * the back string.
 */
@Composable
private fun PilikBackIcon() {
    Icon(
        Icons.AutoMirrored.Filled.ArrowBack,
        contentDescription = stringResource(R.string.back),
        tint = Palette.text,
    )
}

/**
 * The RowScope receiver limits these labels to RowScope lambdas, such as the content of Button and
 * OutlinedButton.
 */
@Composable
private fun RowScope.PilikStopLabel() {
    Text(stringResource(R.string.stop))
}

/**
 * This is the label of the Scan button, shown while no scan is running.
 */
@Composable
private fun RowScope.PilikScanLabel() {
    Text(stringResource(R.string.pilik_scan))
}

/**
 * This is the label of the Disconnect button that closes the settings view.
 */
@Composable
private fun RowScope.PilikDisconnectLabel() {
    Text(stringResource(R.string.pilik_disconnect))
}
