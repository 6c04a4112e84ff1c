package app.zaldavio.phone

import app.zaldavio.core.EffectConfig
import app.zaldavio.core.LightingLink
import app.zaldavio.core.MotionState
import app.zaldavio.core.RigTelemetry
import app.zaldavio.core.TurnState
import app.zaldavio.core.WheelBrand
import app.zaldavio.phone.session.SessionCaps
import app.zaldavio.phone.session.WheelSession
import app.zaldavio.transport.GattState
import kotlinx.coroutines.flow.MutableStateFlow

/** A connected hub link in memory: records the commands the engine sends it. */
class FakeWheelSession(lighting: LightingLink = LightingLink.NONE) : WheelSession {
    override val telemetry = MutableStateFlow<RigTelemetry?>(null)
    override val gattState = MutableStateFlow(GattState.READY)
    override val brand = WheelBrand.UNKNOWN
    override val caps = SessionCaps(hasHeadlight = true, hasDrl = true, hasHorn = true, hasTurn = true)
    override val lighting = MutableStateFlow(lighting)
    override var onRawFrame: ((ByteArray) -> Unit)? = null
    val headlight = mutableListOf<Boolean>()
    val effectTxns = mutableListOf<ByteArray>()

    override suspend fun connect(address: String, name: String) = true
    override fun setHeadlight(on: Boolean) { headlight += on }
    override fun setDrl(on: Boolean) {}
    override fun horn() {}
    override fun setTurn(turn: TurnState) {}
    override fun sendEffectConfig(config: EffectConfig, lightFlags: Int) {}
    override fun writeEffectTxn(payload: ByteArray) { effectTxns += payload }
    override fun disconnect() {}

    companion object {
        /** A wheel frame as the hub reports it; the headlight state is read back. */
        fun frame(motion: MotionState, speedKmh: Double, headlightOn: Boolean) = RigTelemetry(
            true, motion, TurnState.NONE, 0.0, 0.0, speedKmh, 80, 84.0,
            headlightOn = headlightOn, headlightValid = true,
        )
    }
}
