/*
 * Browses a remote device's file system through the bound background service and lets the user
 * open details, rename, move, copy, delete and download entries and create folders. Each device
 * operation is submitted to TaskQueueManager as a task. The task's lambda calls the service,
 * reports progress to GlobalProgressManager, and then goes back through lifecycleScope to refresh
 * the list or show a toast. Browsing state lives in currentPath and in the fileList shared with
 * the adapter, and loadDirectory is the only code that changes them, guarded by isLoading. Views
 * must be bound before the service connects, because onServiceConnected starts loading the root.
 * Downloads are written under Download/XtPlusHPaper through MediaStore, or to an app-specific
 * folder if that fails, and are then recorded in DownloadedFileManager.
 */
package com.calnolia.xtplushpaper.fragment

import android.content.ContentValues
import android.content.Context
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.calnolia.xtplushpaper.R
import com.calnolia.xtplushpaper.adapter.FileManagerAdapter
import com.calnolia.xtplushpaper.base.BaseAuthFragment
import com.calnolia.xtplushpaper.manager.DownloadedFileManager
import com.calnolia.xtplushpaper.manager.GlobalProgressManager
import com.calnolia.xtplushpaper.manager.TaskPriority
import com.calnolia.xtplushpaper.manager.TaskQueueManager
import com.calnolia.xtplushpaper.model.DeviceFileItem
import com.calnolia.xtplushpaper.utils.Logger
import java.io.File
import java.io.FileOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 文件管理器Fragment V2
 *
 * 功能概述：
 * - 浏览设备文件系统目录结构
 * - 支持文件的下载
 * - 支持文件和目录的删除
 * - 支持文件和目录的重命名
 * - 支持新建文件夹
 * - 目录导航和路径管理
 *
 * 继承自BaseAuthFragment，自动处理WiFi连接和后台服务绑定
 */
class FileManagerFragmentV2 : BaseAuthFragment() {

    // 当前浏览的路径
    private var currentPath = "/"

    // 文件列表
    private var fileList = mutableListOf<DeviceFileItem>()

    // 适配器
    private lateinit var adapter: FileManagerAdapter

    // UI视图
    private lateinit var layoutLoading: View
    private lateinit var tvLoadingStatus: TextView
    /**
     * showFileListLoading and hideFileListLoading toggle the loading layout and this list as a
     * pair, so only one of the two is visible at a time.
     */
    private lateinit var recyclerView: RecyclerView

    // 下载文件管理器
    private lateinit var downloadedFileManager: DownloadedFileManager

    // 加载状态标志
    private var isLoading = false

    private var hasLoadedInitialData = false

    /**
     * 实现抽象方法：返回功能名称
     */
    override fun getFeatureName(): String = getStringSafe(R.string.file_manager_feature_name)
        ?: getString(R.string.file_manager_feature_name)

    /**
     * The layout is inflated with attachToRoot false, because the fragment manager attaches the
     * returned view itself.
     */
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.fragment_file_manager, container, false)
    }

    /**
     * Binds views, the adapter and the back handler before calling super. By the time the base
     * class runs its own setup, every lateinit view that loadDirectory touches is already
     * assigned.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        Logger.d(getFragmentTag(), "文件管理器V2初始化")
        // Without a context the method returns before any field is assigned and before the base
        // class setup runs.
        val context = safeContext() ?: return

        // 初始化下载文件管理器
        downloadedFileManager = DownloadedFileManager(context)

        // 初始化UI组件
        layoutLoading = view.findViewById(R.id.layoutLoading)
        tvLoadingStatus = view.findViewById(R.id.tvLoadingStatus)
        recyclerView = view.findViewById(R.id.recyclerViewFiles)

        // 设置RecyclerView
        recyclerView.layoutManager = LinearLayoutManager(context)
        // The adapter receives the fileList instance itself. That is why loadDirectory clears and
        // refills this list in place rather than reassigning it, and then calls
        // notifyDataSetChanged. A tap on a directory navigates into it, a tap on a file opens its
        // details, and a long press opens the operations menu.
        adapter = FileManagerAdapter(fileList,
            { item ->
                if (item.isDirectory) {
                    navigateToDirectory(item.path)
                } else {
                    showFileDetails(item) // 点击文件显示详情
                }
            },
            { item ->
                showFileOptions(item)
            }
        )
        recyclerView.adapter = adapter

        // 设置工具栏
        setupToolbar(view)

        // 显示初始加载状态
        val loadingMessage = getStringSafe(R.string.file_manager_connecting_wifi)
            ?: getString(R.string.file_manager_connecting_wifi)
        // The placeholder message stays on screen until the first loadDirectory replaces it with
        // its own message and later hides the layout.
        showFileListLoading(loadingMessage)

        // 设置Fragment的返回键拦截
        setupBackPressHandler()

        // super is called last, after views, adapter, toolbar and back handling are in place.
        super.onViewCreated(view, savedInstanceState)
    }

    /**
     * 设置返回键处理
     * 拦截系统返回键，执行自定义的返回逻辑
     */
    private fun setupBackPressHandler() {
        // The callback is created enabled, so it takes every system back press while the view
        // exists. handleBackPress decides between going up one directory and leaving the screen.
        val callback = object : androidx.activity.OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                handleBackPress()
            }
        }
        // Registering with viewLifecycleOwner removes the callback automatically when the view is
        // destroyed, so back presses are not intercepted after that.
        requireActivity().onBackPressedDispatcher.addCallback(viewLifecycleOwner, callback)
    }

    /**
     * 服务连接时的回调
     * 服务连接成功后主动加载文件列表
     */
    override fun onServiceConnected(service: com.calnolia.xtplushpaper.service.UnifiedBackgroundService) {
        // Every service connection, including a reconnection, restarts browsing at the root
        // regardless of the previous currentPath.
        super.onServiceConnected(service)
        Logger.d(getFragmentTag(), "服务已连接，主动加载文件列表...")
        loadDirectory("/") // 主动加载根目录
    }

    /**
     * WIFI状态变化时的回调
     * 根据WIFI状态更新连接稳定标志
     */
    override fun onWiFiStateChanged(state: com.calnolia.xtplushpaper.service.WiFiState) {
        super.onWiFiStateChanged(state)

        // isWiFiStable is true only after a Connected state; Disconnected, Error and Connecting
        // all set it back to false.
        when (state) {
            is com.calnolia.xtplushpaper.service.WiFiState.Connected -> {
                Logger.d(getFragmentTag(), "$isLoading")
                isWiFiStable = true
            }
            is com.calnolia.xtplushpaper.service.WiFiState.Disconnected -> {
                Logger.d(getFragmentTag(), "${state.reason}")
                isWiFiStable = false
            }
            is com.calnolia.xtplushpaper.service.WiFiState.Error -> {
                Logger.e(getFragmentTag(), "${state.message}")
                isWiFiStable = false
            }
            is com.calnolia.xtplushpaper.service.WiFiState.Connecting -> {
                Logger.d(getFragmentTag(), "")
                isWiFiStable = false
            }
        }
    }

    /**
     * Written only by onWiFiStateChanged. It starts false until a Connected state arrives.
     */
    private var isWiFiStable = false

    /**
     * 设置工具栏
     */
    private fun setupToolbar(view: View) {
        val btnBack = view.findViewById<android.widget.ImageButton>(R.id.btnBackToImport)
        val tvCurrentPath = view.findViewById<TextView>(R.id.tvCurrentPath)
        val btnCreateFolder = view.findViewById<android.widget.ImageView>(R.id.btnCreateFolder)

        // The toolbar back button shares the same logic as the system back key.
        btnBack.setOnClickListener {
            // 处理返回逻辑
            handleBackPress()
        }

        btnCreateFolder.setOnClickListener {
            showCreateFolderDialog()
        }

        // This shows "/" at setup time; later paths are written by the success branch of
        // loadDirectory, which looks the TextView up again.
        tvCurrentPath.text = currentPath
    }

    /**
     * 处理返回键
     */
    private fun handleBackPress() {
        // At the root the fragment leaves the screen by popping the back stack; anywhere else it
        // loads the parent directory. currentPath only changes when that load succeeds.
        if (currentPath == "/") {
            // 根目录，返回到导入页面
            parentFragmentManager.popBackStack()
        } else {
            // 返回到上一级目录
            val parentPath = getParentPath(currentPath)
            loadDirectory(parentPath)
        }
    }

    /**
     * 获取父目录路径
     */
    private fun getParentPath(path: String): String {
        // The root is its own parent, so going up from "/" stays at "/".
        if (path == "/") return "/"

        // Trailing slashes are trimmed first, so "/a/b/" and "/a/b" both give "/a".
        val trimmed = path.trimEnd('/')
        val lastSlash = trimmed.lastIndexOf('/')

        // For "/a/b" the last slash is at index 2, giving "/a". For "/a" the last slash is at
        // index 0, which falls to "/".
        return if (lastSlash > 0) {
            trimmed.substring(0, lastSlash)
        } else {
            "/"
        }
    }

    /**
     * 加载目录内容
     *
     * 通过Task队列处理耗时的文件列表加载操作，
     * 并显示文件列表加载进度
     *
     * @param path 目录路径
     */
    private fun loadDirectory(path: String) {
        // 防止重复加载
        if (isLoading) {
            // A request that arrives while another load is running is dropped, not queued. That
            // includes the refreshes issued after delete, rename, move, copy and folder creation.
            Logger.w(getFragmentTag(), "$path（正在加载中）")
            return
        }

        // 检查服务是否可用
        if (getBackgroundService() == null) {
            // With no bound service the call returns quietly; isLoading has not been set yet, so
            // later calls are not blocked.
            Logger.e(getFragmentTag(), "")
            return
        }

        Logger.d(getFragmentTag(), "📂 使用Task加载目录: $path")

        // isLoading is set before the task is queued and is cleared only inside the main-thread
        // blocks launched at the end of the task, or on the missing-context path below.
        isLoading = true

        // 再次检查 Fragment 状态（防止在异步操作启动前 Fragment 已销毁）
        if (!isAdded) {
            return
        }

        // 显示加载进度
        val loadingMessage = getStringSafe(R.string.file_manager_loading_preparing)
            ?: getString(R.string.file_manager_loading_preparing)
        showFileListLoading(loadingMessage)

        // 生成唯一的任务ID
        val taskId = "load_file_list_${System.currentTimeMillis()}"

        // 提前获取字符串资源，避免在lambda中访问getString()
        val unknownErrorMessage = getStringSafe(R.string.file_manager_unknown_error)
            ?: getString(R.string.file_manager_unknown_error)

        // 提交Task到队列执行文件列表加载
        val ctx = safeContext() ?: run {
            // isLoading is reset here because no task will run to clear it.
            Logger.w(getFragmentTag(), "Context不可用，无法提交文件列表任务")
            isLoading = false
            return
        }
        // Directory loads use URGENT priority while every other operation in this class uses
        // NORMAL. The task ID is made unique only by the current millisecond.
        TaskQueueManager.getInstance(ctx).submitTask(
            taskId,
            GlobalProgressManager.TaskType.FILE_MANAGEMENT,
            getString(R.string.file_manager_title),
            TaskPriority.URGENT,
            3
        ) ctx@{ _ ->
            Logger.d(getFragmentTag(), "========== Task执行：加载文件列表 ==========")
            Logger.d(getFragmentTag(), "$path")

            // The non-null assertion on the service throws if it was unbound after queuing; the
            // catch below turns that into the normal error path.
            try {
                // 获取服务引用
                val sservice = getBackgroundService()!!

                // 调用服务获取文件列表
                val fileListResult = sservice.getFileList(path)

                // A null result, which happens when the service call yields nothing, takes the
                // failure branch just as a failed Result does.
                if (fileListResult?.isSuccess == true) {
                    // A successful but empty result becomes an empty list, so the directory simply
                    // shows no entries.
                    val loadedList = fileListResult.getOrNull() ?: emptyList()
                    Logger.d(getFragmentTag(), "${loadedList.size}")

                    // 在主线程更新UI（使用lifecycleScope保证协程在Fragment销毁时取消）
                    lifecycleScope.launch {
                        // lifecycleScope.launch runs on the main thread. currentPath changes only
                        // here, so a failed navigation leaves the user in the previous directory.
                        currentPath = path
                        fileList.clear()
                        fileList.addAll(loadedList)
                        adapter.notifyDataSetChanged()
                        // The view may already be gone when this runs, so the lookup is null-safe.
                        view?.findViewById<TextView>(R.id.tvCurrentPath)?.text = path
                        hideFileListLoading()
                        // isLoading is cleared last, after the list and path label are updated.
                        isLoading = false
                    }

                    // The task reports success as soon as the UI update is scheduled, without
                    // waiting for it to run.
                    return@ctx true // 返回成功
                } else {
                    val exception = fileListResult?.exceptionOrNull()
                    val errorMessage = exception?.message ?: unknownErrorMessage
                    Logger.e(getFragmentTag(), "$errorMessage")

                    // 在主线程显示错误
                    lifecycleScope.launch {
                        // On failure isLoading must be cleared so the user can retry, and the list
                        // becomes visible again with its previous contents.
                        isLoading = false
                        hideFileListLoading()
                        showToast(R.string.file_manager_error_load_dir_failed)
                    }

                    return@ctx false // 返回失败
                }
            } catch (e: Exception) {
                // Exceptions thrown inside the task, such as the non-null assertion on the
                // service, end here and show the same message as a failed result.
                Logger.e(getFragmentTag(), "", e)
                // 在主线程显示错误
                lifecycleScope.launch {
                    isLoading = false
                    hideFileListLoading()
                    showToast(R.string.file_manager_error_load_dir_failed)
                }

                return@ctx false // 返回失败
            }
        }

        Logger.d(getFragmentTag(), "✅ Task已提交到队列，任务ID: $taskId")
    }

    /**
     * 显示文件列表加载状态
     */
    private fun showFileListLoading(message: String) {
        // Hides the list completely while loading, so the user cannot tap stale entries.
        layoutLoading.visibility = View.VISIBLE
        recyclerView.visibility = View.GONE
        tvLoadingStatus.text = message
    }

    /**
     * 隐藏文件列表加载状态
     */
    private fun hideFileListLoading() {
        // This only toggles visibility; the status text is left as it was.
        layoutLoading.visibility = View.GONE
        recyclerView.visibility = View.VISIBLE
    }

    /**
     * 更新文件列表加载状态
     */
    private fun updateFileListLoadingStatus(message: String) {
        tvLoadingStatus.text = message
    }

    /**
     * 导航到目录
     *
     * @param path 目录路径
     */
    private fun navigateToDirectory(path: String) {
        // Directory taps go through loadDirectory, so the isLoading guard and the
        // update-on-success rule apply to them too.
        Logger.d(getFragmentTag(), "$path")
        loadDirectory(path)
    }

    /**
     * 下载文件到Android公共Download目录
     *
     * 使用GlobalProgressManager显示下载进度
     *
     * @param fileItem 文件信息
     */
    private fun downloadFile(fileItem: DeviceFileItem) {
        // 安全获取Context，如果为null则直接返回
        val ctx = safeContext() ?: run {
            // Returns before any task is created when the fragment has no context.
            Logger.w(getFragmentTag(), "Fragment未附着，无法执行下载")
            return
        }

        // Directories are rejected before a task is queued, because the service call below fetches
        // a single file's bytes.
        if (fileItem.isDirectory) {
            Toast.makeText(ctx, ctx.getString(R.string.file_manager_error_cannot_download_dir), Toast.LENGTH_SHORT).show()
            return
        }

        Logger.d(getFragmentTag(), "开始下载文件: ${fileItem.name}")

        // 生成唯一的任务ID
        val taskId = "file_download_${System.currentTimeMillis()}"

        // 初始化进度管理器和任务队列管理器
        val progressManager = GlobalProgressManager.getInstance(ctx)
        // Both managers are obtained through getInstance with the same context and are captured by
        // the task lambda.
        val taskQueueManager = TaskQueueManager.getInstance(ctx)

        // 提交Task到队列执行文件下载
        taskQueueManager.submitTask(
            taskId,
            GlobalProgressManager.TaskType.FILE_MANAGEMENT,
            ctx.getString(R.string.file_manager_download_title, fileItem.name),
            TaskPriority.NORMAL
        ) { taskId ->
            Logger.d(getFragmentTag(), "========== Task执行：下载文件 ==========")
            Logger.d(getFragmentTag(), "${fileItem.name}")
            Logger.d(getFragmentTag(), "${fileItem.path}")
            Logger.d(getFragmentTag(), "${formatFileSize(fileItem.size)}")

            // 启动下载进度显示（UI显示）
            progressManager.updateDownloadProgress(taskId, 0, ctx.getString(R.string.file_manager_progress_download_start))

            // 标记是否仍在等待实时进度
            var waitingForRealProgress = true
            // Stays null when no service is bound; a null result is handled by the failure branch
            // with the generic message.
            var downloadDataResult: Result<ByteArray>? = null

            // The progress callback maps the reported bytes into the 10–90 UI range. For example,
            // 512 bytes downloaded out of 1024 gives 10 + 512*80/1024 = 50. A zero or unknown
            // total pins the bar at 10.
            downloadDataResult = getBackgroundService()?.downloadDeviceFile(fileItem.path) { downloaded, total ->
                waitingForRealProgress = false

                // 将实时进度映射到10%-90%的UI显示范围
                // 这样可以为下载前的连接建立和下载后的保存操作预留进度空间
                val uiProgress = if (total > 0) (10 + downloaded * 80 / total).toInt() else 10
                progressManager.updateDownloadProgress(taskId, uiProgress, ctx.getString(R.string.file_manager_progress_download_start))
            }

            // 如果下载成功且没有收到实时进度，更新一次进度
            if (downloadDataResult?.isSuccess == true && waitingForRealProgress) {
                // If the service finished without ever calling the progress callback, one update
                // to 5 is sent before the jump to 100.
                progressManager.updateDownloadProgress(taskId, 5, ctx.getString(R.string.file_manager_progress_download_start))
            }

            // Progress is set to 100 as soon as the bytes arrive, before the save; a failed save
            // is reported only by a toast.
            if (downloadDataResult?.isSuccess == true) {
                // 下载成功100%
                progressManager.updateDownloadProgress(taskId, 100, ctx.getString(R.string.file_manager_progress_download_complete))
                // A successful Result with no data is treated as a failure further down.
                val fileData = downloadDataResult.getOrNull()
                if (fileData != null) {
                    // 保存文件到Android公共Download目录
                    val savedPath = saveDownloadedFile(fileItem.name, fileData)

                    // A null path means both the MediaStore save and the app-specific fallback
                    // failed.
                    if (savedPath != null) {
                        // 添加到下载文件记录
                        downloadedFileManager.addDownloadedFile(fileItem.name, savedPath)

                        Logger.d(getFragmentTag(), "✅ 文件下载成功: ${fileItem.name}")

                        // 更新进度为推送成功
                        progressManager.updatePushProgress(taskId, 100, ctx.getString(R.string.file_manager_progress_download_complete))

                        // 转换路径为友好显示
                        val friendlyPath = getFriendlyPath(savedPath)
                        // savedPath is the path built by saveDownloadedFile, and friendlyPath is
                        // the shortened form shown to the user.
                        Logger.d(getFragmentTag(), "文件保存路径: $savedPath$friendlyPath")

                        // 在UI线程中显示下载结果对话框
                        withContext(Dispatchers.Main) {
                            // The task can finish after the user has left, so the dialog is built
                            // only while the fragment is still added; that check is what makes
                            // requireContext valid here.
                            if (isAdded) {
                                androidx.appcompat.app.AlertDialog.Builder(requireContext())
                                    .setTitle(getString(R.string.file_manager_progress_download_complete))
                                    .setMessage(friendlyPath)
                                    .setPositiveButton(getString(R.string.button_confirm), null)
                                    .show()
                            }
                        }

                        // The labels used by return@submitTask refer to the task lambda, so each
                        // branch yields that task's Boolean outcome.
                        return@submitTask true // 返回成功
                    } else {
                        Logger.e(getFragmentTag(), "❌ 保存文件失败")
                        // Toasts are posted through lifecycleScope so they run on the main thread,
                        // and they are dropped if the fragment's lifecycle has ended.
                        lifecycleScope.launch {
                            showToast(R.string.file_manager_unknown_error)
                        }
                        return@submitTask false // 返回失败
                    }
                } else {
                    Logger.e(getFragmentTag(), "❌ 下载文件数据为空")
                    lifecycleScope.launch {
                        showToast(R.string.file_manager_unknown_error)
                    }
                    return@submitTask false // 返回失败
                }
            } else {
                // When no service is bound, the result and its message are both null, so the toast
                // falls back to the generic unknown-error string.
                val errorMsg = downloadDataResult?.exceptionOrNull()?.message
                Logger.e(getFragmentTag(), "$errorMsg")

                lifecycleScope.launch {
                    safeContext()?.let {
                        Toast.makeText(
                            it,
                            downloadDataResult?.exceptionOrNull()?.message ?: getString(R.string.file_manager_unknown_error),
                            Toast.LENGTH_SHORT
                        ).show()
                    }
                }
                return@submitTask false // 返回失败
            }
        }
    }

    /**
     * 删除文件或目录
     *
     * 使用GlobalProgressManager显示删除进度
     *
     * @param fileItem 要删除的文件或目录信息
     */
    private fun deleteFile(fileItem: DeviceFileItem) {
        // 安全获取Context，如果为null则直接返回
        val ctx = safeContext() ?: run {
            // Like downloadFile, this returns before queuing anything if the fragment is detached.
            Logger.w(getFragmentTag(), "Fragment未附着，无法删除文件")
            return
        }

        // The millisecond prefix keeps delete task IDs apart from other task types submitted in
        // the same millisecond.
        val taskId = "file_delete_${System.currentTimeMillis()}"

        val progressManager = GlobalProgressManager.getInstance(ctx)
        val taskQueueManager = TaskQueueManager.getInstance(ctx)

        // 提交Task到队列执行文件删除
        val itemType = if (fileItem.isDirectory) ctx.getString(R.string.file_manager_type_directory) else ctx.getString(R.string.file_manager_type_file)
        // The task title combines the localized item type with the name, so the progress UI tells
        // files and directories apart.
        taskQueueManager.submitTask(
            taskId,
            GlobalProgressManager.TaskType.FILE_MANAGEMENT,
            ctx.getString(R.string.file_manager_delete_title, itemType, fileItem.name),
            TaskPriority.NORMAL
        ) { taskId ->
            Logger.d(getFragmentTag(), "========== Task执行：删除文件 ==========")
            Logger.d(getFragmentTag(), "${fileItem.path}")

            // 启动删除进度显示
            progressManager.updateProgress(taskId, 10, ctx.getString(R.string.file_manager_progress_prepare_delete, itemType))

            // 调用服务的删除方法
            val deleteResult = if (fileItem.isDirectory) {
                // 删除目录
                getBackgroundService()?.deleteDeviceDirectory(fileItem.path)
            } else {
                // 删除普通文件
                getBackgroundService()?.deleteDeviceFile(fileItem.path)
            }

            // A null result from a missing service counts as failure, just like a failed Result.
            if (deleteResult?.isSuccess == true) {
                Logger.d(getFragmentTag(), "${fileItem.name}")
                progressManager.updateProgress(taskId, 100, ctx.getString(R.string.file_manager_progress_delete_complete))

                // 在UI线程中刷新目录列表
                lifecycleScope.launch {
                    // The refresh reloads whatever currentPath is when it runs. It is skipped if a
                    // load is already in progress, because of the isLoading guard.
                    loadDirectory(currentPath)
                }

                return@submitTask true // 返回成功
            } else {
                // The service's exception message is shown as-is when present; otherwise the
                // generic localized message is used.
                val errorMsg = deleteResult?.exceptionOrNull()?.message
                Logger.e(getFragmentTag(), "$errorMsg")

                lifecycleScope.launch {
                    safeContext()?.let {
                        Toast.makeText(
                            it,
                            deleteResult?.exceptionOrNull()?.message ?: getString(R.string.file_manager_unknown_error),
                            Toast.LENGTH_SHORT
                        ).show()
                    }
                }
                return@submitTask false // 返回失败
            }
        }
    }

    /**
     * 显示文件或目录详情
     */
    private fun showFileDetails(fileItem: DeviceFileItem) {
        // Directories show name, type and path; files also show a formatted size.
        if (fileItem.isDirectory) {
            // 目录信息
            val detailInfo = buildString {
                append(getString(R.string.file_manager_detail_dir_name, fileItem.name)).append('\n')
                append(getString(R.string.file_manager_detail_type_dir)).append('\n')
                append("${fileItem.path}").append('\n')
            }

            androidx.appcompat.app.AlertDialog.Builder(requireContext())
                .setTitle(getString(R.string.file_manager_dir_details_title))
                .setMessage(detailInfo)
                .setPositiveButton(getString(R.string.button_confirm), null)
                .show()
        } else {
            // 构建文件信息显示
            val detailInfo = buildString {
                append(getString(R.string.file_manager_detail_file_name, fileItem.name)).append('\n')
                append(getString(R.string.file_manager_detail_type_file)).append('\n')
                append("${formatFileSize(fileItem.size)}").append('\n')
                append("${fileItem.path}").append('\n')
            }

            androidx.appcompat.app.AlertDialog.Builder(requireContext())
                .setTitle(getString(R.string.file_manager_file_details_title))
                .setMessage(detailInfo)
                .setPositiveButton(getString(R.string.button_confirm), null)
                .show()
        }
    }

    /**
     * 格式化文件大小为可读字符串
     *
     * @param size 文件大小（字节）
     * @return 格式化后的大小字符串
     */
    private fun formatFileSize(size: Long): String {
        // Units are binary: 1024, 1024², 1024³. For example, 1536 bytes reaches the third branch
        // with a quotient of 1.5, and anything below 1024 returns the raw byte count as digits.
        val kb = 1024.0
        val mb = kb * kb
        val gb = mb * kb

        return when {
            size >= gb -> String.format("", size / gb)
            size >= mb -> String.format("", size / mb)
            size >= kb -> String.format("", size / kb)
            else -> "$size"
        }
    }

    /**
     * 显示文件操作选项菜单
     * 提供文件重命名、移动、复制、删除等操作选项
     */
    private fun showFileOptions(fileItem: DeviceFileItem) {
        // options and actions are parallel arrays. Any new entry must be added to both at the same
        // index, or a tap will run the wrong action or go out of bounds.
        val options = arrayOf(
            getString(R.string.file_manager_option_rename),
            getString(R.string.file_manager_option_move),
            getString(R.string.file_manager_option_copy),
            getString(R.string.file_manager_option_delete),
            getString(R.string.file_manager_option_download)
        )

        // 按照数组顺序定义 lambda 列表
        val actions: Array<() -> Unit> = arrayOf(
            { renameFile(fileItem) }, // 索引 0 - 重命名
            { moveFile(fileItem) }, // 索引 1 - 移动
            { copyFile(fileItem) }, // 索引 2 - 复制
            { confirmDeleteFile(fileItem) }, // 索引 3 - 删除
            { downloadFile(fileItem) } // 索引 4 - 下载
        )

        // which is the tapped row's index in options, and it selects the lambda at the same
        // position in actions.
        androidx.appcompat.app.AlertDialog.Builder(requireContext())
            .setTitle(getString(R.string.file_manager_file_operations_title))
            .setItems(options) { _, which ->
                actions[which]() // 根据 which 索引直接调用对应的 lambda
            }
            .show()
    }

    /**
     * 显示重命名对话框
     */
    private fun renameFile(fileItem: DeviceFileItem) {
        // The field is prefilled with the current name so the user edits it rather than retyping
        // it.
        val editText = EditText(requireContext())
        editText.setText(fileItem.name)
        editText.inputType = android.text.InputType.TYPE_CLASS_TEXT

        // 设置输入框样式
        val padding = editText.resources.getDimensionPixelSize(R.dimen.spacing_xl)
        val paddingSmall = editText.resources.getDimensionPixelSize(R.dimen.spacing_m)
        editText.setPadding(padding, paddingSmall, padding, paddingSmall)

        androidx.appcompat.app.AlertDialog.Builder(requireContext())
            .setTitle(getString(R.string.file_manager_rename_title))
            .setView(editText)
            .setPositiveButton(getString(R.string.button_confirm)) { _, _ ->
                val newName = editText.text.toString().trim()
                // A blank name or an unchanged one closes the dialog without submitting a task.
                if (newName.isNotEmpty() && newName != fileItem.name) {
                    // 执行重命名操作
                    performRename(fileItem, newName)
                }
            }
            .setNegativeButton(getString(R.string.button_cancel), null)
            .show()
    }

    /**
     * 执行重命名操作
     * 提交重命名任务到设备
     */
    private fun performRename(fileItem: DeviceFileItem, newName: String) {
        // 构建新路径：只替换最后出现的文件名部分
        val nameIndex = fileItem.path.lastIndexOf(fileItem.name)
        // Only the last occurrence of the name is replaced. For example, "/docs/a.txt" renamed to
        // "b.txt" gives "/docs/b.txt". If the name is not found in the path, newPath equals the
        // old path.
        val newPath = if (nameIndex >= 0) {
            fileItem.path.replaceRange(nameIndex, nameIndex + fileItem.name.length, newName)
        } else {
            fileItem.path
        }
        val taskId = "file_rename_${System.currentTimeMillis()}"
        val itemType = if (fileItem.isDirectory) getString(R.string.file_manager_type_directory) else getString(R.string.file_manager_type_file)

        // The context is taken now, while the fragment is surely attached, and the task lambda
        // uses this captured value for its strings.
        val ctx = requireContext()
        val progressManager = GlobalProgressManager.getInstance(requireContext())
        val taskQueueManager = TaskQueueManager.getInstance(requireContext())

        // 提交Task到队列执行重命名操作
        taskQueueManager.submitTask(
            taskId,
            GlobalProgressManager.TaskType.FILE_MANAGEMENT,
            getString(R.string.file_manager_rename_title_with_name, itemType, fileItem.name),
            TaskPriority.NORMAL
        ) { taskId ->
            Logger.d(getFragmentTag(), "========== Task执行：重命名文件 ==========")
            Logger.d(getFragmentTag(), "${fileItem.name}")
            Logger.d(getFragmentTag(), "$newName")
            Logger.d(getFragmentTag(), "${fileItem.path}")
            Logger.d(getFragmentTag(), "$newPath")

            // 启动重命名进度显示
            progressManager.updateProgress(taskId, 10, ctx.getString(R.string.file_manager_progress_prepare_rename, itemType))

            // 调用服务的重命名方法
            val renameResult = getBackgroundService()?.renameDeviceFile(fileItem.path, newPath)

            // On success the progress is completed and the current directory is refreshed so the
            // renamed entry appears.
            if (renameResult?.isSuccess == true) {
                Logger.d(getFragmentTag(), "✅ 重命名成功: ${fileItem.name} -> $newName")
                progressManager.updateProgress(taskId, 100, ctx.getString(R.string.file_manager_progress_rename_complete))

                // 在UI线程中刷新目录列表
                lifecycleScope.launch {
                    loadDirectory(currentPath)
                }

                return@submitTask true // 返回成功
            } else {
                val errorMsg = renameResult?.exceptionOrNull()?.message
                Logger.e(getFragmentTag(), "$errorMsg")

                lifecycleScope.launch {
                    safeContext()?.let {
                        Toast.makeText(
                            it,
                            renameResult?.exceptionOrNull()?.message ?: getString(R.string.file_manager_unknown_error),
                            Toast.LENGTH_SHORT
                        ).show()
                    }
                }
                return@submitTask false // 返回失败
            }
        }
    }

    /**
     * 移动文件或目录
     * 先选择目标目录，再执行移动
     */
    private fun moveFile(fileItem: DeviceFileItem) {
        // The move runs only after the user confirms a destination in the selector dialog;
        // cancelling does nothing.
        val operation = getString(R.string.file_manager_option_move)
        showTargetDirectorySelector(fileItem, operation) { targetPath ->
            performMove(fileItem, targetPath)
        }
    }

    /**
     * 复制文件或目录
     * 先选择目标目录，再执行复制
     */
    private fun copyFile(fileItem: DeviceFileItem) {
        // Same selector as moveFile; performCopy then decides whether the item can be copied at
        // all.
        val operation = getString(R.string.file_manager_option_copy)
        showTargetDirectorySelector(fileItem, operation) { targetPath ->
            performCopy(fileItem, targetPath)
        }
    }

    /**
     * 显示目标目录选择器
     * 异步加载设备端目录树，支持前进后退导航
     *
     * @param fileItem 要移动/复制的文件
     * @param operation 操作名称（移动/复制）
     * @param onConfirm 确认选择后的回调
     */
    private fun showTargetDirectorySelector(
        fileItem: DeviceFileItem,
        operation: String,
        onConfirm: (String) -> Unit
    ) {
        // 创建对话框视图
        val dialogView = LayoutInflater.from(requireContext())
            .inflate(R.layout.dialog_directory_selector, null)

        // Views come from the dialog's own layout, so tvCurrentPath here is the dialog's label,
        // not the toolbar's.
        val rvDirectories = dialogView.findViewById<RecyclerView>(R.id.recyclerViewDirectories)
        val tvCurrentPath = dialogView.findViewById<TextView>(R.id.tvCurrentPath)
        val btnBack = dialogView.findViewById<android.widget.ImageButton>(R.id.btnBack)
        val btnConfirm = dialogView.findViewById<TextView>(R.id.btnConfirm)
        val btnCancel = dialogView.findViewById<TextView>(R.id.btnCancel)

        // 起始路径设为根目录
        var currentDialogPath = "/"
        // currentDialogPath is the directory being browsed, and selectedPath is what Confirm will
        // hand back. Entering a directory or going back sets both, while a long press changes only
        // selectedPath.
        var selectedPath = "/"

        // 文件列表用于对话框内的目录浏览
        val directoryList = mutableListOf<DeviceFileItem>()
        // The adapter is declared lateinit because its own click lambda passes it to
        // loadDirectoryForDialog before the assignment completes.
        lateinit var directoryAdapter: FileManagerAdapter

        directoryAdapter = FileManagerAdapter(
            directoryList,
            { item ->
                // 点击目录，进入该目录
                if (item.isDirectory) {
                    // Tapping a directory both enters it and selects it, so pressing Confirm right
                    // after picks the directory just opened.
                    currentDialogPath = item.path
                    selectedPath = currentDialogPath
                    loadDirectoryForDialog(currentDialogPath, directoryList, directoryAdapter, tvCurrentPath)
                }
            },
            { item ->
                // 长按目录，确认选择
                if (item.isDirectory) {
                    // A long press selects a subdirectory without opening it; the list and path
                    // label stay unchanged.
                    selectedPath = item.path
                }
            }
        )

        rvDirectories.layoutManager = LinearLayoutManager(requireContext())
        rvDirectories.adapter = directoryAdapter

        // 设置返回按钮
        btnBack.setOnClickListener {
            if (currentDialogPath != "/") {
                // Going up strips the last segment: "/a/b" becomes "/a", and "/a" becomes an empty
                // string that turns into "/". At the root the button does nothing.
                currentDialogPath = currentDialogPath.substringBeforeLast("/").ifEmpty { "/" }
                selectedPath = currentDialogPath
                loadDirectoryForDialog(currentDialogPath, directoryList, directoryAdapter, tvCurrentPath)
            }
        }

        // 创建对话框
        val title = if (operation == getString(R.string.file_manager_option_move)) {
            // The title is chosen by comparing the operation text with the localized move label;
            // any other text gets the copy title.
            getString(R.string.file_manager_move_to, fileItem.name)
        } else {
            getString(R.string.file_manager_copy_to, fileItem.name)
        }

        // The dialog is created rather than shown here, so the custom Confirm and Cancel buttons
        // can capture it and dismiss it.
        val dialog = androidx.appcompat.app.AlertDialog.Builder(requireContext())
            .setTitle(title)
            .setView(dialogView)
            .create()

        btnConfirm.setOnClickListener {
            // The callback runs before the dialog is dismissed and receives selectedPath, which is
            // "/" if the user made no choice.
            onConfirm(selectedPath)
            dialog.dismiss()
        }

        btnCancel.setOnClickListener {
            dialog.dismiss()
        }

        // 加载根目录
        loadDirectoryForDialog("/", directoryList, directoryAdapter, tvCurrentPath)

        // The root load is launched before show, but the list is filled only when the coroutine
        // finishes.
        dialog.show()
    }

    /**
     * 为目录选择器对话框加载目录内容
     */
    private fun loadDirectoryForDialog(
        path: String,
        directoryList: MutableList<DeviceFileItem>,
        adapter: FileManagerAdapter,
        tvCurrentPath: TextView
    ) {
        // 在协程中异步加载目录
        lifecycleScope.launch {
            // The coroutine runs on the main thread through lifecycleScope, moves only the service
            // call to Dispatchers.IO, and checks isAdded on both sides of that switch.
            try {
                // 检查 Fragment 是否仍然附着
                if (!isAdded) {
                    Logger.w(getFragmentTag(), "Fragment未附着，跳过加载目录")
                    return@launch
                }

                // The connection is made sure of before each dialog load; if that fails, a toast
                // is shown and the list stays as it was.
                val connected = ensureWiFiConnection()
                if (!connected) {
                    showToast(R.string.file_manager_wifi_connect_failed)
                    return@launch
                }

                // 在IO线程加载，结果在UI线程处理
                val result = withContext(Dispatchers.IO) {
                    // A missing service yields a null result, which falls to the failed-load toast
                    // below.
                    getBackgroundService()?.getFileList(path)
                }

                // 再次检查 Fragment 状态，确保在 UI 操作前 Fragment 仍然有效
                if (!isAdded) {
                    // The fragment can detach while the IO call runs, so no views or toasts are
                    // touched after that.
                    Logger.w(getFragmentTag(), "Fragment未附着，跳过更新UI")
                    return@launch
                }

                if (result?.isSuccess == true) {
                    // This local fileList shadows the fragment's field; only the dialog's
                    // directoryList is changed.
                    val fileList = result.getOrNull() ?: emptyList()
                    // 只显示目录，不显示文件
                    val directories = fileList.filter { it.isDirectory }
                    // Files are filtered out, so the dialog can only ever list and select
                    // directories.
                    directoryList.clear()
                    directoryList.addAll(directories)
                    adapter.notifyDataSetChanged()
                    // The path label changes only after a successful load, even though
                    // currentDialogPath was already changed by the caller.
                    tvCurrentPath.text = path
                } else {
                    showToast(R.string.file_manager_error_load_dir_failed)
                }
            } catch (e: Exception) {
                Logger.e(getFragmentTag(), "", e)
                if (isAdded) {
                    // The exception message is passed as a format argument, with an empty-string
                    // resource used when the message is null.
                    showToast(R.string.file_manager_error_load_dir_exception, e.message ?: getString(R.string.empty_string))
                }
            }
        }
    }

    /**
     * The destination is the target directory plus the item's name. For example, target "/dst"
     * with directory "x" gives "/dst/x/", and target "/" with file "y" gives "/y". Directories
     * always get a trailing slash.
     */
    private fun performMove(fileItem: DeviceFileItem, targetPath: String) {
        // 构建目标路径：targetPath + "/" + fileItem.name
        val newPath = if (targetPath.endsWith("/")) {
            targetPath + fileItem.name
        } else {
            "$targetPath/${fileItem.name}"
        }

        // 如果原项目是目录，确保新路径也以 "/" 结尾
        val finalPath = if (fileItem.isDirectory && !newPath.endsWith("/")) {
            // Only directory paths get the slash; file destinations never end with one.
            newPath + "/"
        } else {
            newPath
        }

        // Task IDs carry an operation prefix and the current millisecond.
        val taskId = "file_move_${System.currentTimeMillis()}"
        val itemType = if (fileItem.isDirectory) getString(R.string.file_manager_type_directory) else getString(R.string.file_manager_type_file)

        val ctx = requireContext()
        val progressManager = GlobalProgressManager.getInstance(requireContext())
        val taskQueueManager = TaskQueueManager.getInstance(requireContext())

        // 提交Task到队列执行移动操作
        taskQueueManager.submitTask(
            taskId,
            GlobalProgressManager.TaskType.FILE_MANAGEMENT,
            getString(R.string.file_manager_move_title, itemType, fileItem.name),
            TaskPriority.NORMAL
        ) { taskId ->
            Logger.d(getFragmentTag(), "========== Task执行：移动文件 ==========")
            Logger.d(getFragmentTag(), "${fileItem.path}")
            Logger.d(getFragmentTag(), "$finalPath")

            // 启动移动进度显示
            progressManager.updateProgress(taskId, 10, ctx.getString(R.string.file_manager_progress_prepare_move, itemType))

            // The service receives both full paths, the item's current path and the computed
            // destination, rather than a directory and a name.
            val moveResult = getBackgroundService()?.moveDeviceFile(fileItem.path, finalPath)

            if (moveResult?.isSuccess == true) {
                Logger.d(getFragmentTag(), "${fileItem.name}")
                progressManager.updateProgress(taskId, 100, ctx.getString(R.string.file_manager_progress_move_complete))
                // After a move the current directory is reloaded, so an entry moved out of it
                // disappears from the list.
                lifecycleScope.launch {
                    loadDirectory(currentPath)
                }
                return@submitTask true // 返回成功
            } else {
                val errorMsg = moveResult?.exceptionOrNull()?.message
                Logger.e(getFragmentTag(), "$errorMsg")
                lifecycleScope.launch {
                    safeContext()?.let {
                        Toast.makeText(
                            it,
                            moveResult?.exceptionOrNull()?.message ?: getString(R.string.file_manager_unknown_error),
                            Toast.LENGTH_SHORT
                        ).show()
                    }
                }
                return@submitTask false // 返回失败
            }
        }
    }

    /**
     * Directories stop here with an explanatory dialog and never reach executeCopy, so only files
     * are ever copied.
     */
    private fun performCopy(fileItem: DeviceFileItem, targetPath: String) {
        // 如果是目录，弹出提示框（暂不支持目录复制）
        if (fileItem.isDirectory) {
            androidx.appcompat.app.AlertDialog.Builder(requireContext())
                .setTitle(getString(R.string.file_manager_copy_dir_not_supported_title))
                .setMessage(getString(R.string.file_manager_copy_dir_not_supported))
                .setPositiveButton(getString(R.string.button_confirm), null)
                .show()
        } else {
            // 直接复制文件
            executeCopy(fileItem, targetPath)
        }
    }

    /**
     * 执行文件复制操作
     */
    private fun executeCopy(fileItem: DeviceFileItem, targetPath: String) {
        // Paths are built the same way as in performMove. For example, target "/" with file
        // "a.txt" gives "/a.txt".
        val newPath = if (targetPath.endsWith("/")) {
            targetPath + fileItem.name
        } else {
            "$targetPath/${fileItem.name}"
        }

        val finalPath = if (fileItem.isDirectory && !newPath.endsWith("/")) {
            newPath + "/"
        } else {
            newPath
        }

        val taskId = "file_copy_${System.currentTimeMillis()}"
        val itemType = if (fileItem.isDirectory) getString(R.string.file_manager_type_directory) else getString(R.string.file_manager_type_file)

        val ctx = requireContext()
        val progressManager = GlobalProgressManager.getInstance(requireContext())
        val taskQueueManager = TaskQueueManager.getInstance(requireContext())

        // 提交Task到队列执行复制操作
        taskQueueManager.submitTask(
            taskId,
            GlobalProgressManager.TaskType.FILE_MANAGEMENT,
            getString(R.string.file_manager_copy_title, itemType, fileItem.name),
            TaskPriority.NORMAL
        ) { taskId ->
            Logger.d(getFragmentTag(), "========== Task执行：复制文件 ==========")
            Logger.d(getFragmentTag(), "${fileItem.path}")
            Logger.d(getFragmentTag(), "$finalPath")

            // 启动复制进度显示
            if (fileItem.isDirectory) {
                progressManager.updateProgress(taskId, 10, ctx.getString(R.string.file_manager_progress_copying_directory))
            } else {
                progressManager.updateProgress(taskId, 10, ctx.getString(R.string.file_manager_progress_prepare_copy, itemType))
            }

            // A null result from a missing service falls to the failure toast, as in the other
            // operations.
            val copyResult = getBackgroundService()?.copyDeviceFile(fileItem.path, finalPath)

            if (copyResult?.isSuccess == true) {
                Logger.d(getFragmentTag(), "${fileItem.name}")
                progressManager.updateProgress(taskId, 100, ctx.getString(R.string.file_manager_progress_copy_complete))
                lifecycleScope.launch {
                    loadDirectory(currentPath)
                }
                return@submitTask true // 返回成功
            } else {
                val errorMsg = copyResult?.exceptionOrNull()?.message
                Logger.e(getFragmentTag(), "$errorMsg")
                lifecycleScope.launch {
                    safeContext()?.let {
                        Toast.makeText(
                            it,
                            copyResult?.exceptionOrNull()?.message ?: getString(R.string.file_manager_unknown_error),
                            Toast.LENGTH_SHORT
                        ).show()
                    }
                }
                return@submitTask false // 返回失败
            }
        }
    }

    /**
     * 确认删除文件或目录
     */
    private fun confirmDeleteFile(fileItem: DeviceFileItem) {
        // Deletion happens only from the dialog's positive button; dismissing the dialog or
        // pressing cancel leaves the item untouched.
        val itemType = if (fileItem.isDirectory) {
            getString(R.string.file_manager_type_directory)
        } else {
            getString(R.string.file_manager_type_file)
        }

        androidx.appcompat.app.AlertDialog.Builder(requireContext())
            .setTitle(getString(R.string.file_manager_delete_confirm_title))
            .setMessage(getString(R.string.file_manager_delete_confirm_message, itemType, fileItem.name))
            .setPositiveButton(getString(R.string.file_manager_button_delete)) { _, _ ->
                deleteFile(fileItem)
            }
            .setNegativeButton(getString(R.string.button_cancel), null)
            .show()
    }

    /**
     * 显示新建文件夹对话框。
     * 用户输入文件夹名称后，创建到当前浏览路径下。
     */
    private fun showCreateFolderDialog() {
        // 创建输入框
        val editText = EditText(requireContext())
        // The field starts empty with only a hint, unlike the rename dialog, which is prefilled.
        editText.hint = getString(R.string.file_manager_folder_name_hint)
        editText.inputType = android.text.InputType.TYPE_CLASS_TEXT

        // 设置输入框样式
        val padding = editText.resources.getDimensionPixelSize(R.dimen.spacing_xl)
        val paddingSmall = editText.resources.getDimensionPixelSize(R.dimen.spacing_m)
        editText.setPadding(padding, paddingSmall, padding, paddingSmall)

        androidx.appcompat.app.AlertDialog.Builder(requireContext())
            .setTitle(getString(R.string.file_manager_new_folder_title))
            .setView(editText)
            .setPositiveButton(getString(R.string.button_create)) { _, _ ->
                // 检查 Fragment 状态
                if (!isAdded) {
                    // The button can be pressed after the fragment detaches; skipping here avoids
                    // toasts and context access in that case.
                    Logger.w(getFragmentTag(), "Fragment未附着，跳过创建文件夹")
                    return@setPositiveButton
                }

                val folderName = editText.text.toString().trim()
                if (folderName.isNotEmpty()) {
                    // 验证文件夹名称是否合法
                    if (folderName.contains("/")) {
                        // A slash would make the name a nested path, so it is rejected with a
                        // toast and no task is created.
                        showToast(R.string.file_manager_error_folder_name_slash)
                        return@setPositiveButton
                    }
                    createFolder(folderName)
                } else {
                    showToast(R.string.file_manager_error_folder_name_empty)
                }
            }
            .setNegativeButton(getString(R.string.button_cancel), null)
            .show()
    }

    /**
     * 创建文件夹。
     *
     * 构建完整的文件夹路径（当前路径 + "/" + 文件夹名 + "/"），
     * 通过任务队列系统提交新建文件夹命令到设备中执行。
     * 创建成功后自动刷新目录列表。
     *
     * @param folderName 要创建的文件夹名称
     */
    private fun createFolder(folderName: String) {
        // The folder path always ends in a slash. For example, currentPath "/" with name "new"
        // gives "/new/", and "/docs" gives "/docs/new/". The folder is created in whatever
        // directory is current when the dialog is confirmed.
        Logger.d(getFragmentTag(), "开始创建文件夹: $folderName")

        // 构建完整的文件夹路径：当前路径 + "/" + 文件夹名 + "/"
        val newFolderPath = if (currentPath.endsWith("/")) {
            "$currentPath$folderName/"
        } else {
            "$currentPath/$folderName/"
        }

        val taskId = "folder_create_${System.currentTimeMillis()}"

        val ctx = requireContext()
        val progressManager = GlobalProgressManager.getInstance(requireContext())
        // The fallback message is resolved before the task runs, so the failure branch does not
        // need the fragment's resources.
        val unknownErrorMessage = getStringSafe(R.string.file_manager_unknown_error)
            ?: getString(R.string.file_manager_unknown_error)
        val taskQueueManager = TaskQueueManager.getInstance(requireContext())

        // 提交Task到队列执行新建文件夹操作
        taskQueueManager.submitTask(
            taskId,
            GlobalProgressManager.TaskType.FILE_MANAGEMENT,
            getString(R.string.file_manager_new_folder_title_with_name, folderName),
            TaskPriority.NORMAL
        ) { taskId ->
            Logger.d(getFragmentTag(), "========== Task执行：新建文件夹 ==========")
            Logger.d(getFragmentTag(), "$folderName")
            Logger.d(getFragmentTag(), "$newFolderPath")

            // 启动新建文件夹进度显示
            progressManager.updateProgress(taskId, 10, ctx.getString(R.string.file_manager_progress_prepare_create_folder))

            // 调用服务的新建文件夹方法
            val createResult = getBackgroundService()?.createDeviceDirectory(newFolderPath)

            if (createResult?.isSuccess == true) {
                Logger.d(getFragmentTag(), "✅ 文件夹创建成功: $folderName")
                progressManager.updateProgress(taskId, 100, ctx.getString(R.string.file_manager_progress_create_complete))

                // 在UI线程中刷新目录列表
                lifecycleScope.launch {
                    loadDirectory(currentPath)
                }

                return@submitTask true // 返回成功
            } else {
                val errorMsg = createResult?.exceptionOrNull()?.message
                // The same message is used for both the log line and the toast.
                val dialogErrorMessage = errorMsg ?: unknownErrorMessage
                Logger.e(getFragmentTag(), "$dialogErrorMessage")

                lifecycleScope.launch {
                    safeContext()?.let {
                        Toast.makeText(it, dialogErrorMessage, Toast.LENGTH_SHORT).show()
                    }
                }

                return@submitTask false // 返回失败
            }
        }
    }

    /**
     * 获取更友好的文件路径显示
     * 将技术路径转换为用户更容易理解的路径
     *
     * @param fullPath 完整文件路径
     * @return 友好显示的路径
     */
    private fun getFriendlyPath(fullPath: String): String {
        // Turns an absolute path into a label shown to the user. For example, "<public
        // Downloads>/XtPlusHPaper/a.txt" becomes "Download/XtPlusHPaper/a.txt". Any path that
        // matches none of the branches, or any exception, gives "Download/XtPlusHPaper/" plus the
        // file name.
        return try {
            // 标准公共下载目录路径
            val publicDownloadPath = android.os.Environment.getExternalStoragePublicDirectory(
                android.os.Environment.DIRECTORY_DOWNLOADS
            ).absolutePath

            // 公共下载目录下的XtPlusHPaper路径
            val xtPublicPath = File(publicDownloadPath, "XtPlusHPaper").absolutePath

            when {
                // 公共目录路径（Download/XtPlusHPaper）
                fullPath.startsWith(xtPublicPath) -> {
                    // The public prefix is cut off and leading slashes are trimmed, so the folder
                    // itself maps to "Download/XtPlusHPaper".
                    val relativePath = fullPath.substring(xtPublicPath.length).trimStart('/')
                    if (relativePath.isNotEmpty()) {
                        "Download/XtPlusHPaper/$relativePath"
                    } else {
                        "Download/XtPlusHPaper"
                    }
                }

                // 包含 XtPlusHPaper 目录的路径
                fullPath.contains("XtPlusHPaper") -> {
                    // Matching is case-sensitive. For example, "/x/XtPlusHPaper/b.txt" gives
                    // "XtPlusHPaper/b.txt", which has no "Download" after it and so becomes
                    // "Download/XtPlusHPaper/b.txt".
                    val startIndex = fullPath.indexOf("XtPlusHPaper")
                    if (startIndex >= 0) {
                        val subPath = fullPath.substring(startIndex)
                        // Only the part after "XtPlusHPaper" is searched for "Download", so any
                        // "Download" earlier in the path is ignored.
                        if (subPath.contains("Download")) {
                            // 已经包含 Download 目录
                            subPath.substring(subPath.indexOf("Download"))
                        } else {
                            // 添加 Download 目录
                            "Download/$subPath"
                        }
                    } else {
                        "Download/XtPlusHPaper/${File(fullPath).name}"
                    }
                }

                // 包含 Download 目录的路径
                fullPath.contains("Download") -> {
                    // Everything from the first "Download" onwards is kept. For example,
                    // "/sd/Download/c.bin" gives "Download/c.bin".
                    val startIndex = fullPath.indexOf("Download")
                    if (startIndex >= 0) {
                        fullPath.substring(startIndex)
                    } else {
                        "Download/XtPlusHPaper/${File(fullPath).name}"
                    }
                }

                // 其他路径，显示文件名
                else -> {
                    "Download/XtPlusHPaper/${File(fullPath).name}"
                }
            }
        } catch (e: Exception) {
            // 出错时显示文件名
            "Download/XtPlusHPaper/${File(fullPath).name}"
        }
    }

    /**
     * 保存下载的文件到Android公共Download目录
     * 使用MediaStore API确保文件对用户可见
     *
     * @param fileName 文件名
     * @param fileData 文件数据
     * @return 保存的文件路径，失败返回null
     */
    private fun saveDownloadedFile(fileName: String, fileData: ByteArray): String? {
        // 首先尝试公共目录
        try {
            // 获取ContentResolver
            val contentResolver = requireContext().contentResolver

            // 定义公共目录
            val collection = MediaStore.Downloads.EXTERNAL_CONTENT_URI
            // The file goes into an XtPlusHPaper subfolder of the public Downloads directory, with
            // a generic binary MIME type.
            val relativePath = Environment.DIRECTORY_DOWNLOADS + "/XtPlusHPaper/"

            // 准备内容值
            val contentValues = ContentValues().apply {
                // DISPLAY_NAME is the device file's name as given; MediaStore picks the final
                // stored name.
                put(MediaStore.Downloads.DISPLAY_NAME, fileName)
                put(MediaStore.Downloads.MIME_TYPE, "application/octet-stream")
                put(MediaStore.Downloads.RELATIVE_PATH, relativePath)
            }

            // 插入新项目
            val uri = contentResolver.insert(collection, contentValues)
                ?: throw IllegalStateException("无法在MediaStore中创建下载项")

            // 写入文件内容
            contentResolver.openOutputStream(uri)?.use { outputStream ->
                outputStream.write(fileData)
                // A null stream goes to the elvis branch and throws, which sends the save into the
                // app-specific fallback.
                outputStream.flush()
            } ?: throw IllegalStateException("无法打开MediaStore输出流")

            // 获取公共目录路径
            val publicDownloadDir = File(
                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
                "XtPlusHPaper"
            )
            // The returned path is built from the public Downloads folder and the file name, not
            // read back from the inserted MediaStore entry.
            val publicFile = File(publicDownloadDir, fileName)

            Logger.d(getFragmentTag(), "✅ 文件已通过MediaStore保存到 Download/XtPlusHPaper: ${publicFile}")
            // This path is what gets recorded in DownloadedFileManager and passed to
            // getFriendlyPath.
            return publicFile.absolutePath

        } catch (e: Exception) {
            // Any failure in the MediaStore steps, including a missing insert URI or stream, falls
            // back to a DeviceFiles folder under the app's external Documents directory.
            Logger.e(getFragmentTag(), "保存文件到公共Download目录异常，将尝试保存到应用专属目录", e)

            // 降级方案：保存到应用专属目录（不需要权限）
            try {
                val appPrivateDir = File(
                    requireContext().getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS),
                    "DeviceFiles"
                )
                // The folder is created on first use; mkdirs' result is not checked, and a failed
                // write below still reaches the inner catch.
                if (!appPrivateDir.exists()) {
                    appPrivateDir.mkdirs()
                }

                val privateFile = File(appPrivateDir, fileName)
                // An existing file with the same name is overwritten here, and use closes the
                // stream even if the write throws.
                FileOutputStream(privateFile).use { outputStream ->
                    outputStream.write(fileData)
                }

                Logger.w(getFragmentTag(), "⚠️ 保存到公共目录失败，已保存到应用专属目录: ${privateFile.absolutePath}")
                return privateFile.absolutePath

            } catch (e2: Exception) {
                Logger.e(getFragmentTag(), "保存到应用专属目录也失败", e2)
                // Null tells downloadFile that both save attempts failed, which leads to the
                // unknown-error toast.
                return null
            }
        }
    }
}
