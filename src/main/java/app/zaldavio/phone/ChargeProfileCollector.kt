package app.zaldavio.phone

import app.zaldavio.core.WheelChargeProfile
import app.zaldavio.phone.session.DirectWheelSession
import kotlinx.coroutines.flow.FlowCollector

/**
 * Hands a charge-profile list to the direct session for its next connect.
 * With a hub session attached, [RideEngine.assertPackClassToHub] runs first.
 */
internal class ChargeProfileCollector(
    private val engine: RideEngine,
) : FlowCollector<List<WheelChargeProfile>> {
    /**
     * The hub assertion runs first; if the direct session isn't a DirectWheelSession, the list is
     * dropped.
     */
    override suspend fun emit(value: List<WheelChargeProfile>) {
        if (engine.hubSession != null) engine.assertPackClassToHub()
        (engine.directSession as? DirectWheelSession)?.setChargeProfilesForNextConnect(value)
    }
}
