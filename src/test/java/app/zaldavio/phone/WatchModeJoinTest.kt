/*
 * Checks the ride engine's watch links by replacing Wearable clients inside RideEngine through
 * reflection. The first test gives the wear telemetry relay a NodeClient with one nearby node and
 * a MessageClient that records telemetry payloads. It then waits for a packet whose decoded
 * desiredMode is the mode just chosen. The second test takes the message listener out of the
 * control receiver and feeds it encoded headlight and horn commands as if they came from the
 * watch. It checks that nothing reaches the wheel in passenger mode. Both tests depend on the
 * private field names as written.
 */
package app.zaldavio.phone

import android.content.Context
import android.net.Uri
import app.zaldavio.core.MotionState
import app.zaldavio.core.WatchControlCommand
import app.zaldavio.core.WatchLinkCodec
import app.zaldavio.core.WatchMode
import app.zaldavio.stubs.AppLaunch
import app.zaldavio.stubs.Ui
import com.google.android.gms.common.api.GoogleApi
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.android.gms.wearable.MessageClient
import com.google.android.gms.wearable.MessageEvent
import com.google.android.gms.wearable.Node
import com.google.android.gms.wearable.NodeClient
import java.util.concurrent.CopyOnWriteArrayList
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class WatchModeJoinTest {
    @After fun tearDown() = AppLaunch.close()

    @Test
    fun thePacketSentToTheWatchHoldsTheChosenMode() {
        val app = application
        val engine = RideEngine.get(app)
        // Play services is absent here: the engine's watch relay gets one watch in range instead.
        val sent = CopyOnWriteArrayList<ByteArray>()
        // The relay's private client fields are overwritten in place, so the engine sends through
        // the fakes from here on.
        val relay = engine.javaClass.getDeclaredField("wearTelemetryRelay").apply { isAccessible = true }.get(engine)
        relay.javaClass.getDeclaredField("nodeClient").apply { isAccessible = true }.set(relay, WatchNodes(app))
        relay.javaClass.getDeclaredField("messageClient").apply { isAccessible = true }.set(relay, WatchInbox(app, sent))
        // A parked frame with the headlight off attaches a wheel, giving the relay telemetry to
        // send.
        FakeWheelSession().attach().frame(wheelFrame(0.0, motion = MotionState.PARKED, headlightOn = false))

        engine.setReloDesiredMode(WatchMode.STANDALONE)
        // Polls until any recorded packet decodes with desiredMode STANDALONE; a packet that fails
        // to decode yields null and doesn't count.
        Ui.waitUntil("a packet with the chosen mode") {
            sent.any { WatchLinkCodec.decodeTelemetry(it)?.desiredMode == WatchMode.STANDALONE }
        }
    }

    @Test
    fun watchControlsAreHeldInPassengerMode() {
        val engine = RideEngine.get(application)
        val hub = FakeWheelSession().attach()
        // A frame at 20 km/h gives a live session before passenger mode is set.
        hub.frame(wheelFrame(20.0))
        val receiver = engine.javaClass.getDeclaredField("wearControlReceiver").apply { isAccessible = true }.get(engine)
        val listener = receiver.javaClass.getDeclaredField("listener").apply { isAccessible = true }
            .get(receiver) as MessageClient.OnMessageReceivedListener
        engine.setPassengerMode(true)
        // Clears what was sent while attaching, so the final check sees only what the watch
        // commands caused.
        hub.sent.clear()
        for (cmd in listOf(WatchControlCommand.SetHeadlight(true), WatchControlCommand.Horn)) {
            listener.onMessageReceived(object : MessageEvent {
                // The path the control receiver is fed on; getData carries the command in
                // WatchLinkCodec's control encoding.
                override fun getPath() = "/relo/companion/control"
                override fun getData() = WatchLinkCodec.encodeControl(cmd)
                override fun getSourceNodeId() = "watch-1"
                override fun getRequestId() = 0
            })
        }
        assertEquals(emptyList<String>(), hub.sent)
    }

    /**
     * Reports one nearby node, watch-1, as both the connected node and the local node; the other
     * lookups fail through none().
     */
    private class WatchNodes(context: Context) : NodeClient(context, GoogleApi.Settings.DEFAULT_SETTINGS) {
        private val watch = object : Node {
            override fun getDisplayName() = "Relo"
            override fun getId() = "watch-1"
            override fun isNearby() = true
        }
        override fun getConnectedNodes(): Task<List<Node>> = Tasks.forResult(listOf(watch))
        override fun getLocalNode(): Task<Node> = Tasks.forResult(watch)
        override fun getCompanionPackageForNode(nodeId: String): Task<String> = none()
        override fun getNodeId(address: String): Task<String> = none()
    }

    private class WatchInbox(context: Context, val sent: MutableList<ByteArray>) :
        MessageClient(context, GoogleApi.Settings.DEFAULT_SETTINGS) {
        override fun sendMessage(nodeId: String, path: String, data: ByteArray?): Task<Int> {
            // Keeps only telemetry-path payloads and returns the count kept so far as the Task's
            // integer result.
            if (path == "/relo/companion/telemetry" && data != null) sent += data
            return Tasks.forResult(sent.size)
        }
        /**
         * Every other operation fails through none().
         */
        override fun sendRequest(nodeId: String, path: String, data: ByteArray?): Task<ByteArray> = none()
        override fun addListener(l: MessageClient.OnMessageReceivedListener): Task<Void> = none()
        override fun addListener(l: MessageClient.OnMessageReceivedListener, uri: Uri, filter: Int): Task<Void> = none()
        override fun addRpcService(s: MessageClient.RpcService, service: String): Task<Void> = none()
        override fun addRpcService(s: MessageClient.RpcService, service: String, path: String): Task<Void> = none()
        override fun removeListener(l: MessageClient.OnMessageReceivedListener): Task<Boolean> = none()
        override fun removeRpcService(s: MessageClient.RpcService): Task<Boolean> = none()
    }
}

/**
 * A Task already failed with UnsupportedOperationException, returned for client operations the
 * tests do not serve.
 */
private fun <T> none(): Task<T> = Tasks.forException(UnsupportedOperationException())
