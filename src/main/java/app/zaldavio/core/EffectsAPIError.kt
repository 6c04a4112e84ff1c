package app.zaldavio.core

/**
 * Errors from the effects authoring API.
 */
sealed class EffectsAPIError(message: String) : Exception(message) {
    /** The account has no dev access, so it can't author effects. */
    object NotADev : EffectsAPIError("Effect authoring needs dev access on your account.")

    /** The user isn't signed in. */
    object NotAuthorized : EffectsAPIError("Please sign in to your Zaldavio account first.")

    /** The server answered with an error status [code]. */
    data class Http(val code: Int) : EffectsAPIError("The server returned an error ($code).")

    /** Transport failure. */
    data class Network(val reason: String) : EffectsAPIError("Network error: $reason")

    /** The response body couldn't be read. */
    data class Decode(val reason: String) : EffectsAPIError("Couldn't read the server's response: $reason")
}
