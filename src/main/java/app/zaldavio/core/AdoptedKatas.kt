package app.zaldavio.core

import kotlinx.serialization.Serializable

/**
 * A board adopted by the rider and saved under a name the rider chose.
 */
@Serializable
data class AdoptedKatas(
    val deviceId: String,
    /** The name the rider gave the board. */
    val name: String,
    /** The advertised name at adoption time. */
    val originalName: String,
    val adoptedAt: Long,
)
