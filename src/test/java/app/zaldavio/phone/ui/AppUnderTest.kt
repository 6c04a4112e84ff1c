package app.zaldavio.phone.ui

import android.app.Application
import app.zaldavio.core.LightingLink
import app.zaldavio.core.MotionState
import app.zaldavio.core.RigTelemetry
import app.zaldavio.core.TurnState
import app.zaldavio.core.WheelBrand
import app.zaldavio.core.EffectConfig
import app.zaldavio.phone.MainActivity
import app.zaldavio.phone.RideEngine
import app.zaldavio.phone.session.SessionCaps
import app.zaldavio.phone.session.WheelSession
import app.zaldavio.phone.tutorial.TutorialLibrary
import app.zaldavio.phone.tutorial.TutorialSeenPrefs
import app.zaldavio.stubs.Ui
import app.zaldavio.transport.GattState
import kotlinx.coroutines.flow.MutableStateFlow
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowChoreographer

/** Launches the app and walks the entry wall and onboarding, with the tours marked seen. */
internal fun launchApp(): MainActivity {
    val app = application
    TutorialSeenPrefs(app).let { seen -> TutorialLibrary.all.forEach { seen.markSeen(it.id) } }
    // One frame per frame interval of the clock: otherwise the host answers each vsync at once, and
    // an endless animation (the alarm banner's pulse) or a popup's layout never lets the looper idle.
    ShadowChoreographer.setPaused(true)
    val activity = Robolectric.buildActivity(MainActivity::class.java).also { controller = it }.setup().get()
    waitFor("the entry wall") { Ui.shows("Skip — use offline only") }
    Ui.tap("Skip — use offline only")
    // Onboarding follows once the boot splash has run (its hold is a real-time delay).
    waitFor("onboarding") { Ui.texts().contains("Skip") }
    Ui.tap("Skip")
    Ui.settle(500)
    return activity
}

private var controller: ActivityController<MainActivity>? = null

/** Closes the app, stops the engine and lets the looper drain, so nothing of this test runs on into the next. */
internal fun closeApp() {
    controller?.pause()?.stop()?.destroy()
    controller = null
    RideEngine.resetForTest()
    Ui.settle(200)
}

internal val application: Application get() = RuntimeEnvironment.getApplication()

/** A hub link stand-in that records the controls the engine sends it. */
internal class FakeHub(
    link: GattState = GattState.READY,
    override val caps: SessionCaps = SessionCaps(true, true, true, true),
) : WheelSession {
    val sent = mutableListOf<String>()
    override val telemetry = MutableStateFlow<RigTelemetry?>(null)
    override val gattState = MutableStateFlow(link)
    override val brand = WheelBrand.UNKNOWN
    override val lighting = MutableStateFlow(LightingLink.NONE)
    override var onRawFrame: ((ByteArray) -> Unit)? = null
    override suspend fun connect(address: String, name: String) = true
    override fun setHeadlight(on: Boolean) { sent += "headlight $on" }
    override fun setDrl(on: Boolean) { sent += "drl $on" }
    override fun horn() { sent += "horn" }
    override fun setTurn(turn: TurnState) { sent += "turn $turn" }
    override fun sendEffectConfig(config: EffectConfig, lightFlags: Int) {}
    override fun writeEffectTxn(payload: ByteArray) {}
    override fun disconnect() {}

    /** Attaches this hub to the app's engine. */
    fun attach(): FakeHub = also { RideEngine.get(application).attachHubForTest(it, "Lumpio test", "AA:BB:CC:DD:EE:01") }

    /** One wheel frame through the hub, as the hub session would deliver it. */
    fun frame(t: RigTelemetry) {
        telemetry.value = t
        RideEngine.get(application).ingestFrameForTest(t)
    }
}

/** A frame at [kmh] with the given battery, PWM and temperature. */
internal fun riding(kmh: Double, battery: Int = 80, pwm: Double = 40.0, tempC: Double = 35.0) = RigTelemetry(
    true, MotionState.ACCELERATING, TurnState.NONE, 0.0, 0.0, kmh, battery, 84.2,
    pwm = pwm, current = 12.0, temperature = tempC,
)

/** Lets real time pass (background writes, loads) with the main looper running, until [cond] holds. */
internal fun waitFor(what: String, cond: () -> Boolean) {
    repeat(100) {
        if (cond()) return
        Thread.sleep(50)
        Ui.settle(32)
    }
    error("timed out waiting for $what; shown: ${Ui.texts()}")
}
