package app.zaldavio.phone

import android.Manifest
import android.location.Location
import android.location.LocationManager
import app.zaldavio.core.DuskRule
import app.zaldavio.core.LightAction
import app.zaldavio.core.LightAutomation
import app.zaldavio.core.LightStatusRule
import app.zaldavio.core.MotionState
import app.zaldavio.phone.settings.SettingsStore
import app.zaldavio.stubs.AppLaunch
import java.time.Instant
import java.time.ZoneOffset
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LightAutomationJoinTest {
    @After fun tearDown() = AppLaunch.close()

    @Test
    fun parkedWheelAtDuskSwitchesTheHeadlightAsTheRuleSays() {
        val app = application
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
        val wheel = FakeWheelSession().attach()

        // Parked with the headlight on: the parked rule wins over the dusk rule, which is for riding.
        wheel.frame(wheelFrame(0.0, motion = MotionState.PARKED, headlightOn = true))
        assertEquals(listOf("headlight false"), wheel.sent)
        // Riding off in the dark: the dusk rule switches it back on.
        wheel.frame(wheelFrame(20.0, headlightOn = false))
        assertEquals(listOf("headlight false", "headlight true"), wheel.sent)
    }
}
