/*
 * Builds a fixed list of InMotionBmsPack samples that cover different pack shapes: a 30-cell pack
 * with one low cell, an odd 23-cell pack, a single-cell pack, a pack with no cells, and a sparse
 * pack that sets only id, voltage and timestamp.
 */
package app.zaldavio.phone.ui

import app.zaldavio.core.InMotionBmsPack

internal object WheelBmsDebugSamples {
    /**
     * Cell voltages rise linearly from 3.980 by spread per index, so cells(30) ends at 3.980 + 29
     * × 0.004 = 4.096.
     */
    private fun cells(count: Int, spread: Double = 0.004): List<Double> =
        List(count) { index -> 3.980 + index * spread }

    /**
     * Index 17 would be 4.048; it is overwritten with 3.870 so that one cell stands below the
     * rest.
     */
    private val fullPack = InMotionBmsPack(
        id = 0x01,
        voltage = 127.9,
        current = 0.19,
        remainingPercent = 70,
        fullCapacityMah = 5000,
        remainingCapacityMah = 3520,
        bmsMaxCell = 4.00,
        bmsMinCell = 3.983,
        thermalRaw = listOf(201, 207, 206, 206, 205, 204, 205, 206, 206, 206, 206, 206),
        cycleCount = 128,
        currentAlt = 0.56,
        cells = cells(30).toMutableList().apply { set(17, 3.870) },
        statusRawHex = "02 81 01 00 06 1E 06 CB F6 31 13 00 00 00 88 13 C0 0D",
        lastUpdateMillis = 1L,
    )

    /**
     * copy keeps every other fullPack field.
     */
    private val oddPack = fullPack.copy(
        id = 0x02,
        remainingPercent = 65,
        cells = cells(23),
    )

    private val singleCellPack = fullPack.copy(
        id = 0x03,
        cells = cells(1),
    )

    private val noCellsPack = fullPack.copy(
        id = 0x04,
        cells = emptyList(),
    )

    private val sparsePack = InMotionBmsPack(
        id = 0x05,
        voltage = 126.44,
        lastUpdateMillis = 1L,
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
