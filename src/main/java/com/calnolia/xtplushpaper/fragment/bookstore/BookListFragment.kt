/*
 * Shows a paged list of bookstore books, either for one category or for a submitted search
 * keyword, and lets the user open a trial preview or push a book to a bound device. The companion
 * factories store arguments that onViewCreated reads before it wires up the toolbar, RecyclerView,
 * swipe refresh and search box. Every list change goes through loadBooks, which owns the page
 * counter, the hasMore flag, the isLoadingMore lock and the shared books list the adapter shows.
 * Trial taps go from onTrial to openTrialWithUrl, which picks an in-app txt or epub preview or an
 * external viewer by file extension. Push taps go through onPush, which checks login and bound
 * devices before passing the download URL to CloudTaskFramework.
 */
package com.calnolia.xtplushpaper.fragment.bookstore

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.Toast
import androidx.appcompat.view.ContextThemeWrapper
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.calnolia.xtplushpaper.CloudTaskFramework
import com.calnolia.xtplushpaper.R
import com.calnolia.xtplushpaper.base.BaseFragment
import com.calnolia.xtplushpaper.data.ApiService
import com.calnolia.xtplushpaper.data.BookItem
import com.calnolia.xtplushpaper.data.CategoryRes
import com.calnolia.xtplushpaper.manager.AuthManager
import com.calnolia.xtplushpaper.manager.ThemeManager
import com.calnolia.xtplushpaper.network.NetworkManager
import com.calnolia.xtplushpaper.utils.Logger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 图书列表：分类列表与搜索模式。
 */
class BookListFragment : BaseFragment() {

    /**
     * Reads NetworkManager.apiService again on every access rather than holding one instance.
     */
    internal val api: ApiService get() = NetworkManager.apiService
    /**
     * Empty when no category argument was given, as in search mode; loadBooks then requests the
     * list with an empty category id.
     */
    internal var categoryId: String = ""
    private var categoryName: String = ""
    private var isSearchMode = false
    private var searchKeyword: String = ""
    /**
     * One-based number of the next page to request; refreshes reset it to 1, and each successful
     * load increments it.
     */
    internal var page = 1
    internal val pageSize = 20
    /**
     * Becomes false once a page returns fewer than pageSize items, which stops scroll-triggered
     * loads until the next refresh.
     */
    internal var hasMore = true
    /**
     * Lock so only one load-more request runs at a time; the finally block of loadBooks clears it.
     */
    internal var isLoadingMore = false
    /**
     * The latest load, kept so that a refresh can cancel a request still in flight.
     */
    private var loadJob: Job? = null

    /**
     * The same list instance is handed to the adapter; loadBooks mutates it and then calls
     * setItems.
     */
    internal val books = mutableListOf<BookItem>()

    private lateinit var toolbar: Toolbar
    internal lateinit var swipeRefresh: SwipeRefreshLayout
    private lateinit var recyclerBooks: RecyclerView
    internal lateinit var emptyContainer: ViewGroup
    internal lateinit var progress: ProgressBar
    internal lateinit var adapter: BookListAdapter

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // Wraps the context in the bookstore theme so the layout's attributes resolve against that
        // theme instead of the activity's.
        val themeId = ThemeManager.getInstance(requireContext()).getBookstoreThemeResId()
        val themed = LayoutInflater.from(ContextThemeWrapper(requireContext(), themeId))
        return themed.inflate(R.layout.fragment_book_list, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Missing arguments fall back to empty strings and category mode.
        categoryId = arguments?.getString(KEY_CATEGORY_ID) ?: ""
        categoryName = arguments?.getString(KEY_CATEGORY_NAME) ?: ""
        isSearchMode = arguments?.getBoolean(KEY_SEARCH_MODE, false) ?: false

        toolbar = view.findViewById(R.id.toolbar)
        swipeRefresh = view.findViewById(R.id.swipeRefresh)
        recyclerBooks = view.findViewById(R.id.recyclerBooks)
        emptyContainer = view.findViewById(R.id.emptyContainer)
        progress = view.findViewById(R.id.progress)

        toolbar.title = if (isSearchMode) getString(R.string.bookstore_search_placeholder) else categoryName
        toolbar.setNavigationOnClickListener { activity?.supportFragmentManager?.popBackStack() }
        // The safe call lets a layout without a search bar still work.
        view.findViewById<View>(R.id.searchBarContainer)?.visibility = if (isSearchMode) View.VISIBLE else View.GONE

        adapter = BookListAdapter(
            books,
            { book -> onTrial(book) },
            { book -> onPush(book) }
        )
        val layoutManager = LinearLayoutManager(requireContext())
        recyclerBooks.layoutManager = layoutManager
        recyclerBooks.adapter = adapter
        recyclerBooks.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                // Only downward scrolls with more pages left and no load running can trigger
                // paging.
                if (dy <= 0 || !hasMore || isLoadingMore) return
                val lastVisible = layoutManager.findLastVisibleItemPosition()
                val total = layoutManager.itemCount
                // Example: with 20 items loaded, a load starts once position 17 is visible; a list
                // of fewer than 20 items never pages from here.
                if (total >= pageSize && lastVisible >= total - 3) loadBooks(false)
            }
        })
        swipeRefresh.setOnRefreshListener { page = 1; hasMore = true; loadBooks(true) }

        if (isSearchMode) {
            // Submitting the IME search action saves the trimmed text as searchKeyword and reloads
            // from page 1; returning true consumes the action.
            view.findViewById<EditText>(R.id.searchBookInput)?.setOnEditorActionListener { _, actionId, _ ->
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    searchKeyword = view.findViewById<EditText>(R.id.searchBookInput)?.text?.toString()?.trim() ?: ""
                    page = 1; hasMore = true; loadBooks(true)
                    true
                } else false
            }
        }
        // In search mode nothing is submitted yet, so this first refresh falls through to the
        // empty-category request.
        loadBooks(true)
    }

    private fun loadBooks(isRefresh: Boolean) {
        // Blocks paging in search mode until a keyword is submitted, but lets refreshes through.
        if (isSearchMode && searchKeyword.isBlank() && !isRefresh) return
        if (isRefresh) {
            // The previous job is cancelled before the list is cleared, so a late result cannot
            // append to the emptied list.
            loadJob?.cancel(); books.clear(); adapter.setItems(books); progress.visibility = View.VISIBLE
            emptyContainer.visibility = View.GONE; page = 1; hasMore = true
        } else {
            if (!hasMore || isLoadingMore) return
            isLoadingMore = true
        }
        // The keyword is the last submitted search, so text typed but not submitted is not used on
        // scroll or refresh.
        val keyword = if (isSearchMode) searchKeyword else ""
        // Runs in lifecycleScope, so the request is cancelled with the fragment lifecycle. page is
        // read when the request is built.
        loadJob = lifecycleScope.launch {
            try {
                val response = withContext(Dispatchers.IO) {
                    // A non-blank keyword searches with an empty category, a blank categoryId
                    // requests an empty category, and otherwise the given category is requested.
                    when {
                        keyword.isNotBlank() -> api.getBookList("", keyword = keyword, page = page, pageSize = pageSize)
                        categoryId.isBlank() -> api.getBookList("", page = page, pageSize = pageSize)
                        else -> api.getBookList(categoryId, page = page, pageSize = pageSize)
                    }
                }
                // A null body is treated as an empty page, which also sets hasMore to false.
                val items = response.body()?.books.orEmpty()
                // On refresh the result replaces the list rather than extending it.
                if (isRefresh) books.clear()
                books.addAll(items)
                // Example: 20 items with pageSize 20 keep hasMore true and move page to 2; 7 items
                // set hasMore false.
                hasMore = items.size >= pageSize
                page++
                adapter.setItems(books)
            } catch (e: Exception) {
                Logger.e("BookListFragment", "loadBooks", e)
                // Cancelling the job throws an Exception subclass here; the isActive check keeps a
                // superseded load from showing the failure toast.
                if (isActive) Toast.makeText(requireContext(), R.string.bookstore_network_fail, Toast.LENGTH_SHORT).show()
            } finally {
                // Runs on failure too, so the spinner and the load-more lock never stay stuck. A
                // load cancelled by a newer refresh leaves them to that refresh.
                if (isActive) {
                    progress.visibility = View.GONE
                    swipeRefresh.isRefreshing = false
                    isLoadingMore = false
                    // The empty view follows the final list size, whether the load succeeded or
                    // failed.
                    emptyContainer.visibility = if (books.isEmpty()) View.VISIBLE else View.GONE
                }
            }
        }
    }

    /** 判断 URL 是否为 .txt 文件，用于应用内预览 */
    private fun isTxtPreviewUrl(urlString: String): Boolean = urlString.trim().lowercase().endsWith(".txt")
    /** 判断 URL 是否为 .epub 文件，用于应用内预览 */
    private fun isEpubPreviewUrl(urlString: String): Boolean = urlString.trim().lowercase().endsWith(".epub")

    private fun onTrial(book: BookItem) {
        // A non-blank trialUrl already on the item opens directly, without a network request.
        val trialUrl = book.trialUrl?.trim()?.takeIf { it.isNotBlank() }
        if (trialUrl != null) {
            openTrialWithUrl(book.title, trialUrl)
            return
        }
        lifecycleScope.launch {
            withContext(Dispatchers.Main) { showTrialLoading() }
            try {
                // The URL is used only when the body is non-null, isSuccess holds and downloadUrl
                // is non-blank; each other outcome shows its own toast.
                val response = withContext(Dispatchers.IO) { requestTrialDownloadUrl(book) }
                val trialRes = response.body()
                // The spinner is hidden before branching, and the catch hides it on exceptions, so
                // no path leaves it visible.
                withContext(Dispatchers.Main) { progress.visibility = View.GONE }
                if (trialRes != null && trialRes.isSuccess()) {
                    val downloadUrl = trialRes.downloadUrl
                    if (!downloadUrl.isNullOrBlank()) {
                        openTrialWithUrl(book.title, downloadUrl)
                    } else {
                        withContext(Dispatchers.Main) {
                            Toast.makeText(requireContext(), "暂无试读内容", Toast.LENGTH_SHORT).show()
                        }
                    }
                } else {
                    withContext(Dispatchers.Main) {
                        Toast.makeText(requireContext(), "获取试读失败", Toast.LENGTH_SHORT).show()
                    }
                }
            } catch (e: Exception) {
                withContext(Dispatchers.Main) {
                    progress.visibility = View.GONE
                    Toast.makeText(requireContext(), "试读加载失败", Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    /** 根据 URL 打开试阅：.txt 在应用内预览，.epub 在应用内 BookEpubPreviewFragment 预览，否则系统浏览器 */
    private fun openTrialWithUrl(title: String, url: String) {
        // Matches on the trimmed, lower-cased URL ending, so " Sample.TXT " opens the txt preview.
        when {
            isTxtPreviewUrl(url) -> {
                val fragment = BookTxtPreviewFragment.newInstance(url, title)
                // Replaces the fragmentContainer content and adds the step to the back stack, so
                // Back returns to this list; nothing happens if the fragment has no activity.
                activity?.supportFragmentManager?.beginTransaction()
                    ?.replace(R.id.fragmentContainer, fragment)
                    ?.addToBackStack(null)
                    ?.commit()
            }
            isEpubPreviewUrl(url) -> {
                val fragment = BookEpubPreviewFragment.newInstance(url, title)
                activity?.supportFragmentManager?.beginTransaction()
                    ?.replace(R.id.fragmentContainer, fragment)
                    ?.addToBackStack(null)
                    ?.commit()
            }
            else -> try {
                // Any other URL goes to whatever activity handles ACTION_VIEW, and a toast is
                // shown when none exists.
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
            } catch (e: ActivityNotFoundException) {
                Toast.makeText(requireContext(), "试读加载失败", Toast.LENGTH_SHORT).show()
            }
        }
    }

    private fun onPush(book: BookItem) {
        lifecycleScope.launch {
            // Login is checked first; the bound-device lookup then runs on IO, and a failed Result
            // counts the same as having no devices.
            val auth = AuthManager.getInstance(requireContext())
            if (!auth.isLoggedIn()) {
                withContext(Dispatchers.Main) {
                    Toast.makeText(requireContext(), "请先登录", Toast.LENGTH_SHORT).show()
                }; return@launch
            }
            val boundResult = withContext(Dispatchers.IO) { auth.getBoundDevices() }
            val bound = boundResult.getOrNull()
            if (bound.isNullOrEmpty()) {
                withContext(Dispatchers.Main) {
                    Toast.makeText(requireContext(), "请先绑定设备", Toast.LENGTH_SHORT).show()
                }; return@launch
            }
            withContext(Dispatchers.Main) {
                Toast.makeText(requireContext(), "正在推送…", Toast.LENGTH_SHORT).show()
            }

            try {
                // The download request runs on IO; its URL and filename are used only when the
                // body is non-null and isSuccess holds.
                val pushResponse = withContext(Dispatchers.IO) { requestDownloadUrl(book) }
                val pushRes = pushResponse.body()
                var downloadUrl: String? = null
                var filename = ""
                if (pushRes != null && pushRes.isSuccess()) {
                    downloadUrl = pushRes.downloadUrl
                    filename = pushRes.filename?.takeIf { it.isNotBlank() } ?: ""
                }
                if (!downloadUrl.isNullOrBlank()) {
                    // 无文件名时取 URL 最后一段（去掉查询参数）
                    if (filename.isBlank()) filename = downloadUrl.substringAfterLast('/').substringBefore('?').ifBlank { "book" }
                    val framework = CloudTaskFramework.getInstance(requireContext())
                    // Processors are registered before every execute call; the display name is cut
                    // to the first 50 characters of the title.
                    framework.registerDefaultProcessors()
                    framework.execute("book_store", downloadUrl, mutableMapOf<String, Any>("displayName" to book.title.take(50), "filename" to filename), true)
                    withContext(Dispatchers.Main) {
                        Toast.makeText(requireContext(), "已添加推送任务", Toast.LENGTH_SHORT).show()
                    }
                } else withContext(Dispatchers.Main) {
                    Toast.makeText(requireContext(), "获取下载地址失败", Toast.LENGTH_SHORT).show()
                }
            } catch (e: Exception) {
                Logger.e("BookListFragment", "onPush", e)
                withContext(Dispatchers.Main) {
                    Toast.makeText(requireContext(), "推送失败", Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    companion object {
        /**
         * Argument keys shared by both factories and onViewCreated.
         */
        private const val KEY_CATEGORY_ID = "category_id"
        private const val KEY_CATEGORY_NAME = "category_name"
        private const val KEY_SEARCH_MODE = "search_mode"

        /** 从 CategoryRes 创建列表页 */
        fun newInstance(category: CategoryRes): BookListFragment {
            return BookListFragment().apply {
                arguments = Bundle().apply {
                    putString(KEY_CATEGORY_ID, category.id)
                    // displayName is preferred over name, and a missing value gives an empty
                    // toolbar title.
                    putString(KEY_CATEGORY_NAME, category.displayName ?: category.name ?: "")
                }
            }
        }

        /** 创建搜索模式 */
        fun newInstanceSearch(): BookListFragment {
            return BookListFragment().apply {
                // Only the search flag is set, so categoryId stays empty in search mode.
                arguments = Bundle().apply { putBoolean(KEY_SEARCH_MODE, true) }
            }
        }
    }
}
