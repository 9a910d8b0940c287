// Stand-in for the device's native PDF engine behind android.graphics.pdf.PdfRenderer, which
// Robolectric lacks. It reads the page count and each page's MediaBox with Apache PDFBox;
// rendering leaves the bitmap as it is.
package stubs

import android.graphics.Bitmap
import android.graphics.Matrix
import android.graphics.Rect
import android.graphics.pdf.LoadParams
import android.graphics.pdf.RenderParams
import android.os.ParcelFileDescriptor
import org.apache.pdfbox.Loader
import org.apache.pdfbox.pdmodel.common.PDRectangle
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import java.io.FileInputStream

@Implements(className = "android.graphics.pdf.PdfProcessor", isInAndroidSdk = false)
class ShadowPdfProcessor {
    private var pageSizes: List<PDRectangle> = emptyList()

    @Implementation
    fun __constructor__() {
    }

    /**
     * The params, which on a device can carry a password, are ignored here, and PDFBox opens the
     * bytes without one.
     */
    @Implementation
    fun create(input: ParcelFileDescriptor, params: LoadParams?) {
        // The stream is left open: closing it would close the caller's descriptor.
        val bytes = FileInputStream(input.fileDescriptor).readBytes()
        Loader.loadPDF(bytes).use { document -> pageSizes = document.pages.map { it.mediaBox } }
    }

    @Implementation
    fun getNumPages(): Int = pageSizes.size

    @Implementation
    fun getPageWidth(index: Int): Int = pageSizes[index].width.toInt()

    @Implementation
    fun getPageHeight(index: Int): Int = pageSizes[index].height.toInt()

    @Implementation
    fun retainPage(index: Int) {
    }

    @Implementation
    fun releasePage(index: Int) {
    }

    @Implementation
    fun renderPage(
        index: Int, bitmap: Bitmap, clip: Rect?, transform: Matrix?, params: RenderParams?, forPrint: Boolean
    ) {
    }
}
