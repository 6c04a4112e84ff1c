package app.zaldavio.core

/**
 * A small, dependency-free QR encoder. Encodes arbitrary text at error-correction
 * level L across versions 1..20, picks the smallest version that fits and the mask
 * with the lowest penalty, and emits the final module matrix. It's kept compact
 * rather than feature-complete (no kanji, just byte mode).
 */
class QrCode private constructor(val size: Int, private val modules: BooleanArray) {
    /**
     * Modules are stored row-major, so (x, y) reads index y * size + x; x and y must both lie in 0
     * until size.
     */
    fun isDark(x: Int, y: Int): Boolean = modules[y * size + x]
    /**
     * Builds a fresh copy indexed as [y][x] on every call, so changing the returned arrays does
     * not change this code's modules.
     */
    fun getMatrix(): Array<BooleanArray> = Array(size) { y -> BooleanArray(size) { x -> isDark(x, y) } }

    /**
     * The companion holds the lookup tables and the whole pipeline; encode is the only public
     * entry apart from ecForBlock, and every helper takes the version so it can index LEVEL_L and
     * ALIGNMENT at version - 1.
     */
    companion object {
        // EC level L parameters: per version → [ecPerBlock, group1Blocks,
        // group1DataCodewords, group2Blocks, group2DataCodewords].
        // Index = version - 1. Versions 1..20.
        private val LEVEL_L: Array<IntArray> = arrayOf(
            intArrayOf(7, 1, 19, 0, 0),
            intArrayOf(10, 1, 34, 0, 0),
            intArrayOf(15, 1, 55, 0, 0),
            intArrayOf(20, 1, 80, 0, 0),
            intArrayOf(26, 1, 108, 0, 0),
            intArrayOf(18, 2, 68, 0, 0),
            intArrayOf(20, 2, 78, 0, 0),
            intArrayOf(24, 2, 97, 0, 0),
            intArrayOf(30, 2, 116, 0, 0),
            intArrayOf(18, 2, 68, 2, 69),
            intArrayOf(20, 4, 81, 0, 0),
            intArrayOf(24, 2, 92, 2, 93),
            intArrayOf(26, 4, 107, 0, 0),
            intArrayOf(30, 3, 115, 1, 116),
            intArrayOf(22, 5, 87, 1, 88),
            intArrayOf(24, 5, 98, 1, 99),
            intArrayOf(28, 1, 107, 5, 108),
            intArrayOf(30, 5, 120, 1, 121),
            intArrayOf(28, 3, 113, 4, 114),
            intArrayOf(28, 3, 107, 5, 108),
        )

        // Alignment pattern center coordinates per version (versions 1..20).
        private val ALIGNMENT: Array<IntArray> = arrayOf(
            intArrayOf(), intArrayOf(6, 18), intArrayOf(6, 22), intArrayOf(6, 26), intArrayOf(6, 30),
            intArrayOf(6, 34), intArrayOf(6, 22, 38), intArrayOf(6, 24, 42), intArrayOf(6, 26, 46),
            intArrayOf(6, 28, 50), intArrayOf(6, 30, 54), intArrayOf(6, 32, 58), intArrayOf(6, 34, 62),
            intArrayOf(6, 26, 46, 66), intArrayOf(6, 26, 48, 70), intArrayOf(6, 26, 50, 74),
            intArrayOf(6, 30, 54, 78), intArrayOf(6, 30, 56, 82), intArrayOf(6, 30, 58, 86),
            intArrayOf(6, 34, 62, 90),
        )

        /**
         * pickVersion stops here, and both tables must hold exactly this many rows for the version
         * - 1 lookups to stay in range.
         */
        private const val MAX_VERSION = 20

        /**
         * Runs UTF-8 bytes through version choice, bit stream, codeword packing, block
         * interleaving with error correction, then matrix placement. Empty text fits version 1;
         * text that needs more than version 20 yields null.
         */
        fun encode(text: String): QrCode? {
            val data = text.toByteArray(Charsets.UTF_8)
            val version = pickVersion(data.size) ?: return null
            val dataCodewords = bitsToCodewords(buildBitStream(data, version), version)
            val final = interleave(dataCodewords, version)
            return place(final, version)
        }

        /**
         * Counts 4 mode bits, the count field and 8 bits per byte against the version's data
         * capacity. For example, 17 bytes need 4 + 8 + 136 = 148 ≤ 19 * 8 = 152, so version 1; 18
         * bytes need 156, so version 2.
         */
        private fun pickVersion(byteLen: Int): Int? {
            for (v in 1..MAX_VERSION) {
                val dataBits = totalDataCodewords(v) * 8
                val needed = 4 + charCountBits(v) + byteLen * 8
                if (needed <= dataBits) return v
            }
            return null
        }

        /**
         * The byte-count field is 8 bits wide up to version 9 and 16 bits from version 10.
         */
        private fun charCountBits(version: Int): Int = if (version <= 9) 8 else 16

        /**
         * Appends bits most significant first, then adds a terminator, zero bits up to a byte
         * boundary, and pad bytes. Because pickVersion guarantees the content fits and capacity is
         * a multiple of 8, the result ends exactly at capacity.
         */
        private fun buildBitStream(data: ByteArray, version: Int): BooleanArray {
            val bits = ArrayList<Boolean>()
            // Writes the low count bits of value, highest bit first.
            fun put(value: Int, count: Int) {
                for (i in count - 1 downTo 0) bits.add(((value ushr i) and 1) == 1)
            }
            put(0b0100, 4) // byte mode
            put(data.size, charCountBits(version))
            // Masking with 0xFF turns Kotlin's signed bytes into 0..255 before writing.
            data.forEach { put(it.toInt() and 0xFF, 8) }
            val capacity = totalDataCodewords(version) * 8
            // Terminator (up to 4 zero bits)
            repeat(minOf(4, capacity - bits.size).coerceAtLeast(0)) { bits.add(false) }
            // Aligns to a whole byte so the pad bytes and bitsToCodewords start on byte
            // boundaries.
            while (bits.size % 8 != 0) bits.add(false)
            // Pad bytes alternate between the two values, starting with 0xEC, until capacity is
            // filled.
            var padByte = 0xEC
            while (bits.size < capacity) {
                put(padByte, 8)
                padByte = if (padByte == 0xEC) 0x11 else 0xEC
            }
            return bits.toBooleanArray()
        }

        /**
         * Packs each group of 8 bits most-significant first; it relies on the stream being at
         * least n * 8 bits long, which buildBitStream ensures.
         */
        private fun bitsToCodewords(bits: BooleanArray, version: Int): IntArray {
            val n = totalDataCodewords(version)
            val out = IntArray(n)
            for (i in 0 until n) {
                var v = 0
                for (b in 0..7) v = (v shl 1) or (if (bits[i * 8 + b]) 1 else 0)
                out[i] = v
            }
            return out
        }

        /**
         * Sums both block groups. For example, version 10 gives 2 * 68 + 2 * 69 = 274 data
         * codewords.
         */
        private fun totalDataCodewords(version: Int): Int {
            val p = LEVEL_L[version - 1]
            return p[1] * p[2] + p[3] * p[4]
        }

        /**
         * Splits the data into blocks, computes error correction for each block, then emits the
         * data column by column across blocks, followed by the error-correction codewords the same
         * way.
         */
        private fun interleave(dataCodewords: IntArray, version: Int): IntArray {
            val p = LEVEL_L[version - 1]
            val ecPerBlock = p[0]
            val g1Blocks = p[1]; val g1Data = p[2]
            val g2Blocks = p[3]; val g2Data = p[4]

            val dataBlocks = ArrayList<IntArray>()
            val ecBlocks = ArrayList<IntArray>()
            // The local function captures offset, so group 2 continues where group 1 stopped;
            // calling group 1 first keeps the blocks in data order.
            var offset = 0
            fun addBlocks(blocks: Int, dataLen: Int) {
                repeat(blocks) {
                    val d = dataCodewords.copyOfRange(offset, offset + dataLen)
                    offset += dataLen
                    dataBlocks.add(d)
                    ecBlocks.add(ecForBlock(d, ecPerBlock))
                }
            }
            addBlocks(g1Blocks, g1Data)
            addBlocks(g2Blocks, g2Data)

            val out = ArrayList<Int>()
            val maxData = maxOf(g1Data, g2Data)
            // Group 2 blocks can be one longer. For version 10 the blocks hold 68, 68, 69 and 69
            // codewords, so at i = 68 only the last two contribute.
            for (i in 0 until maxData) for (b in dataBlocks) if (i < b.size) out.add(b[i])
            // Every error-correction block has ecPerBlock entries, so no length check is needed
            // here.
            for (i in 0 until ecPerBlock) for (b in ecBlocks) out.add(b[i])
            return out.toIntArray()
        }

        // ---- Reed-Solomon over GF(256) (primitive poly 0x11D) ----
        private val expTable = IntArray(512)
        /**
         * The init block runs after both tables are created. It fills exp for 0..254 by doubling
         * reduced by 0x11D and records each log. Entries 255..511 repeat the cycle so gfMul can
         * index a sum of two logs, at most 508, without a modulo.
         */
        private val logTable = IntArray(256)
        init {
            var x = 1
            for (i in 0 until 255) {
                expTable[i] = x; logTable[x] = i
                x = x shl 1; if (x and 0x100 != 0) x = x xor 0x11D
            }
            for (i in 255 until 512) expTable[i] = expTable[i - 255]
        }

        /**
         * Zero has no logarithm, so it returns early; logTable[0] is never used.
         */
        private fun gfMul(a: Int, b: Int): Int {
            if (a == 0 || b == 0) return 0
            return expTable[logTable[a] + logTable[b]]
        }

        /**
         * Multiplies together the factors (x + α^i) for i below degree, where subtraction is xor.
         * Each step shifts the current coefficients and adds α^i times them one place lower. The
         * result has degree + 1 coefficients, highest first.
         */
        private fun rsGenerator(degree: Int): IntArray {
            var poly = intArrayOf(1)
            for (i in 0 until degree) {
                val next = IntArray(poly.size + 1)
                for (j in poly.indices) {
                    next[j] = next[j] xor poly[j]
                    next[j + 1] = next[j + 1] xor gfMul(poly[j], expTable[i])
                }
                poly = next
            }
            return poly // coefficients, leading first (monic)
        }

        /**
         * Divides data · x^ecCount by the monic generator. Each nonzero leading coefficient is the
         * quotient term that cancels rem[i], and the last ecCount entries are the remainder. Empty
         * data returns ecCount zeros.
         */
        fun ecForBlock(data: IntArray, ecCount: Int): IntArray {
            val gen = rsGenerator(ecCount)
            val rem = IntArray(data.size + ecCount)
            data.copyInto(rem)
            for (i in data.indices) {
                val coef = rem[i]
                if (coef == 0) continue
                for (j in gen.indices) rem[i + j] = rem[i + j] xor gfMul(gen[j], coef)
            }
            return rem.copyOfRange(data.size, data.size + ecCount)
        }

        // ---- Matrix construction ----
        private fun place(codewords: IntArray, version: Int): QrCode {
            // Version 1 gives 21 modules per side and version 20 gives 97.
            val size = 17 + 4 * version
            val m = BooleanArray(size * size)
            // Marks every function module so data placement skips it.
            val reserved = BooleanArray(size * size)
            fun set(x: Int, y: Int, dark: Boolean) { m[y * size + x] = dark }
            fun reserve(x: Int, y: Int) { reserved[y * size + x] = true }

            // Finder patterns + separators
            fun placeFinder(cx: Int, cy: Int) {
                // Covers the 7×7 finder plus a one-module light separator ring. Cells outside the
                // matrix are clipped, so corner placements never go out of range.
                for (dy in -1..7) for (dx in -1..7) {
                    val x = cx + dx; val y = cy + dy
                    if (x < 0 || x >= size || y < 0 || y >= size) continue
                    val dark = dx in 0..6 && dy in 0..6 &&
                        (dx == 0 || dx == 6 || dy == 0 || dy == 6 || (dx in 2..4 && dy in 2..4))
                    set(x, y, dark); reserve(x, y)
                }
            }
            // Finders sit at the top-left, top-right and bottom-left corners.
            placeFinder(0, 0); placeFinder(size - 7, 0); placeFinder(0, size - 7)

            // Timing patterns
            for (i in 8 until size - 8) {
                // Timing modules alternate, dark on even coordinates, along row 6 and column 6
                // between the finders.
                val dark = i % 2 == 0
                if (!reserved[6 * size + i]) { set(i, 6, dark); reserve(i, 6) }
                if (!reserved[i * size + 6]) { set(6, i, dark); reserve(6, i) }
            }

            // Alignment patterns
            val centers = alignmentCenters(version)
            // Tries every pair of centers but drops the three that fall on finders. For version 7
            // (centers 6, 22, 38; size 45) the pairs (6,6), (38,6) and (6,38) are skipped, leaving
            // 6 patterns.
            for (ay in centers) for (ax in centers) {
                // skip if overlaps a finder
                if ((ax <= 8 && ay <= 8) || (ax >= size - 9 && ay <= 8) || (ax <= 8 && ay >= size - 9)) continue
                for (dy in -2..2) for (dx in -2..2) {
                    // Cells at Chebyshev distance 0 or 2 from the center are dark, and the ring at
                    // distance 1 is light.
                    val dark = maxOf(kotlin.math.abs(dx), kotlin.math.abs(dy)) != 1
                    set(ax + dx, ay + dy, dark); reserve(ax + dx, ay + dy)
                }
            }

            // Dark module
            set(8, size - 8, true); reserve(8, size - 8)

            // Reserve format areas
            reserveFormat(size) { x, y -> reserve(x, y) }
            // Version blocks exist only from version 7, and reserving them here keeps data out
            // before the matrix is masked.
            if (version >= 7) reserveVersion(size) { x, y -> reserve(x, y) }

            // Holds only function patterns; each mask trial starts from its own copy of this
            // snapshot.
            val base = m.copyOf() // finder/timing/etc (no data) for mask scoring

            // The chosen matrix already contains its format bits, but version bits are added only
            // afterwards, so they do not affect mask selection.
            val chosen = maskAndPlace(codewords, size, base, reserved)
            // version info if applicable (same in all masks, written once)
            if (version >= 7) applyVersion(chosen, size, version)
            return QrCode(size, chosen)
        }

        /**
         * Flattens the codewords into bits, then for each mask fills the data, writes the format
         * info and scores the result. Strict < keeps the lowest-numbered mask on ties.
         */
        private fun maskAndPlace(codewords: IntArray, size: Int, base: BooleanArray, reserved: BooleanArray): BooleanArray {
            // Place data modules (two columns at a time, right→left, skipping col 6)
            val bits = ArrayList<Boolean>(codewords.size * 8)
            for (cw in codewords) for (b in 7 downTo 0) bits.add(((cw ushr b) and 1) == 1)
            var best: BooleanArray? = null
            var bestPenalty = Int.MAX_VALUE
            for (mask in 0..7) {
                // fresh copy for each mask so no data bits of an earlier mask remain
                val working = base.copyOf()
                var bi = 0
                var col = size - 1
                // Walks pairs of columns from the right edge. At column 6 it shifts to 5, so the
                // later pairs are (5,4), (3,2) and (1,0), and the loop ends at col = -1.
                while (col > 0) {
                    if (col == 6) col-- // skip vertical timing column
                    val upward = ((col + 1) and 2) == 0
                    for (rowIdx in 0 until size) {
                        val y = if (upward) size - 1 - rowIdx else rowIdx
                        for (dx in 0..1) {
                            val x = col - dx
                            if (reserved[y * size + x]) continue
                            // Once the codewords run out, remaining free modules get a 0 bit,
                            // which is still masked.
                            val bit = bi < bits.size && bits[bi]; bi++
                            val masked = bit xor maskAt(mask, x, y)
                            working[y * size + x] = masked
                        }
                    }
                    col -= 2
                }
                // format info for this mask
                applyFormat(working, size, mask)
                // Lower is better; see penalty.
                val p = penalty(working, size)
                if (p < bestPenalty) { bestPenalty = p; best = working }
            }
            // The first mask always scores below Int.MAX_VALUE, so best is set.
            return best!!
        }

        private fun alignmentCenters(version: Int): IntArray = ALIGNMENT[version - 1]

        /**
         * A true result flips the data bit at that module; any mask outside 0..6 uses the last
         * formula.
         */
        private fun maskAt(mask: Int, x: Int, y: Int): Boolean = when (mask) {
            0 -> (x + y) % 2 == 0
            1 -> y % 2 == 0
            2 -> x % 3 == 0
            3 -> (x + y) % 3 == 0
            4 -> (x / 3 + y / 2) % 2 == 0
            5 -> (x * y) % 2 + (x * y) % 3 == 0
            6 -> ((x * y) % 2 + (x * y) % 3) % 2 == 0
            else -> ((x + y) % 2 + (x * y) % 3) % 2 == 0
        }

        // ---- Format info (15 bits, BCH) ----
        private fun applyFormat(m: BooleanArray, size: Int, mask: Int) {
            // Five bits: level bits 01 followed by the mask, for example mask 3 → 0b01011. Ten
            // shift steps, reducing by 0x537 whenever bit 10 is set, leave a 10-bit remainder.
            val data = (0b01 shl 3) or mask // EC level L = 01
            var rem = data
            repeat(10) {
                rem = rem shl 1
                if (rem and 0x400 != 0) rem = rem xor 0x537
            }
            // The 15-bit word is data followed by remainder, XORed with a fixed constant; bit i is
            // written by put(x, y, i).
            var bits = ((data shl 10) or rem) xor 0x5412
            fun put(x: Int, y: Int, bit: Int) { m[y * size + x] = formatBit(bits, bit) }
            // Positions as defined in the spec.
            for (i in 0..5) put(8, i, i)
            put(8, 7, 6); put(8, 8, 7); put(7, 8, 8)
            for (i in 9..14) put(14 - i, 8, i)
            // The second copy splits into bits 0..7 on row 8 at the right edge and bits 8..14 on
            // column 8 ending at the bottom edge, leaving the dark module at (8, size - 8) alone.
            for (i in 0..7) put(size - 1 - i, 8, i)
            for (i in 8..14) put(8, size - 15 + i, i)
        }

        private fun formatBit(format: Int, bit: Int): Boolean = ((format ushr bit) and 1) == 1

        /**
         * Reserves the same cells that applyFormat writes, plus the timing crossings and the dark
         * module, which are already reserved.
         */
        private fun reserveFormat(size: Int, reserve: (Int, Int) -> Unit) {
            // Format info lives around the finders; mirror the same coordinate map.
            for (i in 0..8) { reserve(i, 8); reserve(8, i) }
            for (i in 0..7) reserve(8, size - 1 - i)
            for (i in 0..7) reserve(size - 1 - i, 8)
        }

        /**
         * Appends a 12-bit remainder (reduction by 0x1F25) to the 6-bit version to give 18 bits.
         * Bit i goes to (a, b) and (b, a). For example, at version 7 (size 45), bit 4 lands at (1,
         * 35) and (35, 1).
         */
        private fun applyVersion(m: BooleanArray, size: Int, version: Int) {
            var rem = version
            repeat(12) { rem = (rem shl 1); if (rem and 0x1000 != 0) rem = rem xor 0x1F25 }
            val bits = (version shl 12) or rem
            for (i in 0 until 18) {
                val bit = ((bits ushr i) and 1) == 1
                val a = i / 3; val b = size - 11 + (i % 3)
                m[b * size + a] = bit
                m[a * size + b] = bit
            }
        }

        /**
         * Reserves the two 6×3 areas in exactly the coordinates applyVersion writes.
         */
        private fun reserveVersion(size: Int, reserve: (Int, Int) -> Unit) {
            for (i in 0 until 6) for (j in 0 until 3) {
                reserve(i, size - 11 + j); reserve(size - 11 + j, i)
            }
        }

        // ---- Penalty scoring (runs and 2x2 blocks) ----
        private fun penalty(m: BooleanArray, size: Int): Int {
            // A same-colour run in a row or column adds 3 when it reaches length 5 and 1 for each
            // module beyond, so length n ≥ 5 costs n - 2; a run of 7 costs 5. Every monochrome 2×2
            // square adds 3, with overlapping squares counted separately.
            var score = 0
            // rows & columns
            for (y in 0 until size) {
                // Each row restarts its run at the first module, so runs never span across rows.
                var runColor = dark(m, size, 0, y); var run = 1
                for (x in 1 until size) {
                    val c = dark(m, size, x, y)
                    if (c == runColor) { run++; if (run == 5) score += 3 else if (run > 5) score += 1 }
                    else { runColor = c; run = 1 }
                }
            }
            for (x in 0 until size) {
                var runColor = dark(m, size, x, 0); var run = 1
                for (y in 1 until size) {
                    val c = dark(m, size, x, y)
                    if (c == runColor) { run++; if (run == 5) score += 3 else if (run > 5) score += 1 }
                    else { runColor = c; run = 1 }
                }
            }
            // blocks
            for (y in 0 until size - 1) for (x in 0 until size - 1) {
                val c = dark(m, size, x, y)
                // Compares the top-left cell of each 2×2 square with its three neighbours.
                if (c == dark(m, size, x + 1, y) && c == dark(m, size, x, y + 1) && c == dark(m, size, x + 1, y + 1)) score += 3
            }
            return score
        }

        /**
         * Uses the same row-major indexing as isDark.
         */
        private fun dark(m: BooleanArray, size: Int, x: Int, y: Int): Boolean = m[y * size + x]
    }
}
