/*
 * Drives ride alarms end to end under Robolectric. RideRig feeds wheel frames into the app, and
 * the test checks WheelSessionViewModel's active alarms together with the cues they raise:
 * vibration, a notification on the ride_alarms channel, or a tone. Shadows of the notification
 * manager, vibrator and media player record these cues. The first test covers a critical alarm in
 * background, its repeat, recovery, and the tone when an activity is on screen. The second covers
 * muted alarms, raised thresholds that survive an engine reset, and the tone as a fallback when
 * neither vibration nor notifications reach the rider.
 */
package app.zaldavio.phone

import android.app.Activity
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.media.AudioManager
import android.media.RingtoneManager
import android.os.VibratorManager
import app.zaldavio.core.ActiveAlarm
import app.zaldavio.core.AlarmReach
import app.zaldavio.core.AlarmSeverity
import app.zaldavio.core.RideAlarmKind
import app.zaldavio.core.RideAlarmThresholds
import app.zaldavio.stubs.AppLaunch
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource

@RunWith(RobolectricTestRunner::class)
@Config(instrumentedPackages = ["app.zaldavio.phone"])
class AlarmCueTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    private val rig = RideRig(app)
    private lateinit var vm: WheelSessionViewModel
    private val nm by lazy { shadowOf(app.getSystemService(NotificationManager::class.java)) }
    private val vibrator by lazy { shadowOf(app.getSystemService(VibratorManager::class.java)!!.defaultVibrator) }
    /**
     * Every MediaPlayer created during a test, collected by the create listener registered in
     * setUp.
     */
    private val players = mutableListOf<ShadowMediaPlayer>()

    @Before
    fun setUp() {
        // The device's default alarm and notification sounds, audible on the alarm stream.
        for (type in listOf(RingtoneManager.TYPE_ALARM, RingtoneManager.TYPE_NOTIFICATION)) {
            // Registers each default sound URI as 1000 ms of media, so a player built on either
            // can prepare and start.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, RingtoneManager.getDefaultUri(type)), ShadowMediaPlayer.MediaInfo(1000, 0))
        }
        ShadowMediaPlayer.setCreateListener { _, player -> players += player }
        // The alarm stream's volume is set above zero for the tone to play on.
        app.getSystemService(AudioManager::class.java)!!.setStreamVolume(AudioManager.STREAM_ALARM, 5, 0)
        vm = WheelSessionViewModel(app)
        rig.attach()
    }

    @After
    fun tearDown() = AppLaunch.close()

    private fun toneStarted(): Boolean {
        Thread.sleep(200) // the tone starts on an IO thread
        // True once any recorded player has reached STARTED.
        return players.any { it.state == ShadowMediaPlayer.State.STARTED }
    }

    /**
     * The single posted notification's title and text, or null when there is none or more than
     * one.
     */
    private fun shownAlarm(): Pair<String, String>? = nm.allNotifications.singleOrNull()?.let {
        it.extras.getCharSequence(Notification.EXTRA_TITLE).toString() to it.extras.getCharSequence(Notification.EXTRA_TEXT).toString()
    }

    @Test
    fun alarmPastItsThresholdVibratesAndNotifiesInBackgroundAndTonesWhenVisible() {
        // One frame at 80 °C with nothing on screen raises a critical temperature alarm that
        // vibrates and notifies but plays no tone.
        rig.ride(wheelFrame(20.0, tempC = 80.0), 0)
        assertEquals(listOf(ActiveAlarm(RideAlarmKind.TEMPERATURE, AlarmSeverity.CRITICAL, 80.0)), vm.activeAlarms.value)
        assertTrue(vibrator.isVibrating)
        assertEquals("Temperature critical" to "Wheel at 80 °C. Slow down and let it cool.", shownAlarm())
        // The ride_alarms channel must have high importance so its notification can appear as a
        // heads-up.
        assertEquals(NotificationManager.IMPORTANCE_HIGH, nm.notificationChannels.single { it.id == "ride_alarms" }.importance)
        assertFalse(toneStarted())

        // A critical alarm re-cues every 1.2 s while it lasts.
        app.getSystemService(NotificationManager::class.java)!!.cancelAll()
        rig.ride(wheelFrame(20.0, tempC = 80.0), 700)
        rig.ride(wheelFrame(20.0, tempC = 80.0), 700)
        assertEquals("Temperature critical", shownAlarm()?.first)

        // Recovery clears the alarm and its notification.
        rig.ride(wheelFrame(20.0, tempC = 30.0), 0)
        assertTrue(vm.activeAlarms.value.isEmpty())
        // Recovery also cancels the notification.
        assertTrue(nm.allNotifications.isEmpty())

        // With the app on screen the cue is the tone, not a notification.
        Robolectric.buildActivity(Activity::class.java).setup()
        rig.advance(3000)
        // Battery at 15 % gives a low-battery warning. With the app visible, it vibrates and plays
        // the tone but posts nothing.
        rig.ride(wheelFrame(20.0, battery = 15), 0)
        assertEquals(AlarmSeverity.WARNING, vm.activeAlarms.value.single { it.kind == RideAlarmKind.LOW_BATTERY }.severity)
        assertTrue(vibrator.isVibrating)
        assertTrue(toneStarted())
        assertTrue(nm.allNotifications.isEmpty())
    }

    @Test
    fun mutedOrRaisedThresholdsStaySilentAndACueThatLandsNowhereFallsBackToTheTone() {
        // With both a vibrator and notifications available, the reach is FULL.
        assertEquals(AlarmReach.FULL, vm.alarmReach())
        // With alarms disabled, even 80 °C raises no alarm, vibration or notification.
        vm.setAlarmsEnabled(false)
        rig.ride(wheelFrame(20.0, tempC = 80.0), 0)
        assertTrue(vm.activeAlarms.value.isEmpty())
        assertFalse(vibrator.isVibrating)
        assertTrue(nm.allNotifications.isEmpty())

        // Thresholds act at once and outlive the engine.
        vm.setAlarmsEnabled(true)
        vm.setAlarmThresholds(RideAlarmThresholds(tempWarnC = 85.0, tempCritC = 95.0))
        RideEngine.resetForTest()
        vm = WheelSessionViewModel(app)
        rig.attach()
        // After the reset and a fresh view model, the threshold still reads 85, and 80 °C now
        // stays below the warning.
        assertEquals(85.0, vm.alarmThresholds.value.tempWarnC, 0.0)
        rig.ride(wheelFrame(20.0, tempC = 80.0), 0)
        assertTrue(vm.activeAlarms.value.isEmpty())

        // No vibrator and notifications blocked, in background: the tone is the fallback.
        vibrator.setHasVibrator(false)
        nm.setNotificationsEnabled(false)
        // Without a vibrator or notifications, the reach drops to AUDIBLE_ONLY.
        assertEquals(AlarmReach.AUDIBLE_ONLY, vm.alarmReach())
        // 90 °C lies between the raised 85 warning and 95 critical thresholds, so only a warning
        // fires, and with no other way out it plays the tone even in background.
        rig.ride(wheelFrame(20.0, tempC = 90.0), 0)
        assertEquals(AlarmSeverity.WARNING, vm.activeAlarms.value.single().severity)
        assertTrue(nm.allNotifications.isEmpty())
        assertTrue(toneStarted())
    }
}
