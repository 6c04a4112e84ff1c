package app.zaldavio.core

/**
 * Accumulates the per-pack BMS sub-responses (status / cell voltages /
 * serial) into one [InMotionBmsPack] per pack.
 */
class InMotionBmsState {
    private val byId = linkedMapOf<Int, InMotionBmsPack>()

    /**
     * Sorted by pack id on every read, regardless of arrival order.
     */
    val reportedPacks: List<InMotionBmsPack>
        get() = byId.values.sortedBy { it.id }

    fun clear() = byId.clear()

    fun ingest(response: InMotionBmsProtocol.Response, atMillis: Long) {
        when (response) {
            is InMotionBmsProtocol.Response.Status -> update(response.pack) {
                // Every status field is replaced, so a null overwrites an earlier value; cells
                // is kept. statusRawHex renders bytes [1, 129] as "01 81".
                it.copy(
                    voltage = response.voltage,
                    current = response.current,
                    remainingPercent = response.remainingPercent,
                    fullCapacityMah = response.fullCapacityMah,
                    remainingCapacityMah = response.remainingCapacityMah,
                    bmsMaxCell = response.maxCell,
                    bmsMinCell = response.minCell,
                    temp1 = response.temp1,
                    temp2 = response.temp2,
                    thermalRaw = response.thermalRaw,
                    cycleCount = response.cycleCount,
                    currentAlt = response.currentAlt,
                    statusRawHex = response.raw.joinToString(" ") { b -> "%02X".format(b) },
                    lastUpdateMillis = atMillis,
                )
            }
            is InMotionBmsProtocol.Response.Cells -> update(response.pack) {
                // Only the cell list and timestamp change; status fields persist.
                it.copy(cells = response.volts, lastUpdateMillis = atMillis)
            }
            is InMotionBmsProtocol.Response.Serial -> Unit // serial content is not merged
        }
    }

    private fun update(id: Int, change: (InMotionBmsPack) -> InMotionBmsPack) {
        // The first response for an id starts from the defaults of InMotionBmsPack(id).
        byId[id] = change(byId[id] ?: InMotionBmsPack(id = id))
    }
}
