package app.zaldavio.core

/**
 * A requested mode is adopted only when it differs from both the current mode
 * and the last request already adopted.
 */
fun shouldAdoptDesiredMode(
    requested: WatchMode?,
    current: WatchMode,
    alreadyRequested: WatchMode?,
): Boolean = requested != null && requested != current && requested != alreadyRequested
