package app.zaldavio.core

/** A WLED effect: its effect [id] and display [name]. */
data class WLEDEffect(val id: Int, val name: String)
