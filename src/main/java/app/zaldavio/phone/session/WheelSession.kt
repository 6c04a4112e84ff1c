package app.zaldavio.phone.session

import app.zaldavio.core.EffectConfig
import app.zaldavio.core.LightingLink
import app.zaldavio.core.RigTelemetry
import app.zaldavio.core.TurnState
import app.zaldavio.core.WheelBrand
import app.zaldavio.transport.GattState
import kotlinx.coroutines.flow.StateFlow

/**
 * The common contract a board connection (direct GATT or rig-hub relay) implements so the rest of
 * the app can drive a board without branching on how it's connected.
 */
interface WheelSession {
    val telemetry: StateFlow<RigTelemetry?>
    val gattState: StateFlow<GattState>?

    /** The brand this session actually drives. */
    val brand: WheelBrand

    /** Which optional controls this session supports — gates the headlight/DRL/horn/turn cards. */
    val caps: SessionCaps

    /** Headlight-relay link state. */
    val lighting: StateFlow<LightingLink>
    /** Kick an on-demand BMS read. No-op by default. */
    fun pollBms() {}

    /**
     * name is advisory. The hub path ignores it and connects by address alone.
     */
    suspend fun connect(address: String, name: String): Boolean

    fun setHeadlight(on: Boolean)
    fun setDrl(on: Boolean)
    fun horn()
    /**
     * A control whose caps flag is false may be silently dropped, as setTurn is on the direct
     * path.
     */
    fun setTurn(turn: TurnState)

    fun sendEffectConfig(config: EffectConfig, lightFlags: Int)
    /**
     * Sessions without an effect wire accept and drop this, so a return gives no delivery
     * guarantee.
     */
    fun writeEffectTxn(payload: ByteArray)
    /** Switch the BMS to a known pack layout. Returns the affected (from, to) pair, or null when
     *  the session doesn't support it. */
    suspend fun writePackClass(cellCount: Int, source: Int): Pair<Int, Int>? = null
    fun disconnect()

    /**
     * Optional raw wheel-frame tap (null = off). When non-null, incoming frames are forwarded here.
     */
    var onRawFrame: ((ByteArray) -> Unit)?
}
