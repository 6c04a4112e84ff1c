package app.zaldavio.phone

import app.zaldavio.core.Ride

/** Reads every locally persisted [Ride]. */
internal fun loadRides(rideEngine: RideEngine): List<Ride> = rideEngine.rideStore.loadAll()
