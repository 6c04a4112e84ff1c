/*
 * Passes the bpm from Wear messages on one path to onBpm, and only when the payload parses as an
 * integer. register and unregister add and remove the same listener instance and discard any
 * exception thrown.
 */
package app.zaldavio.phone.health

import android.content.Context
import com.google.android.gms.wearable.MessageClient
import com.google.android.gms.wearable.Wearable

/**
 * Empfaengt die Herzfrequenz, die die Wear-App ueber `MessageClient` pusht (Pfad `/relo/hr`,
 * Payload = bpm als UTF-8-String).
 */
class WearHrReceiver(context: Context, private val onBpm: (Int) -> Unit) {

    private val messageClient = Wearable.getMessageClient(context.applicationContext)

    private val listener = MessageClient.OnMessageReceivedListener { event ->
        if (event.path != "/relo/hr") return@OnMessageReceivedListener
        // Trimming lets a payload such as " 72\n" parse as 72. Non-numeric text is dropped, and no
        // range check is made here.
        val bpm = String(event.data, Charsets.UTF_8).trim().toIntOrNull() ?: return@OnMessageReceivedListener
        onBpm(bpm)
    }

    fun register() {
        runCatching { messageClient.addListener(listener) }
    }

    fun unregister() {
        runCatching { messageClient.removeListener(listener) }
    }
}
