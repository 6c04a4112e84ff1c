package app.zaldavio.phone.alarm

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import android.os.Bundle
import android.util.Log

import app.zaldavio.core.ActiveAlarm
import app.zaldavio.core.AlarmDelivery
import app.zaldavio.core.AlarmDeliveryRoute
import app.zaldavio.core.AlarmFire
import app.zaldavio.core.AlarmReach
import app.zaldavio.core.AlarmSeverity
import app.zaldavio.core.RideAlarmDelivery
import app.zaldavio.core.RideAlarmKind
import app.zaldavio.core.RideAlarmMonitor
import app.zaldavio.core.RideAlarmThresholds
import app.zaldavio.core.RigTelemetry

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * The firing engine: turns "is the current telemetry past a line?" (pure, in [RideAlarmMonitor])
 * into cues — phone vibration, speaker tone, the alarm notification, and the in-app takeover
 * ([active]).
 *
 * Critical alarms re-cue every [REPEAT_MS] until acknowledged/cleared.
 */
class RideAlarmController(
    private val app: Application,
    private val scope: CoroutineScope,
) {
    private val prefs: SharedPreferences = app.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
    /**
     * getString returns null on first run, so decode receives null when nothing has been stored.
     */
    private val monitor = RideAlarmMonitor(RideAlarmThresholds.decode(prefs.getString(KEY_THRESHOLDS, null)))
    private val cues = AlarmCues(app)
    private val notifier = AlarmNotifier(app)

    private val _active = MutableStateFlow<List<ActiveAlarm>>(emptyList())
    /** Every alarm presently in breach. */
    val active: StateFlow<List<ActiveAlarm>> = _active.asStateFlow()

    /**
     * The most recent fire. Null until the first alarm fires in this process; each fire carries a fresh
     * sequence number so observers can tell repeated fires apart. Not persisted.
     */
    private val _lastFire = MutableStateFlow<AlarmFire?>(null)
    val lastFire: StateFlow<AlarmFire?> = _lastFire.asStateFlow()
    private var fireSeq = 0

    /** Master mute for the cue path. OFF holds every tap, tone, and wrist buzz silent. Persisted. */
    private val _enabled = MutableStateFlow(prefs.getBoolean(KEY_ENABLED, true))
    val enabled: StateFlow<Boolean> = _enabled.asStateFlow()

    /** The configured thresholds, for the settings screen. */
    private val _thresholds = MutableStateFlow(monitor.thresholds)
    val thresholds: StateFlow<RideAlarmThresholds> = _thresholds.asStateFlow()

    /**
     * Number of started activities, counted via process-wide lifecycle callbacks. Decides which surface
     * carries a fire: [RideAlarmDelivery.route] reads it at fire time, so only new fires re-route.
     */
    private var startedActivities = 0

    init {
        app.registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {
            override fun onActivityStarted(activity: Activity) { startedActivities++ }
            // Activities started before this callback was registered were never counted, so their
            // stops must not push the count below zero.
            override fun onActivityStopped(activity: Activity) { if (startedActivities > 0) startedActivities-- }
            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
            override fun onActivityResumed(activity: Activity) {}
            override fun onActivityPaused(activity: Activity) {}
            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
            override fun onActivityDestroyed(activity: Activity) {}
        })
    }

    private val appActive: Boolean get() = startedActivities > 0

    /** Whether alarms can currently reach you, optionally taking the wrist's ability to buzz into account. */
    fun reach(wristCanBuzz: Boolean? = null): AlarmReach = cues.reach(wristCanBuzz)

    /** Turn the cue path on/off. OFF holds every tap, tone, and wrist buzz silent. */
    fun setEnabled(on: Boolean) {
        // A no-op toggle skips the preference write and keeps a live alarm set from being cleared.
        if (on == _enabled.value) return
        _enabled.value = on
        prefs.edit().putBoolean(KEY_ENABLED, on).apply()
        // Muting also drops live alarms and stops the repeat loop, so nothing re-cues while off.
        if (!on) clear()
    }

    fun setThresholds(t: RideAlarmThresholds) {
        _thresholds.value = t
        monitor.thresholds = t
        // apply writes to disk asynchronously; the flow and monitor already hold the new values.
        prefs.edit().putString(KEY_THRESHOLDS, RideAlarmThresholds.encode(t)).apply()
    }

    /** Whether any *critical* alarm is live — drives the re-cue loop. */
    val hasCritical: Boolean get() = _active.value.any { it.severity == AlarmSeverity.CRITICAL }

    /**
     * Feed one telemetry frame. Emits cues for newly-crossed/escalated alarms, keeps re-cuing while
     * a critical is live, and tears down on recovery. Clears everything when [enabled] is off or
     * there is no telemetry.
     */
    fun ingest(telemetry: RigTelemetry?) {
        // With cues muted or telemetry missing, all live alarms are torn down rather than left
        // frozen in their last state.
        if (!_enabled.value || telemetry == null) return clear()
        val update = monitor.evaluate(telemetry)
        _active.value = update.active
        for (alarm in update.triggered) cue(alarm.kind, alarm.severity, alarm.value)
        // Runs on every frame, so the loop stops as soon as no critical remains.
        if (hasCritical) startRepeat() else stopRepeat()
        // When everything has recovered, empty the shade so nothing lingers past recovery.
        if (update.active.isEmpty()) notifier.clearAll()
    }

    /** Acknowledge/dismiss everything. */
    fun clear() {
        monitor.reset()
        // The shade is touched only when something was live.
        if (_active.value.isNotEmpty()) notifier.clearAll()
        _active.value = emptyList()
        stopRepeat()
    }

    /**
     * Debug seam: fire a cue right now, bypassing thresholds and acknowledgement.
     * [routeOverride] forces the route rather than deriving it from Activity visibility.
     */
    internal fun debugFire(
        kind: RideAlarmKind,
        severity: AlarmSeverity,
        value: Double,
        routeOverride: AlarmDeliveryRoute? = null,
    ) {
        Log.w(TAG, "DEBUG SEAM firing $kind/$severity value=$value routeOverride=$routeOverride")
        cue(kind, severity, value, routeOverride)
    }

    private fun cue(kind: RideAlarmKind, severity: AlarmSeverity, value: Double, routeOverride: AlarmDeliveryRoute? = null) {
        // The phone always vibrates; the route's primary channel goes out on top of that, and if
        // nothing landed the route's fallback channel is tried.
        val vibrate = cues.vibrate(kind, severity)
        // Read on every cue, so a repeat tick picks up a change in Activity visibility.
        val route = routeOverride ?: RideAlarmDelivery.route(appActive)
        val results = buildList {
            add(vibrate)
            add(AlarmDelivery.dispatch(AlarmDelivery.primaryChannel(route),
                { cues.vibrate(kind, severity) },
                { cues.playTone(severity) },
                { notifier.post(kind, severity, value) }))
        }
        if (AlarmDelivery.needsFallback(results)) {
            val fallback = AlarmDelivery.fallbackChannel(route)
            val reason = AlarmDelivery.failureSummary(results)
            Log.e(TAG, "ALARM REACHED NOBODY on $route — $reason; falling back to $fallback")
            val fixed = AlarmDelivery.dispatch(fallback,
                { cues.vibrate(kind, severity) },
                { cues.playTone(severity) },
                { notifier.post(kind, severity, value) })
            if (!fixed.delivered) Log.e(TAG, "ALARM FALLBACK ($fallback) ALSO FAILED: ${fixed.reason} — this fire was SILENT")
        } else {
            // Degraded but the cue landed.
            val summary = AlarmDelivery.failureSummary(results)
            if (summary != null) Log.w(TAG, "alarm cue degraded on $route — $summary")
        }
        // Recorded whether or not any channel landed; the sequence number rises on every cue, so
        // two fires of the same kind and severity still differ.
        _lastFire.value = AlarmFire(++fireSeq, kind, severity)
    }

    private var repeatJob: Job? = null
    private fun startRepeat() {
        // ingest calls this on every frame while a critical is live, so this guard keeps a single
        // loop running instead of stacking one per frame.
        if (repeatJob?.isActive == true) return
        repeatJob = scope.launch {
            while (isActive) {
                delay(REPEAT_MS)
                // The list and flags can change during the delay, so each tick re-reads the first
                // active entry and re-checks hasCritical and enabled before cueing.
                val c = _active.value.firstOrNull()
                if (c != null && hasCritical && _enabled.value) cue(c.kind, c.severity, c.value)
            }
        }
    }

    private fun stopRepeat() { repeatJob?.cancel(); repeatJob = null }

    private companion object {
        const val TAG = "RideAlarmController"
        const val PREFS = "relo_alarms"
        const val KEY_ENABLED = "lumia.rides.alarmsEnabled"
        const val KEY_THRESHOLDS = "lumia.rides.alarms.v1"
        /**
         * A critical alarm re-cues every 1.2 s.
         */
        const val REPEAT_MS = 1_200L
    }
}
