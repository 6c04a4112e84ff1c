package app.zaldavio.phone.charger

import app.zaldavio.transport.DiscoveredCharger
import app.zaldavio.transport.KatasChargerSession

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * Charger detection/awareness on top of a [KatasChargerSession].
 * Event→state logic — the transport + coroutine scope are injected.
 *
 *  - [detected]: first charger seen this session while not connected.
 *    Offered once per session; cleared on [dismiss].
 *  - [nearbyKatas]: a charger of ours ([isMine]) in range, or else the
 *    charger named by [borrowActiveName]. Cleared when nothing matches
 *    (unless connected), when the link goes idle/unavailable, and on
 *    [onBackground].
 */
class ChargerDetector(
    private val charger: KatasChargerSession,
    private val scope: CoroutineScope,
) {
    private val _detected = MutableStateFlow<DiscoveredCharger?>(null)
    val detected: StateFlow<DiscoveredCharger?> = _detected.asStateFlow()

    private val _nearbyKatas = MutableStateFlow<DiscoveredCharger?>(null)
    val nearbyKatas: StateFlow<DiscoveredCharger?> = _nearbyKatas.asStateFlow()

    /** "our charger" predicate on a discovered address; default matches nothing. */
    var isMine: (deviceId: String) -> Boolean = { false }

    /** Name of the charger of an active borrow, matched case-insensitively. */
    var borrowActiveName: () -> String? = { null }

    /** Called on the connected→disconnected transition. */
    var onChargerLost: () -> Unit = {}

    /**
     * Nothing here resets this, so one detector offers at most one detection.
     */
    private var presentedThisSession = false
    private var enabled = true
    private var wasConnected = false

    init {
        scope.launch { charger.discovered.collect { onDiscovered(it) } }
        scope.launch { charger.state.collect { onState(it) } }
    }

    private fun onDiscovered(chargers: List<DiscoveredCharger>) {
        // offer a detection only once per session and never while connected
        if (enabled && !presentedThisSession &&
            charger.state.value != KatasChargerSession.LinkState.CONNECTED
        ) {
            // An empty list does not use up the once-per-session offer.
            chargers.firstOrNull()?.let {
                _detected.value = it
                presentedThisSession = true
            }
        }
        reevaluateNearby(chargers)
    }

    private fun onState(state: KatasChargerSession.LinkState) {
        val connected = state == KatasChargerSession.LinkState.CONNECTED
        // Fires only on a real connected-to-not-connected change. wasConnected starts false, so an
        // initial disconnected state does not fire it.
        if (wasConnected && !connected) onChargerLost()
        wasConnected = connected
        if (state == KatasChargerSession.LinkState.IDLE ||
            state == KatasChargerSession.LinkState.UNAVAILABLE
        ) {
            // dropped / stopped: never keep a stale nearby claim
            if (!connected) _nearbyKatas.value = null
        }
        // Re-run after every state change, because being connected decides whether nearby is
        // cleared.
        reevaluateNearby(charger.discovered.value)
    }

    /** nearbyKatas = our own charger if discovered, else the borrowed one by
     * name; otherwise cleared unless a link is up. */
    private fun reevaluateNearby(chargers: List<DiscoveredCharger>) {
        // Our own charger wins over the borrowed one. The first match in list order is taken.
        val mine = chargers.firstOrNull { isMine(it.address) }
        if (mine != null) {
            _nearbyKatas.value = mine
            return
        }
        val line = borrowActiveName()
        if (line != null) {
            val borrowed = chargers.firstOrNull { it.name.equals(line, ignoreCase = true) }
            if (borrowed != null) {
                _nearbyKatas.value = borrowed
                return
            }
        }
        // While connected, the last nearby charger is kept even if the scan list no longer
        // contains it.
        if (charger.state.value != KatasChargerSession.LinkState.CONNECTED) {
            _nearbyKatas.value = null
        }
    }

    fun refreshNearby() {
        reevaluateNearby(charger.discovered.value)
    }

    fun onForeground(enabled: Boolean) {
        // This flag only gates new detection offers. Nearby tracking continues regardless.
        this.enabled = enabled
        // A scan starts only from IDLE. Other link states are left as they are.
        if (charger.state.value == KatasChargerSession.LinkState.IDLE) {
            charger.startScan()
        }
    }

    fun onBackground() {
        if (charger.state.value == KatasChargerSession.LinkState.SCANNING) {
            charger.stopScan()
        }
        // Cleared even while connected.
        _nearbyKatas.value = null
    }

    fun dismiss() {
        _detected.value = null
    }
}
