/*
 * Carries a charger's address, name and received signal strength as one value.
 */
package app.zaldavio.transport

data class DiscoveredCharger(val address: String, val name: String, val rssi: Int)
