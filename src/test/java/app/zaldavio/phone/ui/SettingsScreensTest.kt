/*
 * Robolectric tests of the Settings home and its sub-screens at a fixed phone size. start launches
 * the app and opens the Settings tab; every test calls it first. The first test walks each section
 * and row, checking that the row opens a screen with a text that only that screen shows and that
 * Back returns home. The other two tests change controls on several screens and then read the
 * stores behind them (SettingsStore, RideEngine thresholds, VoicePrefs, ReloWatchSettings) to
 * check that each change was written. Controls are reached by label, by the switch following a
 * label, or by walking from a row label to a control inside it.
 */
package app.zaldavio.phone.ui

import androidx.compose.ui.semantics.SemanticsProperties
import app.zaldavio.core.LightAction
import app.zaldavio.core.WatchMode
import app.zaldavio.phone.RideEngine
import app.zaldavio.phone.aSwitch
import app.zaldavio.phone.application
import app.zaldavio.phone.click
import app.zaldavio.phone.labelled
import app.zaldavio.phone.launchApp
import app.zaldavio.phone.openSetting
import app.zaldavio.phone.settings.ReloWatchSettings
import app.zaldavio.phone.settings.SettingsStore
import app.zaldavio.phone.switchAfter
import app.zaldavio.phone.voice.VoicePrefs
import app.zaldavio.phone.walk
import app.zaldavio.stubs.AppLaunch
import app.zaldavio.stubs.Ui
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The fixed width and height keep every row reachable on one screen layout.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
class SettingsScreensTest {
    private fun start() {
        launchApp()
        Ui.tap("Settings")
    }

    @After
    fun close() = AppLaunch.close()

    @Test
    fun eachSettingsScreenOpensFromTheHomeAndBackReturns() {
        start()
        // section, row subtitle, a text only that screen shows
        val screens = listOf(
            Triple("Ride setup", "Wheel, Lumpio and how rides are recorded", "Connect automatically"),
            Triple("Ride setup", "Speed, PWM, temperature and battery warnings", "Turning this off silences every alarm below."),
            Triple("Ride setup", "Max heart rate and age for effort zones", "Write rides to Health Connect"),
            Triple("Ride setup", "Pack voltages, cells and temperatures", "Connect to wheel"),
            Triple("Ride setup", "Lights when parked, charging or after dark", "Automatic lights"),
            Triple("Ride setup", "GPS speed correction and route logging", "Correct speed with GPS"),
            Triple("Ride setup", "Helmet display layout and brightness", "Scan for Pilik"),
            Triple("Appearance", "Accent colour and display brightness", "Cyan"),
            Triple("Charging", "Charge your wheel with the Katas", "Stay with your wheel while it charges."),
            Triple("Charging", "Adopt, rename or lend your charger", "Katas charger"),
            Triple("Voice", "Hands-free commands while you ride", "Language"),
            Triple("Account", "Sign in to sync your rides", "Sign in to back up your rides"),
            Triple("Account", "Pair a chest strap", "Pair a Bluetooth heart-rate strap"),
            Triple("Account", "Watch mode and theme", "Standalone"),
            Triple("Account", "Share your heart rate, only if you opt in", "Relay my heart rate"),
            Triple("Account", "Send us an issue and read the replies", "Report an issue"),
            Triple("About", "Version, names and credits", "About the names"),
            Triple("About", "Replay the guided tours", "Tap a tutorial to replay it."),
            Triple("About", "Connection details for troubleshooting", "MTU"),
            Triple("Debug", "Battery readout with raw thermal and status bytes", "Connect to wheel"),
        )
        // A screen counts as opened when its mark shows and its own row label is gone; two screens
        // share "Connect to wheel" as their mark.
        for ((section, row, mark) in screens) {
            openSetting(section, row)
            // The message lists every text on screen so that a wrong screen is easy to see.
            assertTrue("$row opens its screen: ${Ui.texts()}", Ui.shows(mark) && !Ui.shows(row))
            Ui.tap("Back")
            // Back must return to the home, where the row shows again.
            assertTrue("back from $row returns home", Ui.shows(row))
        }
    }

    @Test
    fun rideSetupAndAlarmControlsWriteTheirStores() {
        start()
        Ui.tap("Ride setup")
        // One click turns this off, so it starts on.
        click(switchAfter("Record rides automatically"))
        assertFalse(SettingsStore(application).autoRecordRides)

        Ui.tap("Speed, PWM, temperature and battery warnings")
        // The master alarm switch and the PWM switch are each turned off, yet the thresholds below
        // are still changed and stored.
        click(switchAfter("Ride alarms"))
        click(walk(labelled("PWM"), aSwitch))
        // One press each moves the PWM warning to 81 % and the battery warning to 19 %, as the two
        // texts below confirm.
        click(walk(labelled("PWM"), labelled("Warn at"), labelled("+")))
        click(walk(labelled("Battery"), labelled("Warn at"), labelled("−")))
        assertTrue(Ui.shows("81 %"))
        assertTrue(Ui.shows("19 %"))

        // A fresh engine reads the alarm store back.
        RideEngine.resetForTest()
        val engine = RideEngine.get(application)
        assertFalse(engine.alarmsEnabled.value)
        val t = engine.alarmThresholds.value
        assertFalse(t.pwmEnabled)
        // A delta of 0.0 demands the exact stored value.
        assertEquals(81.0, t.pwmWarnPct, 0.0)
        assertEquals(19, t.lowBatteryWarnPct)
        // Overspeed was never touched, so it keeps its enabled state.
        assertTrue(t.overspeedEnabled)
    }

    @Test
    fun lightSpeedThemeVoiceWatchAndHealthControlsWriteTheirStores() {
        start()
        openSetting("Ride setup", "Lights when parked, charging or after dark")
        // Rules and the dusk switch wait for the master switch.
        assertTrue(switchAfter("Headlight on at dusk").config.contains(SemanticsProperties.Disabled))
        click(switchAfter("Automatic lights"))
        // Walks from the "When parked" rule to its ON option, which sets the parked headlight to
        // ON.
        click(walk(labelled("When parked"), labelled("ON")))
        click(switchAfter("Headlight on at dusk"))
        SettingsStore(application).lightAutomation.let {
            assertTrue(it.enabled)
            assertEquals(LightAction.ON, it.parked.headlight)
            assertTrue(it.dusk.enabled)
        }
        Ui.tap("Back")

        Ui.tap("GPS speed correction and route logging")
        // One click turns speed correction off, so it starts on; the route switch is turned on.
        click(switchAfter("Correct speed with GPS"))
        click(switchAfter("Record GPS route"))
        // No location permission: the route is on but the screen says none will be recorded.
        assertTrue(Ui.shows("Location permission is off"))
        SettingsStore(application).let {
            assertFalse(it.speedCalibrationEnabled)
            assertTrue(it.gpsTrackingEnabled)
        }
        Ui.tap("Back")

        Ui.tap("Max heart rate and age for effort zones")
        Ui.type("Max heart rate (bpm)", "185")
        // Typing "4a2" stores 42: the non-digit is dropped.
        Ui.type("Age", "4a2")
        SettingsStore(application).let {
            assertEquals(185, it.hrMaxBpm)
            assertEquals(42, it.riderAge)
        }
        Ui.tap("Back")

        openSetting("Appearance", "Accent colour and display brightness")
        Ui.tap("Cyan")
        // The theme is stored by its label.
        assertEquals("Cyan", SettingsStore(application).themeName)
        Ui.tap("Back")

        openSetting("Voice", "Hands-free commands while you ride")
        // Languages wait for voice control to be on.
        assertTrue(walk(labelled("Français")).config.contains(SemanticsProperties.Disabled))
        click(switchAfter("Voice control"))
        Ui.tap("Français")
        VoicePrefs(application).let {
            assertTrue(it.enabled)
            // Picking Français stores the code "fr".
            assertEquals("fr", it.language)
        }
        Ui.tap("Back")

        openSetting("Account", "Watch mode and theme")
        Ui.tap("Standalone")
        // One click turns theme mirroring off, so it starts on.
        click(switchAfter("Use the phone's theme"))
        ReloWatchSettings(application).let {
            assertEquals(WatchMode.STANDALONE, it.desiredMode)
            assertFalse(it.mirrorsPhoneTheme)
        }
    }
}
