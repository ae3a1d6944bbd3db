/*
 * Downloads a PDF from the URL in the launch Intent into the app's cache directory, checks that it
 * starts with a PDF header, renders every page to a bitmap and stacks the pages in a scroll view
 * with a page indicator and a share action. open() builds the Intent, and onCreate reads its
 * extras, binds the views and calls loadPdf. loadPdf shows the loading state, then runs
 * downloadPdf and renderPages on a worker thread and posts the outcome to the main thread, where
 * showPages or showError is called. showLoading, showPages and showError each make exactly one of
 * the loading, error and page containers visible. Share is disabled in showLoading and enabled
 * again only in showPages, so it stays off after an error.
 */
package com.valbeno.parent.activities

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.pdf.PdfRenderer
import android.os.Bundle
import android.os.ParcelFileDescriptor
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.FileProvider

import com.valbeno.parent.R

import java.io.File

import okhttp3.OkHttpClient
import okhttp3.Request

class PdfViewerActivity : AppCompatActivity() {

    companion object {
        private const val EXTRA_PDF_URL = "extra_pdf_url"
        private const val EXTRA_TITLE = "extra_title"
        private const val EXTRA_FILE_NAME = "extra_file_name"
        /**
         * Must equal the authority of a FileProvider declared for this app, and that provider must
         * cover cacheDir; otherwise getUriForFile in sharePdf throws.
         */
        private const val FILE_PROVIDER_AUTHORITY = "com.valbeno.parent.fileprovider"

        /**
         * fileName is not shown to the user: it names the cache file the download is written to,
         * for example fee_voucher_A-12_2025_1_3.pdf in the tests.
         */
        fun open(context: Context, pdfUrl: String, title: String, fileName: String) {
            val intent = Intent(context, PdfViewerActivity::class.java)
                .putExtra(EXTRA_PDF_URL, pdfUrl)
                .putExtra(EXTRA_TITLE, title)
                .putExtra(EXTRA_FILE_NAME, fileName)

            context.startActivity(intent)
        }
    }

    /**
     * One client per activity instance; it is used only from the worker thread in downloadPdf.
     */
    private val httpClient = OkHttpClient()

    /**
     * Set once in onCreate; every load and retry downloads this same URL again.
     */
    private lateinit var pdfUrl: String
    /**
     * Every load overwrites this single cache file, and sharePdf hands out the same file.
     */
    private lateinit var pdfFile: File

    private lateinit var btnBack: TextView
    private lateinit var btnShare: TextView
    private lateinit var txtTitle: TextView
    private lateinit var loadingContainer: LinearLayout
    private lateinit var txtLoadingStatus: TextView
    private lateinit var errorContainer: LinearLayout
    private lateinit var txtErrorMessage: TextView
    private lateinit var btnRetry: TextView
    private lateinit var pdfContainer: ScrollView
    private lateinit var pdfView: LinearLayout
    private lateinit var txtPageIndicator: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_pdf_viewer)

        // A missing extra becomes an empty string, which the OkHttp request builder rejects;
        // loadPdf's catch then turns that into the error screen.
        pdfUrl = intent.getStringExtra(EXTRA_PDF_URL).orEmpty()
        // The extra is used as-is as a child of cacheDir, and "document.pdf" is used only when the
        // extra is absent.
        pdfFile = File(cacheDir, intent.getStringExtra(EXTRA_FILE_NAME) ?: "document.pdf")

        // The views must be bound before listeners, the title or loadPdf touch them, or the
        // lateinit fields throw.
        initializeViews()
        setClickListeners()

        txtTitle.text = intent.getStringExtra(EXTRA_TITLE)

        loadPdf()
    }

    private fun initializeViews() {
        btnBack = findViewById(R.id.btnBack)
        btnShare = findViewById(R.id.btnShare)
        txtTitle = findViewById(R.id.txtTitle)
        loadingContainer = findViewById(R.id.loadingContainer)
        txtLoadingStatus = findViewById(R.id.txtLoadingStatus)
        errorContainer = findViewById(R.id.errorContainer)
        txtErrorMessage = findViewById(R.id.txtErrorMessage)
        btnRetry = findViewById(R.id.btnRetry)
        pdfContainer = findViewById(R.id.pdfContainer)
        pdfView = findViewById(R.id.pdfView)
        txtPageIndicator = findViewById(R.id.txtPageIndicator)
    }

    private fun setClickListeners() {
        btnBack.setOnClickListener {
            finish()
        }

        btnShare.setOnClickListener {
            sharePdf()
        }

        btnRetry.setOnClickListener {
            loadPdf()
        }

        // The indicator names the page under the middle of the visible area as the user scrolls.
        pdfContainer.viewTreeObserver.addOnScrollChangedListener {
            updatePageIndicator()
        }
    }

    private fun loadPdf() {
        // Runs on the main thread before the worker starts, so Share is already disabled while the
        // file is being rewritten.
        showLoading()

        // Download, check and render run off the main thread; only the outcome is posted back.
        Thread {
            try {
                // null means the file was saved and its header matched; otherwise this holds the
                // message to show.
                val error = downloadPdf()
                // Rendering is skipped when the download failed, so PdfRenderer never opens a
                // rejected file.
                val pages = if (error == null) renderPages() else emptyList()

                runOnUiThread {
                    // The worker is not cancelled when the screen closes, so its result is dropped
                    // once the activity is finishing or destroyed.
                    if (isFinishing || isDestroyed) return@runOnUiThread
                    if (error == null) showPages(pages) else showError(error)
                }
            } catch (exception: Exception) {
                runOnUiThread {
                    if (!isFinishing && !isDestroyed) {
                        showError(exception.localizedMessage ?: "Unable to download the PDF.")
                    }
                }
            }
        }.start()
    }

    /**
     * Saves the response body under the given file name in the cache and returns null, or the
     * reason the file cannot be shown.
     */
    private fun downloadPdf(): String? {
        val request = Request.Builder().url(pdfUrl).build()

        // execute() blocks the worker thread; use closes the response on every path, including the
        // early return.
        httpClient.newCall(request).execute().use { response ->
            if (!response.isSuccessful) {
                // Example: a 404 reply gives "Unable to download the PDF. Error 404.", and the
                // cached file from an earlier load is left as it was.
                return "Unable to download the PDF. Error ${response.code}."
            }

            // outputStream() truncates any earlier copy, so a shorter new file leaves no old bytes
            // behind.
            pdfFile.outputStream().use { output ->
                response.body!!.byteStream().copyTo(output)
            }
        }

        // Every PDF starts with "%PDF"; an HTML error page or anything else is refused.
        val header = ByteArray(4)
        // read can return fewer than 4 bytes for a tiny file; the unread slots stay zero, and the
        // comparison then fails.
        pdfFile.inputStream().use { input -> input.read(header) }

        // ISO-8859-1 maps each byte to exactly one character, so the four bytes compare directly
        // against "%PDF".
        return if (String(header, Charsets.ISO_8859_1) == "%PDF") null else "The downloaded file is not a PDF."
    }

    // Each page is rendered at the screen width, on white, as PdfRenderer leaves it transparent.
    private fun renderPages(): List<Bitmap> {
        // This runs on the worker thread, so the status text must be posted to the UI thread.
        runOnUiThread { txtLoadingStatus.text = "Opening PDF..." }

        // The width of the whole display in pixels, not of the scroll view.
        val targetWidth = resources.displayMetrics.widthPixels

        // Closing the renderer also closes the file descriptor it was given; each page is closed
        // by its own use block before the next one opens, since PdfRenderer allows only one open
        // page at a time.
        PdfRenderer(ParcelFileDescriptor.open(pdfFile, ParcelFileDescriptor.MODE_READ_ONLY)).use { renderer ->
            return (0 until renderer.pageCount).map { index ->
                renderer.openPage(index).use { page ->
                    val height = page.height * targetWidth / page.width
                    // Multiplying before dividing keeps integer precision. Example: a 595 by 842
                    // page at a width of 1080 gives 842 * 1080 / 595 = 1528 pixels.
                    val bitmap = Bitmap.createBitmap(targetWidth, height, Bitmap.Config.ARGB_8888)

                    bitmap.eraseColor(Color.WHITE)
                    // A null clip and a null transform scale the whole page to fill the bitmap.
                    page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY)
                    bitmap
                }
            }
        }
    }

    private fun showLoading() {
        loadingContainer.visibility = View.VISIBLE
        // The text is reset here because renderPages changed it to "Opening PDF..." during the
        // previous load.
        txtLoadingStatus.text = "Downloading PDF..."

        errorContainer.visibility = View.GONE
        pdfContainer.visibility = View.GONE
        txtPageIndicator.visibility = View.GONE

        btnShare.isEnabled = false
        btnShare.alpha = 0.5f
    }

    private fun showPages(pages: List<Bitmap>) {
        // Clears the bitmaps from a previous load so a retry does not append pages.
        pdfView.removeAllViews()

        pages.forEach { bitmap ->
            val pageView = ImageView(this).apply {
                // With MATCH_PARENT width, this lets each page's height follow the bitmap's aspect
                // ratio.
                adjustViewBounds = true
                setImageBitmap(bitmap)
            }

            val params = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            )
            // An 8 dp gap below each page; at density 2.0 this is 16 pixels.
            params.bottomMargin = (8 * resources.displayMetrics.density).toInt()

            pdfView.addView(pageView, params)
        }

        loadingContainer.visibility = View.GONE
        errorContainer.visibility = View.GONE

        pdfContainer.visibility = View.VISIBLE
        // A retry starts at the top again, not at the earlier scroll position.
        pdfContainer.scrollTo(0, 0)

        txtPageIndicator.visibility = View.VISIBLE
        // Set directly because the scroll listener fires only once the user scrolls.
        txtPageIndicator.text = "Page 1 of ${pages.size}"

        btnShare.isEnabled = true
        btnShare.alpha = 1f
    }

    private fun updatePageIndicator() {
        val pageCount = pdfView.childCount
        // No pages are loaded yet, for example during loading or after an error.
        if (pageCount == 0) return

        // This is the middle of the viewport in content coordinates, which are the coordinates
        // that child top values use.
        val middle = pdfContainer.scrollY + pdfContainer.height / 2
        var shownPage = 0

        for (index in 0 until pageCount) {
            // Tops increase down the list, so the last page whose top is above the middle wins.
            // Example: tops 0, 1544 and 3088, scrollY 1200 and height 800 give a middle of 1600,
            // which shows "Page 2 of 3".
            if (pdfView.getChildAt(index).top <= middle) shownPage = index
        }

        txtPageIndicator.text = "Page ${shownPage + 1} of $pageCount"
    }

    /**
     * Share is left disabled as showLoading set it, and the Retry button inside errorContainer
     * calls loadPdf again.
     */
    private fun showError(message: String) {
        loadingContainer.visibility = View.GONE
        pdfContainer.visibility = View.GONE
        txtPageIndicator.visibility = View.GONE

        errorContainer.visibility = View.VISIBLE
        txtErrorMessage.text = message
    }

    // The saved file is handed out as a content:// URI with read permission, never as a file path.
    private fun sharePdf() {
        // Reached only after showPages has enabled Share, so pdfFile holds the file that was just
        // rendered.
        val uri = FileProvider.getUriForFile(this, FILE_PROVIDER_AUTHORITY, pdfFile)

        val shareIntent = Intent(Intent.ACTION_SEND).apply {
            type = "application/pdf"
            putExtra(Intent.EXTRA_STREAM, uri)
            // The temporary read grant lets the receiving app open the content URI without any
            // storage permission.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }

        startActivity(Intent.createChooser(shareIntent, "Share PDF"))
    }
}
