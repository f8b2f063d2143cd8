/*
 * Downloads an EPUB from the URL passed in the fragment arguments, caches it on disk under a
 * SHA-256 name of that URL, and shows up to the first MAX_CHAPTERS spine chapters as swipeable
 * WebView pages. loadEpub drives the flow: it switches to the loading state, downloads and parses
 * on the IO dispatcher, then on the main thread either installs an EpubPageAdapter with a
 * page-change callback or shows the error state. Each chapter's HTML goes through
 * injectImageDataUris, which uses resolveHref to find images and inline them as base64 data URIs,
 * then through extractBody and wrapHtml, so each page loads with no base URL. The three show
 * methods each set the visibility of all four state views, so only one of loading, content or
 * error is on screen. The URL and title come only from arguments, which newInstance sets.
 */
package com.calnolia.xtplushpaper.fragment.bookstore

import android.os.Bundle
import android.util.Base64
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.TextView
import androidx.appcompat.view.ContextThemeWrapper
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.google.android.material.button.MaterialButton
import com.calnolia.xtplushpaper.R
import com.calnolia.xtplushpaper.base.BaseFragment
import com.calnolia.xtplushpaper.manager.ThemeManager
import com.calnolia.xtplushpaper.network.NetworkManager
import java.io.File
import java.security.MessageDigest
import java.util.regex.Matcher
import java.util.regex.Pattern
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import nl.siegmann.epublib.domain.Book
import nl.siegmann.epublib.epub.EpubReader
import okhttp3.Request

/**
 * EPUB "Trial read" (试读) fragment: downloads EPUB, parses with nl.siegmann.epublib,
 * extracts main content and displays in a page-turning view (ViewPager2 + WebView).
 */
class BookEpubPreviewFragment : BaseFragment() {

    /**
     * These views are lateinit and bound in onViewCreated, so the show helpers and loadEpub must
     * not run before it.
     */
    private lateinit var toolbar: Toolbar
    private lateinit var containerLoading: ViewGroup
    private lateinit var viewPager: ViewPager2
    private lateinit var txtPageIndicator: TextView
    private lateinit var containerError: ViewGroup
    private lateinit var txtErrorMessage: TextView
    private lateinit var btnRetry: MaterialButton

    /**
     * This is read from arguments on each access; a missing argument gives an empty string, which
     * loadEpub rejects as an invalid URL.
     */
    private val urlString: String
        get() = arguments?.getString(KEY_URL).orEmpty()
    /**
     * A blank or missing title falls back to the trial-read string; newInstance stores a null
     * title as "", which ends up here.
     */
    private val displayTitle: String
        get() = arguments?.getString(KEY_TITLE).orEmpty().ifBlank { getString(R.string.bookstore_trial_read) }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflating through a ContextThemeWrapper makes the layout's theme attributes resolve
        // against the bookstore theme id rather than the activity theme.
        val themeManager = ThemeManager.getInstance(requireContext())
        val themeId = themeManager.getBookstoreThemeResId()
        val themedInflater = LayoutInflater.from(ContextThemeWrapper(requireContext(), themeId))
        return themedInflater.inflate(R.layout.fragment_book_epub_preview, container, false)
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
            activity?.supportFragmentManager?.popBackStack()
        }
        // Retry reruns the whole load; if an earlier attempt already wrote the cache file, no
        // download happens.
        btnRetry.setOnClickListener { loadEpub() }

        loadEpub()
    }

    private fun showLoading() {
        containerLoading.visibility = View.VISIBLE
        viewPager.visibility = View.GONE
        txtPageIndicator.visibility = View.GONE
        containerError.visibility = View.GONE
    }

    /**
     * The indicator always starts at page 1 of totalPages, which matches the first page the new
     * adapter shows.
     */
    private fun showContent(totalPages: Int) {
        containerLoading.visibility = View.GONE
        containerError.visibility = View.GONE
        viewPager.visibility = View.VISIBLE
        txtPageIndicator.visibility = View.VISIBLE
        txtPageIndicator.text = getString(R.string.bookstore_epub_page_indicator, 1, totalPages)
    }

    private fun showError(message: String) {
        containerLoading.visibility = View.GONE
        viewPager.visibility = View.GONE
        txtPageIndicator.visibility = View.GONE
        containerError.visibility = View.VISIBLE
        txtErrorMessage.text = message
    }

    /**
     * ViewPager2 positions are zero-based, so position 0 of 5 pages shows as 1 of 5.
     */
    private fun updatePageIndicator(position: Int, total: Int) {
        txtPageIndicator.text = getString(R.string.bookstore_epub_page_indicator, position + 1, total)
    }

    private fun loadEpub() {
        if (urlString.isBlank()) {
            showError(getString(R.string.bookstore_txt_invalid_url))
            return
        }
        showLoading()

        // The coroutine belongs to the fragment's lifecycleScope; the network, file and parsing
        // work runs inside withContext(Dispatchers.IO) so it stays off the main thread.
        lifecycleScope.launch {
            try {
                val htmlPages = withContext(Dispatchers.IO) {
                    // 以 URL 的 SHA-256 作为缓存文件名
                    val cacheKey = cacheKey(urlString)
                    val cacheDir = File(requireContext().cacheDir, CACHE_DIR_NAME)
                    // On first use this creates the EPUBPreview subdirectory under the app cache
                    // directory.
                    if (!cacheDir.exists()) cacheDir.mkdirs()
                    val cacheFile = File(cacheDir, "$cacheKey.epub")
                    // On a cache hit the network is skipped entirely; the file is written in one
                    // writeBytes call after the whole body has been read.
                    if (!cacheFile.exists()) {
                        val req = Request.Builder().url(urlString).build()
                        val resp = NetworkManager.getOkHttpClient().newCall(req).execute()
                        // A non-2xx response throws with a message such as "HTTP 404", which the
                        // catch below shows as the error text.
                        if (!resp.isSuccessful) {
                            resp.close()
                            throw Exception("HTTP ${resp.code}")
                        }
                        // body.bytes() holds the whole EPUB in memory before it is written to
                        // disk.
                        val body = resp.body ?: throw Exception("Empty body")
                        cacheFile.writeBytes(body.bytes())
                    }
                    cacheFile.inputStream().use { stream ->
                        // 按 spine 只取前 MAX_CHAPTERS 章
                        val book = EpubReader().readEpub(stream)
                        val spine = book.spine.spineReferences
                        // A book with an empty spine has no reading order, so it is rejected with
                        // the invalid-EPUB message, which the catch displays.
                        if (spine.isEmpty()) {
                            throw Exception(getString(R.string.bookstore_epub_invalid))
                        }
                        // Chapters are taken in spine order and capped at MAX_CHAPTERS: a
                        // 3-chapter book gives 3 pages and a 12-chapter book gives 5.
                        spine.take(MAX_CHAPTERS).map { spineRef ->
                            val resource = spineRef.resource
                            // The chapter href is the base for relative image paths; when it is
                            // missing, images resolve from the book root.
                            val href = resource.href ?: ""
                            // Chapter bytes are decoded as UTF-8 whatever encoding the chapter
                            // declares.
                            val rawHtml = String(resource.data, Charsets.UTF_8)
                            val contentWithImages = injectImageDataUris(book, href, rawHtml)
                            wrapHtml(extractBody(contentWithImages))
                        }
                    }
                }
                if (htmlPages.isNotEmpty()) {
                    withContext(Dispatchers.Main) {
                        viewPager.orientation = ViewPager2.ORIENTATION_HORIZONTAL
                        viewPager.adapter = EpubPageAdapter(htmlPages)
                        // This callback keeps the indicator in step after swipes; showContent sets
                        // the first value.
                        viewPager.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
                            override fun onPageSelected(position: Int) {
                                updatePageIndicator(position, htmlPages.size)
                            }
                        })
                        showContent(htmlPages.size)
                    }
                } else {
                    withContext(Dispatchers.Main) {
                        showError(getString(R.string.bookstore_epub_invalid))
                    }
                }
            } catch (e: Exception) {
                withContext(Dispatchers.Main) {
                    // When the exception carries no message, the generic load-failed string is
                    // shown instead.
                    showError(e.message ?: getString(R.string.bookstore_txt_load_failed))
                }
            }
        }
    }

    /**
     * Match img src in raw HTML, resolve path in book resources, replace with data:...;base64.
     */
    private fun injectImageDataUris(book: Book, baseHref: String, html: String): String {
        // 忽略大小写匹配 <img ... src="...">
        val pattern = Pattern.compile(
            "(<img\\s+[^>]*?src\\s*=\\s*[\"'])([^\"']+)([\"'][^>]*>)",
            Pattern.CASE_INSENSITIVE
        )
        // Group 1 is the tag up to the opening quote, group 2 the src value, and group 3 the
        // closing quote to the tag end, so only the src value is swapped and other attributes
        // stay.
        val matcher = pattern.matcher(html)
        val sb = StringBuffer()
        // appendReplacement and appendTail copy the text between matches unchanged, so only img
        // tags are rewritten.
        while (matcher.find()) {
            val srcValue = matcher.group(2) ?: continue
            val resolved = resolveHref(baseHref, srcValue)
            // The path resolved against the chapter is tried first, then the raw src; chapter
            // "Text/ch1.xhtml" with src "../Images/a.jpg" looks up "Images/a.jpg".
            var resource = book.resources.getByHref(resolved)
            if (resource == null) {
                resource = book.resources.getByHref(srcValue)
            }
            val replacement = if (resource != null) {
                try {
                    val data = resource!!.data
                    // The MIME type falls back to image/png when the resource has no media type.
                    val mime = resource!!.getMediaType()?.getName() ?: "image/png"
                    // NO_WRAP keeps the base64 text on one line, so the attribute value has no
                    // line breaks.
                    val dataUri = "data:$mime;base64," + Base64.encodeToString(data, Base64.NO_WRAP)
                    matcher.group(1) + dataUri + matcher.group(3)
                } catch (_: Exception) {
                    // If reading the resource fails, the original tag is kept unchanged.
                    matcher.group(0)
                }
            } else {
                matcher.group(0)
            }
            // quoteReplacement makes any '$' or '\' in the tag text literal instead of being read
            // as group references.
            matcher.appendReplacement(sb, Matcher.quoteReplacement(replacement))
        }
        matcher.appendTail(sb)
        return sb.toString()
    }

    // 将相对于 baseHref 所在目录的引用解析为书内资源路径
    private fun resolveHref(baseHref: String, relativeRef: String): String {
        // This keeps the chapter's directory with its trailing slash: "OEBPS/Text/ch1.xhtml" gives
        // "OEBPS/Text/", and an href without a slash gives "".
        val base = if (baseHref.contains("/")) baseHref.substring(0, baseHref.lastIndexOf('/') + 1) else ""
        val parts = ArrayDeque<String>()
        base.split("/").filter { it.isNotEmpty() }.forEach { parts.addLast(it) }
        // Empty and "." segments are skipped, and ".." drops one directory but never goes above
        // the root. Base "OEBPS/Text/" with "../Images/a.png" gives [OEBPS, Text], then [OEBPS],
        // then "OEBPS/Images/a.png". A leading "/" adds an empty segment that is skipped, so such
        // paths also resolve under the chapter directory.
        for (segment in relativeRef.split("/")) {
            when (segment) {
                "", "." -> { /* skip */ }
                ".." -> if (parts.isNotEmpty()) parts.removeLast()
                else -> parts.addLast(segment)
            }
        }
        // The joined path has no leading or trailing slash.
        return parts.joinToString("/")
    }

    private fun extractBody(xhtml: String): String {
        // (?s) lets the dot match newlines, and the lazy group stops at the first closing body
        // tag; without a body match the whole input is returned.
        val bodyRegex = Regex("(?s)<body[^>]*>(.*?)</body>", RegexOption.IGNORE_CASE)
        val match = bodyRegex.find(xhtml)
        return match?.groupValues?.getOrNull(1)?.trim() ?: xhtml
    }

    /**
     * Each page becomes a standalone document, and the img rule scales inlined images down to the
     * page width.
     */
    private fun wrapHtml(bodyContent: String): String = """
        <!DOCTYPE html>
        <html><head>
        <meta charset="utf-8">
        <meta name="viewport" content="width=device-width, initial-scale=1.0">
        <style>body { font-size: 1rem; line-height: 1.6; padding: 1em; margin: 0; } img { max-width: 100%; height: auto; } </style>
        </head><body>$bodyContent</body></html>
    """.trimIndent()

    /** 用 SHA-256 十六进制串作为 URL 的缓存键 */
    private fun cacheKey(url: String): String {
        // SHA-256 always gives 32 bytes, that is 64 hex characters, so the file name has a fixed
        // length and contains no URL characters.
        val md = MessageDigest.getInstance("SHA-256")
        val digest = md.digest(url.toByteArray(Charsets.UTF_8))
        // For a Byte, %02x adds 256 to negative values, so 0x0a gives "0a" and -1 gives "ff".
        return digest.joinToString("") { "%02x".format(it) }
    }

    /**
     * There is one page per prepared chapter HTML; each holder's WebView is created with
     * JavaScript and DOM storage turned off.
     */
    private class EpubPageAdapter(private val htmlPages: List<String>) : RecyclerView.Adapter<EpubPageAdapter.Holder>() {

        override fun getItemCount(): Int = htmlPages.size

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.item_epub_page, parent, false)
            val webView = view.findViewById<WebView>(R.id.webView)
            webView.settings.apply {
                javaScriptEnabled = false
                domStorageEnabled = false
            }
            return Holder(view, webView)
        }

        override fun onBindViewHolder(holder: Holder, position: Int) {
            holder.bind(htmlPages[position])
        }

        class Holder(itemView: View, private val webView: WebView) : RecyclerView.ViewHolder(itemView) {
            /**
             * Because the page HTML is fully self-contained, it loads with a null base URL; the
             * WebView reloads each time a recycled holder is bound.
             */
            fun bind(html: String) {
                // 图片已内嵌为 base64 data URI，无需基址
                webView.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null)
            }
        }
    }

    companion object {
        /**
         * These argument keys are shared by newInstance and the urlString and displayTitle
         * getters.
         */
        private const val KEY_URL = "url"
        private const val KEY_TITLE = "title"
        private const val CACHE_DIR_NAME = "EPUBPreview"
        /** 最多加载前 N 章 */
        private const val MAX_CHAPTERS = 5

        /**
         * A null title is stored as "", so displayTitle falls back to the trial-read string.
         */
        fun newInstance(urlString: String, title: String?): BookEpubPreviewFragment {
            return BookEpubPreviewFragment().apply {
                arguments = Bundle().apply {
                    putString(KEY_URL, urlString)
                    putString(KEY_TITLE, title ?: "")
                }
            }
        }
    }
}
