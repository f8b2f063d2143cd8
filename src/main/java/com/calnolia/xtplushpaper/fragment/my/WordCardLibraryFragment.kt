/*
 * Shows a list of downloadable word card files and starts an import when one is tapped. When the
 * view is created, the fragment builds the cache, downloader and import handler, binds the views
 * and loads the list. Loading draws any cached list first, then asks the API for a fresh one. The
 * fresh list is saved to the cache and copied into the one mutable list that the adapter reads. A
 * tap runs the filename past the sensitive-word filter and then hands the download URL and
 * filename to the import handler through the bound background service.
 */
package com.calnolia.xtplushpaper.fragment.my

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageButton
import android.widget.ProgressBar
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.calnolia.xtplushpaper.R
import com.calnolia.xtplushpaper.base.BaseServiceFragment
import com.calnolia.xtplushpaper.data.WordCardItem
import com.calnolia.xtplushpaper.download.FileDownloader
import com.calnolia.xtplushpaper.import_.WordCardImportHandler
import com.calnolia.xtplushpaper.manager.DownloadedFileManager
import com.calnolia.xtplushpaper.manager.SensitiveWordManager
import com.calnolia.xtplushpaper.manager.WordCardCache
import com.calnolia.xtplushpaper.network.NetworkManager
import com.calnolia.xtplushpaper.service.UnifiedBackgroundService
import com.calnolia.xtplushpaper.utils.Logger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout

/**
 * Word Card Library Fragment

 */
class WordCardLibraryFragment : BaseServiceFragment() {

    companion object {
        private const val TAG = "WordCardLibraryFragment"
    }

    /**
     * These three are set only in initServices, so they stay uninitialized if no context was
     * available at that time.
     */
    private lateinit var fileManager: DownloadedFileManager
    private lateinit var wordCardCache: WordCardCache
    private lateinit var wordCardImportHandler: WordCardImportHandler

    private lateinit var btnBack: ImageButton
    private lateinit var recyclerView: RecyclerView
    private lateinit var progressBar: ProgressBar
    private lateinit var tvError: TextView
    private lateinit var btnRetry: Button

    /**
     * The adapter keeps a reference to this same list, so it must be changed in place (clear and
     * addAll) and then followed by a notify call; assigning a new list here would leave the
     * adapter showing the old one.
     */
    private val wordCards = mutableListOf<WordCardItem>()
    private lateinit var wordCardAdapter: WordCardAdapter


    /**
     * 安全获取Context - Fragment工具方法
     */
    private fun ctxOrNull(): Context? {
        // Returns null instead of throwing, so callers can leave early when the fragment is
        // detached.
        return when {
            // check Fragment是否已附着到Activity
            !isAdded -> {
                Logger.w(TAG, "Fragment未附着，Context不可用")
                null
            }
            // get Context
            context == null -> {
                Logger.w(TAG, "Context为空，可能Activity已销毁")
                null
            }
            else -> context
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.fragment_word_card_library, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // The order below matters: loadWordCardList reads wordCardCache, which initServices sets,
        // and it fills wordCardAdapter, which initViews creates.
        super.onViewCreated(view, savedInstanceState)

        // 先初始化服务，再初始化视图
        initServices()
        initViews(view)
        loadWordCardList()
    }


    /**
     * init服务（需要在onViewCreated中调用）
     */
    private fun initServices() {
        // 使用Fragment工具方法get安全Context
        val context = ctxOrNull() ?: return

        fileManager = DownloadedFileManager(context)
        wordCardCache = WordCardCache(context)

        // init FileDownloader
        val fileDownloader = FileDownloader(context)

        wordCardImportHandler = WordCardImportHandler(context, fileDownloader, fileManager)
    }

    /**
     * 服务连接成功回调
     */
    override fun onServiceConnected(service: UnifiedBackgroundService) {
        super.onServiceConnected(service)
        Logger.d(fragmentTag, "✅ WordCardLibrary服务连接成功")

        // 将服务实例设置到导入处理器
        if (::wordCardImportHandler.isInitialized) {
            wordCardImportHandler.setBackgroundService(service)
        }
    }

    /**
     * init视图
     */
    private fun initViews(view: View) {
        btnBack = view.findViewById(R.id.btnBack)
        recyclerView = view.findViewById(R.id.recyclerView)
        progressBar = view.findViewById(R.id.progressBar)
        tvError = view.findViewById(R.id.tvError)
        btnRetry = view.findViewById(R.id.btnRetry)

        // 返回按钮
        btnBack.setOnClickListener {
            safePopBackStack() // 使用安全方法
        }

        // 重试按钮
        btnRetry.setOnClickListener {
            // Called without forceRefresh, so a retry still checks the cache before going to the
            // network.
            loadWordCardList()
        }

        // 设置RecyclerView
        wordCardAdapter = WordCardAdapter(wordCards) { wordCard ->
            handleWordCardClick(wordCard)
        }
        // 使用Fragment工具方法get安全Context
        val context = ctxOrNull() ?: run {
            // Leaving here skips setting the layout manager and adapter, so the list would draw
            // nothing.
            return
        }
        recyclerView.layoutManager = LinearLayoutManager(context)
        recyclerView.adapter = wordCardAdapter
    }

    /**
     * 加载单词库列表
     */
    private fun loadWordCardList(forceRefresh: Boolean = false) {
        // Runs on lifecycleScope, so the load is cancelled when the fragment's lifecycle is
        // destroyed.
        lifecycleScope.launch {
            // 检查Fragment是否仍然附着
            if (!isAdded) {
                Logger.w(fragmentTag, "Fragment未附着，跳过加载单词库列表")
                return@launch
            }

            try {
                // Shows the spinner first; a non-empty cache switches straight to content, while
                // the network request below still runs to refresh it.
                showLoading()

                // 优先使用缓存数据
                if (!forceRefresh) {
                    // An empty cached list counts as no cache, so the spinner stays up until the
                    // network answers.
                    wordCardCache.getListCache()?.let { cachedList ->
                        if (cachedList.isNotEmpty()) {
                            Logger.d(fragmentTag, "✅ 使用缓存数据显示单词库列表")
                            withContext(Dispatchers.Main) {
                                // 再次检查Fragment状态
                                if (isAdded) {
                                    wordCards.clear()
                                    wordCards.addAll(cachedList)
                                    wordCardAdapter.notifyDataSetChanged()
                                    showContent()
                                }
                            }
                        }
                    }
                }

                Logger.d(fragmentTag, "🔤 获取单词库列表（使用有互联网的Network：移动网络优先）")
                // The request runs on the IO dispatcher and is limited to 15000 ms; on timeout,
                // withTimeout throws a TimeoutCancellationException, which the catch below handles
                // like any other failure.
                val response = withTimeout(15000) {
                    // Off the main thread: on the reader's hotspot the cloud client needs the mobile network
                    withContext(Dispatchers.IO) { NetworkManager.apiService.getWordCardList() }
                }

                // Counts as success only with a 2xx code, a body present and success true; the
                // body is then saved to the cache before it is shown.
                if (response.isSuccessful && response.body() != null) {
                    val result = response.body()!!
                    if (result.success) {
                        Logger.d(fragmentTag, "✅ 单词库列表获取成功: ${result.total}个文件")

                        wordCardCache.saveListCache(result.word_cards)

                        withContext(Dispatchers.Main) {
                            // 再次检查Fragment状态
                            if (isAdded) {
                                wordCards.clear()
                                wordCards.addAll(result.word_cards)
                                wordCardAdapter.notifyDataSetChanged()
                                showContent()
                            }
                        }
                    } else {
                        Logger.e(fragmentTag, "❌ 单词库列表获取失败: success=false")
                        // An error is shown only while the list is empty, so a list already drawn
                        // from the cache stays on screen when the refresh fails.
                        if (wordCards.isEmpty() && isAdded) {
                            getStringSafe(R.string.word_card_list_failed)?.let { showError(it) }
                        }
                    }
                } else {
                    Logger.e(fragmentTag, "❌ 单词库列表请求失败: ${response.code()}")
                    if (wordCards.isEmpty() && isAdded) {
                        // The HTTP status code is passed as the format argument, for example 500
                        // for a server error.
                        getStringSafe(R.string.word_card_request_failed, response.code())?.let { showError(it) }
                    }
                }
            } catch (e: Exception) {
                Logger.e(fragmentTag, "单词库列表加载异常", e)
                if (wordCards.isEmpty() && isAdded) {
                    // A null exception message becomes an empty string, so the format argument is
                    // never null.
                    getStringSafe(R.string.word_card_load_failed, e.message ?: "")?.let { showError(it) }
                }
            }
        }
    }

    /**
     * 处理单词库点击
     */
    private fun handleWordCardClick(wordCard: WordCardItem) {
        // requireContext throws if the fragment is detached; this runs only from a row click,
        // while the views exist.
        Logger.d(fragmentTag, "📥 用户点击单词库: ${wordCard.filename}")

        // check敏感词
        val requireContext = requireContext()
        val sensitiveWordManager = SensitiveWordManager.getInstance(requireContext)
        // The filter checks the raw filename, including any .txt suffix; a match shows a toast and
        // no import starts.
        if (sensitiveWordManager.containsSensitiveWord(wordCard.filename)) {
            showToast(getString(R.string.sensitive_word_filename_blocked))
            return
        }

        // 通过后台服务启动导入操作
        lifecycleScope.launch {
            // 检查Fragment是否仍然附着
            if (!isAdded) {
                Logger.w(fragmentTag, "Fragment未附着，跳过导入单词库")
                return@launch
            }

            // The lambda returns true once the import has been started through the service that
            // executeWithService provides.
            executeWithService { service ->
                wordCardImportHandler.setBackgroundService(service)
                wordCardImportHandler.startWordCardImport(wordCard.download_url, wordCard.filename)
                return@executeWithService true
            }
        }
    }

    /**
     * The four show methods each set all four views, so exactly one of spinner, list or error with
     * retry is visible after each call.
     */
    private fun showLoading() {
        progressBar.visibility = View.VISIBLE
        recyclerView.visibility = View.GONE
        tvError.visibility = View.GONE
        btnRetry.visibility = View.GONE
    }

    private fun showContent() {
        progressBar.visibility = View.GONE
        recyclerView.visibility = View.VISIBLE
        tvError.visibility = View.GONE
        btnRetry.visibility = View.GONE
    }

    private fun showError(message: String) {
        progressBar.visibility = View.GONE
        recyclerView.visibility = View.GONE
        tvError.text = message
        tvError.visibility = View.VISIBLE
        btnRetry.visibility = View.VISIBLE
    }

    /**
     * 单词库列表适配器
     */
    class WordCardAdapter(
        private val wordCards: List<WordCardItem>,
        private val onClick: (WordCardItem) -> Unit
    ) : RecyclerView.Adapter<WordCardAdapter.ViewHolder>() {

        class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            val tvIcon: TextView = itemView.findViewById(R.id.tvIcon)
            val tvFilename: TextView = itemView.findViewById(R.id.tvFilename)
            val tvSize: TextView = itemView.findViewById(R.id.tvSize)
            val tvChevron: TextView = itemView.findViewById(R.id.tvChevron)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.item_word_card, parent, false)
            return ViewHolder(view)
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            // Each bind sets a fresh click listener so that a recycled row reports the item at its
            // current position.
            val wordCard = wordCards[position]

            holder.tvIcon.text = "📚"
            // Removes only a trailing .txt, so "verbs.txt" shows as "verbs" and "verbs.csv" stays
            // unchanged.
            holder.tvFilename.text = wordCard.filename.removeSuffix(".txt")
            holder.tvSize.text = formatFileSize(wordCard.size)
            holder.tvChevron.text = "›"

            holder.itemView.setOnClickListener {
                onClick(wordCard)
            }
        }

        override fun getItemCount(): Int = wordCards.size

        /**
         * Integer division rounds down at each step: 1536 becomes "1 KB" and 5,000,000 becomes
         * 4882 KB, then "4 MB"; any value below 1024, including a negative one, is printed in
         * bytes.
         */
        private fun formatFileSize(bytes: Int): String {
            return when {
                bytes < 1024 -> "$bytes B"
                bytes < 1024 * 1024 -> "${bytes / 1024} KB"
                else -> "${bytes / 1024 / 1024} MB"
            }
        }
    }
}
