/*
 * Checks the file_viewer channel against a two-page PDF that PDFBox writes into the cache for each
 * test. Native graphics mode lets decoded PNG pixels be compared. The tests cover page counts, the
 * minimum render width, the white background, path checks that keep files inside the cache
 * directory, and handing a file to another app through the FileProvider.
 */
package eu.solnodor.blue_pulsar_safe

import android.content.Intent
import android.graphics.BitmapFactory
import android.graphics.Color
import java.io.File
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.PDPage
import org.apache.pdfbox.pdmodel.PDPageContentStream
import org.apache.pdfbox.pdmodel.common.PDRectangle
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class FileViewerTest {
    private val activity = launchApp()

    /** Two pages: 300 x 600 points with its lower half black, then a 600 x 300 one. */
    private val pdf = File(activity.cacheDir, "bps-open-doc.pdf").also { file ->
        PDDocument().use { document ->
            val first = PDPage(PDRectangle(300f, 600f))
            document.addPage(first)
            document.addPage(PDPage(PDRectangle(600f, 300f)))
            PDPageContentStream(document, first).use {
                // PDF coordinates start at the bottom left, so this 300 x 300 rectangle fills the
                // lower half of the 600-point-tall page.
                it.addRect(0f, 0f, 300f, 300f)
                it.fill()
            }
            document.save(file)
        }
    }

    @Test
    fun pdfPagesAreCountedAndRenderedOnWhiteAtTheClampedWidth() {
        assertEquals(2, activity.call("file_viewer", "pdfPageCount", mapOf("path" to pdf.path)).value)

        val arguments = mapOf("path" to pdf.path, "index" to 0, "width" to 100)
        val png = activity.call("file_viewer", "renderPdfPage", arguments).value as ByteArray
        val bitmap = BitmapFactory.decodeByteArray(png, 0, png.size)
        // The requested width of 100 is raised to 320, so 300 x 600 points scale by 320/300 to 320
        // x 640 pixels. Row 100 lies in the unpainted top half; row 500 lies in the black half,
        // which spans rows 320 to 640.
        assertEquals(320, bitmap.width)
        assertEquals(640, bitmap.height)
        assertEquals(Color.WHITE, bitmap.getPixel(160, 100))
        assertEquals(Color.BLACK, bitmap.getPixel(160, 500))

        // Only the index changes; the landscape second page is expected to be 320 pixels high.
        val wide = activity.call("file_viewer", "renderPdfPage", arguments + ("index" to 1)).value as ByteArray
        assertEquals(320, BitmapFactory.decodeByteArray(wide, 0, wide.size).height)
    }

    @Test
    fun onlyFilesInsideTheCacheAndPagesInRangeAreAccepted() {
        val outside = File(activity.filesDir, "doc.pdf").apply { writeBytes(pdf.readBytes()) }
        // The text begins with the cache path but resolves to filesDir, so it must be rejected
        // too.
        val throughParent = "${activity.cacheDir}/../files/doc.pdf"
        // The cache directory itself is not a file and is rejected as well.
        for (path in listOf(outside.path, throughParent, activity.cacheDir.path)) {
            assertEquals("INVALID_FILE", activity.call("file_viewer", "pdfPageCount", mapOf("path" to path)).errorCode)
        }
        // Index 2 is past the last of the two pages.
        val beyond = mapOf("path" to pdf.path, "index" to 2)
        assertEquals("PDF_ERROR", activity.call("file_viewer", "renderPdfPage", beyond).errorCode)
    }

    @Test
    fun openExternalFileLetsAnotherAppReadTheFileThroughTheProvider() {
        assertEquals(true, activity.call("file_viewer", "openExternalFile", mapOf("path" to pdf.path)).value)

        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("application/pdf", intent.type)
        assertEquals("${activity.packageName}.fileprovider", intent.data!!.authority)
        // Only the read-grant bit is compared, so other flags on the intent do not matter.
        assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION, intent.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION)
        val content = activity.contentResolver.openInputStream(intent.data!!)!!.use { it.readBytes() }
        assertEquals(pdf.length(), content.size.toLong())
    }
}
