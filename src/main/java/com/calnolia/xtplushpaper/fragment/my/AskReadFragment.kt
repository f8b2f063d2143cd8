/*
 * Lets a logged-in user type or pick a question, then fetches a generated article for it,
 * downloads it as a text file and pushes that file to the device through the background service.
 * submitQuestion validates the input and checks login. A logged-out question waits in
 * pendingQuestion until loginLauncher reports a result. performSubmitQuestion runs generation and
 * download off the main thread, then hands the file to pushArticleToDevice, which ensures Wi-Fi
 * and pushes in a second job. A loading dialog tracks steps 0 to 3 and can cancel both jobs. A
 * carousel of preset questions pages itself every three seconds until the view is destroyed.
 */
package com.calnolia.xtplushpaper.fragment.my

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.TextView

import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.lifecycle.lifecycleScope

import com.calnolia.xtplushpaper.R
import com.calnolia.xtplushpaper.auth.LoginActivity
import com.calnolia.xtplushpaper.base.BaseServiceFragment
import com.calnolia.xtplushpaper.data.ApiService
import com.calnolia.xtplushpaper.download.FileDownloader
import com.calnolia.xtplushpaper.manager.AuthManager
import com.calnolia.xtplushpaper.manager.UserSettingsManager
import com.calnolia.xtplushpaper.network.NetworkManager
import com.calnolia.xtplushpaper.utils.Logger
import com.calnolia.xtplushpaper.utils.WiFiConnectionAnimation
import com.calnolia.xtplushpaper.wifi.WiFiManager

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * AI提问页面 - 根据问题生成文章并推送到手表显示
 * 提交问题前需要登录
 */
class AskReadFragment : BaseServiceFragment() {

    private lateinit var etQuestion: EditText
    internal lateinit var btnSubmit: LinearLayout
    private lateinit var btnClear: LinearLayout
    
    /**
     * Null until showLoadingDialog inflates the dialog, and replaced on each later showing, so
     * updates made with no dialog open are silently dropped.
     */
    internal var progressBar: ProgressBar? = null
    // Read on each use, off the main thread: on the reader's hotspot the cloud client needs the mobile network
    internal val apiService: ApiService? get() = NetworkManager.getApiService()

    /**
     * Null when the host activity does not implement AskReadCallback; calls through it are then
     * skipped by the safe call.
     */
    private var callback: AskReadCallback? = null
    /**
     * Assigned only in initApiService, so downloadArticleFile depends on that call having found a
     * context.
     */
    private lateinit var fileDownloader: FileDownloader
    
    // WiFi连接相关
    private var wifiManager: WiFiManager? = null
    /**
     * Stopped on every path that closes the loading dialog, so it never outlives the dialog it
     * decorates.
     */
    private val wifiAnimation = WiFiConnectionAnimation()
    
    // 认证管理器
    private lateinit var authManager: AuthManager
    
    // 轮播相关组件
    private lateinit var scrollView: ScrollView
    private lateinit var questionContainer: LinearLayout
    private lateinit var indicatorContainer: LinearLayout
    
    // 加载对话框组件
    private var loadingDialog: AlertDialog? = null
    /**
     * These dialog views are looked up again each time showLoadingDialog runs. For each step
     * layout, its first child is the circle that updateStepIndicator recolours.
     */
    private var tvStatus: TextView? = null
    private var btnCancel: Button? = null
    private var stepGenerate: LinearLayout? = null
    private var stepConnect: LinearLayout? = null
    private var stepPush: LinearLayout? = null
    
    // 轮播状态
    private var currentQuestionIndex = 0
    /**
     * Bound to the main looper so the scroll runnable can touch views directly. It is the only
     * thing that keeps the carousel loop alive, so it must be cleared in onDestroyView.
     */
    private val autoScrollHandler = Handler(Looper.getMainLooper())
    private var autoScrollRunnable: Runnable? = null
    /**
     * Used for both the page count and the scroll offset. Changing it moves the dots and the
     * scroll position together.
     */
    private val questionsPerPage = 3
    private val autoScrollInterval = 3000L // 3秒
    
    // 待提交的问题（用于登录后继续）
    private var pendingQuestion: String? = null

    // 当前提交与推送任务
    private var submitJob: Job? = null
    /**
     * Kept apart from submitJob because the push runs in its own coroutine. Cancelling submitJob
     * alone would not stop a push that has already started.
     */
    private var pushJob: Job? = null

    // 登录结果回调启动器
    private val loginLauncher: ActivityResultLauncher<Intent> = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        if (result.resultCode == Activity.RESULT_OK) {
            // 登录成功，继续处理待提交的问题
            Logger.d(fragmentTag, "登录成功，提交问题")
            // Only a question saved by submitQuestion is resumed. A successful login started from
            // elsewhere, with nothing pending, submits nothing.
            pendingQuestion?.let { question ->
                performSubmitQuestion(question)
                pendingQuestion = null
            }
        } else {
            // 登录取消或失败
            Logger.d(fragmentTag, "用户取消登录")
            // Cleared on any non-OK result so a later login cannot resubmit a question the user
            // gave up on.
            pendingQuestion = null
            // The result can arrive after the fragment is detached. The toast is shown only when a
            // context and the message string are both available.
            if (isAdded) {
                val ctx = safeContext()
                val message = getStringSafe(R.string.ask_read_need_login)
                if (ctx != null && message != null) {
                    showToast(message)
                }
            }
        }
    }

    companion object {
        fun newInstance(): AskReadFragment = AskReadFragment()
    }

    interface AskReadCallback {
        fun onTxtUrlFound(txtUrl: String, title: String? = null)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.fragment_ask_read_watch, container, false)
    }

    /**
     * Order matters: views must exist before listeners and the carousel use them, and the managers
     * must be set before any submit can reach authManager.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        initViews(view)
        // 延迟初始化ApiService，确保context可用
        initApiService()
        setupClickListeners()
        setupCallback()
        
        Logger.d(fragmentTag, "AskReadFragment初始化完成")
        super.onViewCreated(view, savedInstanceState)
    }
    
    /**
     * Stopping the auto-scroll here removes the self-reposting runnable, which would otherwise
     * keep scrolling detached views every three seconds. Jobs are cancelled and the dialog
     * dismissed so no result lands on a dead view.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        stopAutoScroll()
        submitJob?.cancel()
        pushJob?.cancel()
        hideLoadingDialog()
    }

    private fun setupCallback() {
        // A safe cast, so a host activity that does not implement the interface yields null
        // instead of throwing.
        callback = activity as? AskReadCallback
    }

    private fun initViews(view: View) {
        etQuestion = view.findViewById(R.id.etQuestion)
        btnSubmit = view.findViewById(R.id.btnSubmit)
        btnClear = view.findViewById(R.id.btnClear)
        
        // 轮播相关组件
        scrollView = view.findViewById(R.id.scrollView)
        questionContainer = view.findViewById(R.id.questionContainer)
        indicatorContainer = view.findViewById(R.id.indicatorContainer)
    }

    /**
     * The early return on a null context leaves authManager and fileDownloader unassigned, so
     * submit and download rely on this having run while attached.
     */
    private fun initApiService() {
        // 确保context可用
        val appContext = context ?: return
        
        // 初始化认证管理器
        authManager = AuthManager.getInstance(appContext)
        
        // 初始化WiFi管理器
        wifiManager = WiFiManager.getInstance(appContext)
        
        // 使用context初始化FileDownloader
        fileDownloader = FileDownloader(appContext)
    }

    private fun setupClickListeners() {
        // 提交问题按钮
        btnSubmit.setOnClickListener {
            submitQuestion()
        }
        
        // 清空按钮
        btnClear.setOnClickListener {
            clearInput()
        }
        
        // 设置轮播功能
        setupQuestionCarousel()
    }
    
    /**
     * Questions, icons and colours are matched by position, so icons and colours must each hold at
     * least as many entries as questions, or icons[index] throws.
     */
    private fun setupQuestionCarousel() {
        // 准备问题数据（使用字符串资源）
        val questions = listOf(
            getString(R.string.ask_read_hot_question_1),
            getString(R.string.ask_read_hot_question_2),
            getString(R.string.ask_read_hot_question_3),
            getString(R.string.ask_read_hot_question_4),
            getString(R.string.ask_read_hot_question_5),
            getString(R.string.ask_read_hot_question_6),
            getString(R.string.ask_read_hot_question_7),
            getString(R.string.ask_read_hot_question_8),
            getString(R.string.ask_read_hot_question_9),
            getString(R.string.ask_read_hot_question_10),
            getString(R.string.ask_read_hot_question_11),
            getString(R.string.ask_read_hot_question_12),
            getString(R.string.ask_read_hot_question_13),
            getString(R.string.ask_read_hot_question_14),
            getString(R.string.ask_read_hot_question_15),
            getString(R.string.ask_read_hot_question_16),
            getString(R.string.ask_read_hot_question_17),
            getString(R.string.ask_read_hot_question_18)
        )
        
        // The four drawables repeat in a fixed cycle to fill one slot per question.
        val icons =
            listOf(
                R.drawable.ic_photo, R.drawable.ic_folder, R.drawable.ic_link, R.drawable.ic_clipboard,
                R.drawable.ic_photo, R.drawable.ic_folder, R.drawable.ic_link, R.drawable.ic_clipboard,
                R.drawable.ic_photo, R.drawable.ic_folder, R.drawable.ic_link, R.drawable.ic_clipboard,
                R.drawable.ic_photo, R.drawable.ic_folder, R.drawable.ic_link, R.drawable.ic_clipboard,
                R.drawable.ic_photo, R.drawable.ic_folder
            )
        
        // Each string goes through Color.parseColor in createQuestionItem, which throws
        // IllegalArgumentException on a malformed value.
        val colors =
            listOf(
                "#007AFF", "#34C759", "#FF9500", "#AF52DE", "#FF3B30", "#5AC8FA",
                "#FFCC00", "#FF2D92", "#30D158", "#64D2FF", "#FF6B6B", "#4ECDC4",
                "#45B7D1", "#96CEB4", "#FFEAA7", "#DDA0DD", "#98D8C8", "#F7DC6F"
            )
        
        // 创建问题项
        questions.forEachIndexed { index, question ->
            val questionView = createQuestionItem(question, icons[index], colors[index])
            
            // 添加点击事件
            questionView.setOnClickListener {
                // Picking a preset question only fills the input; the user still has to press
                // submit.
                etQuestion.setText(question)
                Logger.d(fragmentTag, "选择热门问题: $question")
            }
            
            questionContainer.addView(questionView)
        }
        
        // 创建指示器点
        createIndicators(questions.size)
        
        // 启动自动滚动
        startAutoScroll()
    }
    
    /**
     * Inflating with questionContainer as parent but attachToRoot false gives the item the
     * container's layout params. The caller adds it itself after attaching the click listener.
     */
    private fun createQuestionItem(question: String, iconRes: Int, color: String): View {
        val inflater = LayoutInflater.from(
            safeContext() ?: throw IllegalStateException(getString(R.string.error_context_unavailable))
        )
        val itemView = inflater.inflate(R.layout.item_question_carousel, questionContainer, false)
        
        val icon = itemView.findViewById<ImageView>(R.id.ivQuestionIcon)
        val text = itemView.findViewById<TextView>(R.id.tvQuestionText)
        
        icon.setImageResource(iconRes)
        icon.setColorFilter(android.graphics.Color.parseColor(color))
        text.text = question
        
        return itemView
    }
    
    private fun createIndicators(totalQuestions: Int) {
        // Ceiling division. For 18 questions and 3 per page, (18 + 3 - 1) / 3 = 20 / 3 = 6 pages,
        // so one dot per page.
        val totalPages = (totalQuestions + questionsPerPage - 1) / questionsPerPage
        
        repeat(totalPages) { index ->
            val indicator = View(requireContext())
            val params =
                LinearLayout.LayoutParams(
                    resources.getDimensionPixelSize(R.dimen.indicator_size),
                    resources.getDimensionPixelSize(R.dimen.indicator_size)
                ).apply {
                    setMargins(resources.getDimensionPixelSize(R.dimen.indicator_margin), 0, resources.getDimensionPixelSize(R.dimen.indicator_margin), 0)
                }
            indicator.layoutParams = params
            // Only the first dot starts active, matching a carousel that opens at page 0.
            indicator.setBackgroundResource(if (index == 0) R.drawable.indicator_active else R.drawable.indicator_inactive)
            indicatorContainer.addView(indicator)
        }
    }
    
    /**
     * Each call replaces autoScrollRunnable, so a second call before stopAutoScroll would leave
     * the earlier runnable posted with no reference to remove it.
     */
    private fun startAutoScroll() {
        autoScrollRunnable = object : Runnable {
            override fun run() {
                // Pages are recounted from the container's children on every tick, so items added
                // later are picked up. With 18 items it is 6 pages and the index runs 1, 2, …, 5,
                // 0.
                val totalPages = (questionContainer.childCount + questionsPerPage - 1) / questionsPerPage
                // With one page or none there is nothing to move, but the runnable still reposts
                // itself and keeps the loop alive.
                if (totalPages > 1) {
                    currentQuestionIndex = (currentQuestionIndex + 1) % totalPages
                    scrollToPage(currentQuestionIndex)
                    updateIndicators(currentQuestionIndex)
                }
                autoScrollHandler.postDelayed(this, autoScrollInterval)
            }
        }
        autoScrollHandler.postDelayed(autoScrollRunnable!!, autoScrollInterval)
    }
    
    private fun scrollToPage(pageIndex: Int) {
        // Assumes every item is exactly question_item_height tall. Page 2, for example, scrolls to
        // 2 × item height × 3, the top of the seventh item.
        val scrollY = pageIndex * resources.getDimensionPixelSize(R.dimen.question_item_height) * questionsPerPage
        scrollView.smoothScrollTo(0, scrollY)
    }
    
    private fun updateIndicators(activeIndex: Int) {
        for (i in 0 until indicatorContainer.childCount) {
            val indicator = indicatorContainer.getChildAt(i)
            indicator.setBackgroundResource(if (i == activeIndex) R.drawable.indicator_active else R.drawable.indicator_inactive)
        }
    }
    
    private fun stopAutoScroll() {
        // Removes only the currently stored runnable. Since run reposts the same instance, this
        // ends the loop.
        autoScrollRunnable?.let { autoScrollHandler.removeCallbacks(it) }
    }

    private fun submitQuestion() {
        // Trimmed before the blank check, so input made only of spaces counts as empty and is
        // never sent.
        val question = etQuestion.text?.toString()?.trim()

        if (question.isNullOrBlank()) {
            getStringSafe(R.string.ask_read_error_empty_question)?.let { message ->
                etQuestion.error = message
            }
            return
        }

        etQuestion.error = null
        
        // 检查登录状态（所有输入都需要登录验证）
        if (!authManager.isLoggedIn()) {
            // 保存待提交的问题，用户登录后继续
            pendingQuestion = question
            showLoginDialog()
            return
        }

        performSubmitQuestion(question)
    }
    
    /**
     * 显示登录提示对话框
     */
    private fun showLoginDialog() {
        // Guards against showing a dialog from a detached fragment, where getString and the
        // builder would fail.
        if (!isAdded) {
            Logger.w(fragmentTag, "Fragment未附着，无法显示登录对话框")
            return
        }
        
        val context = safeContext()
        if (context == null) {
            Logger.w(fragmentTag, "Context不可用，无法显示登录对话框")
            return
        }
        
        val title = getString(R.string.ask_read_need_login_title)
        val message = getString(R.string.ask_read_need_login_message)
        val positiveButton = getString(R.string.hot_news_go_login_button)
        val negativeButton = getString(R.string.button_cancel)
        
        // Not cancelable, so the user must choose a button. Each choice either launches login
        // through loginLauncher or drops the pending question.
        androidx.appcompat.app.AlertDialog.Builder(context)
            .setTitle(title)
            .setMessage(message)
            .setPositiveButton(positiveButton) { _, _ ->
                // 跳转到登录页面
                safeContext()?.let { ctx ->
                    val intent = Intent(ctx, LoginActivity::class.java)
                    loginLauncher.launch(intent)
                } ?: Logger.w(fragmentTag, "Context不可用，无法跳转登录页")
            }
            .setNegativeButton(negativeButton) { _, _ ->
                // 取消，清空待提交的问题
                pendingQuestion = null
            }
            .setCancelable(false)
            .show()
    }
    
    /**
     * 执行问题提交（已登录状态）
     */
    private fun performSubmitQuestion(question: String) {
        // Submit stays disabled until the dialog's Cancel button turns it back on, which blocks a
        // second overlapping submission.
        btnSubmit.isEnabled = false
        btnSubmit.alpha = 0.6f
        Logger.d(fragmentTag, "提交问题: $question")
        showLoadingDialog()
        
        // Runs on lifecycleScope's main dispatcher. Only searchQuestionContent and
        // downloadArticleFile move work to IO, and the withContext(Main) blocks keep UI updates on
        // the main thread.
        submitJob = lifecycleScope.launch {
            // 检查Fragment是否仍然附着
            if (!isAdded) {
                Logger.w(fragmentTag, "Fragment未附着，跳过问题提交")
                return@launch
            }

            try {
                // A missing status string ends the job before any network call is made.
                val statusMessage = getStringSafe(R.string.ask_read_status_generating) ?: return@launch
                // 更新状态文本
                updateLoadingStatus(statusMessage, 0)
                
                // 1. 调用接口搜索问题内容（在IO线程）
                val searchResult = searchQuestionContent(question)
                // A null result means generation failed; the flow stops here and never reaches
                // download or push.
                if (searchResult == null) {
                    // 在主线程更新UI
                    withContext(Dispatchers.Main) {
                        showGenerateFailed()
                    }
                    return@launch
                }
                
                withContext(Dispatchers.Main) {
                    updateDownloadingStatus()
                }
                
                // 2. 下载文件（在IO线程）
                val downloadResult = downloadArticleFile(searchResult)
                // Null covers both a DownloadResult.Error and an exception inside
                // downloadArticleFile, so both end in the same failure message.
                if (downloadResult == null) {
                    withContext(Dispatchers.Main) {
                        showDownloadFailed()
                    }
                    return@launch
                }
                
                withContext(Dispatchers.Main) {
                    updatePushReady()
                }
                
                // 3. 直接推送到手表显示
                pushArticleToDevice(downloadResult)
                
            } catch (e: Exception) {
                Logger.e(fragmentTag, "搜索问题异常", e)
                withContext(Dispatchers.Main) {
                    showGenerateException(e)
                }
            }
        }
    }
    
    private suspend fun searchQuestionContent(question: String): AskReadResult? = withContext(Dispatchers.IO) {
        // HTTP调用应该在IO线程执行
        generateArticleCall(question)
    }

    private fun handleSearchResult(result: AskReadResult) {
        Logger.d(fragmentTag, "处理搜索结果: ${result.txtUrl}")

        // 检查是否有可下载的文件
        if (!result.txtUrl.isNullOrBlank()) {
            handleTxtDownload(result.txtUrl)
        } else {
            showError(getString(R.string.ask_read_no_downloadable_content))
        }
    }

    private fun handleTxtDownload(txtUrl: String) {
        Logger.d(fragmentTag, "开始下载txt文件: $txtUrl")

        // 通知主Activity下载TXT文件
        callback?.onTxtUrlFound(txtUrl)
    }

    /**
     * Returns (fileName, filePath). An Error result and any exception both become null, which the
     * caller reports as a failed download.
     */
    private suspend fun downloadArticleFile(result: AskReadResult): Pair<String, String>? =
        withContext(Dispatchers.IO) {
            try {
                Logger.d(fragmentTag, "开始下载文章文件: ${result.txtUrl}")
                
                // 生成文件名（在IO线程中计算）
                val fileName = result.title?.let { title ->
                    // 使用strings.xml中的模板来生成文件名
                    val questionPrefix = getString(R.string.ask_read_summary_title, "").replace("%s", "").replace("：", ":")
                    // Removes the template text that ask_read_summary_title produces with an empty
                    // argument, then strips full-width and ASCII question marks. A title of "Why
                    // sleep?" with no template text becomes "Why sleep.txt", and a null title
                    // falls back to ai_generated_article.txt.
                    val cleanTitle = title.replace(questionPrefix, "").replace(getString(R.string.ask_read_summary_title, "").replace("%s", ""), "").replace("？", "").replace("?", "")
                    "${cleanTitle}.txt"
                } ?: "ai_generated_article.txt"
                
                // The when below must cover every DownloadResult subtype, so adding a subtype
                // needs a new branch here.
                val downloadResult = fileDownloader.downloadFile(result.txtUrl, fileName)
                
                when (downloadResult) {
                    is com.calnolia.xtplushpaper.download.DownloadResult.Success -> {
                        Logger.d(fragmentTag, "文件下载成功: ${downloadResult.filePath}")
                        fileName to downloadResult.filePath
                    }
                    is com.calnolia.xtplushpaper.download.DownloadResult.Error -> {
                        Logger.e(fragmentTag, "文件下载失败: ${downloadResult.message}")
                        null
                    }
                }
            } catch (e: Exception) {
                Logger.e(fragmentTag, "下载文章文件异常", e)
                null
            }
        }
    
    private fun pushArticleToDevice(downloadResult: Pair<String, String>) {
        pushJob = lifecycleScope.launch {
            // 检查Fragment是否仍然附着
            if (!isAdded) {
                Logger.w(fragmentTag, "Fragment未附着，跳过推送文章")
                return@launch
            }

            try {
                // Checked before Wi-Fi setup so a missing service fails fast, before any
                // connection is attempted.
                val service = backgroundService
                if (service == null) {
                    withContext(Dispatchers.Main) {
                        showBackgroundServiceNotConnected()
                    }
                    return@launch
                }
                withContext(Dispatchers.Main) {
                    updateWifiPreparing()
                }

                val (fileName, filePath) = downloadResult

                // 建立WiFi连接
                val wifiSuccess = service.ensureWiFiConnection()
                if (!wifiSuccess) {
                    withContext(Dispatchers.Main) {
                        showWifiConnectFailed()
                    }
                    return@launch
                }
                withContext(Dispatchers.Main) {
                    updateWifiConnectedPushing()
                }

                // 使用后台服务推送文件
                val currentService = backgroundService ?: run {
                    Logger.e(fragmentTag, "❌ backgroundService未初始化，无法推送")
                    withContext(Dispatchers.Main) {
                        pushServiceNotReadyUpdate()
                    }
                    return@launch
                }

                // The progress callback shows the transfer in the dialog's status line.
                val pushSuccess = currentService.pushFileToDevice(
                    filePath,
                    fileName,
                    UserSettingsManager.FileSource.ASK_READ,
                    onProgress = pushProgressCallback()
                )

                // 在主线程处理推送结果
                withContext(Dispatchers.Main) {
                    // Whether true or false, the result is handed to pushResultUpdate on the main
                    // thread, which reports it.
                    pushResultUpdate(pushSuccess)
                }

            } catch (e: Exception) {
                Logger.e(fragmentTag, "推送文章异常", e)
                withContext(Dispatchers.Main) {
                    pushExceptionUpdate(e)
                }
            }
        }
    }

    private fun clearInput() {
        // Clears the error as well, so the empty-question warning does not stay on a field the
        // user has just reset.
        etQuestion.text?.clear()
        etQuestion.error = null
        Logger.d(fragmentTag, "清空输入")
    }

    internal fun showError(message: String) {
        showToast(message)
        Logger.e(fragmentTag, "错误: $message")
    }
    
    private fun showLoadingDialog() {
        // Inflated with a null parent because the dialog supplies its own container.
        // requireContext throws if this runs while detached.
        val dialogView = LayoutInflater.from(requireContext()).inflate(R.layout.dialog_ask_read_loading, null)
        
        progressBar = dialogView.findViewById(R.id.progressBar)
        tvStatus = dialogView.findViewById(R.id.tvStatus)
        btnCancel = dialogView.findViewById(R.id.btnCancel)
        stepGenerate = dialogView.findViewById(R.id.stepGenerate)
        stepConnect = dialogView.findViewById(R.id.stepConnect)
        stepPush = dialogView.findViewById(R.id.stepPush)
        
        // Not cancelable, so back-press and outside taps cannot close it. Only the Cancel button
        // or hideLoadingDialog dismisses it.
        loadingDialog = AlertDialog.Builder(requireContext())
            .setView(dialogView)
            .setCancelable(false)
            .create()
        
        val cancelButton = btnCancel
        if (cancelButton != null) {
            // Cancel stops the running generation and push, closes the dialog and re-enables
            // submit.
            cancelButton.setOnClickListener {
                // Cancelling both jobs is needed because the push runs in its own coroutine,
                // separate from submitJob.
                submitJob?.cancel()
                pushJob?.cancel()
                wifiAnimation.stopAnimation()
                hideLoadingDialog()
                // Re-enabling here undoes the disabling in performSubmitQuestion, so the user can
                // submit again after cancelling.
                btnSubmit.isEnabled = true
                btnSubmit.alpha = 1.0f
            }
        }
        
        // 初始状态
        progressBar?.visibility = View.VISIBLE
        progressBar?.progress = 0
        // Step 0 marks generation active and sets the bar to 25.
        updateLoadingStatus(getString(R.string.ask_read_status_generating), 0)

        loadingDialog?.show()
    }
    
    /**
     * Nulling the reference makes repeat calls harmless, so both cancel and onDestroyView can call
     * it.
     */
    internal fun hideLoadingDialog() {
        wifiAnimation.stopAnimation() // 确保动画停止
        loadingDialog?.dismiss()
        loadingDialog = null
    }
    
    /**
     * Steps map to fixed percentages; any value outside 0 to 3 resets the bar to 0.
     */
    internal fun updateLoadingStatus(message: String, currentStep: Int) {
        tvStatus?.text = message
        updateStepIndicator(currentStep)
        
        // 更新进度条
        val progress = when (currentStep) {
            0 -> 25 // 生成中
            1 -> 50 // 连接中
            2 -> 75 // 推送中
            3 -> 100 // 完成
            else -> 0
        }
        progressBar?.progress = progress
    }
    
    private fun updateStepIndicator(currentStep: Int) {
        // Listed in display order, so a step's position doubles as its index. Step 3 marks all
        // three completed and none active.
        val steps = listOf(stepGenerate, stepConnect, stepPush)
        steps.forEachIndexed { index, stepLayout ->
            val indicator = stepLayout?.getChildAt(0) as? View
            when {
                // Steps before the current one show as completed and later ones as pending. For
                // currentStep 1, generate is completed, connect is active and push is pending.
                index < currentStep -> indicator?.setBackgroundResource(R.drawable.step_circle_completed)
                index == currentStep -> indicator?.setBackgroundResource(R.drawable.step_circle_active)
                else -> indicator?.setBackgroundResource(R.drawable.step_circle_pending)
            }
        }
    }

    /**
     * 检查是否是私有IP地址
     */
    private fun isPrivateIP(ip: String): Boolean {
        return ip.startsWith("192.168.") ||
                ip.startsWith("10.") ||
                ip.startsWith("172.16.") ||
                ip.startsWith("172.17.") ||
                ip.startsWith("172.18.") ||
                ip.startsWith("172.19.") ||
                ip.startsWith("172.20.") ||
                ip.startsWith("172.21.") ||
                ip.startsWith("172.22.") ||
                ip.startsWith("172.23.") ||
                ip.startsWith("172.24.") ||
                ip.startsWith("172.25.") ||
                ip.startsWith("172.26.") ||
                ip.startsWith("172.27.") ||
                ip.startsWith("172.28.") ||
                ip.startsWith("172.29.") ||
                ip.startsWith("172.30.") ||
                ip.startsWith("172.31.")
    }

    /**
     * 目标设备IP地址（静态IP）
     */
    private val targetDeviceIP: String
        get() = "192.168.3.3"

}
