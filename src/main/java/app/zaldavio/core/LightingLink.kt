package app.zaldavio.core

/**
 * Which lighting services the connected link supports. [deviceCapabilities] is what the connected
 * device reports; `null` means “not yet known from the device.”
 */
data class LightingLink(
    val configSupported: Boolean = false,
    val effectTxnSupported: Boolean = false,
    val capabilitiesSupported: Boolean = false,
    val deviceCapabilities: DeviceCapabilities? = null,
) {
    /**
     * Default link: every service flag is false and device capabilities are not yet known.
     */
    companion object { val NONE = LightingLink() }
}
