/*
 * Renders the lending feature as three screens chosen by one remembered route value: a hub, a
 * borrower flow and a lender flow. The borrower flow shows a QR request built from the signed-in
 * login and, after scanning a grant QR, gives it to the charger view model; the active grant then
 * comes back through that view model's grant flow. The lender flow connects to a charger, scans a
 * borrower's request QR, asks the view model for a grant and shows it as a QR. Both flows reach
 * the camera through one shared overlay that requests camera permission before scanning.
 */
package app.zaldavio.phone.ui

import androidx.activity.compose.BackHandler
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
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import app.zaldavio.core.KatasLendGrant
import app.zaldavio.core.KatasLendRequest
import app.zaldavio.phone.R
import app.zaldavio.phone.charger.ChargerViewModel
import app.zaldavio.phone.charger.QrCodeView
import app.zaldavio.phone.charger.QrScannerView
import app.zaldavio.phone.settings.AuthState
import app.zaldavio.phone.settings.SettingsViewModel
import app.zaldavio.phone.ui.theme.LocalReloAccent
import app.zaldavio.phone.ui.theme.Palette
import app.zaldavio.transport.KatasChargerSession

/**
 * kataS Lending: a hub that routes to the borrower flow (show a request QR, scan the grant)
 * or the lender flow (connect a charger, scan a request QR, show the minted grant).
 */
@Composable
internal fun KatasLendingScreen(chargerVm: ChargerViewModel, settingsVm: SettingsViewModel, onBack: () -> Unit) {
    // Held with plain remember, so the route lives only as long as this composable stays composed
    // and starts again at HUB when the screen is recreated.
    val route = remember { mutableStateOf(LendRoute.HUB) }
    // System back steps out in two levels: from a flow it returns to the hub, and only from the
    // hub does it leave the screen through onBack.
    BackHandler {
        if (route.value == LendRoute.HUB) onBack() else route.value = LendRoute.HUB
    }
    val auth by settingsVm.auth.collectAsStateWithLifecycle()
    // Signed-out users and signed-in users whose login is blank both get "rider", so the request
    // and grant builders always receive a non-blank name.
    val me = (auth as? AuthState.SignedIn)?.login?.takeIf { it.isNotBlank() } ?: "rider"
    when (route.value) {
        // The hub only switches the route; the flows get a callback that sets the route back to
        // HUB, and that callback also serves as their header back arrow.
        LendRoute.HUB -> LendHub(chargerVm, signedIn = auth is AuthState.SignedIn, onBorrow = { route.value = LendRoute.BORROW }, onLend = { route.value = LendRoute.LEND }, onBack = onBack)
        LendRoute.BORROW -> BorrowerFlow(chargerVm, me) { route.value = LendRoute.HUB }
        LendRoute.LEND -> LenderFlow(chargerVm, me) { route.value = LendRoute.HUB }
    }
}

@Composable
private fun LendHub(chargerVm: ChargerViewModel, signedIn: Boolean, onBorrow: () -> Unit, onLend: () -> Unit, onBack: () -> Unit) {
    // Read only to decide whether to show the adopt nudge below the lend card; the card stays
    // clickable even when the collection is empty.
    val adopted by chargerVm.adoption.adopted.collectAsStateWithLifecycle()
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()), Arrangement.Top, Alignment.Start) {
        LendHeader(androidx.compose.ui.res.stringResource(R.string.katas_lend), onBack)
        Column(Modifier.padding(horizontal = 20.dp), Arrangement.Top, Alignment.Start) {
            Text(androidx.compose.ui.res.stringResource(R.string.katas_lending_intro), color = Palette.muted, fontSize = 13.sp)
            if (!signedIn) {
                Spacer(Modifier.height(8.dp))
                Text(androidx.compose.ui.res.stringResource(R.string.katas_lend_signed_out_nudge), color = Palette.muted, fontSize = 12.sp)
            }
            Spacer(Modifier.height(20.dp))
            LendSectionLabel(androidx.compose.ui.res.stringResource(R.string.katas_lending_get_label))
            RowCardLocal(
                title = androidx.compose.ui.res.stringResource(R.string.katas_lending_get_title),
                sub = androidx.compose.ui.res.stringResource(R.string.katas_lending_get_sub),
                onClick = onBorrow,
            )
            Spacer(Modifier.height(20.dp))
            LendSectionLabel(androidx.compose.ui.res.stringResource(R.string.katas_lending_give_label))
            RowCardLocal(
                title = androidx.compose.ui.res.stringResource(R.string.katas_lending_give_title),
                sub = androidx.compose.ui.res.stringResource(R.string.katas_lending_give_sub),
                onClick = onLend,
            )
            // An empty adopted collection shows a hint under the lend card.
            if (adopted.isEmpty()) {
                Spacer(Modifier.height(6.dp))
                Text(androidx.compose.ui.res.stringResource(R.string.katas_lending_adopt_nudge), color = Palette.muted, fontSize = 12.sp)
            }
            Spacer(Modifier.height(20.dp))
            Text(androidx.compose.ui.res.stringResource(R.string.katas_lending_disclaimer), color = Palette.muted, fontSize = 12.sp)
            Spacer(Modifier.height(24.dp))
        }
    }
}

// ── Borrower flow ─────────────────────────────────────────────────────────────

@Composable
private fun BorrowerFlow(chargerVm: ChargerViewModel, me: String, onBack: () -> Unit) {
    // The grant shown here comes from the view model, not local state, so a borrow accepted
    // earlier still appears when this flow is opened again.
    val grant by chargerVm.borrowGrant.collectAsStateWithLifecycle()
    // Keyed on the login, so the same request object and QR are kept across recompositions and a
    // new one is created only when the name changes.
    val request = remember(me) { KatasLendRequest.create(me) }
    var scanning by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    val invalidMsg = androidx.compose.ui.res.stringResource(R.string.katas_lending_grant_invalid)
    val expiredMsg = androidx.compose.ui.res.stringResource(R.string.katas_lending_grant_expired)

    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()), Arrangement.Top, Alignment.Start) {
        LendHeader(androidx.compose.ui.res.stringResource(R.string.katas_lending_get_header), onBack)
        Column(Modifier.padding(horizontal = 20.dp), Arrangement.Top, Alignment.Start) {
            // Expiry is tested whenever this block recomposes, and an expired grant is handled
            // like no grant, so the request QR and Scan grant button come back.
            val g = grant?.takeUnless { it.isExpired() }
            if (g != null) {
                // Active grant: show it and let the borrower end the borrow.
                LendSectionLabel(androidx.compose.ui.res.stringResource(R.string.katas_lending_granted_label))
                Text(
                    androidx.compose.ui.res.stringResource(R.string.katas_lending_granted_body, g.charger, g.lender),
                    color = Palette.ok, fontSize = 15.sp, fontWeight = FontWeight.SemiBold,
                )
                Spacer(Modifier.height(8.dp))
                Text(androidx.compose.ui.res.stringResource(R.string.katas_lending_granted_note), color = Palette.muted, fontSize = 12.sp)
                Spacer(Modifier.height(14.dp))
                // Ending the borrow goes through the view model; the screen changes once the grant
                // flow it exposes no longer holds an unexpired grant.
                OutlinedButton(onClick = { chargerVm.endBorrow() }, colors = ButtonDefaults.outlinedButtonColors(contentColor = Palette.crit)) { Text("Stop refill") }
            } else {
                Text(androidx.compose.ui.res.stringResource(R.string.katas_lending_show_request_hint), color = Palette.muted, fontSize = 14.sp)
                Spacer(Modifier.height(14.dp))
                // If json() returns null, QrCodeView receives an empty string.
                Box(Modifier.fillMaxWidth(), Alignment.Center) {
                    // The lender scans this request to mint a grant.
                    QrCodeView(request.json() ?: "")
                }
                Spacer(Modifier.height(8.dp))
                Text(
                    androidx.compose.ui.res.stringResource(R.string.katas_lending_you_label, request.borrower),
                    modifier = Modifier.fillMaxWidth(), color = Palette.muted, fontSize = 12.sp,
                    textAlign = TextAlign.Center,
                )
                Spacer(Modifier.height(20.dp))
                // Clearing the old error before opening the scanner keeps a stale message from
                // showing next to the new result.
                Button(
                    onClick = { error = null; scanning = true },
                    colors = ButtonDefaults.buttonColors(containerColor = LocalReloAccent.current.accent, contentColor = Palette.bg),
                ) { Text("Scan grant") }
                // Holds the message from the last scan: invalid text for unparseable input,
                // expired text when the view model rejects the grant.
                error?.let { Spacer(Modifier.height(8.dp)); Text(it, color = Palette.warn, fontSize = 12.sp) }
            }
            Spacer(Modifier.height(24.dp))
        }
    }
    if (scanning) {
        // The overlay is drawn after the Column, so it covers the whole flow while scanning is
        // true.
        ScanOverlay(
            prompt = androidx.compose.ui.res.stringResource(R.string.katas_lending_scan_grant_prompt),
            onBack = { scanning = false },
            onResult = { raw ->
                scanning = false
                val g = KatasLendGrant.fromJson(raw)
                if (g == null) error = invalidMsg else if (!chargerVm.acceptBorrow(g)) error = expiredMsg else error = null
            },
        )
    }
}

// ── Lender flow ──────────────────────────────────────────────────────────────

@Composable
private fun LenderFlow(chargerVm: ChargerViewModel, me: String, onBack: () -> Unit) {
    // Link state, connected name and discovered devices all come from the same view model, so this
    // panel follows the charger session without holding its own copy.
    val linkState by chargerVm.state.collectAsStateWithLifecycle()
    val connName by chargerVm.connectedName.collectAsStateWithLifecycle()
    val discovered by chargerVm.discovered.collectAsStateWithLifecycle()
    val accent = LocalReloAccent.current.accent
    // Only CONNECTED counts as connected; SCANNING, CONNECTING and any other state leave the
    // request scanner disabled.
    val connected = linkState == KatasChargerSession.LinkState.CONNECTED
    // The minted grant is local to this composable and is lost when the lender leaves the flow;
    // the view model is not asked to keep it.
    var grant by remember { mutableStateOf<KatasLendGrant?>(null) }
    var scanPrompt by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    val invalidMsg = androidx.compose.ui.res.stringResource(R.string.katas_lending_request_invalid)
    val retryMsg = androidx.compose.ui.res.stringResource(R.string.katas_lending_not_connected_retry)

    // Runs when the lender flow leaves composition.
    DisposableEffect(Unit) { onDispose { chargerVm.playReadyTone() } }

    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()), Arrangement.Top, Alignment.Start) {
        LendHeader(androidx.compose.ui.res.stringResource(R.string.katas_lending_give_header), onBack)
        Column(Modifier.padding(horizontal = 20.dp), Arrangement.Top, Alignment.Start) {
            // ── connect to your charger ──
            LendSectionLabel(androidx.compose.ui.res.stringResource(R.string.katas_lending_your_charger_label))
            Row(Modifier.fillMaxWidth(), Arrangement.Start, Alignment.CenterVertically) {
                Text(
                    if (connected) androidx.compose.ui.res.stringResource(R.string.katas_connected, connName ?: androidx.compose.ui.res.stringResource(R.string.charge_charger_fallback))
                    else androidx.compose.ui.res.stringResource(R.string.katas_check_not_connected),
                    modifier = Modifier.weight(1f), color = Palette.muted, fontSize = 14.sp,
                )
                // One slot shows three things: Disconnect when connected, Scan when idle, and a
                // spinner while a scan or connect is in progress, so a second scan cannot start
                // during either.
                if (connected) {
                    OutlinedButton(onClick = { chargerVm.disconnect() }) { Text("Disconnect") }
                } else if (linkState != KatasChargerSession.LinkState.SCANNING && linkState != KatasChargerSession.LinkState.CONNECTING) {
                    Button(onClick = { chargerVm.startScan() }, colors = ButtonDefaults.buttonColors(containerColor = accent, contentColor = Palette.bg)) { Text("Scan") }
                } else {
                    CircularProgressIndicator(modifier = Modifier.size(18.dp), strokeWidth = 2.dp)
                }
            }
            if (!connected) {
                Spacer(Modifier.height(10.dp))
                // Discovered chargers; tapping a row connects to it.
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Tapping a row hands the device to connect(); the list appears only while
                    // disconnected and, when empty, shows no rows.
                    discovered.forEach { d ->
                        Row(
                            Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(Palette.panel)
                                .clickable { chargerVm.connect(d) }
                                .padding(14.dp),
                            verticalAlignment = Alignment.Top,
                        ) {
                            Text(d.name, color = Palette.text, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
                        }
                    }
                }
                Spacer(Modifier.height(8.dp))
                Text(androidx.compose.ui.res.stringResource(R.string.katas_lending_connect_note), color = Palette.muted, fontSize = 12.sp)
            }
            Spacer(Modifier.height(20.dp))
            // ── scan a borrower's request → mint a grant ──
            val g = grant
            // With no grant the lender sees the Scan request button; once a grant exists the
            // button is replaced by the grant QR until End clears it.
            if (g == null) {
                Button(
                    onClick = { error = null; scanPrompt = true },
                    enabled = connected,
                    colors = ButtonDefaults.buttonColors(containerColor = accent, contentColor = Palette.bg),
                ) { Text("Scan request") }
                error?.let { Spacer(Modifier.height(8.dp)); Text(it, color = Palette.warn, fontSize = 12.sp) }
            } else {
                LendSectionLabel(androidx.compose.ui.res.stringResource(R.string.katas_lending_ready_label))
                Text(androidx.compose.ui.res.stringResource(R.string.katas_lending_have_scan, g.borrower), color = Palette.muted, fontSize = 14.sp)
                Spacer(Modifier.height(12.dp))
                Box(Modifier.fillMaxWidth(), Alignment.Center) {
                    // If json() returns null, QrCodeView receives an empty string.
                    QrCodeView(g.json() ?: "")
                }
                Spacer(Modifier.height(10.dp))
                // Puts the grant's minV value into the displayed note.
                Text(
                    androidx.compose.ui.res.stringResource(R.string.katas_lending_safe_idle_note, g.minV),
                    color = Palette.ok, fontSize = 12.sp,
                )
                Spacer(Modifier.height(12.dp))
                // End only clears the local grant, which returns this block to the Scan request
                // button; nothing is sent to the view model.
                TextButton(onClick = { grant = null }) { Text("End") }
            }
            Spacer(Modifier.height(20.dp))
            Text(
                androidx.compose.ui.res.stringResource(R.string.katas_lending_confirm_note),
                color = Palette.muted, fontSize = 12.sp,
            )
            Spacer(Modifier.height(24.dp))
        }
    }
    if (scanPrompt) {
        // The result lambda reads connected from the latest composition, so a link that dropped
        // while the camera was open is caught here even though the button was enabled when tapped.
        ScanOverlay(
            prompt = androidx.compose.ui.res.stringResource(R.string.katas_lending_scan_request_prompt),
            onBack = { scanPrompt = false },
            onResult = { raw ->
                scanPrompt = false
                val req = KatasLendRequest.fromJson(raw)
                when {
                    // Parsing is checked before the connection, so a bad QR reports invalid even
                    // when the charger is also disconnected; only a parsed request with a live
                    // link reaches lendGrantFor.
                    req == null -> error = invalidMsg
                    // Not connected: ask the lender to reconnect and retry.
                    !connected -> error = retryMsg
                    else -> { grant = chargerVm.lendGrantFor(req, me); error = null }
                }
            },
        )
    }
}

// ── shared scan overlay (camera + back) ────────────────────────────────────

@Composable
private fun ScanOverlay(prompt: String, onBack: () -> Unit, onResult: (String) -> Unit) {
    // Shows the camera scanner full screen with the prompt and Cancel placed at the bottom over
    // it, and every decoded string goes unchanged to onResult.
    val ctx = androidx.compose.ui.platform.LocalContext.current
    var granted by remember {
        // Starts from the current permission, so a camera already allowed opens at once without a
        // dialog.
        mutableStateOf(androidx.core.content.ContextCompat.checkSelfPermission(ctx, android.Manifest.permission.CAMERA) == android.content.pm.PackageManager.PERMISSION_GRANTED)
    }
    val launcher = androidx.activity.compose.rememberLauncherForActivityResult(
        androidx.activity.result.contract.ActivityResultContracts.RequestPermission(),
    ) { granted = it }
    // Keyed on Unit, so the request runs once each time the overlay enters composition; after a
    // denial the text stays until the overlay is closed and opened again.
    androidx.compose.runtime.LaunchedEffect(Unit) { if (!granted) launcher.launch(android.Manifest.permission.CAMERA) }
    Box(Modifier.fillMaxSize().background(Color.Black), Alignment.BottomCenter) {
        // The scanner is drawn first, so the prompt and Cancel button below are layered on top of
        // the camera view.
        if (granted) QrScannerView(onResult, Modifier.fillMaxSize()) else Text(androidx.compose.ui.res.stringResource(R.string.katas_lending_camera_needed), Modifier.align(Alignment.Center).padding(24.dp), color = Palette.text, fontSize = 14.sp)
        Column(Modifier.padding(bottom = 40.dp), Arrangement.Top, Alignment.CenterHorizontally) {
            Text(
                prompt,
                modifier = Modifier.clip(RoundedCornerShape(20.dp)).background(Color.Black.copy(alpha = 0.55f))
                    .padding(horizontal = 14.dp, vertical = 8.dp),
                color = Color.White, fontSize = 14.sp,
            )
            Spacer(Modifier.height(12.dp))
            OutlinedButton(
                onClick = onBack,
                colors = ButtonDefaults.outlinedButtonColors(contentColor = Color.White),
            ) { Text("Cancel") }
        }
    }
}

// ── shared little bits ────────────────────────────────────────────────────

@Composable
private fun LendHeader(title: String, onBack: () -> Unit) {
    // Shared header with a text arrow; the caller's onBack decides whether that means hub or exit.
    Row(Modifier.padding(start = 4.dp, top = 8.dp), Arrangement.Start, Alignment.CenterVertically) {
        IconButton(onClick = onBack) { Text("←", color = Palette.text, fontSize = 20.sp) }
        Text(title, color = Palette.text, fontSize = 20.sp, fontWeight = FontWeight.Bold)
    }
}

/**
 * Emits a label and an 8dp spacer into the caller's column, so callers do not add their own gap
 * under it.
 */
@Composable
private fun LendSectionLabel(text: String) {
    Text(text, color = Palette.muted, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
    Spacer(Modifier.height(8.dp))
}

@Composable
private fun RowCardLocal(title: String, sub: String, onClick: () -> Unit) {
    // The bottom padding is applied before clip and clickable, so the 10dp gap between cards is
    // outside the card and not tappable, while the inner 16dp padding is part of the tap area.
    Column(
        Modifier.fillMaxWidth()
            .padding(bottom = 10.dp).clip(RoundedCornerShape(12.dp)).background(Palette.panel)
            .clickable { onClick() }.padding(16.dp),
        Arrangement.Top, Alignment.Start,
    ) {
        Text(title, color = Palette.text, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
        Text(sub, color = Palette.muted, fontSize = 12.sp)
    }
}
