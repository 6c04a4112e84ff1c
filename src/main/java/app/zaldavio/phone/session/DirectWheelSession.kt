package app.zaldavio.phone.session

import android.content.Context
import app.zaldavio.core.EffectConfig
import app.zaldavio.core.LightingLink
import app.zaldavio.core.RigTelemetry
import app.zaldavio.core.TurnState
import app.zaldavio.core.WheelBrand
import app.zaldavio.core.WheelChargeProfile
import app.zaldavio.transport.GattState
import app.zaldavio.transport.WheelDirectSession
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Adapts WheelDirectSession to WheelSession. Turn, effect config and effect transactions are
 * accepted but dropped, and writePackClass keeps the interface's null default.
 */
class DirectWheelSession(
    context: Context,
    scope: CoroutineScope,
    chargeProfiles: List<WheelChargeProfile> = emptyList(),
) : WheelSession {
    private val inner = WheelDirectSession(context, scope).also {
        // Apply at construction so the FIRST connect is already model-aware.
        it.knownChargeProfiles = chargeProfiles
    }

    override val telemetry: StateFlow<RigTelemetry?> get() = inner.telemetry
    override val gattState: StateFlow<GattState>? get() = inner.state
    /**
     * Read on every access, because caps below depends on it. That is why caps is a getter rather
     * than a value fixed at construction.
     */
    override val brand: WheelBrand get() = inner.resolvedBrand
    // Headlight and horn are always offered; DRL only for IN_MOTION_V2. The direct path has no
    // turn-indicator wire, so turn stays hidden.
    override val caps: SessionCaps
        get() = SessionCaps(
            hasHeadlight = true,
            hasDrl = inner.resolvedBrand == WheelBrand.IN_MOTION_V2,
            hasHorn = true,
            hasTurn = false,
        )
    override suspend fun connect(address: String, name: String) = inner.connect(address, name)
    override fun setHeadlight(on: Boolean) = inner.sendHeadlight(on)
    override fun setDrl(on: Boolean) = inner.sendDrl(on)
    override fun horn() = inner.sendHorn()
    override fun setTurn(turn: TurnState) = Unit // no indicator wire on the direct path
    // No effect-config wire in the direct path (hub-only).
    override fun sendEffectConfig(config: EffectConfig, lightFlags: Int) = Unit
    override fun writeEffectTxn(payload: ByteArray) = Unit
    override fun disconnect() = inner.disconnect()

    /**
     * Goes through the same setter the constructor uses. Per the constructor's comment, profiles
     * matter at connect, so set them before calling connect.
     */
    fun setChargeProfilesForNextConnect(profiles: List<WheelChargeProfile>) {
        inner.knownChargeProfiles = profiles
    }
    // No lighting relay on the direct path.
    override val lighting: StateFlow<LightingLink> = MutableStateFlow(LightingLink.NONE)
    /**
     * Overrides the interface's no-op default with a single on-demand read.
     */
    override fun pollBms() = inner.pollBmsOnce()
    override var onRawFrame: ((ByteArray) -> Unit)?
        get() = inner.onRawFrame
        set(value) {
            inner.onRawFrame = value
        }
}
