package app.zaldavio.core

/**
 * The reply to one [WatchControlCommand], echoing its [key] together with whether it was [delivered].
 */
data class WatchControlAck(val key: String, val delivered: Boolean)
