package app.zaldavio.phone

import android.Manifest
import android.location.Location
import android.location.LocationManager
import app.zaldavio.core.DuskRule
import app.zaldavio.core.LightAction
import app.zaldavio.core.LightAutomation
import app.zaldavio.core.LightStatusRule
import app.zaldavio.core.MotionState
import app.zaldavio.core.RigTelemetry
import app.zaldavio.phone.settings.SettingsStore
import java.time.Instant
import java.time.ZoneOffset
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LightAutomationJoinTest {
    @After fun tearDown() = RideEngine.resetForTest()

    @Test
    fun parkedWheelAtDuskSwitchesTheHeadlightAsTheRuleSays() {
        val app = RuntimeEnvironment.getApplication()
        // The rules as Settings → Light automation stores them: parked → headlight OFF, dusk rule on.
        SettingsStore(app).lightAutomation = LightAutomation(
            enabled = true,
            parked = LightStatusRule(headlight = LightAction.OFF),
            dusk = DuskRule(enabled = true),
        )
        // The phone's last fix: on the equator where it is 19:00 solar time now, an hour past sunset.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val utc = Instant.now().atZone(ZoneOffset.UTC)
        val lon = ((19 * 60 - (utc.hour * 60 + utc.minute)) / 4.0 + 540.0) % 360.0 - 180.0
        shadowOf(app.getSystemService(LocationManager::class.java)).setLastKnownLocation(
            LocationManager.GPS_PROVIDER,
            Location(LocationManager.GPS_PROVIDER).apply { latitude = 0.0; longitude = lon },
        )
        RideEngine.resetForTest()
        val engine = RideEngine.get(app)
        val wheel = FakeWheelSession()
        engine.attachHubForTest(wheel, "Lumpio", "AA:BB:CC:DD:EE:01")
        fun feed(t: RigTelemetry) { wheel.telemetry.value = t; engine.ingestFrameForTest(t) }

        // Parked with the headlight on: the parked rule wins over the dusk rule, which is for riding.
        feed(FakeWheelSession.frame(MotionState.PARKED, 0.0, headlightOn = true))
        assertEquals(listOf(false), wheel.headlight)
        // Riding off in the dark: the dusk rule switches it back on.
        feed(FakeWheelSession.frame(MotionState.ACCELERATING, 20.0, headlightOn = false))
        assertEquals(listOf(false, true), wheel.headlight)
    }
}
