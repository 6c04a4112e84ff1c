/*
 * Keeps one process-wide ride session. It scans for hubs and wheels and holds at most one hub link
 * and one direct wheel link. Whenever a frame arrives or a timer ticks, refreshSource picks which
 * link's telemetry feeds the merged HUD state, the alarms, light automation and recording. Loops
 * started in init re-derive the source every 500 ms, relay state to the watch every 700 ms,
 * refresh heart rate every second and arbitrate hub against direct every 2 s. Recording passes
 * frames through a gate, a trace recorder and a summary builder, and endRideIfIdle finalizes and
 * stores the ride once both links are gone.
 */
package app.zaldavio.phone

import android.app.Application
import android.util.Log
import androidx.activity.result.contract.ActivityResultContract
import app.zaldavio.core.ActiveAlarm
import app.zaldavio.core.AlarmDeliveryRoute
import app.zaldavio.core.AlarmReach
import app.zaldavio.core.AlarmReachability
import app.zaldavio.core.AlarmSeverity
import app.zaldavio.core.BmsWheelAdoption
import app.zaldavio.core.DarknessResolution
import app.zaldavio.core.DirectLinkAction
import app.zaldavio.core.DiscoveryRanking
import app.zaldavio.core.DuskScheduleKind
import app.zaldavio.core.EffectConfig
import app.zaldavio.core.GpxEncoder
import app.zaldavio.core.HeartRateHub
import app.zaldavio.core.HeartRateSource
import app.zaldavio.core.InMotionFrameAssembler
import app.zaldavio.core.LampState
import app.zaldavio.core.LightAutomationEvaluator
import app.zaldavio.core.LightScenePreset
import app.zaldavio.core.LightingLink
import app.zaldavio.core.LightingMode
import app.zaldavio.core.LightingPrefs
import app.zaldavio.core.LinkDropDetector
import app.zaldavio.core.LinkStatus
import app.zaldavio.core.MotionState
import app.zaldavio.core.ParkedPromptGate
import app.zaldavio.core.Ride
import app.zaldavio.core.RideAlarmKind
import app.zaldavio.core.RideAlarmThresholds
import app.zaldavio.core.RidePrompt
import app.zaldavio.core.RideRecordingGate
import app.zaldavio.core.RideRecordingState
import app.zaldavio.core.RideSummaryBuilder
import app.zaldavio.core.RideTelemetryOrigin
import app.zaldavio.core.RideTrace
import app.zaldavio.core.RideTraceRecorder
import app.zaldavio.core.RigDiagnostics
import app.zaldavio.core.RigTelemetry
import app.zaldavio.core.SolarClock
import app.zaldavio.core.SpeedCalibration
import app.zaldavio.core.TurnState
import app.zaldavio.core.WatchControlCommand
import app.zaldavio.core.WatchMode
import app.zaldavio.core.WatchTelemetryPacket
import app.zaldavio.core.WheelBmsSession
import app.zaldavio.core.WheelBrand
import app.zaldavio.core.WheelCandidate
import app.zaldavio.core.WheelPackClass
import app.zaldavio.core.WheelSourceArbiter
import app.zaldavio.phone.alarm.RideAlarmController
import app.zaldavio.phone.calibration.SpeedCalibrationManager
import app.zaldavio.phone.charger.WheelChargeProfileStore
import app.zaldavio.phone.companion.WearControlReceiver
import app.zaldavio.phone.companion.WearStatusReceiver
import app.zaldavio.phone.companion.WearTelemetryRelay
import app.zaldavio.phone.health.HealthConnectRideWriter
import app.zaldavio.phone.health.HealthWritePrefs
import app.zaldavio.phone.health.WearHrReceiver
import app.zaldavio.phone.location.RideLocationSource
import app.zaldavio.phone.rides.AndroidRideStore
import app.zaldavio.phone.rides.RideWriteOutcome
import app.zaldavio.phone.service.RideRecordingService
import app.zaldavio.phone.session.DirectWheelSession
import app.zaldavio.phone.session.HubWheelSession
import app.zaldavio.phone.session.SessionCaps
import app.zaldavio.phone.session.WheelSession
import app.zaldavio.phone.settings.LightingStore
import app.zaldavio.phone.settings.ReloWatchSettings
import app.zaldavio.phone.settings.SettingsStore
import app.zaldavio.phone.ticker.SulyapTicker
import app.zaldavio.transport.BleScanner
import app.zaldavio.transport.DiscoveredDevice
import app.zaldavio.transport.GattState
import app.zaldavio.transport.HeartRateStrapSession
import java.time.Instant
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.merge
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

/** True while the GATT link is connected or ready. */
val GattState.isLinkUp: Boolean
    get() = this == GattState.CONNECTED || this == GattState.READY

/**
 * Process-wide owner of the ride state. Owns the hub and direct wheel sessions, merges them
 * into one HudUiState, manages recording, and exposes the control API used by the screens.
 */
class RideEngine private constructor(private val app: Application) {

    /**
     * The hub link, set only by attachHub or attachHubForTest and cleared by tearDownHub. Together
     * with directSession, it decides whether endRideIfIdle ends the ride and whether recomputeLink
     * reports NOT_PAIRED.
     */
    private var hubSession: WheelSession? = null
    /**
     * Dispatchers.Main.immediate runs every launched coroutine on the main thread, so the plain
     * var fields below are read and written there. SupervisorJob keeps a failing child from
     * cancelling the background loops.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private val scanner = BleScanner(app)
    /**
     * Scan results with one entry per address, ordered by upsert. Each new startScan empties the
     * list.
     */
    private val _devices = MutableStateFlow<List<DiscoveredDevice>>(emptyList())
    val devices: StateFlow<List<DiscoveredDevice>> = _devices.asStateFlow()

    /** Every discovered wheel; hubs are listed separately. */
    val wheelCandidates: StateFlow<List<DiscoveredDevice>> =
        _devices.map { list -> list.filter { !it.isHub } }.stateIn(scope, SharingStarted.Eagerly, emptyList())
    /**
     * True during a manual scan and also during autoReconnectOnLaunch. While it is true,
     * startDirectAutoConnect will not start.
     */
    private val _scanning = MutableStateFlow(false)
    val scanning: StateFlow<Boolean> = _scanning.asStateFlow()
    /**
     * Non-null from attach until that session's connect call returns, or until endRideIfIdle runs.
     * While set, recomputeLink counts the link as connecting and the auto-connect paths stay off.
     */
    private val _connectingAddress = MutableStateFlow<String?>(null)
    val connectingAddress: StateFlow<String?> = _connectingAddress.asStateFlow()

    /**
     * Merged HUD state. refreshSource and recomputeLink write it, and so do attach, connect,
     * disconnect and the two demo modes.
     */
    private val _ui = MutableStateFlow(HudUiState())
    val ui: StateFlow<HudUiState> = _ui.asStateFlow()

    /** Lighting settings, loaded once from the persisted snapshot. */
    private val lightingStore = LightingStore(app)
    /**
     * Read from the store once, when the engine is built. After that, mutatePrefs keeps this flow
     * and the store in step.
     */
    private val _lightingPrefs = MutableStateFlow(lightingStore.load())
    val lightingPrefs: StateFlow<LightingPrefs> = _lightingPrefs.asStateFlow()
    /**
     * Mirrors the hub session's lighting link while a hub is attached, and goes back to NONE in
     * tearDownHub. lightingCanPreview reads its effectTxnSupported flag.
     */
    private val _lighting = MutableStateFlow(LightingLink.NONE)
    val lighting: StateFlow<LightingLink> = _lighting.asStateFlow()

    // --- Heart rate: watch and BLE strap, merged in one hub via onHeartRate -------------------
    private val hrHub: HeartRateHub = HeartRateHub()
    /**
     * Both writers, onHeartRate and the 1 Hz tick in init, copy hrHub.currentBpm, so this flow
     * never holds a value the hub does not.
     */
    private val _hrBpm = MutableStateFlow<Int?>(null)
    /** Current best HR across sources, or null when all are silent. */
    val hrBpm: StateFlow<Int?> = _hrBpm.asStateFlow()
    private val healthWriter = HealthConnectRideWriter(app)
    private val healthPrefs = HealthWritePrefs(app)
    /**
     * Starts from the persisted preference. finalizeRide checks it before writing heart rate.
     */
    private val _healthWriteEnabled = MutableStateFlow(healthPrefs.enabled)
    val healthWriteEnabled: StateFlow<Boolean> = _healthWriteEnabled.asStateFlow()

    /**
     * finalizeRide writes to Health Connect only when this and healthWriteEnabled are both true.
     */
    val healthConnectAvailable: Boolean get() = healthWriter.available
    val healthPermissions: Set<String> get() = HealthConnectRideWriter.PERMISSIONS
    /**
     * The contract a screen launches to ask for the permissions in healthPermissions.
     */
    fun healthPermissionContract(): ActivityResultContract<Set<String>, Set<String>> =
        healthWriter.requestPermissionsContract()

    /**
     * Every watch heart-rate reading goes through onHeartRate tagged WATCH. The receiver is
     * registered in init.
     */
    private val wearHrReceiver = WearHrReceiver(app) { bpm -> onHeartRate(bpm, HeartRateSource.WATCH) }
    /**
     * The strap session runs on the engine scope, so cancelling that scope in resetForTest stops
     * it. Its readings reach onHeartRate tagged BLE_STRAP.
     */
    private val hrStrap: HeartRateStrapSession = HeartRateStrapSession(app, scope).also {
        it.onHeartRate = { bpm -> onHeartRate(bpm, HeartRateSource.BLE_STRAP) }
    }
    /**
     * Pass-throughs to the strap session, so screens never hold the session itself.
     */
    val hrStrapState: StateFlow<HeartRateStrapSession.LinkState> = hrStrap.state
    val hrStrapDiscovered: StateFlow<List<DiscoveredDevice>> = hrStrap.discovered
    val hrStrapConnectedName: StateFlow<String?> = hrStrap.connectedName
    val hasRememberedHrStrap: Boolean get() = hrStrap.hasRememberedStrap
    fun startHrStrapScan() { hrStrap.startScan() }
    fun stopHrStrapScan() { hrStrap.stopScan() }
    fun connectHrStrap(device: DiscoveredDevice) { hrStrap.connect(device) }
    fun disconnectHrStrap() { hrStrap.disconnect() }
    /**
     * Persists the preference first, then publishes it.
     */
    fun setHealthWriteEnabled(enabled: Boolean) { healthPrefs.enabled = enabled; _healthWriteEnabled.value = enabled }

    // --- Ride alarms --------------------------------------------------------------------------
    private val alarms = RideAlarmController(app, scope)
    /**
     * The alarm controller's own flows, exposed unchanged.
     */
    val activeAlarms: StateFlow<List<ActiveAlarm>> = alarms.active
    val alarmsEnabled: StateFlow<Boolean> = alarms.enabled
    val alarmThresholds: StateFlow<RideAlarmThresholds> = alarms.thresholds
    /**
     * Reach computed without contacting the watch. alarmReachProbed is the version that probes
     * first.
     */
    fun alarmReach(): AlarmReach = alarms.reach()

    /** Alarm reach with a live probe of the watch and its self-reported vibrator capability. */
    suspend fun alarmReachProbed(): AlarmReach =
        alarms.reach(
            AlarmReachability.wristAnswer(
                wearTelemetryRelay.probeReachable(),
                wearStatusReceiver.reportedCanBuzz.value,
            ),
        )

    /**
     * These setters delegate, so the controller owns persistence and the value behind
     * alarmsEnabled and alarmThresholds.
     */
    fun setAlarmsEnabled(on: Boolean) { alarms.setEnabled(on) }
    fun setAlarmThresholds(t: RideAlarmThresholds) { alarms.setThresholds(t) }

    /**
     * Watch↔phone ride channel. Relays telemetry to the watch and receives the watch's
     * control actions, routed into the same control path the phone UI uses.
     */
    private val wearTelemetryRelay = WearTelemetryRelay(app)
    /**
     * Each incoming watch command is handed to applyWatchControl, whose Boolean result tells the
     * receiver whether the command took effect.
     */
    private val wearControlReceiver = WearControlReceiver(app) { cmd -> applyWatchControl(cmd) }
    // The watch's self-reported status (mode, vibrator capability).
    private val wearStatusReceiver = WearStatusReceiver(app)

    // --- Relo watch -----------------------------------------------------------------------------
    private val reloSettings = ReloWatchSettings(app)
    /** The "keep riding?" prompt state machine, owned here so the watch can drive it too. */
    private val parkedPrompt = ParkedPromptGate()
    /**
     * Set to parkedPrompt.pending after every recorded frame. It is cleared by clearRidePrompt and
     * by endRideIfIdle, and each watch packet carries it.
     */
    private val _ridePrompt = MutableStateFlow<RidePrompt?>(null)
    /** The recording prompt currently armed; null when not prompting. */
    val ridePrompt: StateFlow<RidePrompt?> = _ridePrompt.asStateFlow()
    /**
     * Mirrors the persisted Relo mode. Every relay packet sends it as desiredMode.
     */
    private val _reloDesiredMode = MutableStateFlow(reloSettings.desiredMode)
    val reloDesiredMode: StateFlow<WatchMode> = _reloDesiredMode.asStateFlow()
    /** The Relo's last self-reported mode. */
    val reloReportedMode: StateFlow<WatchMode?> = wearStatusReceiver.reportedMode
    val watchReachable: StateFlow<Boolean> = wearTelemetryRelay.watchReachable
    /**
     * Mirrors the persisted setting. Changing it does not trigger a relay.
     */
    private val _reloMirrorsPhoneTheme = MutableStateFlow(reloSettings.mirrorsPhoneTheme)
    val reloMirrorsPhoneTheme: StateFlow<Boolean> = _reloMirrorsPhoneTheme.asStateFlow()
    /**
     * Persists and publishes before the immediate relay, so the packet built in relayToWatch
     * already carries the new mode.
     */
    fun setReloDesiredMode(mode: WatchMode) {
        reloSettings.desiredMode = mode
        _reloDesiredMode.value = mode
        // Push immediately too — the relay loop is the steady-state path.
        scope.launch { relayToWatch() }
    }
    /** Mirror the phone's theme onto the Relo. */
    fun setReloMirrorsPhoneTheme(on: Boolean) {
        // Persisted before it is published, so a reader of the flow never sees a value the store
        // lacks.
        reloSettings.mirrorsPhoneTheme = on
        _reloMirrorsPhoneTheme.value = on
    }

    /**
     * Copied from the hub session while one is attached. tearDownHub resets it to an empty
     * snapshot.
     */
    private val _rigDiagnostics = MutableStateFlow(RigDiagnostics())
    /** Diagnostics snapshot for the debug screen. */
    val rigDiagnostics: StateFlow<RigDiagnostics> = _rigDiagnostics.asStateFlow()

    /** Hub-scanned wheel candidates; empty when no hub. */
    private val _hubWheelCandidates = MutableStateFlow<List<WheelCandidate>>(emptyList())
    /**
     * Mirrors the hub session's candidate list. It is emptied in tearDownHub.
     */
    val hubWheelCandidates: StateFlow<List<WheelCandidate>> = _hubWheelCandidates.asStateFlow()
    /**
     * The wheel the hub reports as bound, mirrored from the session. It is nulled in tearDownHub.
     */
    private val _hubBoundWheel = MutableStateFlow<WheelCandidate?>(null)
    val hubBoundWheel: StateFlow<WheelCandidate?> = _hubBoundWheel.asStateFlow()

    /** Hub display brightness + capability, delegated to the hub session. */
    private val _displayBrightness = MutableStateFlow<Int?>(null)
    /**
     * Null until the hub reports a brightness. It is reset on hub teardown.
     */
    val displayBrightness: StateFlow<Int?> = _displayBrightness.asStateFlow()
    /**
     * Sampled from the session each time a brightness value arrives, so it can only change
     * together with displayBrightness.
     */
    private val _displayBrightnessSupported = MutableStateFlow(false)
    val displayBrightnessSupported: StateFlow<Boolean> = _displayBrightnessSupported.asStateFlow()
    /**
     * Does nothing when no hub is attached or when the hub session is not a HubWheelSession.
     */
    fun setDisplayBrightness(raw: Int) { (hubSession as? HubWheelSession)?.setDisplayBrightness(raw) }

    // --- Two links, one owner ---
    // [hubSession] is the optional hub link; [directSession] is the optional direct wheel link.
    // [refreshSource] picks which one feeds the ride.
    private val _directSession = MutableStateFlow<WheelSession?>(null)
    /** The direct-wheel link, or null. Written only via [setDirectSession]. */
    val directWheelSession: StateFlow<WheelSession?> = _directSession.asStateFlow()
    /**
     * Reads the flow, so directWheelSession and this getter can never disagree.
     */
    private val directSession: WheelSession? get() = _directSession.value
    private fun setDirectSession(value: WheelSession?) { _directSession.value = value }
    /**
     * Every coroutine bound to the hub link. tearDownHub cancels them all, and attachHub and
     * attach keep adding to this list.
     */
    private val hubJobs = mutableListOf<Job>()
    /**
     * Coroutines bound to the direct link, including the drop watcher. tearDownDirect cancels
     * them.
     */
    private val directJobs = mutableListOf<Job>()
    /**
     * Written only in refreshSource, and reset to NONE by endRideIfIdle. onFrame, attach and
     * controlTarget read it to decide which link counts as active.
     */
    private val _telemetryOrigin = MutableStateFlow(RideTelemetryOrigin.NONE)
    val telemetryOrigin: StateFlow<RideTelemetryOrigin> = _telemetryOrigin.asStateFlow()
    /** Whether the direct link was released in favour of the hub. */
    private val _yieldedToHub = MutableStateFlow(false)
    val yieldedToHub: StateFlow<Boolean> = _yieldedToHub.asStateFlow()

    /**
     * Taken from the DiscoveredDevice at attach time. refreshSource copies the pair for the chosen
     * link into the HUD.
     */
    private var hubName: String? = null
    private var hubAddress: String? = null
    /**
     * The direct link's name and address. startRecordingSideEffects uses directAddress only when
     * no hub address is set.
     */
    private var directName: String? = null
    private var directAddress: String? = null
    /** Last known hub and wheel. */
    private val lastDeviceStore = LastDeviceStore(app)
    /** Per-wheel-model charge profiles. */
    private val chargeProfiles = WheelChargeProfileStore.get(app)
    // Whether the user wants a direct wheel link (persisted). Read by the arbiter.
    private val _wheelDirectEnabled = MutableStateFlow(lastDeviceStore.wheelDirectEnabled)
    /**
     * Read by arbitrate as the first arbiter condition, and by startDirectAutoConnect before
     * attaching.
     */
    val wheelDirectEnabled: StateFlow<Boolean> = _wheelDirectEnabled.asStateFlow()
    /** Whether the hub refused the last "Forget wheel". */
    private val _forgetRefused = MutableStateFlow(false)
    /**
     * Exposes whether the hub refused the last forget request, so the UI can report it.
     */
    val forgetRefused: StateFlow<Boolean> = _forgetRefused.asStateFlow()

    /**
     * Only a HubWheelSession can scan for wheels. Without a hub this does nothing.
     */
    fun setWheelScan(start: Boolean) {
        hub()?.let { s -> scope.launch { s.setWheelScan(start) } }
    }

    /**
     * Sends the candidate to the hub on the engine scope. Without a hub it does nothing.
     */
    fun selectWheel(candidate: WheelCandidate) {
        hub()?.let { s -> scope.launch { s.selectWheel(candidate) } }
    }

    fun forgetWheel() {
        hub()?.let { s ->
            scope.launch {
                // Cleared before the request so an earlier refusal is not shown while it runs. It
                // then becomes true exactly when forgetWheel returns false.
                _forgetRefused.value = false
                _forgetRefused.value = !s.forgetWheel()
            }
        }
    }

    /**
     * Lets the UI dismiss the refusal notice.
     */
    fun clearForgetRefused() { _forgetRefused.value = false }

    /**
     * Null both when no hub is attached and when the hub session has another type, as with
     * attachHubForTest.
     */
    private fun hub(): HubWheelSession? = hubSession as? HubWheelSession

    // --- Connectivity settings ---
    /** Reconnect on app start — live mirror of the persisted pref. */
    private val _autoConnectEnabled = MutableStateFlow(lastDeviceStore.autoConnectEnabled)
    val autoConnectEnabled: StateFlow<Boolean> = _autoConnectEnabled.asStateFlow()
    /**
     * Persists the setting, then mirrors it. autoReconnectOnLaunch and startDirectAutoConnect read
     * the stored value, not this flow.
     */
    fun setAutoConnectEnabled(on: Boolean) { lastDeviceStore.autoConnectEnabled = on; _autoConnectEnabled.value = on }

    // --- Sulyap helmet HUD (off by default, not persisted) ---
    private val sulyap = SulyapTicker(app, scope) { _ui.value.liveTelemetry }
    private val _sulyapEnabled = MutableStateFlow(false)
    val sulyapEnabled: StateFlow<Boolean> = _sulyapEnabled.asStateFlow()
    /**
     * Repeating the current value returns early, so start and stop are never called twice in a
     * row. The value is not stored, so every new engine starts with the ticker off.
     */
    fun setSulyapEnabled(on: Boolean) {
        if (on == _sulyapEnabled.value) return
        _sulyapEnabled.value = on
        if (on) sulyap.start() else sulyap.stop()
    }

    /**
     * load returns the saved pair of address first and name second, as written by
     * lastDeviceStore.save in attach.
     */
    fun knownHubAddress(): String? = lastDeviceStore.load()?.first
    fun knownHubName(): String? = lastDeviceStore.load()?.second

    // --- Per-ride recording. Engine-owned so it spans every screen.
    private val rideStore = AndroidRideStore(app)
    // GPS capture + speed calibration.
    private val locationSource = RideLocationSource(app)
    private val settingsStore = SettingsStore(app)
    /**
     * The lambda reads the setting on every check, so turning calibration off in Settings takes
     * effect without rebuilding the manager.
     */
    private val speedCal = SpeedCalibrationManager(app) { settingsStore.speedCalibrationEnabled }
    /** Live speed-calibration state for the Settings UI. */
    val speedCalibration: StateFlow<SpeedCalibration?> get() = speedCal.active
    /**
     * Seeded with the stored auto-record setting. All recording transitions go through this gate,
     * and publishRecordingState copies its state into the flow below.
     */
    private val recordingGate = RideRecordingGate(settingsStore.autoRecordRides)
    private val _rideRecordingState = MutableStateFlow(
        RideRecordingState.IDLE,
    )
    val rideRecordingState: StateFlow<RideRecordingState> = _rideRecordingState.asStateFlow()
    private val _autoRecordRides = MutableStateFlow(
        settingsStore.autoRecordRides,
    )
    val autoRecordRides: StateFlow<Boolean> = _autoRecordRides.asStateFlow()
    /**
     * Set when the first kept frame starts a ride, or by seedMockRide. It is nulled on stop and in
     * endRideIfIdle.
     */
    private val _rideStartMillis = MutableStateFlow<Long?>(null)
    val rideStartMillis: StateFlow<Long?> = _rideStartMillis.asStateFlow()
    /**
     * The stored ride list, replaced each time refreshRides finishes loading on the IO dispatcher.
     */
    private val _rides = MutableStateFlow<List<Ride>>(emptyList())
    val rides: StateFlow<List<Ride>> = _rides.asStateFlow()
    /**
     * Makes sure beginRideIfNeeded starts the recording service only once per connected period.
     * endRideIfIdle clears it when it stops the service.
     */
    private var serviceStarted = false

    /**
     * rideStart, recorder and summaryBuilder are per-ride state. startRecordingSideEffects creates
     * the recorder, record sets the start and builder on the first kept frame, and finalizeRide
     * takes and nulls all three.
     */
    private var rideStart: Instant? = null
    private var recorder: RideTraceRecorder? = null
    private var summaryBuilder: RideSummaryBuilder? = null
    /**
     * Frame time of whichever link refreshSource last chose. recomputeLink compares it with the
     * 1.5 s freshness window.
     */
    private var lastFrameAt: Long = 0L
    private var lastHubFrameAt: Long = 0L       // last wheel telemetry from a hub frame
    /**
     * Zero while the hub is not connected. refreshSource sets it on the first tick that sees the
     * link up, and arbitrate uses it to time hub silence until a first frame arrives.
     */
    private var hubLinkUpAt: Long = 0L          // when the hub link first came up (this attach)
    private var lastDirectFrameAt: Long = 0L    // last wheel telemetry from the direct link
    /**
     * While this job is active, refreshSource and arbitrate return at once, so synthetic frames
     * are not overwritten or torn down.
     */
    private var mockJob: Job? = null
    private var scanJobHub: Job? = null
    private var scanJobWheel: Job? = null
    /**
     * Freezes the screenshot frame the same way. connect and disconnect clear it.
     */
    private var screenshotHold = false
    /**
     * Decided once in startRecordingSideEffects and reset when the ride goes idle. record reads it
     * on every kept frame.
     */
    private var correctRecordedSpeed: Boolean = false
    /**
     * True only after the hub acknowledged a non-zero cell count. assertPackClassToHub sends the
     * (0, 0) clear only while this is true.
     */
    private var packClassApplied = false
    /**
     * The wheel or hub address the BMS packs were last adopted for. adoptBmsWheel compares the
     * next address against it.
     */
    private var bmsWheelAddress: String? = null
    /**
     * Launch-time reconnect scan. startScan, connect and disconnect cancel it, and
     * startDirectAutoConnect will not run alongside it.
     */
    private var autoReconnectJob: Job? = null
    /**
     * The scan started by arbitrate to reconnect the direct wheel. startScan, connect, disconnect
     * and setWheelDirectEnabled(false) cancel it.
     */
    private var directAutoJob: Job? = null
    /**
     * Makes autoReconnectOnLaunch a one-shot for each engine, even if its preconditions fail the
     * first time.
     */
    private var autoReconnectStarted = false

    init {
        // These receivers are unregistered only in resetForTest.
        wearHrReceiver.register()
        wearControlReceiver.register()
        wearStatusReceiver.register()
        // Brings back a previously paired heart-rate strap as soon as the engine exists.
        hrStrap.reconnectRemembered()
        // Starts the first load so the ride list is filled before any screen asks for it.
        refreshRides()
        // Re-assert the pack class whenever the charge profiles change, and hand the list to the
        // direct session for its next connect.
        scope.launch {
            // Runs for the whole life of the engine. Each emission, including the first, re-checks
            // the hub's pack class.
            chargeProfiles.profiles.collect { profiles ->
                assertPackClassToHub()
                (directSession as? DirectWheelSession)?.setChargeProfilesForNextConnect(profiles)
            }
        }
        // GPS ground speed paired with the latest wheel speed feeds the speed calibration.
        locationSource.onGroundSpeed = { groundKmh, accuracy, timestamp ->
            val wheel = locationSource.recentWheelSpeedKmh
            if (wheel != null) speedCal.notePair(wheel, groundKmh, accuracy, timestamp)
        }
        // 1 Hz HR tick → refresh the merged value (evicts a stale reading).
        scope.launch {
            while (isActive) {
                // Ticking with the wall clock lets the hub drop a source that has gone quiet even
                // when no new reading arrives.
                hrHub.tick(System.currentTimeMillis())
                _hrBpm.value = hrHub.currentBpm.value
                delay(1000)
            }
        }
        // Frame freshness: re-derive the source and link between frames.
        scope.launch { while (isActive) { delay(FRESHNESS_TICK_MS); refreshSource() } }
        // Steady relay to the watch.
        scope.launch { while (isActive) { relayToWatch(); delay(RELAY_INTERVAL_MS) } }
        // Push each new alarm fire to the watch right away.
        scope.launch { alarms.lastFire.collect { fire -> if (fire != null) relayToWatch() } }
        // Hub↔direct arbitration.
        scope.launch { while (isActive) { delay(ARBITRATION_TICK_MS); arbitrate() } }
    }

    /**
     * Wall time is injected as its clock. It receives raw hub notifications or assembled direct
     * frames through onRawFrame, and either teardown resets it.
     */
    val bms: WheelBmsSession = WheelBmsSession().also { it.nowMillis = { System.currentTimeMillis() } }

    /**
     * When true, light, horn and turn controls are ignored and the pack class is not written. The
     * ridden address and speed calibration are skipped, and a stored ride gets the role
     * "passenger".
     */
    private val _isPassenger = MutableStateFlow(false)
    val isPassenger: StateFlow<Boolean> = _isPassenger.asStateFlow()
    /** When the rider last switched a light; light automation holds off for a while after it. */
    private var lastManualLightAt: Instant? = null
    /**
     * The last commanded headlight state. LampState.resolve weighs it against the wheel's own
     * report, and attach resets it to off.
     */
    private val _headlightOptimistic = MutableStateFlow(false)
    val headlightOptimistic: StateFlow<Boolean> = _headlightOptimistic.asStateFlow()
    /**
     * The same for the DRL, which setDrl sets and attach clears.
     */
    private val _drlOptimistic = MutableStateFlow(false)
    val drlOptimistic: StateFlow<Boolean> = _drlOptimistic.asStateFlow()

    /**
     * Loads on the IO dispatcher, then publishes back on the main thread through the scope.
     */
    fun refreshRides() {
        scope.launch { _rides.value = withContext(Dispatchers.IO) { rideStore.loadAll() } }
    }

    fun loadTrace(ride: Ride) = rideStore.loadTrace(ride)

    fun loadTrack(ride: Ride) = rideStore.loadTrack(ride)

    /**
     * Raw stored bytes under the "gpx" key, the same key writeRide saves through saveGpx.
     */
    fun loadGpxBytes(ride: Ride) = rideStore.rawData(ride, "gpx")

    /**
     * Deletes synchronously, then reloads the list on the scope.
     */
    fun deleteRide(ride: Ride) {
        rideStore.delete(ride)
        refreshRides()
    }

    /**
     * Builds one packet from the current HUD state, heart rate, last alarm fire, passenger flag,
     * prompt and thresholds. It is called every 700 ms, on every non-null alarm fire and on a Relo
     * mode change.
     */
    private suspend fun relayToWatch() {
        val state = _ui.value
        // Nothing is sent until the HUD has its first telemetry frame, whether the link is live or
        // not.
        val telemetry = state.telemetry ?: return
        val liveNow = state.link.isLiveNow
        val deviceName = state.deviceName
        val bpm = hrHub.currentBpm.value
        val hasDrl = state.caps.hasDrl
        val lastFire = alarms.lastFire.value
        val passenger = _isPassenger.value
        val prompt = _ridePrompt.value
        // Every threshold is read from the current value, so a settings change reaches the watch
        // within one relay interval.
        wearTelemetryRelay.send(
            WatchTelemetryPacket(
                telemetry,
                liveNow,
                deviceName,
                bpm,
                hasDrl,
                lastFire,
                passenger,
                desiredMode = _reloDesiredMode.value,
                pwmWarnPct = alarms.thresholds.value.pwmWarnPct,
                pwmCritPct = alarms.thresholds.value.pwmCritPct,
                overspeedKmh = alarms.thresholds.value.overspeedKmh,
                tempWarnC = alarms.thresholds.value.tempWarnC,
                tempCritC = alarms.thresholds.value.tempCritC,
                lowBatteryWarnPct = alarms.thresholds.value.lowBatteryWarnPct,
                lowBatteryCritPct = alarms.thresholds.value.lowBatteryCritPct,
                prompt = prompt,
            ),
        )
    }

    /**
     * Called by the watch receiver, the strap and the mock loop. Each reading is stamped with wall
     * time so the 1 Hz tick can later judge it stale.
     */
    fun onHeartRate(bpm: Int, source: HeartRateSource) {
        hrHub.update(bpm, source, System.currentTimeMillis())
        _hrBpm.value = hrHub.currentBpm.value
    }

    fun startScan() {
        // If a launch-time reconnect was scanning, its flag is cleared before the check below.
        // Otherwise the early return would keep that scan's flag and no manual scan would start.
        if (autoReconnectJob?.isActive == true) _scanning.value = false
        autoReconnectJob?.cancel()
        autoReconnectJob = null
        directAutoJob?.cancel()
        directAutoJob = null
        // A second call while already scanning keeps the running scans and the current results.
        if (_scanning.value) return
        _scanning.value = true
        _devices.value = emptyList()
        // Hub and wheel scans run as two separate jobs that both feed upsert.
        scanJobHub = scope.launch { scanner.scanHubs().collect { upsert(it) } }
        scanJobWheel = scope.launch { scanner.scanWheels().collect { upsert(it) } }
    }

    /**
     * Cancels only the manual scans. A running auto-reconnect job is left alone.
     */
    fun stopScan() {
        scanJobHub?.cancel()
        scanJobHub = null
        scanJobWheel?.cancel()
        scanJobWheel = null
        _scanning.value = false
    }

    /**
     * A device seen again replaces its older entry. DiscoveryRanking orders the list by a tier
     * built from "is a hub" and "is the known hub", then by RSSI, so the order can change on every
     * advertisement.
     */
    private fun upsert(device: DiscoveredDevice) {
        val known = knownHubAddress()
        _devices.value = DiscoveryRanking.rank(
            _devices.value.filter { it.address != device.address } + device,
            { DiscoveryRanking.tier(it.isHub, it.address == known) },
            { it.rssi },
        )
    }

    /**
     * Stops every automatic path, any scan and both demo modes before attaching, so nothing else
     * can attach a link or freeze the HUD in the meantime.
     */
    fun connect(device: DiscoveredDevice) {
        autoReconnectJob?.cancel()
        autoReconnectJob = null
        directAutoJob?.cancel()
        directAutoJob = null
        stopScan()
        mockJob?.cancel()
        mockJob = null
        screenshotHold = false
        _ui.value = _ui.value.copy(error = null)
        // A hub attaches alongside any direct link. Arbitration later decides whether the direct
        // link yields.
        if (device.isHub) {
            attachHub(device)
            return
        }
        // Turns on the persisted direct preference first, because arbitrate releases a direct link
        // when that flag is off.
        setWheelDirectEnabled(true)
        attachDirect(device)
    }

    /**
     * Only addresses present in the current scan results can be connected. Otherwise it returns
     * false without scanning.
     */
    fun connectByAddress(address: String): Boolean {
        val device = _devices.value.firstOrNull { it.address == address } ?: return false
        connect(device)
        return true
    }

    /**
     * Replaces any previous hub. The candidate and bound-wheel mirrors start before attach, and
     * the diagnostics, brightness and lighting mirrors after it, all tracked in hubJobs.
     */
    private fun attachHub(device: DiscoveredDevice) {
        tearDownHub()
        val session = HubWheelSession(app, scope)
        hubSession = session
        // Adopting the hub's address can make the BMS session forget packs stored for a different
        // wheel.
        adoptBmsWheel(device.address)
        session.onRawFrame = { notify -> bms.onRelayNotify(notify) }
        hubJobs += scope.launch { session.hubWheelCandidates.collect { _hubWheelCandidates.value = it } }
        hubJobs += scope.launch { session.hubBoundWheel.collect { _hubBoundWheel.value = it } }
        hubName = device.name
        hubAddress = device.address
        attach(session, device, hubJobs, true)
        hubJobs += scope.launch { session.diagnostics.collect { _rigDiagnostics.value = it } }
        hubJobs += scope.launch {
            session.displayBrightness.collect {
                _displayBrightness.value = it
                _displayBrightnessSupported.value = session.displayBrightnessSupported
            }
        }
        hubJobs += scope.launch { session.lighting.collect { _lighting.value = it } }
    }

    /**
     * Replaces any previous direct link. The session gets the charge profiles current at this
     * moment, and later changes reach it through the collector in init.
     */
    private fun attachDirect(device: DiscoveredDevice) {
        tearDownDirect()
        val session = DirectWheelSession(app, scope, chargeProfiles.profiles.value)
        setDirectSession(session)
        directName = device.name
        directAddress = device.address
        _yieldedToHub.value = false
        adoptBmsWheel(device.address)
        // BMS answers arrive in MTU-sized notifications; whole frames go to the BMS session.
        val frames = InMotionFrameAssembler()
        session.onRawFrame = { notify -> frames.ingest(notify).forEach(bms::onDirectFrame) }
        session.pollBms()
        attach(session, device, directJobs, false)
    }

    /**
     * Starts the recording service if needed and resets the optimistic lamps. It then collects
     * telemetry and connects in two jobs stored in the given list, so the matching teardown
     * cancels both.
     */
    private fun attach(s: WheelSession, device: DiscoveredDevice, jobs: MutableList<Job>, hub: Boolean) {
        beginRideIfNeeded()
        // A new wheel starts with no assumed light state.
        _headlightOptimistic.value = false
        _drlOptimistic.value = false
        _connectingAddress.value = device.address
        // The HUD switches to CONNECTING only when no link feeds telemetry, so a second link
        // connecting does not blank a live HUD.
        if (_telemetryOrigin.value == RideTelemetryOrigin.NONE) {
            _ui.value = _ui.value.copy(
                link = LinkStatus.CONNECTING,
                deviceName = device.name,
                address = device.address,
            )
        }
        // Every emission, null or not, goes to onFrame, which re-derives the source even when
        // there is no frame to record.
        jobs += scope.launch { s.telemetry.collect { onFrame(hub, it) } }
        // Connect, then remember the device (and assert the pack class on a hub). Cancelled with
        // the other jobs on teardown.
        jobs += scope.launch {
            val ok = s.connect(device.address, device.name)
            _connectingAddress.value = null
            // On failure the HUD shows an error naming the device and the source is re-derived.
            // The session is not torn down here.
            if (!ok) {
                _ui.value = _ui.value.copy(error = app.getString(R.string.device_connect_failed, device.name))
                refreshSource()
                return@launch
            }
            // The device is remembered only after a successful connect: hubs as the last hub,
            // wheels as the last wheel.
            if (hub) {
                lastDeviceStore.save(device.address, device.name)
            } else {
                lastDeviceStore.saveWheel(device.address, device.name)
                // Only the direct link watches for drops; its GATT state exists once connected. On a
                // drop the direct session is torn down, and the arbiter may reconnect it later.
                s.gattState?.let { gattState ->
                    val detector = LinkDropDetector()
                    // When the detector reports a drop, tearDownDirect disconnects the session and
                    // may end the ride if no hub remains.
                    jobs += scope.launch { gattState.collect { if (detector.observe(it.isLinkUp)) tearDownDirect() } }
                }
            }
            refreshSource()
            // The pack class goes to the hub only after a successful connect.
            if (hub) assertPackClassToHub()
        }
    }

    /** Writes the known wheel's pack class to the hub, or clears a previously applied one. */
    private fun assertPackClassToHub() {
        // Does nothing without a hub or in passenger mode. A blank saved wheel name counts as no
        // model, so the class resolves from charge profiles alone.
        val hub = hubSession
        if (hub == null || _isPassenger.value) return
        scope.launch {
            val model = lastDeviceStore.loadWheel()?.second?.takeIf { !it.isBlank() }
            val packClass = WheelPackClass.resolve(
                model,
                if (model != null) WheelBrand.guess(model) else null,
                chargeProfiles.profiles.value,
            )
            // No class known and none applied earlier means there is nothing to set or clear.
            if (packClass == null && !packClassApplied) return@launch
            val result = if (packClass != null) {
                hub.writePackClass(packClass.cellCount, packClass.wireSource)
            } else {
                // (0, 0) clears a class this engine applied earlier.
                hub.writePackClass(0, 0)
            }
            // Only a reply whose first value is above zero counts as applied. A null reply or a
            // zero cell count leaves this false, so a later unresolved model sends no clear.
            packClassApplied = result != null && result.first > 0
        }
    }

    /**
     * Cancels the automatic jobs and demo modes. It then wipes the remembered devices and turns
     * the direct preference off, so neither reconnect path finds a target, and tears down both
     * links and resets the HUD.
     */
    fun disconnect() {
        if (autoReconnectJob?.isActive == true) _scanning.value = false
        autoReconnectJob?.cancel()
        autoReconnectJob = null
        directAutoJob?.cancel()
        directAutoJob = null
        mockJob?.cancel()
        mockJob = null
        screenshotHold = false
        lastDeviceStore.clear()
        setWheelDirectEnabled(false)
        tearDownHub()
        tearDownDirect()
        alarms.clear()
        _ui.value = HudUiState()
    }

    /**
     * Runs once per engine. It gives up if any link exists, a connect is pending or auto-connect
     * is off.
     */
    fun autoReconnectOnLaunch() {
        if (autoReconnectStarted) return
        autoReconnectStarted = true
        if (hubSession != null || directSession != null || _connectingAddress.value != null ||
            !lastDeviceStore.autoConnectEnabled
        ) return
        // Tries first the address last noted as ridden under Kind.LUMPIO, which
        // startRecordingSideEffects uses for hub addresses, then the last saved hub.
        val addr = lastDeviceStore.lastRidden(LastDeviceStore.Kind.LUMPIO)
            ?: lastDeviceStore.load()?.first
            ?: return
        autoReconnectJob = scope.launch {
            _scanning.value = true
            // Takes the first device on either scan whose address matches, or null after 20 s.
            // Completing first ends both scans.
            val found = withTimeoutOrNull(AUTO_RECONNECT_TIMEOUT_MS) {
                merge(scanner.scanHubs(), scanner.scanWheels()).first { it.address == addr }
            }
            if (found != null) {
                // connect clears scanning through stopScan and cancels this job's own handle.
                connect(found)
            } else if (hubSession == null && directSession == null && _connectingAddress.value == null) {
                _scanning.value = false
            }
        }
    }

    /**
     * Stamps the arrival time only for real frames, then re-derives the source. A frame is
     * recorded and drives the lights only when its link is the active origin. For example, a hub
     * frame while DIRECT is active updates lastHubFrameAt but records nothing, so no ride counts
     * two links.
     */
    private fun onFrame(fromHub: Boolean, t: RigTelemetry?) {
        val now = System.currentTimeMillis()
        if (t != null) {
            if (fromHub) lastHubFrameAt = now else lastDirectFrameAt = now
        }
        refreshSource()
        val fromActiveOrigin =
            _telemetryOrigin.value == (if (fromHub) RideTelemetryOrigin.HUB else RideTelemetryOrigin.DIRECT)
        if (t != null && fromActiveOrigin) {
            record(t, now)
            automateLights(t, now)
        }
    }

    /** Runs the stored light-automation rules on a frame of the active link. */
    private fun automateLights(t: RigTelemetry, atMillis: Long) {
        // Reads the stored automation config on every frame.
        val config = settingsStore.lightAutomation
        // Off, the evaluator decides nothing: skip the location lookup on every frame.
        if (!config.enabled) return
        val now = Instant.ofEpochMilli(atMillis)
        // FIXED uses the configured window. SUN computes sunrise and sunset at the last known
        // location, and falls back to Unavailable when there is no location.
        val darkness = when (config.dusk.kind) {
            DuskScheduleKind.FIXED -> DarknessResolution.Fixed(config.dusk.windowStart, config.dusk.windowEnd)
            DuskScheduleKind.SUN -> locationSource.lastKnownLocation()
                ?.let { SolarClock.sunTimes(it.latitude, it.longitude, now) }
                ?.let { DarknessResolution.Sun(it.sunrise, it.sunset) } ?: DarknessResolution.Unavailable
        }
        val decision = LightAutomationEvaluator.evaluate(
            config, t.motionState, t.wheelCharging, t.battery, now, darkness,
            headlightKnown = LampState.resolve(t.headlightValid, t.headlightOn, _headlightOptimistic.value).on,
            drlKnown = LampState.resolve(t.drlValid, t.drlOn, _drlOptimistic.value).on,
            lastManualOverrideAt = lastManualLightAt,
            isMoving = t.displaySpeedKmh != 0.0,
            drlCapable = _ui.value.caps.hasDrl,
        )
        // manual = false leaves lastManualLightAt alone, so automation never restarts its own
        // hold-off.
        decision.headlight?.let { setHeadlight(it, manual = false) }
        decision.drl?.let { setDrl(it, manual = false) }
    }

    /** The one writer of the telemetry origin and the merged HUD state. */
    private fun refreshSource() {
        // Both demo modes own the HUD, so the live source is not re-derived while they run.
        if (screenshotHold) return
        if (mockJob?.isActive == true) return
        val now = System.currentTimeMillis()
        val hub = hubSession
        val direct = directSession
        // Keeps the hub timestamps at zero while the hub is down. arbitrate then sees hub silence
        // as unbounded.
        if (hubConnected()) {
            if (hubLinkUpAt == 0L) hubLinkUpAt = now
        } else {
            hubLinkUpAt = 0L
            lastHubFrameAt = 0L
        }
        val hubT = hub?.telemetry?.value
        val directT = direct?.telemetry?.value
        // A link is fresh when its last frame arrived under 1500 ms ago. For example, a frame 1200
        // ms old is fresh and one 1600 ms old is not.
        val hubFresh = hubT != null && now - lastHubFrameAt < FRESHNESS_WINDOW_MS
        val directFresh = directT != null && now - lastDirectFrameAt < FRESHNESS_WINDOW_MS
        // When neither link is fresh, the arbiter gets "has any value" instead. A hub last heard 3
        // s ago with no direct link is passed as (true, false), not (false, false).
        val origin = if (!hubFresh && !directFresh) {
            WheelSourceArbiter.origin(hubT != null, directT != null)
        } else {
            WheelSourceArbiter.origin(hubFresh, directFresh)
        }
        _telemetryOrigin.value = origin
        // With no origin, the HUD still follows the hub when one is attached, so its name and caps
        // show while it connects.
        val useHub = origin == RideTelemetryOrigin.HUB || (origin == RideTelemetryOrigin.NONE && hub != null)
        val active = if (useHub) hub else direct
        // lastFrameAt follows the chosen link, so recomputeLink judges freshness for the link
        // actually shown.
        lastFrameAt = if (useHub) lastHubFrameAt else lastDirectFrameAt
        _ui.value = _ui.value.copy(
            deviceName = if (useHub) hubName else directName,
            address = if (useHub) hubAddress else directAddress,
            brand = active?.brand ?: WheelBrand.UNKNOWN,
            telemetry = if (useHub) hubT else directT,
            caps = active?.caps ?: NO_CAPS,
        )
        // The link status is recomputed from the chosen session. Alarms then see the merged live
        // telemetry, not either raw link.
        recomputeLink(active)
        alarms.ingest(_ui.value.liveTelemetry)
    }

    /**
     * Installs a hub session without connecting, starting recording or mirroring anything but
     * lighting.
     */
    internal fun attachHubForTest(session: WheelSession, name: String, address: String) {
        hubSession = session
        hubName = name
        hubAddress = address
        hubJobs += scope.launch { session.lighting.collect { _lighting.value = it } }
    }

    /**
     * Installs a direct session together with the same drop watcher that attach sets up after a
     * real connect.
     */
    internal fun attachDirectForTest(session: WheelSession, name: String, address: String) {
        setDirectSession(session)
        directName = name
        directAddress = address
        session.gattState?.let { gattState ->
            val detector = LinkDropDetector()
            directJobs += scope.launch { gattState.collect { if (detector.observe(it.isLinkUp)) tearDownDirect() } }
        }
    }

    /**
     * Treats the frame as a hub frame.
     */
    internal fun ingestFrameForTest(t: RigTelemetry) { onFrame(true, t) }

    internal fun refreshForTest() { refreshSource() }

    /**
     * The same connected-or-ready test as GattState.isLinkUp, applied to the hub's GATT state.
     */
    private fun hubConnected(): Boolean {
        val state = hubSession?.gattState?.value
        return state == GattState.CONNECTED || state == GattState.READY
    }

    /** Decides whether the direct link should connect, hold or yield to the hub. */
    private fun arbitrate() {
        // Arbitration pauses in both demo modes, so a direct link is neither released nor
        // reconnected during a demo.
        if (screenshotHold) return
        if (mockJob?.isActive == true) return
        val now = System.currentTimeMillis()
        val hubConnected = hubConnected()
        val hubT = hubSession?.telemetry?.value
        val hubFresh = hubT != null && now - lastHubFrameAt < FRESHNESS_WINDOW_MS
        // Silence stays at Long.MAX_VALUE when the hub is down. Otherwise it is measured from the
        // last frame, or from link-up if no frame has come yet. Example: linked 5000 ms ago with
        // no frame gives 5000.
        var hubSilentMs = Long.MAX_VALUE
        if (hubConnected) {
            if (lastHubFrameAt > 0L) {
                hubSilentMs = now - lastHubFrameAt
            } else if (hubLinkUpAt > 0L) {
                hubSilentMs = now - hubLinkUpAt
            }
        }
        val action = WheelSourceArbiter.decide(
            WheelSourceArbiter.Conditions(
                _wheelDirectEnabled.value,
                directSession != null,
                hubFresh,
                hubConnected,
                hubConnected,
                hubSilentMs,
            ),
        )
        when (action) {
            // Release tears down the direct link but keeps the user's direct preference.
            // yieldedToHub records that preference, so a later CONNECT decision can bring the link
            // back.
            DirectLinkAction.RELEASE -> if (directSession != null) {
                val wasEnabled = _wheelDirectEnabled.value
                tearDownDirect()
                _yieldedToHub.value = wasEnabled
            }
            // CONNECT only starts a background scan. Its many preconditions can make it do
            // nothing.
            DirectLinkAction.CONNECT -> startDirectAutoConnect()
            DirectLinkAction.HOLD -> Unit
        }
    }

    /**
     * Refuses while any link, scan, pending connect or reconnect job exists, or when auto-connect
     * is off.
     */
    private fun startDirectAutoConnect() {
        if (directSession != null) return
        if (directAutoJob?.isActive == true) return
        if (_scanning.value || _connectingAddress.value != null) return
        if (autoReconnectJob?.isActive == true) return
        if (!lastDeviceStore.autoConnectEnabled) return
        // Prefers the wheel last noted as ridden directly, then the last saved wheel.
        val addr = lastDeviceStore.lastRidden(LastDeviceStore.Kind.WHEEL_DIRECT)
            ?: lastDeviceStore.loadWheel()?.first
            ?: return
        directAutoJob = scope.launch {
            val found = withTimeoutOrNull(DIRECT_RECONNECT_TIMEOUT_MS) {
                scanner.scanWheels().first { it.address == addr }
            } ?: return@launch
            // Checked again after a scan that may take up to 20 s, since a link may have attached
            // or the preference been turned off meanwhile.
            if (directSession == null && _wheelDirectEnabled.value) attachDirect(found)
        }
    }

    /**
     * Setting the current value does nothing. Enabling only clears the yielded flag and leaves
     * connecting to arbitrate. Disabling cancels the reconnect scan and drops the direct link.
     */
    fun setWheelDirectEnabled(on: Boolean) {
        if (on == _wheelDirectEnabled.value) return
        _wheelDirectEnabled.value = on
        lastDeviceStore.wheelDirectEnabled = on
        if (on) {
            _yieldedToHub.value = false
            return
        }
        directAutoJob?.cancel()
        directAutoJob = null
        tearDownDirect()
    }

    fun debugFireAlarm(
        kind: RideAlarmKind,
        severity: AlarmSeverity,
        value: Double,
        routeOverride: AlarmDeliveryRoute? = null,
    ) {
        // Passes straight to the alarm controller, which handles delivery for a test fire.
        alarms.debugFire(kind, severity, value, routeOverride)
    }

    /** Freezes a fixed demo frame on the HUD. */
    fun seedScreenshotDemo() {
        // Starts the mock ride first, which tears down both links and sets the demo HUD. It then
        // stops the mock loop and sets the hold, so refreshSource and arbitrate leave the fixed
        // frame in place.
        seedMockRide()
        mockJob?.cancel()
        mockJob = null
        screenshotHold = true
        _ui.value = _ui.value.copy(
            link = LinkStatus.CONNECTED,
            telemetry = RigTelemetry(
                true, MotionState.ACCELERATING, TurnState.NONE, 0.42, 1.5, 27.8, 67, 118.4, 22.0, null,
                34.0, false, true, true, true, true,
            ),
        )
    }

    /** Feeds a synthetic ride into the HUD once per second. */
    fun seedMockRide() {
        // Tearing down both links runs endRideIfIdle, which stops the recording service. The
        // service is then started again below for the demo.
        tearDownHub()
        tearDownDirect()
        lastFrameAt = System.currentTimeMillis()
        rideStart = Instant.ofEpochMilli(lastFrameAt)
        _rideStartMillis.value = lastFrameAt
        _ui.value = HudUiState(
            link = LinkStatus.CONNECTED,
            deviceName = "Mock Lynx (demo)",
            brand = WheelBrand.VETERAN,
            caps = SessionCaps(true, false, true, false),
        )
        RideRecordingService.start(app, true)
        // Writes synthetic frames straight to the HUD and alarms and skips onFrame. Several fields
        // follow the counter: i % 12 + 18.0 repeats 18.0 to 29.0, another value drops by 1 every
        // 20 ticks from 84 but not below 1, and heart rate cycles 120 to 134.
        mockJob = scope.launch {
            var i = 0
            while (isActive) {
                lastFrameAt = System.currentTimeMillis()
                val telemetry = RigTelemetry(
                    true, MotionState.ACCELERATING, TurnState.NONE, 0.4, 0.0, i % 12 + 18.0,
                    (84 - i / 20).coerceAtLeast(1), 80.5, i % 60 + 40.0, null, 34.0,
                )
                _ui.value = _ui.value.copy(link = LinkStatus.CONNECTED, telemetry = telemetry)
                alarms.ingest(telemetry)
                onHeartRate(i % 15 + 120, HeartRateSource.WATCH)
                i++
                delay(1000)
            }
        }
    }

    /**
     * Cancels the hub's jobs before resetting the mirrored flows, so no collector can write into
     * them after the reset. It then ends the ride, or re-derives the source when a direct link
     * remains.
     */
    private fun tearDownHub() {
        bms.reset()
        for (job in hubJobs) job.cancel()
        hubJobs.clear()
        hubSession?.disconnect()
        hubSession = null
        hubName = null
        hubAddress = null
        _hubWheelCandidates.value = emptyList()
        _hubBoundWheel.value = null
        _rigDiagnostics.value = RigDiagnostics()
        _displayBrightness.value = null
        _displayBrightnessSupported.value = false
        lastHubFrameAt = 0L
        hubLinkUpAt = 0L
        _lighting.value = LightingLink.NONE
        endRideIfIdle()
    }

    /**
     * Only the direct link is polled. With no direct link this does nothing.
     */
    fun pollBms() {
        directSession?.pollBms()
    }

    /** Forgets stored packs when a different wheel is adopted. */
    private fun adoptBmsWheel(address: String) {
        // The next line records the new address whether or not packs were forgotten.
        if (BmsWheelAdoption.shouldForgetPacks(bmsWheelAddress, address)) bms.forgetPacks()
        bmsWheelAddress = address
    }

    /**
     * Same order as tearDownHub. Without a hub, this ends the ride.
     */
    private fun tearDownDirect() {
        bms.reset()
        for (job in directJobs) job.cancel()
        directJobs.clear()
        directSession?.disconnect()
        setDirectSession(null)
        directName = null
        directAddress = null
        lastDirectFrameAt = 0L
        endRideIfIdle()
    }

    /**
     * The first attach of a connected period starts the recording service. Later attaches do
     * nothing until endRideIfIdle clears the flag.
     */
    private fun beginRideIfNeeded() {
        if (serviceStarted) return
        serviceStarted = true
        RideRecordingService.start(app)
    }

    /**
     * Runs once per recording, because an existing recorder returns early. rideStart is left null
     * so that record sets it on the first kept frame.
     */
    private fun startRecordingSideEffects() {
        if (recorder != null) return
        recorder = RideTraceRecorder()
        summaryBuilder = null
        rideStart = null
        locationSource.startCapture()
        if (!_isPassenger.value) {
            // When both links exist, the hub address is noted as ridden, not the direct one.
            val hubAddr = hubAddress
            if (hubAddr != null) {
                lastDeviceStore.noteRidden(hubAddr, LastDeviceStore.Kind.LUMPIO)
            } else {
                directAddress?.let { lastDeviceStore.noteRidden(it, LastDeviceStore.Kind.WHEEL_DIRECT) }
            }
        }
        if (!_isPassenger.value) {
            speedCal.beginRide(directAddress ?: hubAddress)
            // Correct recorded speed only when GPS isn't captured and the calibration is confident.
            correctRecordedSpeed = !locationSource.willCapture && speedCal.hasConfidentCalibration
            return
        }
        correctRecordedSpeed = false
    }

    /**
     * The gate may refuse a manual start. Side effects run only if it actually reached RECORDING.
     */
    fun startRideRecording() {
        recordingGate.startManual(System.currentTimeMillis())
        if (recordingGate.state == RideRecordingState.RECORDING) startRecordingSideEffects()
        publishRecordingState()
    }

    /**
     * The gate and the summary builder pause with the same timestamp, so active time and summary
     * agree.
     */
    fun pauseRideRecording() {
        val now = System.currentTimeMillis()
        recordingGate.pause(now)
        summaryBuilder?.pause(Instant.ofEpochMilli(now))
        clearRidePrompt()
        publishRecordingState()
    }

    /**
     * Resumes both with one shared timestamp.
     */
    fun resumeRideRecording() {
        val now = System.currentTimeMillis()
        recordingGate.resume(now)
        summaryBuilder?.resume(Instant.ofEpochMilli(now))
        publishRecordingState()
    }

    /**
     * The gate stops before finalizeRide, so shouldKeepRide and rideFinalized see the stopped
     * state.
     */
    fun stopRideRecording() {
        recordingGate.stopManual(System.currentTimeMillis())
        clearRidePrompt()
        finalizeRide()
        _rideStartMillis.value = null
        publishRecordingState()
    }

    /**
     * Clears the gate's prompt as well as the published copy, so the next frame's pending value
     * does not bring the same prompt back.
     */
    fun clearRidePrompt() {
        parkedPrompt.clearPrompt()
        _ridePrompt.value = null
    }

    /**
     * Persists the setting, updates the live gate, then publishes it.
     */
    fun setAutoRecordRides(on: Boolean) {
        settingsStore.autoRecordRides = on
        recordingGate.autoStartEnabled = on
        _autoRecordRides.value = on
    }

    /**
     * Active time as the gate counts it at this moment.
     */
    fun rideElapsedActiveMs(): Long = recordingGate.elapsedActiveMs(System.currentTimeMillis())

    private fun publishRecordingState() {
        _rideRecordingState.value = recordingGate.state
    }

    /**
     * Only the loss of both links ends the ride: it clears alarms, prompt, calibration and
     * passenger mode, stores the ride and stops the service. With one link left, the HUD simply
     * switches to it.
     */
    private fun endRideIfIdle() {
        if (hubSession == null && directSession == null) {
            alarms.clear()
            parkedPrompt.reset()
            _ridePrompt.value = null
            recordingGate.sessionEnded(System.currentTimeMillis())
            speedCal.endRide()
            speedCal.setWheel(null)
            correctRecordedSpeed = false
            finalizeRide()
            _isPassenger.value = false
            _connectingAddress.value = null
            _rideStartMillis.value = null
            _telemetryOrigin.value = RideTelemetryOrigin.NONE
            serviceStarted = false
            RideRecordingService.stop(app)
            publishRecordingState()
            return
        }
        refreshSource()
    }

    private fun record(t: RigTelemetry, atMillis: Long) {
        // Updates the wheel speed that GPS readings are paired with for calibration, even for
        // frames the gate does not keep.
        locationSource.recentWheelSpeedKmh = t.speedKmh
        val wasIdle = recordingGate.state == RideRecordingState.IDLE
        // A refused frame is dropped, but the recording state is still published if the gate moved
        // into or out of IDLE.
        if (!recordingGate.frameArrived(t.speedKmh, atMillis)) {
            if (wasIdle != (recordingGate.state == RideRecordingState.IDLE)) publishRecordingState()
            return
        }
        if (recorder == null) startRecordingSideEffects()
        if (wasIdle) publishRecordingState()
        val at = Instant.ofEpochMilli(atMillis)
        // The first kept frame fixes the ride start and creates the summary builder with the alarm
        // thresholds in force at that moment.
        if (rideStart == null) {
            rideStart = at
            _rideStartMillis.value = atMillis
            val info = Ride.AppInfo("android", "0.12.0")
            summaryBuilder = RideSummaryBuilder(
                at,
                device = null,
                app = info,
                thresholds = alarms.thresholds.value,
            )
        }
        // Only the recorded copy is corrected. The HUD and alarms keep the raw speed.
        val telemetry = if (correctRecordedSpeed) {
            t.copy(speedKmh = speedCal.correctedKmh(t.speedKmh))
        } else {
            t
        }
        // The builder's effective speed, which may use a fresh GPS ground speed, feeds both the
        // trace and the parked-prompt logic.
        val effectiveKmh = summaryBuilder?.ingest(telemetry, at, locationSource.freshGroundSpeedKmh())
        // Times go in as seconds with a fraction. For example, 12_345_678_500 ms becomes
        // 12345678.5.
        recorder?.ingest(telemetry, atMillis / 1000.0, effectiveKmh, hrHub.currentBpm.value)
        parkedPrompt.ingest(effectiveKmh, atMillis / 1000.0)
        _ridePrompt.value = parkedPrompt.pending
    }

    /** Saves the finished ride (and its HR to Health Connect when enabled), then resets state. */
    private fun finalizeRide() {
        // All three are taken and nulled before any early return, so the next ride starts clean
        // even if this one is dropped.
        val recorder = this.recorder
        val rideStart = this.rideStart
        val summaryBuilder = this.summaryBuilder
        this.recorder = null
        this.rideStart = null
        this.summaryBuilder = null
        // The track is always drained, so points from a dropped ride cannot leak into the next
        // one.
        val track = locationSource.drainPoints()
        if (recorder == null || rideStart == null || recorder.isEmpty) {
            recordingGate.rideFinalized()
            return
        }
        // The gate decides whether the ride is worth keeping from the builder's content and from
        // whether a track exists.
        if (summaryBuilder != null &&
            recordingGate.shouldKeepRide(summaryBuilder.getHasMeaningfulContent(), track.isNotEmpty())
        ) {
            val summary = summaryBuilder.finish()
            val ride = if (_isPassenger.value) summary.copy(role = "passenger") else summary
            val trace = RideTrace(rideId = ride.id, samples = recorder.samples)
            val gpx = if (track.isNotEmpty()) GpxEncoder.encode(track, ride.id) else null
            // NonCancellable on the IO dispatcher lets the write finish even if the scope is
            // cancelled. The list reloads afterwards.
            scope.launch {
                withContext(NonCancellable + Dispatchers.IO) { writeRide(gpx, ride, trace) }
                refreshRides()
            }
        }
        recordingGate.rideFinalized()
        // This runs whenever the recorder has samples, whether or not the ride was kept above.
        // Each sample time in seconds is turned into milliseconds added to rideStart.
        if (_healthWriteEnabled.value && healthWriter.available) {
            val samples = recorder.samples
            val hrSamples = samples.mapNotNull { sample ->
                sample.hrBpm?.let { rideStart.plusMillis((sample.t * 1000).toLong()) to it }
            }
            val end = rideStart.plusMillis((samples.last().t * 1000).toLong())
            scope.launch {
                withContext(NonCancellable) { healthWriter.writeRide(rideStart, end, hrSamples, title = "Relo ride") }
            }
        }
    }

    /**
     * Stores a completed ride: GPX track (if any), ride metadata and trace. Incomplete writes are
     * logged; a thrown exception is logged and returned as a [Result.failure].
     */
    private fun writeRide(gpx: String?, ride: Ride, trace: RideTrace): Result<Unit> =
        runCatching {
            // The GPX is saved first so its file name lands in the stored ride. A null gpx skips it.
            val gpxPath = gpx?.let { rideStore.saveGpx(it, ride) }
            // The stored ride points to its GPX file, or to null when there is no track or the GPX
            // save returned null.
            val finished = ride.copy(gpx = gpxPath)
            // Each save result is recorded separately, so the log names exactly which parts
            // failed.
            val outcome = RideWriteOutcome(
                rideSaved = rideStore.save(finished),
                traceSaved = rideStore.saveTrace(trace, finished),
                gpxExpected = gpx != null,
                gpxSaved = gpxPath != null,
            )
            if (!outcome.isComplete) {
                Log.e("RideEngine", "ride ${ride.id} NOT fully stored — refused: ${outcome.failures().joinToString(",")}")
            }
        }.onFailure { e: Throwable ->
            Log.e("RideEngine", "ride ${ride.id} write THREW", e)
        }

    /**
     * With no sessions the link is NOT_PAIRED. Otherwise it is derived from the active session's
     * GATT state, the pending connect, whether a device name is known and whether the frame is
     * under 1.5 s old, and the HUD is rewritten only when the link or hubLink value changes.
     */
    private fun recomputeLink(active: WheelSession?) {
        if (hubSession == null && directSession == null) {
            if (_ui.value.link != LinkStatus.NOT_PAIRED) {
                _ui.value = _ui.value.copy(link = LinkStatus.NOT_PAIRED)
            }
            return
        }
        val state = active?.gattState?.value
        val connected = state == GattState.CONNECTED || state == GattState.READY
        val connecting = state == GattState.CONNECTING || _connectingAddress.value != null
        val fresh = _ui.value.telemetry != null && System.currentTimeMillis() - lastFrameAt < FRESHNESS_WINDOW_MS
        val link = LinkStatus.wheel(connected, connecting, _ui.value.deviceName != null, fresh, false)
        val hubLink = LinkStatus.hub(connected, connecting, _ui.value.deviceName != null)
        if (link != _ui.value.link || hubLink != _ui.value.hubLink) {
            _ui.value = _ui.value.copy(link = link, hubLink = hubLink)
        }
    }

    /** The session that receives wheel controls: the one feeding telemetry, else the other. */
    private fun controlTarget(): WheelSession? =
        if (_telemetryOrigin.value == RideTelemetryOrigin.DIRECT) {
            directSession ?: hubSession
        } else {
            hubSession ?: directSession
        }

    /**
     * Entering passenger mode also cancels any turn signal on the hub.
     */
    fun setPassengerMode(on: Boolean) {
        _isPassenger.value = on
        if (on) hubSession?.setTurn(TurnState.NONE)
    }

    /**
     * Ignored in passenger mode. A manual switch stamps the time that starts the automation
     * hold-off, and the optimistic state is set before the command goes out.
     */
    fun setHeadlight(on: Boolean, manual: Boolean = true) {
        if (_isPassenger.value) return
        if (manual) lastManualLightAt = Instant.ofEpochMilli(System.currentTimeMillis())
        _headlightOptimistic.value = on
        controlTarget()?.setHeadlight(on)
    }

    /**
     * Same flow as setHeadlight, for the DRL.
     */
    fun setDrl(on: Boolean, manual: Boolean = true) {
        if (_isPassenger.value) return
        if (manual) lastManualLightAt = Instant.ofEpochMilli(System.currentTimeMillis())
        _drlOptimistic.value = on
        controlTarget()?.setDrl(on)
    }

    /**
     * Only the control target gets the horn, and passenger mode blocks it.
     */
    fun horn() {
        if (_isPassenger.value) return
        controlTarget()?.horn()
    }

    /**
     * Turn signals exist only on the hub, whichever link feeds telemetry.
     */
    fun setTurn(turn: TurnState) {
        if (_isPassenger.value) return
        hubSession?.setTurn(turn)
    }

    /**
     * Publishes the new prefs before saving them.
     */
    private fun mutatePrefs(block: (LightingPrefs) -> LightingPrefs) {
        val prefs = block(_lightingPrefs.value)
        _lightingPrefs.value = prefs
        lightingStore.save(prefs)
    }

    /**
     * Lighting needs a live hub link. A live direct link alone does not count.
     */
    private fun isLive(): Boolean = _ui.value.hubLink.isLiveNow

    /**
     * Does nothing unless the hub is live. REACTIVE sends the default effect config and STATIC the
     * stored preset's uniform config, each with that mode's flags.
     */
    fun commitLighting(mode: LightingMode = _lightingPrefs.value.mode) {
        if (!isLive()) return
        val prefs = _lightingPrefs.value
        when (mode) {
            LightingMode.REACTIVE ->
                hubSession?.sendEffectConfig(EffectConfig.defaults, prefs.lightFlags(LightingMode.REACTIVE))
            LightingMode.STATIC ->
                hubSession?.sendEffectConfig(prefs.getStaticPreset().uniformConfig(), prefs.lightFlags(LightingMode.STATIC))
        }
    }

    fun setLightingMode(mode: LightingMode) {
        // Choosing the current mode neither saves nor sends.
        if (mode == _lightingPrefs.value.mode) return
        mutatePrefs { it.copy(mode = mode) }
        commitLighting(mode)
    }

    /**
     * The choice is stored even when offline. It is sent only in STATIC mode with a live hub.
     */
    fun setStaticPreset(preset: LightScenePreset) {
        mutatePrefs { it.copy(staticPresetId = preset.id) }
        if (_lightingPrefs.value.mode == LightingMode.STATIC && isLive()) {
            hubSession?.sendEffectConfig(preset.uniformConfig(), _lightingPrefs.value.lightFlags(LightingMode.STATIC))
        }
    }

    /** Records [preset] as the applied Reactive effect once its preview is committed. */
    fun setReactiveEffect(preset: LightScenePreset) {
        // Only stores the choice. Nothing is sent to the hub here.
        mutatePrefs { it.copy(reactive = LightingPrefs.Reactive(preset.id)) }
    }

    fun toggleFavourite(preset: LightScenePreset) {
        mutatePrefs { it.toggleFavourite(preset) }
    }

    /**
     * In REACTIVE mode the config is sent again so the new flag takes effect. In STATIC mode it is
     * only stored.
     */
    fun setSignalsEnabled(on: Boolean) {
        mutatePrefs { it.copy(signalsEnabled = on) }
        if (_lightingPrefs.value.mode == LightingMode.REACTIVE) commitLighting(LightingMode.REACTIVE)
    }

    /**
     * Same re-send rule as setSignalsEnabled.
     */
    fun setBrakeEnabled(on: Boolean) {
        mutatePrefs { it.copy(brakeEnabled = on) }
        if (_lightingPrefs.value.mode == LightingMode.REACTIVE) commitLighting(LightingMode.REACTIVE)
    }

    /**
     * Preview needs a live hub whose lighting link supports effect transactions.
     */
    fun lightingCanPreview(): Boolean = isLive() && _lighting.value.effectTxnSupported

    /**
     * Forwards the payload unchanged to the hub, if one is attached.
     */
    fun writeEffectTxn(payload: ByteArray) {
        hubSession?.writeEffectTxn(payload)
    }

    /** Applies a watch command; returns whether it took effect. */
    private fun applyWatchControl(cmd: WatchControlCommand): Boolean {
        // Recording commands come first and need no wheel link. Each returns false when the gate's
        // state makes the command pointless.
        if (cmd == WatchControlCommand.KeepRiding) {
            if (recordingGate.state == RideRecordingState.IDLE) return false
            clearRidePrompt()
            return true
        }
        if (cmd == WatchControlCommand.PauseRide) {
            if (recordingGate.state != RideRecordingState.RECORDING) return false
            pauseRideRecording()
            clearRidePrompt()
            return true
        }
        if (cmd == WatchControlCommand.StopRide) {
            if (recordingGate.state == RideRecordingState.IDLE) return false
            stopRideRecording()
            clearRidePrompt()
            return true
        }
        // Without any session, light and horn commands fail before any setter runs.
        controlTarget() ?: return false
        // Success is judged from the state before the setter runs. Passenger mode makes every
        // control report false.
        val liveNow = !_isPassenger.value && _ui.value.link.isLiveNow
        val caps = _ui.value.caps
        // The command goes through the same setters as the HUD's controls. Success is reported only
        // when the link is live outside passenger mode and the wheel has the capability.
        return when (cmd) {
            is WatchControlCommand.SetHeadlight -> {
                setHeadlight(cmd.on)
                liveNow && caps.hasHeadlight
            }
            is WatchControlCommand.SetDrl -> {
                setDrl(cmd.on)
                liveNow && caps.hasDrl
            }
            WatchControlCommand.Horn -> {
                horn()
                liveNow && caps.hasHorn
            }
            is WatchControlCommand.Turn -> {
                setTurn(cmd.turn)
                liveNow && caps.hasTurn
            }
            // These cases were handled above. They are listed only so the when expression is
            // exhaustive.
            WatchControlCommand.KeepRiding, WatchControlCommand.PauseRide, WatchControlCommand.StopRide -> false
        }
    }

    companion object {
        private const val ARBITRATION_TICK_MS = 2000L
        private const val AUTO_RECONNECT_TIMEOUT_MS = 20000L
        private const val DIRECT_RECONNECT_TIMEOUT_MS = 20000L
        private const val FRESHNESS_TICK_MS = 500L
        /**
         * With a 500 ms tick, a link with no new frame is judged stale on the first tick after
         * 1500 ms, roughly three ticks.
         */
        private const val FRESHNESS_WINDOW_MS = 1500L
        private const val RELAY_INTERVAL_MS = 700L
        private val NO_CAPS = SessionCaps(false, false, false, false)

        @Volatile private var INSTANCE: RideEngine? = null

        /**
         * The lock is taken only while INSTANCE is null. The second check stops two threads from
         * each building an engine.
         */
        fun get(app: Application): RideEngine =
            INSTANCE ?: synchronized(this) {
                INSTANCE ?: RideEngine(app).also { INSTANCE = it }
            }

        /**
         * Clears the singleton first, so get builds a new engine. Each teardown step runs inside
         * its own runCatching, so one failure does not skip the rest, and the scope is cancelled
         * last.
         */
        fun resetForTest() {
            val engine = synchronized(this) {
                INSTANCE.also { INSTANCE = null }
            }
            if (engine != null) {
                runCatching { engine.disconnect() }
                runCatching { engine.wearHrReceiver.unregister() }
                runCatching { engine.wearControlReceiver.unregister() }
                runCatching { engine.wearStatusReceiver.unregister() }
                runCatching { engine.scope.cancel() }
            }
        }
    }
}
