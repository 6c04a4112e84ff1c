package app.zaldavio.core

/** Mode status exchanged over the watch link. */
data class WatchStatus(
    val mode: WatchMode,
    val canBuzz: Boolean? = null,
)
