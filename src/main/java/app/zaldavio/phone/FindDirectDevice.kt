package app.zaldavio.phone

import app.zaldavio.transport.DiscoveredDevice

import kotlinx.coroutines.flow.first

/**
 * Suspends until a wheel with this exact address is scanned. Throws if the scan ends first.
 */
private suspend fun findDirectDevice(
    engine: RideEngine,
    addr: String,
): DiscoveredDevice =
    engine.scanner.scanWheels().first { it.address == addr }
