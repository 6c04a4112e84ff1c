package app.zaldavio.phone

import app.zaldavio.core.LightingLink
import kotlinx.coroutines.flow.FlowCollector

// Lighting state reported by the hub session.
internal class LightingCollector(
    private val engine: RideEngine,
) : FlowCollector<LightingLink> {
    override suspend fun emit(value: LightingLink) {
        // Only the most recent lighting state is kept.
        engine._lighting.value = value
    }
}
