/*
 * Renders the charging screen, where the user links to a charger, picks or registers a wheel
 * profile, chooses a target voltage and watches the live output. ChargeScreen collects the view
 * model's flows and keeps three pieces of local state: the chosen profile id, a pending ChargePlan
 * and a pending ChargeBlock. A tap on a charge goal goes through preflightAndPlan, which stores
 * either a block or a plan. A stored plan opens a confirmation dialog whose Start button runs the
 * fire-guard check again with the current voltage before calling vm.start, and a stored block
 * opens an alert instead. The private composables below only draw and report taps through
 * callbacks, so every charger action in this screen goes through the view model.
 */
package app.zaldavio.phone.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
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
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Slider
import androidx.compose.material3.TextButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import app.zaldavio.core.BatteryEnvelope
import app.zaldavio.core.ChargeBlock
import app.zaldavio.core.ChargeFireGuard
import app.zaldavio.core.ChargePlan
import app.zaldavio.core.WheelChargeProfile
import app.zaldavio.phone.R
import app.zaldavio.phone.charger.ChargerViewModel
import app.zaldavio.phone.ui.theme.LocalReloAccent
import app.zaldavio.phone.ui.theme.Palette
import app.zaldavio.transport.DiscoveredCharger
import app.zaldavio.transport.KatasChargerSession
import app.zaldavio.transport.KatasChargerSession.LinkState

@Composable
fun ChargeScreen(
    vm: ChargerViewModel,
    detectedVolts: Double?,
    onBack: () -> Unit,
    onOpenCheck: () -> Unit = {},
    onOpenConfig: () -> Unit = {},
) {
    val state by vm.state.collectAsStateWithLifecycle()
    val discovered by vm.discovered.collectAsStateWithLifecycle()
    val connectedName by vm.connectedName.collectAsStateWithLifecycle()
    // The State object is kept as well as its delegated value, so preflightAndPlan can read the
    // voltage at the moment of a tap rather than a copy taken at composition.
    val voltageState = vm.voltage.collectAsStateWithLifecycle()
    val voltage by voltageState
    val profiles by vm.profileList.collectAsStateWithLifecycle()
    // Only its emptiness is used, to decide whether the overflow menu shows the Configuration
    // entry.
    val adopted by vm.adoption.adopted.collectAsStateWithLifecycle()
    // Only CONNECTED counts: the wheel and charge sections stay hidden until the link reaches
    // CONNECTED.
    val connected = state == KatasChargerSession.LinkState.CONNECTED
    // Null means no explicit choice, and the profile lookup below then falls back to the single
    // profile, if there is one.
    var selectedId by remember { mutableStateOf<String?>(null) }
    // Kept as a MutableState object and not only as a delegate, so preflightAndPlan can write into
    // it from outside this composable; a non-null plan shows the confirmation dialog.
    val pendingPlanState = remember { mutableStateOf<ChargePlan?>(null) }
    var pendingPlan by pendingPlanState
    // A non-null block opens the block alert at the end of this function; it is set both by
    // preflightAndPlan and by the final check in the confirmation dialog.
    val mismatchAlertState = remember { mutableStateOf<ChargeBlock?>(null) }
    var mismatchAlert by mismatchAlertState
    // True while charger output is commanded on; it switches LiveSection between the stop button
    // and the goal hint.
    val outputCommanded by vm.charger.outputCommanded.collectAsStateWithLifecycle()
    // Forces the add-wheel rows even when profiles exist; with an empty profile list they show
    // regardless of this flag.
    var showAdd by remember { mutableStateOf(false) }

    // Stop a running scan when the screen leaves composition. The Unit key makes this run once per
    // entry to the screen, not on every recomposition.
    DisposableEffect(Unit) { ChargeScreenDisposeResult(vm) }

    // The explicitly selected wheel, or the only one when there is exactly one.
    val profile = remember(selectedId, profiles) {
        // An id that matches no profile gives null from firstOrNull, so the fallback applies. With
        // profiles [A] the screen uses A; with [A, B] it gets null, and the charge sections stay
        // hidden until a row is tapped.
        selectedId?.let { id -> profiles.firstOrNull { it.id == id } } ?: profiles.singleOrNull()
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState()),
    ) {
        // The overflow menu goes into the header's trailing slot, so it sits after the title.
        ChargeHeader(
            title = stringResource(app.zaldavio.phone.R.string.charge_title),
            onClick = onBack,
        ) {
            ChargeOverflowMenu(
                adopted = adopted.isNotEmpty(),
                onOpenCheck = onOpenCheck,
                onOpenConfig = onOpenConfig,
            )
        }
        Column(modifier = Modifier.padding(horizontal = 20.dp)) {
            SafetyBanner()
            Spacer(Modifier.height(16.dp))
            // Scan, pick and disconnect go straight to the view model; the section only chooses
            // which control to show for the current link state.
            ConnectionSection(
                state = state,
                chargerName = connectedName,
                chargers = discovered,
                onConnect = vm::startScan,
                onPick = vm::connect,
                onDisconnect = vm::disconnect,
            )
            if (connected) {
                Spacer(Modifier.height(20.dp))
                // Arguments are positional: the profile list, the resolved profile, the detected
                // voltage used for the cell-count guess, the add-mode flag, then the select,
                // open-add, cancel-add and confirm-add callbacks.
                WheelSection(
                    profiles,
                    profile,
                    detectedVolts,
                    showAdd || profiles.isEmpty(),
                    { selectedId = it },
                    { showAdd = true },
                    { showAdd = false },
                    { name: String, volts: Int ->
                        selectedId = vm.addProfile(name, volts)?.id
                        showAdd = false
                    },
                )
                // The goal and live sections need a resolved profile, so with several profiles and
                // none selected they stay hidden.
                if (profile != null) {
                    Spacer(Modifier.height(20.dp))
                    // preflightAndPlan either refuses with a ChargeBlock, shown as an alert, or
                    // stores a ChargePlan that must be confirmed in the dialog below before
                    // anything starts.
                    ChargeModeSection(profile) { target: Float, mode: BatteryEnvelope.Mode ->
                        preflightAndPlan(profile, vm, voltageState, mismatchAlertState, pendingPlanState, target, mode)
                    }
                    Spacer(Modifier.height(20.dp))
                    // Stop is bound to the profile resolved in this composition.
                    LiveSection(voltage, outputCommanded) { vm.stop(profile) }
                }
            }
            Spacer(Modifier.height(24.dp))
        }
    }

    // Copied to a local val so the smart cast to non-null holds inside the dialog lambdas.
    val plan = pendingPlan
    // The dialog shows only while both a plan and a resolved profile exist. If the profile
    // resolves to null, the stored plan stays set, and the dialog reappears once a profile
    // resolves again.
    if (plan != null && profile != null) {
        AlertDialog(
            onDismissRequest = { pendingPlan = null },
            confirmButton = {
                TextButton(onClick = {
                    pendingPlan = null
                    // Last safety step, with the voltage read at click time: when the cell count
                    // or the reading does not fit the profile, the block alert opens instead of
                    // the start.
                    val block = ChargeFireGuard.preflightBlock(profile.cellCount, profile.name, voltage)
                    if (block != null) {
                        mismatchAlert = block
                    } else {
                        // Reached only when the click-time check passes; the plan built when the
                        // goal was tapped is passed to the view model unchanged.
                        vm.start(profile, plan)
                    }
                }) {
                    Text("Start")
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
                        profile.getEnvelopeLabel(),
                        plan.current,
                    ),
                    color = Palette.muted,
                    fontSize = 13.sp,
                )
            },
            containerColor = Palette.panel,
        )
    }

    // Local copy for the smart cast. Closing or dismissing only clears the block, and no charge
    // starts from this dialog.
    val block = mismatchAlert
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

/**
 * Three-dot menu for the header. The Configuration entry appears only when adopted is true. Each
 * entry closes the menu before running its callback.
 */
@Composable
private fun ChargeOverflowMenu(adopted: Boolean, onOpenCheck: () -> Unit, onOpenConfig: () -> Unit) {
    // The open flag is remembered here, so the menu starts closed each time the screen enters
    // composition.
    var open by remember { mutableStateOf(false) }
    Box {
        IconButton(onClick = { open = true }) {
            Icon(Icons.Filled.MoreVert, contentDescription = "More", Modifier.size(26.dp), tint = Palette.text)
        }
        DropdownMenu(expanded = open, onDismissRequest = { open = false }) {
            DropdownMenuItem(text = { Text("Check for update") },
                onClick = { open = false; onOpenCheck() })
            if (adopted) {
                DropdownMenuItem(text = { Text("Configuration") },
                    onClick = { open = false; onOpenConfig() })
            }
        }
    }
}

/**
 * Back button, title and an optional trailing slot in one row. The title's weight takes the free
 * width, which pushes the trailing content to the far end.
 */
@Composable
private fun ChargeHeader(
    title: String,
    onClick: () -> Unit,
    trailing: @Composable () -> Unit = {},
) {
    Row(
        modifier = Modifier.padding(start = 4.dp, top = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        IconButton(onClick = onClick) {
            Icon(Icons.Filled.ArrowBack, contentDescription = "Back", Modifier.size(26.dp), tint = Palette.text)
        }
        Text(title, Modifier.weight(1f), color = Palette.text, fontSize = 20.sp,
            fontWeight = FontWeight.Bold)
        trailing()
    }
}

/**
 * Fixed notice drawn as a rounded panel. Clip comes before background so the panel's corners are
 * rounded, and the padding applied last keeps the text off the panel's edges.
 */
@Composable
private fun SafetyBanner() {
    val text = stringResource(R.string.charge_banner)
    Text(
        text = text,
        color = Palette.muted,
        fontSize = 13.sp,
        modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp))
            .background(Palette.panel).padding(14.dp),
    )
}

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
        // IDLE and UNAVAILABLE fall to the scan button. While scanning or connecting only a
        // spinner shows, so no second scan can be started from this row.
        when {
            connected -> OutlinedButton(onClick = onDisconnect) {
                Text(stringResource(R.string.charge_disconnect))
            }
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
    // The list stays visible in every state but CONNECTED, including while scanning and
    // connecting.
    if (!connected) {
        Spacer(Modifier.height(10.dp))
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            for (charger in chargers) {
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
                    // Signal strength is formatted by the charge_rssi resource from the charger's
                    // rssi value.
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
 * Maps each LinkState to its status string. The when has no else branch, so adding a LinkState
 * value stops this from compiling until the new value gets a string. When connected without a
 * known name, the fallback string stands in for the name.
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

/** Popup to register a wheel by name + rated pack voltage. */
@Composable
private fun AddProfileDialog(
    initialVolts: Int,
    onDismiss: () -> Unit,
    onConfirm: (String, Int) -> Unit,
) {
    // Both fields are remembered, so they keep their text across recompositions; they start empty
    // and at initialVolts.
    var name by remember { mutableStateOf("") }
    var volts by remember { mutableStateOf(initialVolts.toString()) }
    // Confirm sends the name as typed and the volts text parsed as an Int. Text that is not an
    // integer, such as "84V" or an empty field, falls back to initialVolts, so confirm always
    // sends a number.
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
                // The numeric keyboard is only a hint and the field still accepts any text, which
                // is why confirm parses with a fallback.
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
 * Card with a title and a 10dp gap above its content. The background is given the rounded shape
 * directly.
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

/**
 * Shows the wheel choice in one of three layouts: add rows while addingWheel is true, a selectable
 * list for more than one profile, or a single name row when profile is set. The add link at the
 * bottom is shown in every layout except add mode.
 */
@Composable
private fun WheelSection(
    list: List<WheelChargeProfile>,
    profile: WheelChargeProfile?,
    pendingValue: Double?,
    addingWheel: Boolean,
    onSelect: (String) -> Unit,
    onAddWheel: () -> Unit,
    onAddRow: () -> Unit,
    onRowChange: (String, Int) -> Unit,
) {
    SectionLabel(stringResource(R.string.charge_sec_which_wheel))
    if (addingWheel) {
        // While adding a wheel only the add rows are shown.
        AddWheelRows(pendingValue, list.isNotEmpty(), onAddRow, onRowChange)
        // Returning here also skips the add-wheel link below.
        return
    }
    when {
        // Rows are highlighted by comparing ids. When several profiles exist and none is selected,
        // profile is null and no row is highlighted.
        list.size > 1 -> {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                list.forEach { w ->
                    val sel = w.id == profile?.id
                    Row(
                        modifier = Modifier.fillMaxWidth()
                            .clip(RoundedCornerShape(12.dp))
                            .background(if (sel) Palette.panel else Color.Transparent)
                            .clickable { onSelect(w.id) }
                            .padding(14.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Text(
                            "${w.name} · ${w.cellCount}S",
                            color = Palette.text,
                            fontSize = 15.sp,
                            fontWeight = if (sel) FontWeight.Bold else FontWeight.Normal,
                            modifier = Modifier.weight(1f),
                        )
                        Text(w.getEnvelopeLabel(), color = Palette.muted, fontSize = 12.sp)
                    }
                }
            }
        }
        // As called from ChargeScreen, this branch is reached with exactly one profile, which the
        // caller's singleOrNull fallback always resolves.
        profile != null -> {
            Row(modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
                Text(profile.name, color = Palette.text, fontSize = 15.sp, fontWeight = FontWeight.SemiBold, modifier = Modifier.weight(1f))
                Text(profile.getEnvelopeLabel(), color = Palette.muted, fontSize = 13.sp)
            }
        }
    }
    Spacer(Modifier.height(8.dp))
    // The link only reports the tap through onAddWheel. The caller's showAdd flag then switches
    // this section to the add rows.
    Text(
        stringResource(R.string.charge_add_wheel),
        color = LocalReloAccent.current.accent,
        fontSize = 14.sp,
        fontWeight = FontWeight.SemiBold,
        modifier = Modifier.clickable { onAddWheel() },
    )
}

/**
 * Inline form for a new wheel, with a name field, a cell-count stepper showing the resulting
 * maximum voltage, an optional hint from the detected voltage, and continue and cancel buttons.
 * Continue passes the name and cell count to onConfirm.
 */
@Composable
private fun AddWheelRows(
    naiVoltage: Double?,
    allowCancel: Boolean,
    onDismiss: () -> Unit,
    onConfirm: (String, Int) -> Unit,
) {
    val accent = LocalReloAccent.current.accent
    // Holds the wheel name typed in the first field.
    var richtungstext by remember { mutableStateOf("") }
    // Default: guess from the nominal voltage; fall back to 32S.
    var zellenzahl by remember {
        // remember has no key, so the guess is taken once, when the rows appear. A detected
        // voltage that arrives later changes the hint below but not the count. A reading of 10.0
        // or less, or no reading, starts the count at 32.
        mutableStateOf(
            if (naiVoltage != null && naiVoltage > 10.0) {
                BatteryEnvelope.suggestedCellCountFromNominalVoltage(naiVoltage.toFloat())
            } else {
                32
            },
        )
    }

    OutlinedTextField(
        value = richtungstext,
        onValueChange = { richtungstext = it },
        modifier = Modifier.fillMaxWidth(),
        label = { Text(stringResource(R.string.charge_wheel_name_label)) },
        singleLine = true,
    )
    Spacer(Modifier.height(10.dp))

    // Cell count with stepper, limited to 1..60
    Row(
        Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The label shows the cell count and BatteryEnvelope(zellenzahl).maxVoltage, recomputed
        // whenever the count changes.
        Text(
            text = stringResource(
                R.string.charge_envelope_label,
                zellenzahl,
                BatteryEnvelope(zellenzahl).maxVoltage,
            ),
            modifier = Modifier.weight(1f),
            color = Palette.text,
            fontSize = 15.sp,
        )
        Stepper(
            { if (zellenzahl > 1) zellenzahl -= 1 },
            { if (zellenzahl < 60) zellenzahl += 1 },
        )
    }

    // Uses the same 10.0 V threshold as the initial guess. The hint always reflects the current
    // reading, even after the user has stepped the count elsewhere.
    if (naiVoltage != null && naiVoltage > 10.0) {
        val suggested = BatteryEnvelope.suggestedCellCountFromNominalVoltage(naiVoltage.toFloat())
        Spacer(Modifier.height(6.dp))
        Text(
            text = stringResource(R.string.charge_cells_hint, naiVoltage, suggested),
            color = Palette.muted,
            fontSize = 12.sp,
        )
    }

    Spacer(Modifier.height(12.dp))

    Row(
        Modifier,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Enabled only when the trimmed name is non-empty, so a name of only spaces cannot be
        // saved. The name is still passed on untrimmed.
        Button(
            onClick = { onConfirm(richtungstext, zellenzahl) },
            enabled = richtungstext.trim().isNotEmpty(),
            colors = ButtonDefaults.buttonColors(
                containerColor = accent,
                contentColor = Palette.bg,
            ),
        ) { Text(stringResource(R.string.scan_continue)) }
        // allowCancel is false when no wheels exist, and then no cancel button is drawn.
        if (allowCancel) {
            Spacer(Modifier.weight(1f))
            TextButton(onClick = onDismiss) { Text(stringResource(R.string.dialog_cancel)) }
        }
    }
}

/**
 * Two buttons that only report down and up taps; any bounds are enforced by the callers' lambdas.
 */
@Composable
private fun Stepper(onStepDown: () -> Unit, onStepUp: () -> Unit) {
    Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        OutlinedButton(onClick = onStepDown) { Text("−") }
        OutlinedButton(onClick = onStepUp) { Text("+") }
    }
}

/**
 * Offers three preset goals from the profile's envelope and a custom slider. Every choice calls
 * onModeSelected with a target voltage and the matching mode, and nothing starts from this section
 * itself.
 */
@Composable
private fun ChargeModeSection(
    profile: WheelChargeProfile,
    onModeSelected: (voltage: Float, mode: BatteryEnvelope.Mode) -> Unit,
) {
    val env = profile.envelope
    SectionLabel(stringResource(R.string.charge_sec_goal))
    // Each preset computes targetVoltage twice, once for display and once on tap, with the same
    // env and mode, so the tapped value matches the one shown.
    ModeButton(
        label = stringResource(R.string.charge_goal_daily),
        sub = stringResource(R.string.charge_goal_daily_sub),
        volts = env.targetVoltage(BatteryEnvelope.Mode.Daily),
        onClick = { onModeSelected(env.targetVoltage(BatteryEnvelope.Mode.Daily), BatteryEnvelope.Mode.Daily) },
    )
    ModeButton(
        label = stringResource(R.string.charge_goal_trip),
        sub = stringResource(R.string.charge_goal_trip_sub),
        volts = env.targetVoltage(BatteryEnvelope.Mode.Trip),
        onClick = { onModeSelected(env.targetVoltage(BatteryEnvelope.Mode.Trip), BatteryEnvelope.Mode.Trip) },
    )
    ModeButton(
        label = stringResource(R.string.charge_goal_storage),
        sub = stringResource(R.string.charge_goal_storage_sub),
        volts = env.targetVoltage(BatteryEnvelope.Mode.Storage),
        onClick = { onModeSelected(env.targetVoltage(BatteryEnvelope.Mode.Storage), BatteryEnvelope.Mode.Storage) },
    )
    // The custom target starts at the daily voltage and resets whenever the profile changes.
    var customVoltage by remember(profile.id) { mutableStateOf(env.dailyVoltage) }
    Spacer(Modifier.height(12.dp))
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Text(
            stringResource(R.string.charge_custom),
            color = Palette.text,
            fontSize = 15.sp,
            fontWeight = FontWeight.SemiBold,
            modifier = Modifier.weight(1f),
        )
        // The readout shows env.clamp applied to the slider value, formatted with one decimal.
        Text(
            text = "%.1f V".format(env.clamp(customVoltage)),
            color = Palette.text,
            fontSize = 15.sp,
            fontFamily = FontFamily.Monospace,
        )
    }
    // The slider runs from the envelope's storage voltage to its max voltage, so the custom value
    // cannot be dragged outside those two.
    Slider(
        value = customVoltage,
        onValueChange = { customVoltage = it },
        valueRange = env.storageVoltage..env.maxVoltage,
    )
    Text(
        stringResource(R.string.charge_to_this),
        color = LocalReloAccent.current.accent,
        fontSize = 14.sp,
        fontWeight = FontWeight.SemiBold,
        modifier = Modifier.clickable {
            // The target passed on goes through env.clamp, while Mode.Custom carries the raw
            // slider value; both come from the same slider position.
            val v = env.clamp(customVoltage)
            onModeSelected(v, BatteryEnvelope.Mode.Custom(customVoltage))
        },
    )
}

/**
 * Tappable row with a label, a subtitle and a voltage. The bottom padding comes before clip and
 * clickable, so the 8dp gap between buttons lies outside the rounded, tappable area, while the
 * 14dp padding applied last sits inside it.
 */
@Composable
private fun ModeButton(label: String, sub: String, volts: Float, onClick: () -> Unit) {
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
        Column(modifier = Modifier.weight(1f)) {
            Text(label, color = Palette.text, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
            Text(sub, color = Palette.muted, fontSize = 12.sp)
        }
        Text(
            "%.1f V".format(volts),
            color = LocalReloAccent.current.accent,
            fontSize = 15.sp,
            fontFamily = FontFamily.Monospace
        )
    }
}

/**
 * Shows the live output voltage, or a dash when none is known. Below it comes either a stop button
 * while output is commanded or a hint to pick a goal.
 */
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
        Text(
            volts?.let { "%.1f V".format(it) } ?: "—",
            color = Palette.text,
            fontSize = 20.sp,
            fontWeight = FontWeight.Bold,
            fontFamily = FontFamily.Monospace
        )
    }
    Spacer(Modifier.height(10.dp))
    // charging is the commanded-output flag, so the stop button appears as soon as output is
    // commanded.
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

/**
 * Emits two siblings, the label and an 8dp spacer, straight into the caller's layout without
 * wrapping them. They stack as label-then-gap only when the caller is a column.
 */
@Composable
private fun SectionLabel(text: String) {
    Text(text, color = Palette.muted, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
    Spacer(Modifier.height(8.dp))
}

/**
 * Card shown for a detected charger: asks whether to charge from it, with a charge action
 * and a dismiss action.
 */
@Composable
fun ChargerDetectedCard(name: String, onCharge: () -> Unit, onDismiss: () -> Unit) {
    // Public and independent of any view model, so the caller decides what onCharge and onDismiss
    // do.
    val accent = LocalReloAccent.current.accent
    // The outer 16dp padding comes before clip and background, so it acts as a margin around the
    // card; the 20dp padding after them is inside it.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(16.dp)
            .clip(RoundedCornerShape(18.dp))
            .background(Palette.panel)
            .padding(20.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(
            stringResource(R.string.charge_detected_title),
            color = Palette.text, fontSize = 20.sp, fontWeight = FontWeight.Bold,
        )
        Spacer(Modifier.height(4.dp))
        Text(name, color = Palette.muted, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
        Spacer(Modifier.height(10.dp))
        Text(
            stringResource(R.string.charge_detected_body),
            color = Palette.muted, fontSize = 13.sp,
        )
        Spacer(Modifier.height(16.dp))
        Button(
            onClick = onCharge,
            modifier = Modifier.fillMaxWidth(),
            colors = ButtonDefaults.buttonColors(containerColor = accent, contentColor = Palette.bg),
        ) { Text(stringResource(R.string.charge_start)) }
        Spacer(Modifier.height(6.dp))
        TextButton(onClick = onDismiss) { Text(stringResource(R.string.error_dismiss)) }
    }
}

/**
 * Thin readers and writers over Compose state holders. preflightAndPlan uses readFloat, writeBlock
 * and writePlan to touch the screen's state from a plain function.
 */
private fun readString(state: MutableState<String>): String = state.value

private fun readPlan(state: MutableState<ChargePlan?>): ChargePlan? = state.value

private fun readBlock(state: MutableState<ChargeBlock?>): ChargeBlock? = state.value

private fun readFlag(state: MutableState<Boolean>): Boolean = state.value

private fun writeFlag(state: MutableState<Boolean>, next: Boolean) {
    state.value = next
}

private fun readFloat(state: State<Float?>): Float? = state.value

private fun writeBlock(state: MutableState<ChargeBlock?>, block: ChargeBlock) {
    state.value = block
}

private fun writePlan(state: MutableState<ChargePlan?>, plan: ChargePlan) {
    state.value = plan
}

/**
 * Run the fire-guard preflight, then build the session plan. A block from
 * [ChargeFireGuard.preflightBlock] is stored and no plan is made; otherwise the
 * session's plan for [mode] is stored.
 */
private fun preflightAndPlan(
    profile: WheelChargeProfile,
    viewModel: ChargerViewModel,
    phoneVoltage: State<Float?>,
    blockState: MutableState<ChargeBlock?>,
    planState: MutableState<ChargePlan?>,
    chargePct: Float,
    mode: BatteryEnvelope.Mode,
) {
    // The voltage is read from the State at call time, so each tap uses the latest reading. When a
    // block is written, return leaves at once and the plan state keeps whatever it held.
    ChargeFireGuard.preflightBlock(
        profile.cellCount,
        profile.name,
        readFloat(phoneVoltage),
    )
        ?.let { block ->
            writeBlock(blockState, block)
            return
        }
    // The session plan is requested only after the preflight has passed. Writing it opens the
    // confirmation dialog, where the same preflight runs again at Start.
    writePlan(planState, viewModel.session(profile).plan(mode))
}
