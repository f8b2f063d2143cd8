/*
 * Shows a plain-text book preview from a URL as up to MAX_PAGES swipeable pages. loadTxt reads the
 * bytes from a per-URL file in the app cache, or downloads them and writes that file. It decodes
 * them off the main thread, splits the text into pages and hands them to a ViewPager2 adapter. The
 * views switch between loading, content and error states, and the retry button runs the same load
 * again. The SHA-256 hex of the URL names both the cache file and the preference key under which
 * the current page is saved on pause and restored after each successful load.
 */
package com.calnolia.xtplushpaper.fragment.bookstore

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.view.ContextThemeWrapper
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.google.android.material.button.MaterialButton
import com.calnolia.xtplushpaper.R
import com.calnolia.xtplushpaper.base.BaseFragment
import com.calnolia.xtplushpaper.manager.ThemeManager
import com.calnolia.xtplushpaper.network.NetworkManager
import java.io.File
import java.nio.ByteBuffer
import java.nio.charset.CharacterCodingException
import java.nio.charset.Charset
import java.security.MessageDigest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.Request

class BookTxtPreviewFragment : BaseFragment() {

    private lateinit var toolbar: Toolbar
    private lateinit var containerLoading: ViewGroup
    private lateinit var viewPager: ViewPager2
    private lateinit var txtPageIndicator: TextView
    private lateinit var containerError: ViewGroup
    private lateinit var txtErrorMessage: TextView
    private lateinit var btnRetry: MaterialButton

    /**
     * Empty when there are no arguments or no URL, which loadTxt reports as an invalid URL without
     * making a request.
     */
    private val urlString: String
        get() = arguments?.getString(KEY_URL).orEmpty()

    /**
     * Both null and blank titles fall back to the trial-read string.
     */
    private val displayTitle: String
        get() = arguments?.getString(KEY_TITLE).orEmpty().ifBlank { getString(R.string.bookstore_trial_read) }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val themeResId = ThemeManager.getInstance(requireContext()).getBookstoreThemeResId()
        // Inflating through this wrapper applies the theme id from ThemeManager to this layout's
        // views without changing the host activity's theme.
        val themedContext = ContextThemeWrapper(requireContext(), themeResId)
        val themedInflater = LayoutInflater.from(themedContext)
        return themedInflater.inflate(R.layout.fragment_book_txt_preview, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        toolbar = view.findViewById(R.id.toolbar)
        containerLoading = view.findViewById(R.id.containerLoading)
        viewPager = view.findViewById(R.id.viewPager)
        txtPageIndicator = view.findViewById(R.id.txtPageIndicator)
        containerError = view.findViewById(R.id.containerError)
        txtErrorMessage = view.findViewById(R.id.txtErrorMessage)
        btnRetry = view.findViewById(R.id.btnRetry)

        toolbar.title = displayTitle
        toolbar.setNavigationOnClickListener {
            (activity as? FragmentActivity)?.supportFragmentManager?.popBackStack()
        }
        // Retry reruns the whole load, so if an earlier attempt wrote the cache file, the retry
        // reads it instead of downloading.
        btnRetry.setOnClickListener { loadTxt() }
        loadTxt()
    }

    override fun onPause() {
        savePageProgress()
        super.onPause()
    }

    private fun savePageProgress() {
        // Skips saving before the views exist and while loading or showing an error, so a stored
        // page is not overwritten by the pager's default position 0.
        if (!::viewPager.isInitialized || viewPager.visibility != View.VISIBLE) return
        val pos = viewPager.currentItem
        requireContext().getSharedPreferences(PREFS_PROGRESS, Context.MODE_PRIVATE).edit()
            .putInt(PREFIX_PAGE + cacheKey(urlString), pos)
            .apply()
    }

    private fun loadTxt() {
        if (urlString.isBlank()) {
            showError(getString(R.string.bookstore_txt_invalid_url))
            return
        }
        showLoading()
        lifecycleScope.launch {
            try {
                val bytes = withContext(Dispatchers.IO) {
                    val path = getCacheFile(requireContext(), urlString)
                    // Any existing file for this URL is used as is with no expiry check, and an
                    // existing empty file yields empty text and one blank page.
                    if (path != null && path.exists()) {
                        path.readBytes()
                    } else {
                        val req = Request.Builder().url(urlString).build()
                        val resp = NetworkManager.getOkHttpClient().newCall(req).execute()
                        // A non-success status becomes an exception whose message, such as "HTTP
                        // 404", the catch block shows as the error text.
                        if (!resp.isSuccessful) {
                            resp.close()
                            throw Exception("HTTP ${resp.code}")
                        }
                        val body = resp.body?.bytes() ?: throw Exception("Empty body")
                        // When getCacheFile returned null the body is still shown, just not
                        // cached.
                        if (path != null) {
                            path.parentFile?.mkdirs()
                            path.writeBytes(body)
                        }
                        body
                    }
                }
                val text = withContext(Dispatchers.Default) {
                    decodeTxtContent(bytes)
                }
                val pages = splitIntoPages(text)
                withContext(Dispatchers.Main) {
                    viewPager.orientation = ViewPager2.ORIENTATION_HORIZONTAL
                    viewPager.adapter = TxtPageAdapter(pages)
                    // The callback keeps the indicator in step with swipes and with the jump made
                    // by restorePageProgress.
                    viewPager.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
                        override fun onPageSelected(position: Int) {
                            updatePageIndicator(position, pages.size)
                        }
                    })
                    showContent(pages.size)
                    updatePageIndicator(0, pages.size)
                    // Runs after the adapter is set, so setCurrentItem has pages to move to.
                    restorePageProgress(pages.size)
                }
            } catch (e: Exception) {
                withContext(Dispatchers.Main) {
                    // Any failure in the coroutine lands here, and exceptions without a message
                    // fall back to the generic load-failed string.
                    showError(e.message ?: getString(R.string.bookstore_txt_load_failed))
                }
            }
        }
    }

    /** Split text into at most MAX_PAGES contiguous pages. */
    private fun splitIntoPages(text: String): List<String> {
        if (text.isEmpty()) return listOf("")
        val len = text.length
        val safeCharsPerPage = 1500
        // Example: 10,000 chars give naturalPages = 11,499 / 1500 = 7, which is capped to
        // pageCount 5, so charsPerPage = 10,004 / 5 = 2000 and pages span 0-2000, 2000-4000 and so
        // on; 3,000 chars give 2 pages of 1500.
        val naturalPages = ((len + safeCharsPerPage - 1) / safeCharsPerPage).coerceAtLeast(1)
        val pageCount = minOf(MAX_PAGES, naturalPages)
        // Ceiling division makes the pages cover the whole text, with only the last page possibly
        // shorter; text longer than MAX_PAGES * 1500 makes each page longer rather than being cut
        // off.
        val charsPerPage = (len + pageCount - 1) / pageCount
        return (0 until pageCount).map { i ->
            val start = i * charsPerPage
            val end = minOf(start + charsPerPage, len)
            text.substring(start, end)
        }
    }

    private fun showLoading() {
        containerLoading.visibility = View.VISIBLE
        viewPager.visibility = View.GONE
        txtPageIndicator.visibility = View.GONE
        containerError.visibility = View.GONE
    }

    private fun showContent(totalPages: Int) {
        containerLoading.visibility = View.GONE
        containerError.visibility = View.GONE
        viewPager.visibility = View.VISIBLE
        txtPageIndicator.visibility = View.VISIBLE
        // Starts at page 1, and restorePageProgress may move it right after.
        txtPageIndicator.text = getString(R.string.bookstore_epub_page_indicator, 1, totalPages)
    }

    private fun showError(message: String) {
        containerLoading.visibility = View.GONE
        viewPager.visibility = View.GONE
        txtPageIndicator.visibility = View.GONE
        containerError.visibility = View.VISIBLE
        txtErrorMessage.text = message
    }

    private fun updatePageIndicator(current: Int, total: Int) {
        txtPageIndicator.text = getString(R.string.bookstore_epub_page_indicator, current + 1, total)
    }

    private fun restorePageProgress(pageCount: Int) {
        val pos = requireContext().getSharedPreferences(PREFS_PROGRESS, Context.MODE_PRIVATE)
            .getInt(PREFIX_PAGE + cacheKey(urlString), 0)
            .coerceIn(0, (pageCount - 1).coerceAtLeast(0))
        // Position 0 is already current, so no move is made for it.
        if (pos > 0) viewPager.setCurrentItem(pos, false)
    }

    /** Decode raw bytes trying UTF-8, then GBK, then UTF-16. */
    private fun decodeTxtContent(bytes: ByteArray): String {
        if (bytes.isEmpty()) return ""
        // UTF-8 is decoded strictly, so malformed bytes give an empty result. String(bytes, charset)
        // replaces malformed bytes instead of throwing. The first decode that is not blank is
        // returned, so GBK and UTF-16 are tried only when the UTF-8 result is empty or whitespace.
        val utf8 = try {
            Charset.forName("UTF-8").newDecoder().decode(ByteBuffer.wrap(bytes)).toString()
        } catch (e: CharacterCodingException) {
            ""
        }
        if (utf8.isNotBlank()) return utf8
        val gbk = String(bytes, Charset.forName("GBK"))
        if (gbk.isNotBlank()) return gbk
        val utf16 = String(bytes, Charsets.UTF_16)
        if (utf16.isNotBlank()) return utf16
        // Reached only when every decode is blank, e.g. whitespace-only content; this message then
        // becomes the page text rather than an error state.
        return getString(R.string.bookstore_txt_encoding_error)
    }

    /**
     * Each page is one item holding a single TextView, and the list is fixed when the adapter is
     * built, so each successful load sets a new adapter.
     */
    private class TxtPageAdapter(private val pages: List<String>) :
        RecyclerView.Adapter<TxtPageAdapter.Holder>() {

        override fun getItemCount(): Int = pages.size

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.item_txt_page, parent, false)
            // The TextView is looked up once here and kept in the holder, so bind only sets text.
            return Holder(view, view.findViewById(R.id.txtPageContent))
        }

        override fun onBindViewHolder(holder: Holder, position: Int) {
            holder.bind(pages[position])
        }

        class Holder(itemView: View, private val textView: TextView) :
            RecyclerView.ViewHolder(itemView) {
            fun bind(text: String) {
                textView.text = text
            }
        }
    }

    private fun cacheKey(url: String): String {
        // Hashing gives a fixed 64-character hex name for any URL that is usable as both a file
        // name and a preference key; the same URL always maps to the same cache file and saved
        // page.
        val digest = MessageDigest.getInstance("SHA-256").digest(url.toByteArray(Charsets.UTF_8))
        return digest.joinToString("") { "%02x".format(it) }
    }

    private fun getCacheFile(context: Context, urlString: String): File? {
        val dir = File(context.cacheDir, CACHE_DIR_NAME)
        // Returns null when the directory is missing and cannot be created, and loadTxt then
        // downloads without caching.
        if (!dir.exists() && !dir.mkdirs()) return null
        return File(dir, "${cacheKey(urlString)}.txt")
    }

    companion object {
        private const val KEY_URL = "url"
        private const val KEY_TITLE = "title"
        private const val CACHE_DIR_NAME = "TXTPreview"
        private const val MAX_PAGES = 5
        private const val PREFS_PROGRESS = "book_txt_preview_progress"
        private const val PREFIX_PAGE = "txt_page_"

        /**
         * Both values travel in the fragment arguments, so they survive the fragment being
         * recreated; a null title is stored as empty.
         */
        fun newInstance(urlString: String, title: String?): BookTxtPreviewFragment {
            return BookTxtPreviewFragment().apply {
                arguments = Bundle().apply {
                    putString(KEY_URL, urlString)
                    putString(KEY_TITLE, title.orEmpty())
                }
            }
        }
    }
}
