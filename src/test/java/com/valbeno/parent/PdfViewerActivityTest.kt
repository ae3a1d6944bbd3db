/*
 * Robolectric tests of PdfViewerActivity. pdf() builds a small text PDF with a chosen page count,
 * which is set as the reply for the voucher path. The viewer is started with
 * VoucherActivityTest.viewerIntent() and the test waits for either the page indicator or the error
 * container. The first test checks the rendered pages, the cached bytes and the shared content
 * URI; the second checks the 404 error and recovery through Retry.
 */
package com.valbeno.parent

import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.valbeno.parent.activities.PdfViewerActivity
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The viewer is started with the Intent that View on a voucher fires, as in the app. */
@RunWith(RobolectricTestRunner::class)
class PdfViewerActivityTest {
    @Before
    fun setUp() = TestPortal.reset()

    /**
     * Object 1 is the Pages node holding /Count, and objects 2 to pages + 1 are one page each with
     * the same MediaBox. The text starts with "%PDF", so it passes the viewer's header check.
     */
    private fun pdf(pages: Int) = "%PDF-1.4\n1 0 obj <</Type /Pages /Count $pages>> endobj\n" +
        (1..pages).joinToString("") { "${it + 1} 0 obj <</Type /Page /MediaBox [0 0 595 842]>> endobj\n" } + "%%EOF\n"

    private fun PdfViewerActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    @Test
    fun downloadsShowsPagesAndShares() {
        val intent = VoucherActivityTest.viewerIntent()
        TestPortal.reply("/fees/vouchers/7.pdf", pdf(2))
        val viewer = Robolectric.buildActivity(PdfViewerActivity::class.java, intent).setup().get()
        TestPortal.await { viewer.findViewById<View>(R.id.txtPageIndicator).visibility == View.VISIBLE }
        assertEquals("Page 1 of 2", viewer.text(R.id.txtPageIndicator))
        assertEquals(2, viewer.findViewById<LinearLayout>(R.id.pdfView).childCount)
        // The cache file name comes from the Intent's file-name extra, and its bytes must equal
        // the bytes served.
        val saved = File(viewer.cacheDir, "fee_voucher_A-12_2025_1_3.pdf")
        assertEquals(pdf(2), saved.readText())

        viewer.findViewById<View>(R.id.btnShare).performClick()
        val chooser = shadowOf(viewer).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // The ACTION_SEND Intent is carried inside the chooser as its EXTRA_INTENT.
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        assertEquals("application/pdf", send.type)
        val uri = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        assertEquals("content", uri.scheme)
        // Reading through the content resolver shows that the FileProvider URI resolves to the
        // saved file.
        assertEquals(pdf(2), viewer.contentResolver.openInputStream(uri)!!.use { String(it.readBytes()) })
    }

    @Test
    fun notFoundShowsErrorAndRetryLoads() {
        // No reply is set for the voucher path, so the download fails with 404 as asserted.
        val viewer = Robolectric.buildActivity(PdfViewerActivity::class.java, VoucherActivityTest.viewerIntent()).setup().get()
        TestPortal.await { viewer.findViewById<View>(R.id.errorContainer).visibility == View.VISIBLE }
        assertEquals("Unable to download the PDF. Error 404.", viewer.text(R.id.txtErrorMessage))

        TestPortal.reply("/fees/vouchers/7.pdf", pdf(3))
        // Retry reruns the whole load; the new three-page file replaces the error screen.
        viewer.findViewById<View>(R.id.btnRetry).performClick()
        TestPortal.await { viewer.findViewById<View>(R.id.txtPageIndicator).visibility == View.VISIBLE }
        assertEquals("Page 1 of 3", viewer.text(R.id.txtPageIndicator))
        assertEquals(View.GONE, viewer.findViewById<View>(R.id.errorContainer).visibility)
    }
}
