package app.zaldavio.phone

import android.app.Application
import android.os.Looper
import app.zaldavio.core.EffectConfig
import app.zaldavio.core.LightingLink
import app.zaldavio.core.MotionState
import app.zaldavio.core.RigTelemetry
import app.zaldavio.core.TurnState
import app.zaldavio.core.WheelBrand
import app.zaldavio.phone.session.SessionCaps
import app.zaldavio.phone.session.WheelSession
import app.zaldavio.transport.GattState
import java.time.Duration
import kotlinx.coroutines.flow.MutableStateFlow
import org.robolectric.Shadows.shadowOf

/** A hub link in memory for the engine's test hooks: holds the latest frame and records the commands the engine sends it. */
class FakeWheelSession(
    link: GattState = GattState.READY,
    lighting: LightingLink = LightingLink.NONE,
    override val caps: SessionCaps = SessionCaps(hasHeadlight = true, hasDrl = true, hasHorn = true, hasTurn = true),
) : WheelSession {
    override val telemetry = MutableStateFlow<RigTelemetry?>(null)
    override val gattState = MutableStateFlow(link)
    override val brand = WheelBrand.UNKNOWN
    override val lighting = MutableStateFlow(lighting)
    override var onRawFrame: ((ByteArray) -> Unit)? = null
    /** The controls sent, e.g. "headlight true", "horn", "turn HAZARD", "disconnect". */
    val sent = mutableListOf<String>()
    val effectTxns = mutableListOf<ByteArray>()

    override suspend fun connect(address: String, name: String) = true
    override fun setHeadlight(on: Boolean) { sent += "headlight $on" }
    override fun setDrl(on: Boolean) { sent += "drl $on" }
    override fun horn() { sent += "horn" }
    override fun setTurn(turn: TurnState) { sent += "turn $turn" }
    override fun sendEffectConfig(config: EffectConfig, lightFlags: Int) {}
    override fun writeEffectTxn(payload: ByteArray) { effectTxns += payload }
    override fun disconnect() { sent += "disconnect" }

    /** Attaches this link to the app's engine as its hub. */
    fun attach(): FakeWheelSession = also { RideEngine.get(application).attachHubForTest(it, "Lumpio", "AA:BB:CC:DD:EE:01") }

    /** One wheel frame through the hub, as the hub session would deliver it. */
    fun frame(t: RigTelemetry) {
        telemetry.value = t
        RideEngine.get(application).ingestFrameForTest(t)
    }
}

/** A wheel frame as the hub reports it, at [kmh] with the given battery, PWM and temperature; with the
 *  headlight state read back when [headlightOn] is given. */
internal fun wheelFrame(
    kmh: Double,
    battery: Int = 80,
    pwm: Double = 40.0,
    tempC: Double = 35.0,
    motion: MotionState = MotionState.ACCELERATING,
    headlightOn: Boolean? = null,
) = RigTelemetry(
    true, motion, TurnState.NONE, 0.0, 0.0, kmh, battery, 84.2, pwm = pwm, current = 12.0, temperature = tempC,
    headlightOn = headlightOn == true, headlightValid = headlightOn != null,
)

/** Drives RideEngine as the hub link does: frames through the test hook, time on the Robolectric clock. */
internal class RideRig(val app: Application) {
    val wheel = FakeWheelSession()
    val engine: RideEngine get() = RideEngine.get(app)

    fun attach() = wheel.attach()

    /** One frame from the wheel, then [ms] of app time. */
    fun ride(t: RigTelemetry, ms: Long = 1000) {
        wheel.frame(t)
        advance(ms)
    }

    fun advance(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
}
