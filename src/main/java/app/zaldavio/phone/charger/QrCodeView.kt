package app.zaldavio.phone.charger

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import app.zaldavio.core.QrCode
import kotlin.math.floor

/** Draws [text] as a QR code ([QrCode] matrix): black modules on white, with a 4-module quiet zone. */
@Composable
fun QrCodeView(text: String) {
    val qr = remember(text) { QrCode.encode(text) } ?: return
    Canvas(Modifier.size(240.dp)) {
        val quiet = 4
        // Whole-pixel modules, centred, so neighbouring modules leave no seams.
        val cell = floor(size.minDimension / (qr.size + 2 * quiet))
        val side = cell * (qr.size + 2 * quiet)
        val left = (size.width - side) / 2
        val top = (size.height - side) / 2
        drawRect(Color.White, Offset(left, top), Size(side, side))
        for (y in 0 until qr.size) {
            for (x in 0 until qr.size) {
                if (qr.isDark(x, y)) {
                    drawRect(Color.Black, Offset(left + (x + quiet) * cell, top + (y + quiet) * cell), Size(cell, cell))
                }
            }
        }
    }
}
