@file:JvmName("WheelBytesKt")

package app.zaldavio.core

/** Unsigned IntArray view of a [ByteArray] (each byte as 0..255). */
fun ByteArray.toUBytes(): IntArray = IntArray(size) { this[it].toInt() and 0xFF }

/** Drop the first [n] elements in place (n <= 0 is a no-op). */
fun MutableList<Int>.removeFront(n: Int) {
    // Clears in place. An n beyond size throws IndexOutOfBoundsException.
    if (n > 0) subList(0, n).clear()
}
