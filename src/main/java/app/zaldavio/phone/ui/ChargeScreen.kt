package app.zaldavio.phone.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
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
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.TextButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import app.zaldavio.core.BatteryEnvelope
import app.zaldavio.core.ChargeBlock
import app.zaldavio.core.ChargePlan
import app.zaldavio.phone.charger.ChargerViewModel
import app.zaldavio.phone.ui.theme.Palette
import app.zaldavio.transport.DiscoveredCharger
import app.zaldavio.transport.KatasChargerSession

@Composable
fun ChargeScreen(
    vm: ChargerViewModel,
    detectedVolts: Double?,
    onBack: () -> Unit,
    onOpenCheck: () -> Unit = {},
    onOpenConfig: () -> Unit = {},
) {
    // Lifecycle-aware collection pauses while the screen is below STARTED, so values may be stale
    // for a moment on return.
    val state by vm.state.collectAsStateWithLifecycle()
    val discovered by vm.discovered.collectAsStateWithLifecycle()
    val connectedName by vm.connectedName.collectAsStateWithLifecycle()
    val voltage by vm.voltage.collectAsStateWithLifecycle()
    val profiles by vm.profileList.collectAsStateWithLifecycle()
    val adopted by vm.adoption.adopted.collectAsStateWithLifecycle()
    // Only CONNECTED counts. READY still shows the progress row, and the wheel and charge sections
    // stay hidden until the link reaches CONNECTED.
    val connected = state == KatasChargerSession.LinkState.CONNECTED
    // These use remember, not rememberSaveable, so the selection, a pending plan and an open alert
    // are reset when the activity is recreated.
    var selectedId by remember { mutableStateOf<String?>(null) }
    var pendingPlan by remember { mutableStateOf<ChargePlan?>(null) }
    var mismatchAlert by remember { mutableStateOf<ChargeBlock?>(null) }
    val outputCommanded by vm.charger.outputCommanded.collectAsStateWithLifecycle()
    var showAdd by remember { mutableStateOf(false) }

    // Drop the charger link when the screen leaves composition.
    DisposableEffect(Unit) {
        // Leaving composition disconnects even in the middle of a charge, so navigating away
        // always drops the link. The Unit key makes this run once per entry to the screen, not on
        // every recomposition.
        onDispose { vm.disconnect() }
    }

    // The explicitly selected wheel, or the only one when there is exactly one.
    val profile = remember(selectedId, profiles) {
        // A selectedId that no longer matches any profile falls back to the single profile. With
        // two or more profiles and no valid selection this is null, which hides the charge and
        // live sections and suppresses the confirm dialog.
        selectedId?.let { id -> profiles.firstOrNull { it.id == id } } ?: profiles.singleOrNull()
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState()),
    ) {
        ChargeHeader(
            title = stringResource(app.zaldavio.phone.R.string.charge_title),
            onBack = onBack,
        ) {
            ChargeOverflowMenu(
                hasAdopted = adopted.isNotEmpty(),
                onOpenCheck = onOpenCheck,
                onOpenConfig = onOpenConfig,
            )
        }
        Column(modifier = Modifier.padding(horizontal = 20.dp)) {
            SafetyBanner()
            Spacer(Modifier.height(16.dp))
            ConnectionSection(
                state = state,
                name = connectedName,
                discovered = discovered,
                onScan = vm::startScan,
                onConnect = vm::connect,
                onDisconnect = vm::disconnect,
            )
            if (connected) {
                Spacer(Modifier.height(20.dp))
                // The add form is forced open while the list is empty, so cancelling it has no
                // visible effect until at least one profile exists.
                WheelSection(
                    profiles,
                    profile,
                    detectedVolts,
                    showAdd || profiles.isEmpty(),
                    { selectedId = it },
                    { showAdd = true },
                    { showAdd = false },
                    { name: String, volts: Int ->
                        selectedId = vm.addProfile(name, volts).id
                        showAdd = false
                    },
                )
                if (profile != null) {
                    Spacer(Modifier.height(20.dp))
                    // planCharge either refuses with a ChargeBlock, shown as an alert, or returns
                    // a ChargePlan that must be confirmed in the dialog below before anything
                    // starts.
                    ChargeModeSection(profile) { target: Float, mode: BatteryEnvelope.Mode ->
                        when (val result = vm.planCharge(profile, voltage, target, mode)) {
                            is ChargeBlock -> mismatchAlert = result
                            is ChargePlan -> pendingPlan = result
                        }
                    }
                    Spacer(Modifier.height(20.dp))
                    // stop is tied to the resolved profile, so the live section only exists while
                    // a profile is resolved.
                    LiveSection(voltage, outputCommanded) { vm.stop(profile) }
                }
            }
            Spacer(Modifier.height(24.dp))
        }
    }

    val plan = pendingPlan
    // Both conditions are needed. If the profile resolves to null while a plan is pending, the
    // dialog vanishes but pendingPlan stays set and reappears once a profile resolves again.
    if (plan != null && profile != null) {
        // Confirming clears pendingPlan before calling start, so this dialog closes first. A
        // ChargeBlock returned by start then opens the block alert instead, and the two dialogs
        // never show together from this path. start receives the voltage at confirm time, which
        // may differ from the reading used when the plan was made.
        AlertDialog(
            onDismissRequest = { pendingPlan = null },
            confirmButton = {
                Button(onClick = {
                    pendingPlan = null
                    vm.start(profile, plan, voltage)?.let { mismatchAlert = it }
                }) {
                    Text(stringResource(app.zaldavio.phone.R.string.charge_start))
                }
            },
            dismissButton = {
                TextButton(onClick = { pendingPlan = null }) {
                    Text(stringResource(app.zaldavio.phone.R.string.action_cancel))
                }
            },
            title = {
                Text(
                    stringResource(
                        app.zaldavio.phone.R.string.charge_confirm_title,
                        plan.targetVoltage,
                        plan.current,
                        plan.wheelName,
                    ),
                    color = Palette.text,
                )
            },
            text = {
                Text(
                    stringResource(
                        app.zaldavio.phone.R.string.charge_confirm_body,
                        plan.targetVoltage,
                        profile.envelopeLabel,
                        plan.current,
                    ),
                    color = Palette.muted,
                    fontSize = 13.sp,
                )
            },
            containerColor = Palette.panel,
        )
    }

    val block = mismatchAlert
    // Dismissing only clears the alert. Any plan has already been dropped, so the user must
    // request a new plan.
    if (block != null) {
        AlertDialog(
            onDismissRequest = { mismatchAlert = null },
            confirmButton = {
                TextButton(onClick = { mismatchAlert = null }) {
                    Text(stringResource(app.zaldavio.phone.R.string.action_close))
                }
            },
            title = { Text(stringResource(app.zaldavio.phone.R.string.charge_block_title)) },
            text = {
                Text(chargeBlockText(block), color = Palette.text, fontSize = 13.sp)
            },
            containerColor = Palette.panel,
        )
    }
}

/** Overflow menu with the verify action gated by [hasAdopted]. */
@Composable
private fun ChargeOverflowMenu(
    hasAdopted: Boolean,
    onOpenCheck: () -> Unit,
    onOpenConfig: () -> Unit,
) {
    // The state object is used through .value, so the menu's open flag survives recomposition but
    // resets when the menu leaves composition.
    var menuOpen = remember { mutableStateOf(false) }
    Box {
        IconButton(onClick = { menuOpen.value = true }) {
            Icon(Icons.Filled.MoreVert, contentDescription = null, tint = Palette.accent)
        }
        DropdownMenu(
            expanded = menuOpen.value,
            onDismissRequest = { menuOpen.value = false },
        ) {
            // Verify stays visible but disabled until the adopted list is non-empty. Configuration
            // is always enabled.
            DropdownMenuItem(
                text = {
                    Text(stringResource(app.zaldavio.phone.R.string.cfg_menu_verify))
                },
                enabled = hasAdopted,
                onClick = {
                    menuOpen.value = false
                    onOpenCheck()
                },
            )
            DropdownMenuItem(
                text = {
                    Text(stringResource(app.zaldavio.phone.R.string.cfg_menu_configuration))
                },
                enabled = true,
                onClick = {
                    menuOpen.value = false
                    onOpenConfig()
                },
            )
        }
    }
}

/** Screen title bar with back affordance and a slot for page actions. */
@Composable
private fun ChargeHeader(
    title: String,
    onBack: () -> Unit,
    actions: @Composable () -> Unit = {},
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(Palette.surface)
            .padding(horizontal = 8.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.SpaceBetween,
    ) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
        ) {
            IconButton(onClick = onBack) {
                Icon(
                    Icons.AutoMirrored.Filled.ArrowBack,
                    contentDescription = null,
                    tint = Palette.accent,
                )
            }
            Text(
                text = title,
                fontSize = 18.sp,
                fontWeight = FontWeight.SemiBold,
                color = Palette.accent,
                modifier = Modifier.padding(start = 4.dp),
            )
        }
        // With SpaceBetween on the outer row, the actions slot is pushed to the far end, opposite
        // the back button and title.
        actions()
    }
}

@Composable
private fun SafetyBanner() {
    Text(
        text = stringResource(app.zaldavio.phone.R.string.charge_safety_banner),
        fontSize = 11.sp,
        color = Palette.amber,
        modifier = Modifier
            .fillMaxWidth()
            .background(
                color = Palette.amber.copy(alpha = 0.12f),
                shape = RoundedCornerShape(12.dp),
            )
            .padding(horizontal = 12.dp, vertical = 8.dp),
    )
}

@Composable
private fun ConnectionSection(
    state: KatasChargerSession.LinkState,
    name: String?,
    discovered: List<DiscoveredCharger>,
    onScan: () -> Unit,
    onConnect: (DiscoveredCharger) -> Unit,
    onDisconnect: () -> Unit,
) {
    Section(title = stringResource(app.zaldavio.phone.R.string.charge_section_charger)) {
        when (val s = state) {
            KatasChargerSession.LinkState.DISCONNECTED -> {
                Button(onClick = onScan) {
                    Text(stringResource(app.zaldavio.phone.R.string.charge_scan))
                }
            }
            // All three transitional states share the spinner. READY falls into the else branch of
            // the label below, so it shows the initializing text.
            KatasChargerSession.LinkState.SCANNING,
            KatasChargerSession.LinkState.CONNECTING,
            KatasChargerSession.LinkState.READY,
            -> {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(18.dp),
                        strokeWidth = 2.dp,
                        color = Palette.accent,
                    )
                    Text(
                        text = when (s) {
                            KatasChargerSession.LinkState.SCANNING -> {
                                stringResource(app.zaldavio.phone.R.string.charge_scanning)
                            }
                            KatasChargerSession.LinkState.CONNECTING -> {
                                stringResource(app.zaldavio.phone.R.string.charge_connecting)
                            }
                            else -> stringResource(app.zaldavio.phone.R.string.charge_initializing)
                        },
                        fontSize = 13.sp,
                        color = Palette.text,
                        modifier = Modifier.padding(start = 8.dp),
                    )
                }
            }
            KatasChargerSession.LinkState.CONNECTED -> {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.SpaceBetween,
                ) {
                    Text(
                        text = stringResource(
                            app.zaldavio.phone.R.string.charge_connected_to,
                            name ?: "—",
                        ),
                        fontSize = 13.sp,
                        color = Palette.text,
                        modifier = Modifier.weight(1f),
                    )
                    OutlinedButton(onClick = onDisconnect) {
                        Text(stringResource(app.zaldavio.phone.R.string.action_close))
                    }
                }
            }
        }

        // Scan results (unconnected only).
        if (state == KatasChargerSession.LinkState.DISCONNECTED && discovered.isNotEmpty()) {
            androidx.compose.foundation.layout.Spacer(Modifier.height(10.dp))
            discovered.forEach { c ->
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(vertical = 6.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.SpaceBetween,
                ) {
                    Column(modifier = Modifier.weight(1f)) {
                        Text(c.name, color = Palette.text, fontSize = 13.sp)
                        // A missing RSSI is shown as 0, which cannot be told apart from a real 0
                        // reading.
                        Text(
                            "${stringResource(app.zaldavio.phone.R.string.charge_chip_name)} · " +
                                "RSSI ${c.rssi ?: 0}",
                            color = SlateFaint,
                            fontSize = 10.sp,
                        )
                    }
                    OutlinedButton(onClick = { onConnect(c) }) {
                        Text(stringResource(app.zaldavio.phone.R.string.charge_scan))
                    }
                }
            }
        }

        // This hint also shows before any scan has run, because an empty list while DISCONNECTED
        // is all it checks.
        if (state == KatasChargerSession.LinkState.DISCONNECTED && discovered.isEmpty()) {
            androidx.compose.foundation.layout.Spacer(Modifier.height(8.dp))
            Text(
                text = stringResource(app.zaldavio.phone.R.string.charge_no_device),
                color = SlateFaint,
                fontSize = 11.sp,
            )
        }
    }
}

/** Popup to register a wheel by name + rated pack voltage. */
@Composable
private fun AddProfileDialog(
    initialVolts: Int,
    onDismiss: () -> Unit,
    onConfirm: (String, Int) -> Unit,
) {
    var name by remember { mutableStateOf("") }
    // The volts field holds raw text. On confirm, anything toIntOrNull rejects falls back to
    // initialVolts: "72V" or an empty field yields initialVolts, while "84" yields 84. The name is
    // passed on as typed, including blank.
    var volts by remember { mutableStateOf(initialVolts.toString()) }
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            Button(onClick = { onConfirm(name, volts.toIntOrNull() ?: initialVolts) }) {
                Text(stringResource(app.zaldavio.phone.R.string.charge_profile_add))
            }
        },
        dismissButton = {
            OutlinedButton(onClick = onDismiss) {
                Text(stringResource(app.zaldavio.phone.R.string.action_cancel))
            }
        },
        title = { Text(stringResource(app.zaldavio.phone.R.string.charge_profile_title)) },
        text = {
            Column {
                OutlinedTextField(
                    value = name,
                    onValueChange = { name = it },
                    label = { Text(stringResource(app.zaldavio.phone.R.string.charge_profile_name)) },
                    singleLine = true,
                )
                androidx.compose.foundation.layout.Spacer(Modifier.height(10.dp))
                OutlinedTextField(
                    value = volts,
                    onValueChange = { volts = it },
                    label = { Text(stringResource(app.zaldavio.phone.R.string.charge_profile_volts)) },
                    singleLine = true,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                )
            }
        },
    )
}

/**
 * Shared card wrapper. The title and a 10.dp gap always precede the content.
 */
@Composable
private fun Section(title: String, content: @Composable () -> Unit) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(Palette.surface, shape = RoundedCornerShape(14.dp))
            .padding(14.dp),
    ) {
        Text(text = title, fontSize = 14.sp, fontWeight = FontWeight.SemiBold, color = Palette.text)
        Spacer(Modifier.height(10.dp))
        content()
    }
}
