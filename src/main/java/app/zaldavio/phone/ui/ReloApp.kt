/*
 * Hosts the app's navigation and the overlays that sit on top of it. Two saved values route
 * everything. When screen is non-null, it replaces the tab scaffold with a full-screen route. When
 * screen is null, tab picks which of the four Dest screens fills the scaffold. The quick sheets
 * are drawn after that choice, so they lie over whatever is shown. Charger state flows from
 * ChargerViewModel into the ride tab's cards, the detected card and the charge routes. An
 * alarm-reach probe on each start feeds a dismissible warning card.
 */
package app.zaldavio.phone.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleStartEffect
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.repeatOnLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import app.zaldavio.core.AlarmReach
import app.zaldavio.core.AlarmReachability
import app.zaldavio.phone.R
import app.zaldavio.phone.WheelSessionViewModel
import app.zaldavio.phone.charger.ChargerViewModel
import app.zaldavio.phone.settings.SettingsViewModel
import app.zaldavio.phone.tutorial.LocalTutorialCoordinator
import app.zaldavio.phone.ui.theme.LocalReloAccent
import app.zaldavio.phone.ui.theme.Palette
import app.zaldavio.phone.voice.VoiceViewModel
import app.zaldavio.transport.KatasChargerSession

/** Full-screen routes reached outside the tabs. */
private enum class AppScreen { LIGHTING, CHARGE, KATAS_CHECK, KATAS_CONFIG }

/**
 * The app past the walls: the four [Dest] tabs with a bottom bar, the lighting and charge
 * screens over them, the quick sheets, the charger cards and the alarm-reach warning.
 */
@Composable
fun ReloApp(vm: WheelSessionViewModel, settingsVm: SettingsViewModel, voiceVm: VoiceViewModel) {
    // viewModel() scopes the charger model to the nearest ViewModelStoreOwner, so the same
    // instance survives recomposition and configuration changes and is shared by every route
    // below.
    val chargerVm: ChargerViewModel = viewModel()
    // The charger scan behind "charger detected" and "nearby katas" runs while the app is visible.
    LifecycleStartEffect(chargerVm) {
        chargerVm.onForeground()
        // onStopOrDispose pairs each onForeground with one onBackground, both when the app stops
        // and when this composable leaves composition.
        onStopOrDispose { chargerVm.onBackground() }
    }

    // tab and screen use rememberSaveable, so the current route survives rotation and recreation;
    // the two sheet flags below use plain remember and come back closed.
    var tab by rememberSaveable { mutableStateOf(Dest.RIDE) }
    var screen by rememberSaveable { mutableStateOf<AppScreen?>(null) }
    var lightMenuOpen by remember { mutableStateOf(false) }
    var katasPanelOpen by remember { mutableStateOf(false) }

    val coordinator = LocalTutorialCoordinator.current
    // First-view tutorials that the tab screens don't request themselves.
    LaunchedEffect(tab) {
        // Runs on the first composition and on every tab change; RIDES and SETTINGS request
        // nothing here.
        when (tab) {
            Dest.RIDE -> coordinator.requestFirstView("ride")
            Dest.DEVICES -> coordinator.requestFirstView("devices")
            else -> Unit
        }
    }
    val watchReachable by vm.watchReachable.collectAsStateWithLifecycle()
    // Keyed on watchReachable, so the request fires each time the value turns true, including at
    // start if it already is; a false value does nothing.
    LaunchedEffect(watchReachable) {
        if (watchReachable) coordinator.requestFirstView("watch")
    }

    // Alarm reach, probed each time the app comes to the foreground and when alarms are toggled.
    val alarmsEnabled by vm.alarmsEnabled.collectAsStateWithLifecycle()
    var reach by remember { mutableStateOf<AlarmReach?>(null) }
    // Holds the one reach value the rider dismissed, so a later probe with a different value shows
    // the card again, for example dismissing TACTILE_ONLY and then probing SILENT. It is saveable
    // so a dismissal outlives rotation, while reach itself starts null again until the next probe.
    var dismissedReach by rememberSaveable { mutableStateOf<AlarmReach?>(null) }
    val lifecycleOwner = LocalLifecycleOwner.current
    // Toggling alarms restarts this effect and so re-probes at once; repeatOnLifecycle reruns the
    // probe each time the lifecycle reaches STARTED and cancels it when it drops below.
    LaunchedEffect(lifecycleOwner, alarmsEnabled) {
        lifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
            reach = vm.alarmReachProbed()
        }
    }
    // A card needs a probed reach for which AlarmReachability.shouldWarn holds with the current
    // alarm setting, and it stays hidden while that reach equals the dismissed one; null means no
    // card.
    val reachWarning = reach?.takeIf {
        AlarmReachability.shouldWarn(it, alarmsEnabled) && it != dismissedReach
    }

    val uiState by vm.ui.collectAsStateWithLifecycle()
    val chargerState by chargerVm.state.collectAsStateWithLifecycle()
    val chargerVoltage by chargerVm.voltage.collectAsStateWithLifecycle()
    val profiles by chargerVm.profileList.collectAsStateWithLifecycle()
    val detected by chargerVm.detected.collectAsStateWithLifecycle()
    val nearbyKatas by chargerVm.nearbyKatas.collectAsStateWithLifecycle()
    val chargerConnected = chargerState == KatasChargerSession.LinkState.CONNECTED
    // Quick views follow the first profile, as the quick panel does.
    val envelope = profiles.firstOrNull()?.envelope

    // Each full-screen branch registers its own BackHandler; the tab scaffold and its handler live
    // only in the null branch, so they leave composition while a route is shown.
    when (screen) {
        AppScreen.LIGHTING -> {
            BackHandler { screen = null }
            LightingScreen(vm, onClose = { screen = null })
        }
        AppScreen.CHARGE -> {
            BackHandler { screen = null }
            ChargeScreen(
                vm = chargerVm,
                detectedVolts = uiState.liveTelemetry?.voltage,
                onBack = { screen = null },
                onOpenCheck = { screen = AppScreen.KATAS_CHECK },
                onOpenConfig = { screen = AppScreen.KATAS_CONFIG },
            )
        }
        AppScreen.KATAS_CHECK -> {
            // Check and config return to the charge screen rather than to the tabs, while charge
            // and lighting return to the tabs.
            BackHandler { screen = AppScreen.CHARGE }
            val charging by chargerVm.charger.outputCommanded.collectAsStateWithLifecycle()
            val capture by chargerVm.captureState.collectAsStateWithLifecycle()
            // stringResource can only be called during composition, so the chooser title is
            // resolved here and captured by the share lambda.
            val chooserTitle = stringResource(R.string.katas_capture_share_chooser)
            KatasCheckScreen(
                connected = chargerConnected,
                charging = charging,
                voltage = chargerVoltage,
                envelope = envelope,
                capture = capture,
                onToggleCapture = chargerVm::toggleCapture,
                onMark = { chargerVm.markCapture() },
                onSendCapture = chargerVm::sendCapture,
                onShareCapture = { chargerVm.shareCapture(chooserTitle) },
                onBack = { screen = AppScreen.CHARGE },
            )
        }
        AppScreen.KATAS_CONFIG -> {
            BackHandler { screen = AppScreen.CHARGE }
            KatasConfigScreen(chargerVm, onBack = { screen = AppScreen.CHARGE })
        }
        null -> {
            // Off the ride tab, system back returns to it before leaving the app.
            BackHandler(enabled = tab != Dest.RIDE) { tab = Dest.RIDE }
            Scaffold(
                containerColor = Palette.bg,
                bottomBar = { TabBar(tab, onSelect = { tab = it }) },
            ) { padding ->
                Box(Modifier.fillMaxSize().padding(padding)) {
                    when (tab) {
                        // Each ride-tab button switches tab or opens a sheet, except Charge, which
                        // is passed null when no katas is nearby or linked; extraContent stacks
                        // the reach card above the katas card and skips each one whose value is
                        // null.
                        Dest.RIDE -> RideHudScreen(
                            vm = vm,
                            voiceVm = voiceVm,
                            onMenuClick = { tab = Dest.SETTINGS },
                            onRecordClick = { tab = Dest.RIDES },
                            onLightClick = { lightMenuOpen = true },
                            onStatusClick = { tab = Dest.DEVICES },
                            // The top bar's Charge button shows while a katas is near or linked.
                            onChargeClick = if (nearbyKatas != null || chargerConnected) {
                                { screen = AppScreen.CHARGE }
                            } else null,
                            extraContent = {
                                reachWarning?.let { r -> AlarmReachCard(r, onDismiss = { dismissedReach = r }) }
                                nearbyKatas?.let { katas ->
                                    HudChargeCard(
                                        name = katas.name,
                                        connected = chargerConnected,
                                        liveVoltage = chargerVoltage,
                                        envelope = envelope,
                                        onTap = { katasPanelOpen = true },
                                    )
                                }
                            },
                        )
                        // Keyed on Unit, so StopDeviceScanOnDispose is built once per visit to
                        // this tab, and its dispose, which calls vm.stopScan, runs when the tab
                        // changes or a full-screen route replaces the scaffold.
                        Dest.DEVICES -> {
                            // A scan started here stops when the tab is left.
                            DisposableEffect(Unit) { StopDeviceScanOnDispose(vm) }
                            DevicesScreen(vm)
                        }
                        Dest.RIDES -> RidesTab(vm)
                        Dest.SETTINGS -> SettingsTab(
                            vm = vm,
                            settingsVm = settingsVm,
                            voiceVm = voiceVm,
                            chargerVm = chargerVm,
                            onOpenCharge = { screen = AppScreen.CHARGE },
                            onOpenOther = { tab = Dest.DEVICES },
                        )
                    }
                    // Drawn after the tab content in the same Box, so the card sits over the
                    // bottom of every tab; it is never shown over the full-screen routes.
                    detected?.let { charger ->
                        Box(Modifier.align(Alignment.BottomCenter)) {
                            ChargerDetectedCard(
                                name = charger.name,
                                onCharge = {
                                    chargerVm.connect(charger)
                                    chargerVm.dismissDetected()
                                    screen = AppScreen.CHARGE
                                },
                                onDismiss = chargerVm::dismissDetected,
                            )
                        }
                    }
                }
            }
        }
    }

    // onOpenFull clears the sheet flag before setting screen, so the sheet is not left open over
    // the full route it opens.
    if (lightMenuOpen) {
        LightQuickMenu(
            vm = vm,
            onOpenFull = {
                lightMenuOpen = false
                screen = AppScreen.LIGHTING
            },
            onDismiss = { lightMenuOpen = false },
        )
    }
    if (katasPanelOpen) {
        KatasQuickPanel(
            chargerVm = chargerVm,
            onOpenFull = {
                katasPanelOpen = false
                screen = AppScreen.CHARGE
            },
            onDismiss = { katasPanelOpen = false },
        )
    }
}

/**
 * Draws one item per Dest entry in declaration order; the item equal to selected is tinted with
 * the current accent, and each label doubles as its icon's content description.
 */
@Composable
private fun TabBar(selected: Dest, onSelect: (Dest) -> Unit) {
    val accent = LocalReloAccent.current.accent
    NavigationBar(containerColor = Palette.panel) {
        Dest.entries.forEach { dest ->
            val label = stringResource(dest.label)
            NavigationBarItem(
                selected = dest == selected,
                onClick = { onSelect(dest) },
                icon = { Icon(dest.icon, contentDescription = label) },
                label = { Text(label) },
                colors = NavigationBarItemDefaults.colors(
                    selectedIconColor = accent,
                    selectedTextColor = accent,
                    indicatorColor = Palette.line,
                    unselectedIconColor = Palette.muted,
                    unselectedTextColor = Palette.muted,
                ),
            )
        }
    }
}

/** Warning that alarms can't reach the rider in full, for any reach short of FULL. */
@Composable
private fun AlarmReachCard(reach: AlarmReach, onDismiss: () -> Unit) {
    // The when is an expression, so it covers every AlarmReach value; FULL returns before anything
    // is drawn, leaving an empty slot.
    val (title, body) = when (reach) {
        AlarmReach.AUDIBLE_ONLY -> R.string.alarm_reach_audible_title to R.string.alarm_reach_audible_body
        AlarmReach.TACTILE_ONLY -> R.string.alarm_reach_tactile_title to R.string.alarm_reach_tactile_body
        AlarmReach.WRIST_ONLY -> R.string.alarm_reach_wrist_title to R.string.alarm_reach_wrist_body
        AlarmReach.SILENT -> R.string.alarm_reach_silent_title to R.string.alarm_reach_silent_body
        AlarmReach.FULL -> return
    }
    // The outer vertical padding comes before clip and so acts as a margin outside the rounded
    // panel, while the last padding spaces the text inside it.
    Column(
        Modifier
            .fillMaxWidth()
            .padding(vertical = 6.dp)
            .clip(RoundedCornerShape(16.dp))
            .background(Palette.panel)
            .padding(horizontal = 16.dp, vertical = 12.dp),
    ) {
        // Only SILENT uses the critical colour; the three partial reaches use the warning colour.
        Text(
            stringResource(title),
            color = if (reach == AlarmReach.SILENT) Palette.crit else Palette.warn,
            fontSize = 16.sp,
            fontWeight = FontWeight.Bold,
        )
        Spacer(Modifier.height(4.dp))
        Text(stringResource(body), color = Palette.muted, fontSize = 13.sp)
        // Dismiss only reports back, and the caller hides the card by recording this reach value
        // as dismissed.
        TextButton(onClick = onDismiss, modifier = Modifier.align(Alignment.End)) {
            Text(stringResource(R.string.error_dismiss))
        }
    }
}
