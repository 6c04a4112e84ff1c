/*
 * Lists which features and connection steps a wheel brand supports, with every flag off unless
 * set.
 */
package app.zaldavio.core

/**
 * Only brand is required, so WheelCaps(brand) alone describes a wheel with no features.
 */
data class WheelCaps(
    val brand: WheelBrand,
    val hasHeadlight: Boolean = false,
    val hasDRL: Boolean = false,
    val hasLightModes: Boolean = false,
    val hasBeep: Boolean = false,
    val hasHorn: Boolean = false,
    val hasTemp: Boolean = false,
    val hasCurrent: Boolean = false,
    val hasPWM: Boolean = false,
    val hasTripReset: Boolean = false,
    val needsInit: Boolean = false,
    val needsPoll: Boolean = false,
    val needsAuth: Boolean = false,
    val modelName: String = "",
)
