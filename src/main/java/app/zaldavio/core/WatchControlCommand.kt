package app.zaldavio.core

/**
 * One ride control exchanged with the watch, identified by its [key].
 */
sealed class WatchControlCommand(val key: String) {
    data object Horn : WatchControlCommand("horn")
    data object StopRide : WatchControlCommand("srd")
    data object PauseRide : WatchControlCommand("prd")
    data object KeepRiding : WatchControlCommand("krd")
    /**
     * The key never encodes the payload: SetDrl(true) and SetDrl(false) share "drl", and a
     * WatchControlAck echoes only the key.
     */
    data class SetDrl(val on: Boolean) : WatchControlCommand("drl")
    data class SetHeadlight(val on: Boolean) : WatchControlCommand("hl")
    data class Turn(val turn: TurnState) : WatchControlCommand("turn")
}
