/*
 * Exposes a shared ride engine to Android UI code. Almost every flow and property here is read
 * straight from the engine obtained once at construction, and almost every action calls the
 * matching engine method with its arguments unchanged. The paired-name list is the exception among
 * the values: it comes from the accessory store instead. Only two members add logic of their own.
 * The ride-prompt answer maps each of three actions to one engine call. The light-preview adapter
 * wraps preview, commit and cancel requests into effect transaction frames and writes them through
 * the engine.
 */
package app.zaldavio.phone

import android.app.Application

import androidx.activity.result.contract.ActivityResultContract
import androidx.lifecycle.AndroidViewModel

import app.zaldavio.core.ActiveAlarm
import app.zaldavio.core.AlarmReach
import app.zaldavio.core.EffectTxnFrame
import app.zaldavio.core.HeartRateSource
import app.zaldavio.core.InMotionBmsPack
import app.zaldavio.core.LightPreview
import app.zaldavio.core.LightPreviewTransport
import app.zaldavio.core.LightScenePreset
import app.zaldavio.core.LightingLink
import app.zaldavio.core.LightingMode
import app.zaldavio.core.LightingPrefs
import app.zaldavio.core.Ride
import app.zaldavio.core.RideAlarmThresholds
import app.zaldavio.core.RidePrompt
import app.zaldavio.core.RidePromptAction
import app.zaldavio.core.RideRecordingState
import app.zaldavio.core.RideTelemetryOrigin
import app.zaldavio.core.RideTrace
import app.zaldavio.core.RigDiagnostics
import app.zaldavio.core.SpeedCalibration
import app.zaldavio.core.TrackPoint
import app.zaldavio.core.TurnState
import app.zaldavio.core.WatchMode
import app.zaldavio.core.WheelCandidate
import app.zaldavio.phone.accessory.PairedLumpiaStore
import app.zaldavio.phone.session.WheelSession
import app.zaldavio.transport.DiscoveredDevice
import app.zaldavio.transport.HeartRateStrapSession

import kotlinx.coroutines.flow.StateFlow

/**
 * [AndroidViewModel] facade over the [RideEngine]. It owns no state of its own —
 * it only exposes the engine's flows and forwards actions.
 */
class WheelSessionViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * Obtained from the Application passed to the constructor. Every member below reads through
     * this one reference, so the view model keeps no copies of engine state.
     */
    private val engine = RideEngine.get(application)

    /**
     * Plain vals hold the engine's own flow objects, so collectors see each engine update with no
     * re-wrapping in between.
     */
    val devices = engine.devices
    val scanning = engine.scanning

    /** Wheel candidates seen while scanning. */
    val wheelCandidates = engine.wheelCandidates
    /**
     * Nullable, so screens must handle the state with no direct wheel session.
     */
    val directWheelSession: StateFlow<WheelSession?> = engine.directWheelSession
    val connectingAddress: StateFlow<String?> = engine.connectingAddress

    /**
     * The combined HUD state is published by the engine; this val only passes the same StateFlow
     * along.
     */
    val ui: StateFlow<HudUiState> = engine.ui
    val hrBpm: StateFlow<Int?> = engine.hrBpm
    val rides: StateFlow<List<Ride>> = engine.rides
    val speedCalibration: StateFlow<SpeedCalibration?> = engine.speedCalibration
    val healthWriteEnabled: StateFlow<Boolean> = engine.healthWriteEnabled
    val hrStrapState: StateFlow<HeartRateStrapSession.LinkState> = engine.hrStrapState
    val hrStrapDiscovered: StateFlow<List<DiscoveredDevice>> = engine.hrStrapDiscovered
    val hrStrapConnectedName: StateFlow<String?> = engine.hrStrapConnectedName
    val wheelDirectEnabled: StateFlow<Boolean> = engine.wheelDirectEnabled
    val yieldedToHub: StateFlow<Boolean> = engine.yieldedToHub
    val telemetryOrigin: StateFlow<RideTelemetryOrigin> = engine.telemetryOrigin
    val isPassenger: StateFlow<Boolean> = engine.isPassenger
    val autoConnectEnabled: StateFlow<Boolean> = engine.autoConnectEnabled
    val sulyapEnabled: StateFlow<Boolean> = engine.sulyapEnabled

    // Ride control: the recording lifecycle, the auto-record toggle and the
    // Keep/Pause/Stop prompt are owned by the engine; this only forwards.
    val rideRecordingState: StateFlow<RideRecordingState> = engine.rideRecordingState
    val autoRecordRides: StateFlow<Boolean> = engine.autoRecordRides
    val ridePrompt: StateFlow<RidePrompt?> = engine.ridePrompt
    val activeAlarms: StateFlow<List<ActiveAlarm>> = engine.activeAlarms
    val alarmsEnabled: StateFlow<Boolean> = engine.alarmsEnabled

    /** Names of the paired Lumpias, from [PairedLumpiaStore]. */
    val pairedLumpias: StateFlow<List<String>> =
        PairedLumpiaStore.get(application).names

    /** Battery packs from the engine's BMS view. */
    val bmsPacks: List<InMotionBmsPack> get() = engine.bms.packs
    /** Has the pack ever answered? */
    val bmsHasAnswered: Boolean get() = engine.bms.hasAnswered
    /**
     * The pack list and answered flag above are plain getters, not flows. A screen that calls this
     * must read them again afterwards to see any new answer.
     */
    fun pollBms() = engine.pollBms()

    /**
     * These are getters, so each read asks the engine again instead of caching the value seen at
     * construction.
     */
    val healthConnectAvailable: Boolean get() = engine.healthConnectAvailable
    val healthPermissions: Set<String> get() = engine.healthPermissions
    /**
     * Returns the engine's contract for requesting health permissions. Both its input and its
     * output are sets of permission strings, so a caller can launch it with healthPermissions.
     */
    fun healthPermissionContract(): ActivityResultContract<Set<String>, Set<String>> =
        engine.healthPermissionContract()

    fun refreshRides() = engine.refreshRides()
    /**
     * A null trace and a null GPX result come straight from the engine. The track has a non-null
     * list type, so it can only signal "nothing" with an empty list.
     */
    fun loadTrace(ride: Ride): RideTrace? = engine.loadTrace(ride)
    fun loadTrack(ride: Ride): List<TrackPoint> = engine.loadTrack(ride)
    fun loadGpxBytes(ride: Ride): ByteArray? = engine.loadGpxBytes(ride)
    fun deleteRide(ride: Ride) = engine.deleteRide(ride)

    /**
     * The bpm goes through without any range check here, so zero or negative values reach the
     * engine as given.
     */
    fun onHeartRate(bpm: Int, source: HeartRateSource) = engine.onHeartRate(bpm, source)
    fun setHealthWriteEnabled(enabled: Boolean) = engine.setHealthWriteEnabled(enabled)

    fun startHrStrapScan() = engine.startHrStrapScan()
    fun stopHrStrapScan() = engine.stopHrStrapScan()
    fun connectHrStrap(device: DiscoveredDevice) = engine.connectHrStrap(device)
    fun disconnectHrStrap() = engine.disconnectHrStrap()

    /**
     * Returns the engine's Boolean unchanged. Unlike connect, which needs a discovered device,
     * this starts from a raw address string.
     */
    fun connectByAddress(address: String): Boolean = engine.connectByAddress(address)

    fun startScan() = engine.startScan()
    fun stopScan() = engine.stopScan()
    fun connect(device: DiscoveredDevice) = engine.connect(device)
    fun disconnect() = engine.disconnect()
    fun setWheelDirectEnabled(on: Boolean) = engine.setWheelDirectEnabled(on)

    /** Passenger mode; the work lives in the engine, this forwards. */
    fun setPassengerMode(on: Boolean) = engine.setPassengerMode(on)
    /**
     * Both hub lookups are nullable and read on demand, so each call reflects what the engine
     * knows at that moment.
     */
    fun knownHubAddress(): String? = engine.knownHubAddress()
    fun knownHubName(): String? = engine.knownHubName()

    fun setSulyapEnabled(on: Boolean) = engine.setSulyapEnabled(on)

    fun setWheelScan(start: Boolean) = engine.setWheelScan(start)
    /**
     * Takes a candidate such as one from wheelCandidates or hubWheelCandidates and passes it to
     * the engine unchanged.
     */
    fun selectWheel(c: WheelCandidate) = engine.selectWheel(c)

    fun forgetWheel() = engine.forgetWheel()

    fun setAutoConnectEnabled(on: Boolean) = engine.setAutoConnectEnabled(on)

    /**
     * A plain function, not a flow, so a screen showing a running ride clock has to call it
     * repeatedly.
     */
    fun rideElapsedActiveMs(): Long = engine.rideElapsedActiveMs()

    fun startRideRecording() = engine.startRideRecording()
    fun pauseRideRecording() = engine.pauseRideRecording()
    fun resumeRideRecording() = engine.resumeRideRecording()
    fun stopRideRecording() = engine.stopRideRecording()
    fun setAutoRecordRides(on: Boolean) = engine.setAutoRecordRides(on)

    /** Decide the ride prompt's actions. Keep clears the prompt; Pause/Stop act
     *  on the engine. */
    fun answerRidePrompt(action: RidePromptAction) {
        // Each of the three actions maps to exactly one engine call. KEEP only clears the prompt
        // and touches no recording method here. PAUSE and STOP reuse the same engine calls as the
        // pause and stop methods above.
        when (action) {
            RidePromptAction.KEEP -> engine.clearRidePrompt()
            RidePromptAction.PAUSE -> engine.pauseRideRecording()
            RidePromptAction.STOP -> engine.stopRideRecording()
        }
    }

    /** Alarm reach as the engine currently knows it. See also [alarmReachProbed]. */
    fun alarmReach(): AlarmReach = engine.alarmReach()

    /** Alarm reach after the engine has probed it. */
    suspend fun alarmReachProbed(): AlarmReach = engine.alarmReachProbed()

    /**
     * Enabling alarms and setting thresholds are separate calls. The current thresholds are read
     * back through alarmThresholds further down.
     */
    fun setAlarmsEnabled(on: Boolean) = engine.setAlarmsEnabled(on)
    fun setAlarmThresholds(t: RideAlarmThresholds) = engine.setAlarmThresholds(t)

    val rigDiagnostics: StateFlow<RigDiagnostics> = engine.rigDiagnostics

    /** The hub's wheel candidates and the wheel it is bound to. */
    val hubWheelCandidates: StateFlow<List<WheelCandidate>> = engine.hubWheelCandidates
    /**
     * Nullable, so screens must handle the case where the hub reports no bound wheel.
     */
    val hubBoundWheel: StateFlow<WheelCandidate?> = engine.hubBoundWheel

    /** Set when the engine refused to forget the wheel; the UI renders this. */
    val forgetRefused: StateFlow<Boolean> = engine.forgetRefused
    /**
     * The refusal flag is not cleared anywhere in this class except through this call, so the UI
     * must dismiss it explicitly.
     */
    fun clearForgetRefused() = engine.clearForgetRefused()

    /** Display brightness; the engine does the work, this only forwards. */
    val displayBrightness: StateFlow<Int?> = engine.displayBrightness
    val displayBrightnessSupported: StateFlow<Boolean> = engine.displayBrightnessSupported
    /**
     * The raw value is forwarded with no clamping here. displayBrightnessSupported tells the UI
     * whether showing the control makes sense.
     */
    fun setDisplayBrightness(raw: Int) = engine.setDisplayBrightness(raw)

    /**
     * Relo watch mode: what the phone asks the watch to display (desired), what
     * the watch reports, and whether the watch is reachable.
     */
    val reloDesiredMode: StateFlow<WatchMode> = engine.reloDesiredMode
    /**
     * The reported mode is nullable while the desired mode is not. Comparing the two shows whether
     * the watch has caught up with the request.
     */
    val reloReportedMode: StateFlow<WatchMode?> = engine.reloReportedMode
    val watchReachable: StateFlow<Boolean> = engine.watchReachable
    fun setReloDesiredMode(mode: WatchMode) = engine.setReloDesiredMode(mode)

    val reloMirrorsPhoneTheme: StateFlow<Boolean> = engine.reloMirrorsPhoneTheme
    fun setReloMirrorsPhoneTheme(on: Boolean) = engine.setReloMirrorsPhoneTheme(on)

    val alarmThresholds: StateFlow<RideAlarmThresholds> = engine.alarmThresholds

    /** Optimistic lamp states, as published by the engine. */
    val headlightOptimistic: StateFlow<Boolean> = engine.headlightOptimistic
    /**
     * Both lamp flows come from the engine and may show a state before the wheel confirms it. The
     * setters below do not update them here.
     */
    val drlOptimistic: StateFlow<Boolean> = engine.drlOptimistic

    val lightingPrefs: StateFlow<LightingPrefs> = engine.lightingPrefs
    val lighting: StateFlow<LightingLink> = engine.lighting

    /**
     * Each lamp, horn and turn action is a one-line forward. Any effect on the optimistic flows
     * above happens inside the engine.
     */
    fun setHeadlight(on: Boolean) = engine.setHeadlight(on)

    fun setDrl(on: Boolean) = engine.setDrl(on)

    fun horn() = engine.horn()

    fun setTurn(turn: TurnState) = engine.setTurn(turn)

    fun setLightingMode(mode: LightingMode) = engine.setLightingMode(mode)
    fun setStaticPreset(preset: LightScenePreset) = engine.setStaticPreset(preset)
    fun setReactiveEffect(preset: LightScenePreset) = engine.setReactiveEffect(preset)
    /**
     * Forwards to the engine method named toggleFavourite, the one place where the names here and
     * in the engine differ.
     */
    fun toggleLightFavourite(preset: LightScenePreset) = engine.toggleFavourite(preset)
    fun setSignalsEnabled(on: Boolean) = engine.setSignalsEnabled(on)
    fun setBrakeEnabled(on: Boolean) = engine.setBrakeEnabled(on)
    /**
     * Forwarded unchanged. Any link between the lighting setters above and this call lives in the
     * engine.
     */
    fun commitLighting() = engine.commitLighting()

    /** The engine is the wheel-write seam; the view model only adapts it to
     *  [LightPreviewTransport]. */
    fun lightPreviewTransport(): LightPreviewTransport = object : LightPreviewTransport {
        // Each call to lightPreviewTransport builds a new adapter, but all of them write through
        // the same engine. This getter is evaluated on every read, so it follows the engine's
        // current answer.
        override val canPreview: Boolean get() = engine.lightingCanPreview()
        // Builds a preview frame from the caller's transaction id, its time-to-live and the
        // preview's effect configuration blob. That frame goes to the engine's single
        // effect-transaction write, and the result of the write is returned unchanged.
        override fun sendPreview(preview: LightPreview, txnId: Int, ttlSeconds: Int) =
            engine.writeEffectTxn(
                EffectTxnFrame.preview(
                    txnId = txnId,
                    ttlSeconds = ttlSeconds,
                    blob = preview.effectConfigBlob(),
                )
            )

        // Commit and cancel frames carry only the transaction id. They refer to the preview that
        // was sent with the same id.
        override fun sendCommit(txnId: Int) = engine.writeEffectTxn(EffectTxnFrame.commit(txnId))

        override fun sendCancel(txnId: Int) = engine.writeEffectTxn(EffectTxnFrame.cancel(txnId))
    }
}
