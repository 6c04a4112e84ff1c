package app.zaldavio.phone.charger

import android.content.Context
import android.content.Intent

import androidx.core.content.FileProvider

import app.zaldavio.core.ChargerCaptureUpload

import java.io.File

/**
 * Name + deliver a captured `.katas` file. Naming follows the shared
 * `ChargerCaptureUpload.captureFileName` rule; delivery goes through the
 * system share sheet.
 */
object CaptureExport {
    /** File name for a capture, via `ChargerCaptureUpload.captureFileName`. */
    fun fileName(stamp: String, tag: String = "katas"): String =
        ChargerCaptureUpload.captureFileName(stamp, tag)

    /** Write the `.katas` text under `cache/exports/` and open the system
     *  share sheet. Returns the file. */
    fun share(context: Context, text: String, stamp: String, chooserTitle: String): File {
        val dir = File(context.cacheDir, "exports").apply { mkdirs() }
        // The name comes only from the stamp, so a repeated stamp overwrites the earlier file.
        val file = File(dir, fileName(stamp))
        file.writeText(text)
        // The authority must match a FileProvider declared as package name + ".fileprovider" whose
        // paths cover cache/exports. Otherwise getUriForFile throws IllegalArgumentException.
        val uri = FileProvider.getUriForFile(
            context, "${context.packageName}.fileprovider", file,
        )
        val send = Intent(Intent.ACTION_SEND).apply {
            type = "text/plain"
            putExtra(Intent.EXTRA_STREAM, uri)
            // Without the read grant, the receiving app cannot open the content URI.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        context.startActivity(
            Intent.createChooser(send, chooserTitle)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
        )
        return file
    }
}
