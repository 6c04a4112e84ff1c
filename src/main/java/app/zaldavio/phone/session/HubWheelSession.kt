/*
 * Adapts a rig-hub connection to the WheelSession contract by forwarding each call to one
 * RigHubSession, so the wheel is reached through the hub rather than directly. Beyond the contract
 * it exposes hub-side wheel discovery and binding (scan, select, forget), hub diagnostics and the
 * display backlight. Capability answers are recomputed on each read from the hub's currently bound
 * wheel.
 */
package app.zaldavio.phone.session

import android.content.Context
import app.zaldavio.core.EffectConfig
import app.zaldavio.core.LightingLink
import app.zaldavio.core.RigDiagnostics
import app.zaldavio.core.RigTelemetry
import app.zaldavio.core.TurnState
import app.zaldavio.core.WheelBrand
import app.zaldavio.core.WheelCandidate
import app.zaldavio.core.WheelControlFunction
import app.zaldavio.transport.GattState
import app.zaldavio.transport.RigHubSession
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.StateFlow

class HubWheelSession(context: Context, scope: CoroutineScope) : WheelSession {
    private val inner = RigHubSession(context, scope)
    /**
     * These references are taken from the hub once, at construction, and re-exposed as they are.
     */
    val hubWheelCandidates = inner.wheelCandidates
    val hubBoundWheel = inner.boundWheel
    suspend fun setWheelScan(start: Boolean) = inner.setWheelScan(start)
    suspend fun selectWheel(c: WheelCandidate) = inner.selectWheel(c)
    suspend fun forgetWheel() = inner.forgetWheel()

    override val telemetry: StateFlow<RigTelemetry?> get() = inner.telemetry
    override val gattState: StateFlow<GattState>? get() = inner.state
    /**
     * Brand is always UNKNOWN here, even with a bound wheel, so DRL capability below is decided by
     * guessing from the bound wheel's name instead.
     */
    override val brand: WheelBrand get() = WheelBrand.UNKNOWN // the wheel is behind the hub; brand-agnostic
    // All controls are offered through the hub; DRL only when the bound wheel's name reads as
    // IN_MOTION_V2.
    override val caps: SessionCaps
        get() = SessionCaps(
            hasHeadlight = true,
            hasDrl = WheelBrand.guess(inner.boundWheel.value?.name) == WheelBrand.IN_MOTION_V2,
            hasHorn = true,
            hasTurn = true,
        )
    override val lighting: StateFlow<LightingLink> get() = inner.lighting
    /**
     * The name argument is dropped; the hub connects by address only.
     */
    override suspend fun connect(address: String, name: String) = inner.connect(address)
    /**
     * Headlight and DRL go through one generic wheel-control call keyed by function, while horn
     * and turn use dedicated hub calls.
     */
    override fun setHeadlight(on: Boolean) = inner.sendWheelControl(WheelControlFunction.HEADLIGHT, on)
    override fun setDrl(on: Boolean) = inner.sendWheelControl(WheelControlFunction.DRL, on)
    override fun horn() = inner.sendHorn()
    override fun setTurn(turn: TurnState) = inner.sendWheelTurn(turn)
    override fun sendEffectConfig(config: EffectConfig, lightFlags: Int) = inner.sendEffectConfig(config, lightFlags)
    override fun writeEffectTxn(payload: ByteArray) = inner.writeEffectTxn(payload)
    /**
     * Overrides the interface default that returns null, so callers get the hub's (from, to)
     * result.
     */
    override suspend fun writePackClass(cellCount: Int, source: Int) = inner.writePackClass(cellCount, source)
    override fun disconnect() = inner.disconnect()
    /**
     * The raw-frame tap is wired to the hub's BMS relay notifications, so frames come only as
     * relayed by the hub.
     */
    override var onRawFrame: ((ByteArray) -> Unit)?
        get() = inner.onBmsRelayNotify
        set(value) { inner.onBmsRelayNotify = value }
    val bmsRelaySubscribed: Boolean get() = inner.bmsRelaySubscribed
    val diagnostics: StateFlow<RigDiagnostics> get() = inner.diagnostics
    // Hub-only: display-backlight readback + write.
    val displayBrightness: StateFlow<Int?> get() = inner.displayBrightness
    val displayBrightnessSupported: Boolean get() = inner.displayBrightnessSupported
    /**
     * The raw value goes to the hub unchanged; no range check happens in this class.
     */
    fun setDisplayBrightness(raw: Int) = inner.setDisplayBrightness(raw)
}
