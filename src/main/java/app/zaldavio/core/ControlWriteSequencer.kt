/*
 * Issues 16-bit sequence numbers that wrap from 0xFFFF to 1 and skip 0.
 */
package app.zaldavio.core

class ControlWriteSequencer {
    var lastSent: Int = 0
        private set

    fun next(): Int {
        lastSent = (lastSent + 1) and 0xFFFF
        if (lastSent == 0) lastSent = 1
        return lastSent
    }

    fun reset() {
        lastSent = 0
    }
}
