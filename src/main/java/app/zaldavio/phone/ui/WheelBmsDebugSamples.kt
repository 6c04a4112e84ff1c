package app.zaldavio.phone.ui

import app.zaldavio.core.InMotionBmsPack

internal object WheelBmsDebugSamples {
    private fun cells(count: Int, spread: Double = 0.004): List<Double> =
        List(count) { index -> 3.980 + index * spread }

    /**
     * Thirty cells rising 4 mV each, from 3.980 V to 4.096 V, with cell 17 then pulled down to
     * 3.870 V so one cell stands out.
     */
    private val fullPack = InMotionBmsPack(
        type = 0x01,
        remainPercent = 127.9,
        remainOfLife = 0.19,
        temperatureC = 70,
        currentAmps = 5000,
        voltageV = 3520,
        cellVoltageV = 4.00,
        cellVoltageMax = 3.983,
        cellTemperatureC = listOf(201, 207, 206, 206, 205, 204, 205, 206, 206, 206, 206, 206),
        cyclesCount = 128,
        chargeCycles = 0.56,
        cellVoltagesV = cells(30).toMutableList().apply { set(17, 3.870) },
        rawFrame = "02 81 01 00 06 1E 06 CB F6 31 13 00 00 00 88 13 C0 0D",
        capturedAtMs = 1L,
    )

    /**
     * Copies keep every fullPack field and vary only the cell list: 23 cells, one cell, or none.
     */
    private val oddPack = fullPack.copy(
        type = 0x02,
        temperatureC = 65,
        cellVoltagesV = cells(23),
    )

    private val singleCellPack = fullPack.copy(
        type = 0x03,
        cellVoltagesV = cells(1),
    )

    private val noCellsPack = fullPack.copy(
        type = 0x04,
        cellVoltagesV = emptyList(),
    )

    /**
     * Omitted fields stay at their constructor defaults, so this pack has almost nothing filled
     * in.
     */
    private val sparsePack = InMotionBmsPack(
        type = 0x05,
        remainPercent = 126.44,
        capturedAtMs = 1L,
    )

    val packs = listOf(
        fullPack,
        oddPack,
        singleCellPack,
        noCellsPack,
        sparsePack,
    )

    val noPacks = emptyList<InMotionBmsPack>()
}
