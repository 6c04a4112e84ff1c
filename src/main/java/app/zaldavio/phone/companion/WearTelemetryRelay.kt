package app.zaldavio.phone.companion

import android.content.Context
import app.zaldavio.core.WatchLinkCodec
import app.zaldavio.core.WatchTelemetryPacket
import com.google.android.gms.tasks.Tasks
import com.google.android.gms.wearable.MessageClient
import com.google.android.gms.wearable.NodeClient
import com.google.android.gms.wearable.Wearable
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.withContext

/**
 * Streams [WatchTelemetryPacket] frames to the connected watch nodes over the Wearable Data Layer
 * ([MessageClient]).
 *
 * Fire-and-forget rather than queued: failures are swallowed. [watchReachable] reflects the last
 * node lookup.
 */
class WearTelemetryRelay(context: Context) {

    private val messageClient = Wearable.getMessageClient(context.applicationContext)
    private val nodeClient = Wearable.getNodeClient(context.applicationContext)

    private val _watchReachable = MutableStateFlow(false)
    val watchReachable: StateFlow<Boolean> = _watchReachable.asStateFlow()

    /** Ask the Data Layer which nodes are currently reachable and update [watchReachable]. */
    suspend fun probeReachable(): Boolean = withContext(Dispatchers.IO) {
        // Tasks.await blocks and throws on the main thread, hence the IO dispatcher; any lookup
        // error counts as unreachable.
        val reachable = runCatching { Tasks.await(nodeClient.connectedNodes).isNotEmpty() }
            .getOrDefault(false)
        _watchReachable.value = reachable
        reachable
    }

    /**
     * Push one frame to every connected node. Quietly no-ops (and flips [watchReachable] off)
     * when there's no node in range or the lookup fails.
     */
    suspend fun send(packet: WatchTelemetryPacket): Unit = withContext(Dispatchers.IO) {
        // Also absorbs encoding failures, so send never throws for a bad packet.
        runCatching {
            val payload = WatchLinkCodec.encodeTelemetry(packet)
            // A failed lookup marks the watch unreachable and returns from send without sending
            // anything.
            val nodes = runCatching { Tasks.await(nodeClient.connectedNodes) }
                .onFailure { _watchReachable.value = false }
                .getOrElse { return@withContext }
            // An empty node list marks the watch unreachable, and the loop below sends nothing.
            _watchReachable.value = nodes.isNotEmpty()
            for (node in nodes) {
                // Fire-and-forget per node; a single dropped frame is fine.
                runCatching {
                    // Each send is awaited in turn, so a slow node delays frames to the nodes
                    // after it.
                    Tasks.await(messageClient.sendMessage(node.id, "/relo/companion/telemetry", payload))
                }
            }
        }
    }
}
