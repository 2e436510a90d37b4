// Stand-in for the host's PDF renderer: Robolectric shadows of android.graphics.pdf.PdfRenderer and
// PdfRenderer.Page, whose native library does not run under Robolectric. Apache PDFBox reads the
// page count and page sizes from the file and draws the page into the bitmap. Only the members that
// MainActivity calls; registered in src/test/resources/robolectric.properties.
package pdfrenderer

import android.graphics.Bitmap
import android.graphics.Matrix
import android.graphics.Rect
import android.graphics.pdf.PdfRenderer
import android.os.ParcelFileDescriptor
import java.awt.image.BufferedImage
import java.io.FileInputStream
import org.apache.pdfbox.Loader
import org.apache.pdfbox.io.RandomAccessReadBuffer
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.rendering.ImageType
import org.apache.pdfbox.rendering.PDFRenderer
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadow.api.Shadow
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

@Implements(PdfRenderer::class)
class ShadowPdfRenderer {
    @RealObject
    private lateinit var realRenderer: PdfRenderer
    internal lateinit var document: PDDocument

    @Implementation
    protected fun __constructor__(input: ParcelFileDescriptor) {
        document = Loader.loadPDF(RandomAccessReadBuffer(FileInputStream(input.fileDescriptor)))
    }

    @Implementation
    protected fun getPageCount(): Int = document.numberOfPages

    @Implementation
    protected fun openPage(index: Int): PdfRenderer.Page {
        // Android throws IllegalStateException while another page is still open, but this stub
        // lets any number of pages be open at once.
        require(index in 0 until document.numberOfPages) { "Invalid page index" }
        return ReflectionHelpers.callConstructor(
            PdfRenderer.Page::class.java,
            ClassParameter.from(PdfRenderer::class.java, realRenderer),
            ClassParameter.from(Int::class.javaPrimitiveType, index),
        )
    }

    @Implementation
    protected fun close() {
        document.close()
    }

    @Implements(PdfRenderer.Page::class)
    class ShadowPage {
        private lateinit var document: PDDocument
        private var index = 0

        private val box get() = document.getPage(index).cropBox

        @Implementation
        protected fun __constructor__(renderer: PdfRenderer, index: Int) {
            document = Shadow.extract<ShadowPdfRenderer>(renderer).document
            this.index = index
        }

        @Implementation
        protected fun getWidth(): Int = box.width.toInt()

        @Implementation
        protected fun getHeight(): Int = box.height.toInt()

        /** Draws the whole page over the bitmap's pixels, scaled to fill it (no clip, no transform). */
        @Implementation
        protected fun render(destination: Bitmap, destClip: Rect?, transform: Matrix?, renderMode: Int) {
            // The stub ignores renderMode and does not check the bitmap's config, whereas Android
            // throws IllegalArgumentException for a non-ARGB_8888 bitmap or an unknown mode.
            val width = destination.width
            val height = destination.height
            val pixels = IntArray(width * height)
            destination.getPixels(pixels, 0, width, 0, 0, width, height)
            val image = BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB)
            image.setRGB(0, 0, width, height, pixels, 0, width)
            val page = PDFRenderer(document).renderImage(index, width / box.width, ImageType.ARGB)
            val graphics = image.createGraphics()
            graphics.drawImage(page, 0, 0, width, height, null)
            graphics.dispose()
            image.getRGB(0, 0, width, height, pixels, 0, width)
            destination.setPixels(pixels, 0, width, 0, 0, width, height)
        }

        /**
         * Empty, so a closed page still renders, whereas Android throws IllegalStateException on
         * use after close.
         */
        @Implementation
        protected fun close() {}
    }
}
