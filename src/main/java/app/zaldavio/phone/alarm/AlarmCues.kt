package app.zaldavio.phone.alarm

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.Ringtone
import android.media.RingtoneManager
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager
import android.util.Log
import app.zaldavio.core.AlarmCueChannel
import app.zaldavio.core.AlarmCueResult
import app.zaldavio.core.AlarmHapticPattern
import app.zaldavio.core.AlarmReach
import app.zaldavio.core.AlarmReachability
import app.zaldavio.core.AlarmSeverity
import app.zaldavio.core.RideAlarmKind
import app.zaldavio.core.hapticPattern
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * Tone and haptic delivery for ride alarms.
 *
 * Every cue returns an [AlarmCueResult].
 */
class AlarmCues(private val context: Context) {

    /**
     * Outcome of the last buzz attempt: set when a buzz fails, cleared
     * when one is delivered, so reachability reflects the observed state
     * rather than only the vibrator's presence.
     */
    @Volatile private var buzzObservedFailing = false

    val canVibrate: Boolean get() =
        vibrator?.hasVibrator() ?: false

    /**
     * Whether STREAM_ALARM is above zero. The tone is played on it, so at
     * 0 an alarm goes out as silence.
     */
    val alarmVolumeAudible: Boolean get() {
        val am = context.getSystemService(Context.AUDIO_SERVICE) as? AudioManager
        // A missing AudioManager counts as volume 0, which means not audible.
        return (am?.getStreamVolume(AudioManager.STREAM_ALARM) ?: 0) > 0
    }

    /** Live reachability of the ways to notice an alarm. [wristCanBuzz]
     * is null when the watch state is unknown. */
    fun reach(wristCanBuzz: Boolean? = null): AlarmReach = AlarmReachability.of(
        canVibrate,
        alarmVolumeAudible,
        buzzObservedFailing,
        wristCanBuzz,
    )

    /** Vibration channel. The result is observed and returned. */
    fun vibrate(kind: RideAlarmKind, severity: AlarmSeverity): AlarmCueResult {
        // Early failures also pass through observe, so a device without a vibrator reports buzzing
        // as failing.
        val vib = vibrator
            ?: return observe(AlarmCueResult.failed(AlarmCueChannel.BUZZ, "no vibrator service"))
        if (!vib.hasVibrator()) {
            return observe(AlarmCueResult.failed(AlarmCueChannel.BUZZ, "device has no vibrator"))
        }
        val pattern = kind.hapticPattern(severity)
        return runCatching { vib.vibrate(waveform(pattern), alarmAudio) }
            .fold(
                onSuccess = { observe(AlarmCueResult.ok(AlarmCueChannel.BUZZ)) },
                onFailure = { err ->
                    // A failed buzz is logged and its reason returned.
                    Log.e(
                        TAG,
                        "ALARM BUZZ FAILED (${kind.name}/${severity.name}): " +
                            "${err.javaClass.simpleName}",
                        err,
                    )
                    observe(
                        AlarmCueResult.failed(
                            AlarmCueChannel.BUZZ,
                            err.javaClass.simpleName,
                        ),
                    )
                },
            )
    }

    /** Records whether the buzz was delivered. */
    private fun observe(r: AlarmCueResult): AlarmCueResult = r.also {
        // Every buzz result passes here: one success clears the flag and one failure sets it
        // again.
        buzzObservedFailing = !it.delivered
    }

    /**
     * Tone channel: plays the default ringtone itself on the alarm audio
     * stream, independent of notification-channel sound settings.
     *
     * A missing ringtone is returned as a failure; a play() failure happens
     * asynchronously on `scope` and is logged with the reason.
     */
    fun playTone(severity: AlarmSeverity): AlarmCueResult {
        // CRITICAL uses the default alarm sound and other severities use the notification sound.
        // The value is null when none is set or the lookup threw.
        val tone = (if (severity == AlarmSeverity.CRITICAL) criticalTone else warningTone)
            ?: return AlarmCueResult.failed(AlarmCueChannel.TONE, "no default alarm ringtone")
        // The ok returned below only means a ringtone was found. A play() error is logged here and
        // never reaches the caller.
        scope.launch {
            runCatching {
                // A repeated cue restarts the tone instead of overlapping it.
                if (tone.isPlaying) tone.stop()
                tone.play()
            }.onFailure { err ->
                Log.e(
                    TAG,
                    "ALARM TONE FAILED (${severity.name}): ${err.javaClass.simpleName}",
                    err,
                )
            }
        }
        return AlarmCueResult.ok(AlarmCueChannel.TONE)
    }

    /**
     * SupervisorJob keeps one failed tone job from cancelling later ones.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /**
     * This is looked up once. API 31+ uses VibratorManager and older versions use the deprecated
     * service.
     */
    private val vibrator: Vibrator? by lazy {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            (context.getSystemService(Context.VIBRATOR_MANAGER_SERVICE) as? VibratorManager)
                ?.defaultVibrator
        } else {
            @Suppress("DEPRECATION")
            context.getSystemService(Context.VIBRATOR_SERVICE) as? Vibrator
        }
    }

    /**
     * Buzz and tone share alarm usage, so both follow the alarm stream's policy.
     */
    private val alarmAudio: AudioAttributes = AudioAttributes.Builder()
        .setUsage(AudioAttributes.USAGE_ALARM)
        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
        .build()

    private val criticalTone: Ringtone? by lazy {
        defaultRingtone(RingtoneManager.TYPE_ALARM)
    }

    private val warningTone: Ringtone? by lazy {
        defaultRingtone(RingtoneManager.TYPE_NOTIFICATION)
    }

    /**
     * Any Throwable becomes null and is reported as a missing ringtone. The lazy fields cache that
     * null for this instance's lifetime.
     */
    private fun defaultRingtone(type: Int): Ringtone? = try {
        RingtoneManager.getDefaultUri(type)?.let {
            RingtoneManager.getRingtone(context, it)?.apply { audioAttributes = alarmAudio }
        }
    } catch (e: Throwable) { null }

    /**
     * For 3 strong pulses at 200 ms spacing, timings are [0,70,200,70,200,70] and amplitudes are
     * [0,255,0,255,0,255]. Each pulse is an off gap then an on burst. The first gap is 0, so the
     * buzz starts at once, and repeat -1 plays it once.
     */
    private fun waveform(p: AlarmHapticPattern): VibrationEffect {
        // At least one pulse is always played.
        val pulseMs = if (p.strong) 70L else 40L
        // Amplitudes run from 1 to 255, so 255 is full strength and 128 is about half.
        val amp = if (p.strong) 255 else 128
        val timings = ArrayList<Long>(p.pulses * 2)
        val amps = ArrayList<Int>(p.pulses * 2)
        for (i in 0 until p.pulses.coerceAtLeast(1)) {
            timings += if (i == 0) 0L else p.spacingMs
            amps += 0
            timings += pulseMs
            amps += amp
        }
        return VibrationEffect.createWaveform(
            timings.toLongArray(),
            amps.toIntArray(),
            -1,
        )
    }

    private companion object {
        private const val TAG = "AlarmCues"
    }
}
