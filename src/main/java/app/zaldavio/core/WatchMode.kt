package app.zaldavio.core

/**
 * Who owns the wheel link.
 *
 * STANDALONE: the watch holds the wheel connection. COMPANION: the phone holds it.
 */
enum class WatchMode { STANDALONE, COMPANION }
