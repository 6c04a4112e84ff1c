package app.zaldavio.phone.companion

import android.content.Context
import app.zaldavio.core.WatchLinkCodec
import app.zaldavio.core.WatchMode
import com.google.android.gms.wearable.MessageClient
import com.google.android.gms.wearable.Wearable
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * RX side: the phone learns what the watch reports it can do and the mode it applied. A thin
 * [MessageClient] listener on `/relo/companion/status`; the latest status is exposed as
 * [reportedMode] / [reportedCanBuzz] (null until the first report).
 */
class WearStatusReceiver(context: Context) {

    private val messageClient = Wearable.getMessageClient(context.applicationContext)

    private val _reportedMode = MutableStateFlow<WatchMode?>(null)
    val reportedMode: StateFlow<WatchMode?> = _reportedMode.asStateFlow()

    private val _reportedCanBuzz = MutableStateFlow<Boolean?>(null)
    val reportedCanBuzz: StateFlow<Boolean?> = _reportedCanBuzz.asStateFlow()

    private val listener = MessageClient.OnMessageReceivedListener { event ->
        if (event.path != "/relo/companion/status") return@OnMessageReceivedListener
        // Messages on other paths are ignored here.
        onStatusPayload(event.data)
    }

    /** Decode + store a status payload; undecodable payloads are ignored. */
    internal fun onStatusPayload(data: ByteArray) {
        // A payload that fails to decode leaves the last reported values in place.
        val s = WatchLinkCodec.decodeStatus(data) ?: return
        // The two flows update one after another, so an observer may briefly see the new mode with
        // the old canBuzz.
        _reportedMode.value = s.mode
        _reportedCanBuzz.value = s.canBuzz
    }

    fun register() { runCatching { messageClient.addListener(listener) } }

    fun unregister() {
        runCatching { messageClient.removeListener(listener) }
        // Cleared to null so consumers read "no report yet" rather than a stale status once
        // detached.
        _reportedMode.value = null
        _reportedCanBuzz.value = null
    }
}
