package app.zaldavio.phone

import app.zaldavio.transport.DiscoveredDevice

import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.merge

/** Looks up a hub or wheel by address, merging the hub and wheel scans. */
internal suspend fun findDevice(rideEngine: RideEngine, addr: String): DiscoveredDevice =
    merge(rideEngine.scanner.scanHubs(), rideEngine.scanner.scanWheels())
        .first { it.address == addr }
