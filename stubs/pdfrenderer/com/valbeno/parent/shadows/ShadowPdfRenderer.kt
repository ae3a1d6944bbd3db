// Stand-in for Android's native PDF renderer, which Robolectric lacks: shadows of PdfRenderer and
// PdfRenderer.Page that read the page count (/Count) and each page's /MediaBox from the file and
// draw every page plain white. Registered for all Robolectric runs in robolectric.properties.
package com.valbeno.parent.shadows

import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Rect
import android.graphics.pdf.PdfRenderer
import android.os.ParcelFileDescriptor
import java.io.FileInputStream
import java.io.IOException
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadow.api.Shadow

@Implements(PdfRenderer::class)
class ShadowPdfRenderer {
    @field:RealObject
    private lateinit var realRenderer: PdfRenderer
    private lateinit var input: ParcelFileDescriptor

    // Width and height in points of each page, in file order.
    var pageSizes: List<IntArray> = emptyList()

    @Implementation
    fun __constructor__(input: ParcelFileDescriptor) {
        this.input = input
        // The stream is not closed: that would close the descriptor the renderer now owns.
        val text = String(FileInputStream(input.fileDescriptor).readBytes(), Charsets.ISO_8859_1)
        if (!text.startsWith("%PDF")) throw IOException("file not in PDF format or corrupted")

        val objects = text.split("endobj")
        val pageTrees = objects.filter { PAGES.containsMatchIn(it) }
        val pages = objects.filter { PAGE.containsMatchIn(it) }
        val inherited = pageTrees.firstNotNullOfOrNull { MEDIA_BOX.find(it) }
        val count = pageTrees.maxOfOrNull { COUNT.find(it)?.groupValues?.get(1)?.toInt() ?: 0 } ?: pages.size

        pageSizes = List(count) { index ->
            val box = pages.getOrNull(index)?.let { MEDIA_BOX.find(it) } ?: inherited
            val numbers = box?.groupValues?.get(1)?.trim()?.split(Regex("\\s+"))?.map { it.toDouble() }
            if (numbers == null) intArrayOf(612, 792)
            else intArrayOf((numbers[2] - numbers[0]).toInt(), (numbers[3] - numbers[1]).toInt())
        }
    }

    @Implementation
    fun getPageCount(): Int = pageSizes.size

    @Implementation
    fun openPage(index: Int): PdfRenderer.Page = Shadow.newInstance(
        PdfRenderer.Page::class.java,
        arrayOf(PdfRenderer::class.java, Int::class.java),
        arrayOf(realRenderer, index)
    )

    @Implementation
    fun close() {
        input.close()
    }

    companion object {
        private val PAGES = Regex("/Type\\s*/Pages\\b")
        private val PAGE = Regex("/Type\\s*/Page\\b")
        private val COUNT = Regex("/Count\\s+(\\d+)")
        private val MEDIA_BOX = Regex("/MediaBox\\s*\\[([^\\]]*)\\]")
    }
}

@Implements(PdfRenderer.Page::class)
class ShadowPdfRendererPage {
    private var index = 0
    private lateinit var size: IntArray

    @Implementation
    fun __constructor__(renderer: PdfRenderer, index: Int) {
        this.index = index
        size = Shadow.extract<ShadowPdfRenderer>(renderer).pageSizes[index]
    }

    @Implementation
    fun getIndex(): Int = index

    @Implementation
    fun getWidth(): Int = size[0]

    @Implementation
    fun getHeight(): Int = size[1]

    @Implementation
    fun render(destination: Bitmap, destClip: Rect?, transform: Matrix?, renderMode: Int) {
        destination.eraseColor(Color.WHITE)
    }

    @Implementation
    fun close() {
    }
}
