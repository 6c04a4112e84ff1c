/*
 * QrCode.encode output is checked by reading its matrix back with the zxing Decoder as UTF-8. size
 * is the number of modules per side: 21 for version 1 and 61 for version 11. Input that is too
 * long yields null.
 */
package app.zaldavio.core

import com.google.zxing.DecodeHintType
import com.google.zxing.qrcode.decoder.Decoder
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class QrCodeTest {
    private fun decode(qr: QrCode): String =
        Decoder().decode(qr.getMatrix(), mapOf(DecodeHintType.CHARACTER_SET to "UTF-8")).text

    @Test
    fun encodedTextDecodesBackWithAStandardReader() {
        val short = "KATAS:grant"
        QrCode.encode(short)!!.let { assertEquals(21, it.size); assertEquals(short, decode(it)) }
        // 320 UTF-8 bytes need version 11: a 16-bit count, version info and four interleaved blocks.
        val long = """{"kind":"katas-grant","lender":"Zoë"}""".padEnd(319, '#')
        // 319 characters become 320 bytes because ë takes two bytes in UTF-8.
        QrCode.encode(long)!!.let { assertEquals(61, it.size); assertEquals(long, decode(it)) }
        // 859 bytes is too much for encode, so it returns null.
        assertNull(QrCode.encode("x".repeat(859)))
    }
}
