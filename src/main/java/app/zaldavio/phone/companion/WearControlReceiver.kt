package app.zaldavio.phone.companion

import android.content.Context
import app.zaldavio.core.WatchControlAck
import app.zaldavio.core.WatchControlCommand
import app.zaldavio.core.WatchLinkCodec
import com.google.android.gms.wearable.MessageClient
import com.google.android.gms.wearable.Wearable

/**
 * Receives an on-watch control button ([WatchControlCommand]) on the companion, applies it through
 * [apply], and replies with a [WatchControlAck].
 *
 * A refused or failing command still ACKs `ok = false` so the wrist can clear "sending".
 */
class WearControlReceiver(
    context: Context,
    private val apply: (WatchControlCommand) -> Boolean,
) {

    private val messageClient = Wearable.getMessageClient(context.applicationContext)

    private val listener = MessageClient.OnMessageReceivedListener { event ->
        if (event.path != "/relo/companion/control") return@OnMessageReceivedListener
        // An undecodable payload gets no ACK, since there is no key to echo.
        val cmd = WatchLinkCodec.decodeControl(event.data) ?: return@OnMessageReceivedListener
        // A throwing apply counts as a refusal, so an ACK with ok = false still goes out.
        val ok = runCatching { apply(cmd) }.getOrDefault(false)
        // Echo the request key so the watch can correlate the reply. Best-effort, sent to the
        // node that originated the control.
        val payload = WatchLinkCodec.encodeAck(WatchControlAck(cmd.key, ok))
        // A failed send is dropped without retry, and the watch gets no reply.
        runCatching {
            messageClient.sendMessage(event.sourceNodeId, "/relo/companion/control-ack", payload)
        }
    }

    /**
     * Registration errors are swallowed, so a failed register leaves the receiver silently deaf.
     */
    fun register() { runCatching { messageClient.addListener(listener) } }
    fun unregister() { runCatching { messageClient.removeListener(listener) } }
}
