/*
 * Browses a device's directory tree through the bound UnifiedBackgroundService and runs download,
 * delete, rename, move, copy and create-folder operations on its entries. onViewCreated builds the
 * views and shows a loading panel. onServiceConnected then loads "/" through loadDirectoryDirect,
 * and taps and back presses reload other paths the same way. The shared state is currentPath,
 * fileList (the list the adapter renders) and the isLoading guard. Each file operation shows one
 * cancelable progress dialog, stores its coroutine in fileOpJob, does the request on
 * Dispatchers.IO, handles the result on Main and dismisses the dialog in finally. Connection
 * errors are turned into a masked same-subnet hint when the device and the phone's WiFi are on
 * different /24 networks.
 */
package com.calnolia.xtplushpaper.fragment.my

import android.content.ContentValues
import android.content.Context
import android.net.wifi.WifiManager
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.text.InputType
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.calnolia.xtplushpaper.R
import com.calnolia.xtplushpaper.adapter.FileManagerAdapter
import com.calnolia.xtplushpaper.base.BaseAuthFragment
import com.calnolia.xtplushpaper.manager.DownloadedFileManager
import com.calnolia.xtplushpaper.model.DeviceFileItem
import com.calnolia.xtplushpaper.service.UnifiedBackgroundService
import com.calnolia.xtplushpaper.service.WiFiState
import com.calnolia.xtplushpaper.utils.Logger
import java.io.File
import java.io.FileOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 文件管理器Fragment V2：通过 UnifiedBackgroundService 浏览设备目录并执行文件操作
 */
class FileManagerFragmentV2 : BaseAuthFragment() {

    /**
     * Constants shared by newInstance and onViewCreated. EXTRA_LAN_DETECTED is written into the
     * arguments by newInstance and read back under the same key.
     */
    companion object {
        /** 入口判定结果：是否已发现本地域名 */
        private const val EXTRA_LAN_DETECTED = "extra_lan_detected"

        /** 系统格式文件扩展名：禁止删除、重命名、移动，仅可复制 */
        private val SYSTEM_FORMAT_EXTENSIONS = listOf("", "")

        /**
         * 需从文件列表隐藏的目录（仅按目录名过滤，忽略大小写）。
         */
        private const val HIDDEN_DIRECTORY_XTCACHE = "XTCache"

        /** 创建携带局域网判定结果的 Fragment 实例 */
        fun newInstance(lanDetected: Boolean): FileManagerFragmentV2 {
            // The flag travels in the arguments Bundle rather than a constructor parameter, so
            // Android can restore it when it recreates the fragment.
            return FileManagerFragmentV2().apply {
                arguments = Bundle().apply { putBoolean(EXTRA_LAN_DETECTED, lanDetected) }
            }
        }
    }

    /**
     * getString is only the fallback for when getStringSafe yields null; Fragment.getString throws
     * if the fragment is not attached to a context.
     */
    override fun getFeatureName(): String = getStringSafe(R.string.file_manager_feature_name) ?: getString(R.string.file_manager_feature_name)
    
    /**
     * The lateinit view fields are assigned in onViewCreated. Any method touching them, such as
     * loadDirectoryDirect via onServiceConnected, must run after that or it throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var adapter: FileManagerAdapter
    private lateinit var recyclerView: RecyclerView
    private lateinit var layoutLoading: View
    private lateinit var tvLoadingStatus: TextView
    /**
     * Created from the fragment's context in onViewCreated.
     */
    lateinit var downloadedFileManager: DownloadedFileManager
    /**
     * Device-side directory currently listed, starting at root. A load changes it only on success,
     * while handleBackPress sets it before loading. createFolder reads it to build the new folder
     * path.
     */
    var currentPath = "/"
    /**
     * The same list instance is handed to the adapter, so it is cleared and refilled in place and
     * followed by notifyDataSetChanged; replacing the reference would detach it from the adapter.
     */
    private val fileList = mutableListOf<DeviceFileItem>()
    /**
     * Guards loadDirectoryDirect against overlapping loads; set before the coroutine starts and
     * cleared in its finally block.
     */
    private var isLoading = false
    private var hasLoadedInitialData = false  // 🔥 标记是否已加载初始数据
    /**
     * Becomes true only on WiFiState.Connected; Disconnected, Error and Connecting all set it back
     * to false.
     */
    private var isWiFiStable = false  // 🔥 标记WiFi是否稳定
    private var lanDetectedAtEntry = false  // 🔥 入口判定：是否已发现本地域名（来自 Arguments）

    /**
     * Coroutine of the running file operation. cancelFileOpAndDismiss cancels it, and
     * dismissFileOpProgress drops the reference.
     */
    private var fileOpJob: Job? = null
    /**
     * At most one progress dialog exists at a time: showFileOpProgress returns early while this
     * one is showing.
     */
    private var fileOpProgressDialog: androidx.appcompat.app.AlertDialog? = null

    /** 解析 connect 错误，如 "failed to connect to /10.x.x.x from /192.168.x.x" */
    private fun parseFailedConnectIps(message: String?): Pair<String, String>? {
        if (message.isNullOrBlank() || !message.contains("failed to connect", ignoreCase = true)) return null
        // The slash before each address is optional. The lazy .*? binds the first "from" after the
        // target, and DOT_MATCHES_ALL lets that gap span line breaks.
        val regex = Regex(
            """failed to connect to /?(\d{1,3}\.\d{1,3}\.\d{1,3}\.\d{1,3}).*?from /?(\d{1,3}\.\d{1,3}\.\d{1,3}\.\d{1,3})""",
            setOf(RegexOption.IGNORE_CASE, RegexOption.DOT_MATCHES_ALL)
        )
        val match = regex.find(message) ?: return null
        val connectIp = match.groupValues.getOrNull(1) ?: return null
        val connectFrom = match.groupValues.getOrNull(2) ?: return null
        if (!isValidIp(connectIp) || !isValidIp(connectFrom)) return null
        return connectIp to connectFrom
    }

    private fun isValidIp(ip: String): Boolean {
        val parts = ip.split(".")
        if (parts.size != 4) return false
        // Every one of the four parts must parse as an integer in 0..255. "1.2.3" fails the size
        // check and "1.2.3.x" fails the parse.
        return parts.all { it.toIntOrNull()?.let { n -> n in 0..255 } == true }
    }

    /** IP 脱敏：保留中间两段，无法解析时返回 ***.***.***.*** */
    private fun maskIpForDisplay(ip: String): String {
        val parts = ip.split(".")
        return if (parts.size == 4) "*.${parts[1]}.${parts[2]}.*" else "***.***.***.***"
    }

    /** 判断两个 IP 是否在同一子网（默认 /24） */
    private fun isSameSubnet(ip1: String, ip2: String, prefixLen: Int = 24): Boolean {
        val ip1Int = ipToInt(ip1) ?: return false
        val ip2Int = ipToInt(ip2) ?: return false
        val mask = if (prefixLen >= 32) 0xFFFFFFFF.toInt() else (0xFFFFFFFF.toInt() shl (32 - prefixLen))
        return (ip1Int and mask) == (ip2Int and mask)
    }

    private fun ipToInt(ip: String): Int? {
        val rawParts = ip.split(".")
        if (rawParts.size != 4) return null
        // Invalid segments are dropped by mapNotNull, so the size check below catches them:
        // "1.2.x.4" leaves three parts and returns null.
        val parts = rawParts.mapNotNull { it.toIntOrNull()?.takeIf { n -> n in 0..255 } }.take(4)
        if (parts.size != 4) return null
        return (parts[0] shl 24) or (parts[1] shl 16) or (parts[2] shl 8) or parts[3]
    }

    /** 获取当前 WiFi IP（无法获取时返回 null） */
    private fun getCurrentWifiIp(context: Context): String? {
        // Uses the application context for the system service and returns null when WifiManager is
        // unavailable.
        val wifi = context.applicationContext.getSystemService(Context.WIFI_SERVICE) as? WifiManager ?: return null
        @Suppress("DEPRECATION")
        val wifiInfo = wifi.connectionInfo
        @Suppress("DEPRECATION")
        val ip = wifiInfo?.ipAddress ?: 0
        // An address of 0 means WiFi reports no IP, so the caller falls back to the "from" address
        // in the error.
        if (ip == 0) return null
        return "${ip and 0xff}.${(ip shr 8) and 0xff}.${(ip shr 16) and 0xff}.${(ip shr 24) and 0xff}"
    }

    /**
     * 将文件管理器连接错误格式化为用户友好提示。
     * 当目标 IP 与当前 WiFi 非同一子网时，返回脱敏的同网段说明；否则返回 null。
     */
    fun formatFileManagerConnectError(context: Context?, rawMessage: String?): String? {
        // Returns null when there is no context or message, or when the message does not parse.
        // Callers then choose their own fallback text.
        if (context == null || rawMessage.isNullOrBlank()) return null
        val (connectIp, connectFrom) = parseFailedConnectIps(rawMessage) ?: return null
        // When the phone's WiFi address cannot be read, the local address reported inside the
        // error itself is compared instead.
        val wifiIp = getCurrentWifiIp(context) ?: connectFrom
        // On the same subnet the network hint would not help, so null tells the caller to use its
        // generic text.
        if (isSameSubnet(connectIp, wifiIp)) return null
        return getString(
            R.string.file_manager_same_network_required,
            maskIpForDisplay(wifiIp),
            maskIpForDisplay(connectIp)
        )
    }

    /**
     * 连接错误的通用回退提示：根据原始错误内容选择文案，再交给 format 生成最终展示文案。
     * @param rawMessage 原始错误消息（可为 null）
     * @param format 格式化包装函数，接受回退文案，返回最终展示文案
     */
    fun fallbackMessageForConnectError(rawMessage: String?, format: (String) -> String): String {
        // A raw connect failure is replaced by the unknown-error text rather than shown verbatim.
        // Any other message passes through, with a null message mapped to the empty_string
        // resource before format wraps it.
        return if (rawMessage?.contains("failed to connect", ignoreCase = true) == true) {
            format(getString(R.string.file_manager_unknown_error))
        } else {
            format(rawMessage ?: getString(R.string.empty_string))
        }
    }
    
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Only inflates the layout; all view wiring happens in onViewCreated.
        return inflater.inflate(R.layout.fragment_file_manager, container, false)
    }
    
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        Logger.d(getFragmentTag(), "文件管理器V2初始化")

        // 入口判定结果：已发现本地域名时将直接拉取列表、不弹全局任务
        lanDetectedAtEntry = arguments?.getBoolean(EXTRA_LAN_DETECTED, false) ?: false
        if (lanDetectedAtEntry) {
            Logger.d(getFragmentTag(), "✅ 入口已发现本地域名，将直接拉取列表不弹全局任务")
        }

        // Without a context the method returns here, leaving the adapter and view fields
        // unassigned.
        val context = safeContext() ?: return

        downloadedFileManager = DownloadedFileManager(context)

        // 初始化加载状态视图
        layoutLoading = view.findViewById(R.id.layoutLoading)
        tvLoadingStatus = view.findViewById(R.id.tvLoadingStatus)

        // 初始化RecyclerView
        recyclerView = view.findViewById(R.id.recyclerViewFiles)
        // The directory list reuses fileList, so every load that rewrites fileList and notifies
        // the adapter updates this RecyclerView.
        recyclerView.layoutManager = LinearLayoutManager(context)

        // In the first callback a directory navigates and a file opens its details dialog. The
        // second callback always opens the operations menu.
        adapter = FileManagerAdapter(
            fileList,
            { fileItem ->
                if (fileItem.isDirectory) {
                    navigateToDirectory(fileItem.path)
                } else {
                    showFileDetails(fileItem)
                }
            },
            { fileItem ->
                showFileOptions(fileItem)
            }
        )
        recyclerView.adapter = adapter

        // 初始化工具栏
        setupToolbar(view)

        // 立即显示连接状态（不等待服务连接）
        val connectingText = getStringSafe(R.string.file_manager_connecting_wifi) ?: getString(R.string.file_manager_connecting_wifi)
        // The loading panel stays visible, hiding the list, until loadDirectoryDirect's finally
        // block calls hideFileListLoading.
        showFileListLoading(connectingText)

        // 设置返回键处理
        setupBackPressHandler()

        // 注意：不在这里加载数据，等待 onServiceConnected() 回调
        super.onViewCreated(view, savedInstanceState)
    }

    /**
     * 设置返回键处理
     */
    private fun setupBackPressHandler() {
        // The callback is always enabled, so the system back press is consumed here. It walks up
        // one directory and only pops the fragment at root.
        val callback = object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                handleBackPress()
            }
        }
        // Registered against viewLifecycleOwner, so it is removed when the view is destroyed and
        // cannot fire on a dead view.
        requireActivity().onBackPressedDispatcher.addCallback(viewLifecycleOwner, callback)
    }

    /**
     * 🔥 服务连接后立即加载根目录数据
     */
    override fun onServiceConnected(service: UnifiedBackgroundService) {
        super.onServiceConnected(service)
        Logger.d(getFragmentTag(), "服务已连接，主动加载文件列表... (lanDetectedAtEntry=$lanDetectedAtEntry)")
        // Every service connection restarts at root, whatever currentPath held before.
        loadDirectoryDirect("/")
    }

    /**
     * 重写WiFi状态变化回调（信息记录）
     */
    override fun onWiFiStateChanged(state: WiFiState) {
        super.onWiFiStateChanged(state)

        // Besides logging, each handled state only updates isWiFiStable; unhandled states leave it
        // unchanged.
        when (state) {
            is WiFiState.Connected -> {
                Logger.d(getFragmentTag(), "$isLoading")
                isWiFiStable = true
            }
            is WiFiState.Disconnected -> {
                Logger.d(getFragmentTag(), "${state.reason}")
                isWiFiStable = false  // 🔥 断开时重置稳定标志
            }
            is WiFiState.Error -> {
                Logger.e(getFragmentTag(), "${state.message}")
                isWiFiStable = false  // 🔥 错误时重置稳定标志
            }
            is WiFiState.Connecting -> {
                Logger.d(getFragmentTag(), "")
                isWiFiStable = false  // 🔥 连接中重置稳定标志
            }
            else -> {}
        }
    }
    
    /**
     * 设置工具栏
     */
    private fun setupToolbar(view: View) {
        // The toolbar back button shares handleBackPress with the system back key, so both behave
        // the same.
        val btnBack = view.findViewById<ImageButton>(R.id.btnBackToImport)
        val tvCurrentPath = view.findViewById<TextView>(R.id.tvCurrentPath)
        val btnCreateFolder = view.findViewById<ImageView>(R.id.btnCreateFolder)

        // 返回按钮：返回上级目录
        btnBack.setOnClickListener {
            handleBackPress()
        }

        // 新建文件夹按钮
        btnCreateFolder.setOnClickListener {
            showCreateFolderDialog()
        }

        // 设置当前路径显示
        tvCurrentPath.text = currentPath
    }

    /**
     * 处理返回键
     */
    private fun handleBackPress() {
        // At root the fragment is popped. Elsewhere currentPath and the label move to the parent
        // before the load starts, so they stay on the parent even if that load fails.
        if (currentPath == "/") {
            // 在根目录，返回Fragment
            safePopBackStack()
        } else {
            // 返回上级目录
            val parentPath = getParentPath(currentPath)
            currentPath = parentPath
            view?.findViewById<TextView>(R.id.tvCurrentPath)?.text = parentPath
            loadDirectory(parentPath)
        }
    }

    /**
     * 获取上级路径
     */
    private fun getParentPath(path: String): String {
        // Root has no parent and maps to itself.
        if (path == "/") return "/"

        val cleanPath = path.trimEnd(*charArrayOf())

        // 找到最后一个斜杠
        val lastSlashIndex = cleanPath.lastIndexOf('/')

        // Example: "/docs/reports" gives index 5 and returns "/docs". "/docs" gives index 0, which
        // falls to "/".
        return if (lastSlashIndex > 0) {
            cleanPath.substring(0, lastSlashIndex)
        } else {
            "/"
        }
    }

    /**
     * 是否为系统格式文件：浏览时禁止删除、重命名、移动，仅可复制
     */
    private fun isSystemFormatFile(item: DeviceFileItem): Boolean {
        // Directories are never system-format files, so they keep all operations.
        if (item.isDirectory) return false
        // A blank extension names no format: every name ends with "", which would hide every file.
        return SYSTEM_FORMAT_EXTENSIONS.any { it.isNotEmpty() && item.name.endsWith(it, ignoreCase = true) }
    }

    /**
     * 是否应从文件列表隐藏：
     * - 目录名为 `XTCache`（忽略大小写）；
     * - 系统格式文件。
     */
    private fun shouldHideInBrowse(item: DeviceFileItem): Boolean {
        // A directory is hidden only when named XTCache, in any letter case. A file is hidden when
        // it is a system-format file.
        if (item.isDirectory) return item.name.equals(HIDDEN_DIRECTORY_XTCACHE, ignoreCase = true)
        return isSystemFormatFile(item)
    }

    /**
     * 加载目录列表（用于导航）
     * 使用独立的文件列表加载状态显示，不阻塞整个Fragment
     */
    fun loadDirectory(path: String) {
        // Public entry point used by navigation and back handling; it shares loadDirectoryDirect's
        // isLoading guard.
        loadDirectoryDirect(path)
    }

    /**
     * 直接从设备加载目录列表（用于主动加载）
     */
    private fun loadDirectoryDirect(path: String) {
        // A request made while another load runs is dropped, not queued. A quick second tap
        // therefore has no effect.
        if (isLoading) return

        val backgroundService = this.backgroundService
        // Without a service the path label still moves to the requested path, but the list is
        // emptied and the loading panel hidden.
        if (backgroundService == null) {
            Logger.e(getFragmentTag(), "")
            currentPath = path
            view?.findViewById<TextView>(R.id.tvCurrentPath)?.text = path
            fileList.clear()
            adapter.notifyDataSetChanged()
            hideFileListLoading()
            return
        }

        isLoading = true

        val preparingText = getStringSafe(R.string.file_manager_loading_preparing) ?: getString(R.string.file_manager_loading_preparing)
        showFileListLoading(preparingText)

        // Resolved before launching, while the fragment is known to be attached.
        val unknownErrorStr = getStringSafe(R.string.file_manager_unknown_error) ?: getString(R.string.file_manager_unknown_error)
        lifecycleScope.launch {
            try {
                // The loader runs on the IO dispatcher and returns a nullable Result. A null
                // result is handled like a failure.
                val result = withContext(Dispatchers.IO) { DirectFileListLoader(this@FileManagerFragmentV2, path).load() }

                // The coroutine resumes after the IO work, by which time the fragment may be
                // detached, so the UI is only touched while isAdded.
                if (isAdded) {
                    if (result?.isSuccess == true) {
                        val files = result.getOrNull() ?: emptyList()
                        Logger.d(getFragmentTag(), "✅ 直接拉取成功 ${files.size}")

                        fileList.clear()
                        // Entries hidden in browse mode never reach the list, so they cannot be
                        // tapped or operated on.
                        fileList.addAll(files.filterNot { shouldHideInBrowse(it) })
                        adapter.notifyDataSetChanged()
                        // currentPath advances only here, after a successful listing.
                        currentPath = path
                        view?.findViewById<TextView>(R.id.tvCurrentPath)?.text = currentPath
                    } else {
                        val errorMessage = result?.exceptionOrNull()?.message ?: unknownErrorStr
                        Logger.e(getFragmentTag(), "$errorMessage")
                        // Message priority is the subnet hint first, then the generic load-failed
                        // text for other connect failures, then the raw error.
                        val friendlyMessage = formatFileManagerConnectError(safeContext(), errorMessage)
                            ?: if (errorMessage.contains("failed to connect", ignoreCase = true)) {
                                getString(R.string.file_manager_error_load_dir_failed)
                            } else {
                                errorMessage
                            }
                        showToast(friendlyMessage)

                        // On failure the list is emptied, and the label is reset to the unchanged
                        // currentPath.
                        fileList.clear()
                        adapter.notifyDataSetChanged()
                        view?.findViewById<TextView>(R.id.tvCurrentPath)?.text = currentPath
                    }
                }
            } catch (e: Exception) {
                // Thrown exceptions get the same message chain as failed Results, but the list is
                // left as it was.
                Logger.e(getFragmentTag(), "", e)
                if (isAdded) {
                    val errorMessage = e.message ?: unknownErrorStr
                    val friendlyMessage = formatFileManagerConnectError(safeContext(), errorMessage)
                        ?: if (errorMessage.contains("failed to connect", ignoreCase = true)) {
                            getString(R.string.file_manager_error_load_dir_failed)
                        } else {
                            errorMessage
                        }
                    showToast(friendlyMessage)
                }
            } finally {
                // Hiding the panel and releasing the isLoading guard happen together, and only
                // while the fragment is still added.
                if (isAdded) {
                    hideFileListLoading()
                    isLoading = false
                }
            }
        }
    }

    /**
     * 显示文件列表加载状态
     */
    private fun showFileListLoading(message: String) {
        // The loading panel and the list are mutually exclusive; one is VISIBLE and the other
        // GONE.
        layoutLoading.visibility = View.VISIBLE
        recyclerView.visibility = View.GONE
        tvLoadingStatus.text = message
    }

    /**
     * 隐藏文件列表加载状态
     */
    private fun hideFileListLoading() {
        layoutLoading.visibility = View.GONE
        recyclerView.visibility = View.VISIBLE
    }

    /**
     * 更新文件列表加载状态文本
     */
    private fun updateFileListLoadingStatus(message: String) {
        tvLoadingStatus.text = message
    }

    /**
     * 导航到指定目录
     */
    private fun navigateToDirectory(path: String) {
        Logger.d(getFragmentTag(), "$path")
        loadDirectory(path)
    }

    /**
     * 下载文件并保存到本地
     */
    private fun downloadFile(fileItem: DeviceFileItem) {
        val context = safeContext() ?: return

        // Only files can be downloaded; a directory gets a toast and no request.
        if (fileItem.isDirectory) {
            showToast(context.getString(R.string.file_manager_error_cannot_download_dir))
            return
        }

        showFileOpProgress(
            context.getString(R.string.file_manager_progress_download_start),
            cancelable = true,
            onCancel = { cancelFileOpAndDismiss() }
        )
        // The job is stored so the dialog's cancel button and back-dismiss can cancel it via
        // cancelFileOpAndDismiss.
        fileOpJob = lifecycleScope.launch {
            try {
                val downloadResult = withContext(Dispatchers.IO) { downloadDeviceFileResult(this@FileManagerFragmentV2, fileItem) }
                // Saving runs only when the download Result holds data. Otherwise savedPath stays
                // null and onDownloadResult receives the original Result to report.
                val savedPath = downloadResult?.getOrNull()?.let { data ->
                    withContext(Dispatchers.IO) { saveFileItemData(this@FileManagerFragmentV2, fileItem, data) }
                }
                withContext(Dispatchers.Main) { onDownloadResult(this@FileManagerFragmentV2, savedPath, fileItem, downloadResult, context) }
            } finally {
                // The dialog is dismissed in finally, so it closes on success and failure alike.
                withContext(Dispatchers.Main) { dismissFileOpProgress() }
            }
        }
    }

    /**
     * 删除文件
     */
    private fun deleteFile(fileItem: DeviceFileItem) {
        val context = safeContext() ?: return
        // System-format files are refused here too, as well as in the options menu.
        if (isSystemFormatFile(fileItem)) {
            showToast(getString(R.string.file_manager_system_format_no_operate))
            return
        }
        val typeName = context.getString(if (fileItem.isDirectory) R.string.file_manager_type_directory else R.string.file_manager_type_file)
        showFileOpProgress(
            context.getString(R.string.file_manager_progress_prepare_delete, typeName),
            cancelable = true,
            onCancel = { cancelFileOpAndDismiss() }
        )
        // The whole delete flow, including result handling, runs inside deleteFileInBackground.
        fileOpJob = lifecycleScope.launch { deleteFileInBackground(fileItem) }
    }

    /**
     * 显示文件详情
     */
    private fun showFileDetails(fileItem: DeviceFileItem) {
        if (fileItem.isDirectory) {
            // Directory details show name, type and path; the file branch adds the formatted size.
            val message = buildString {
                append(getString(R.string.file_manager_detail_dir_name, fileItem.name)).append('\n')
                append(getString(R.string.file_manager_detail_type_dir)).append('\n')
                append("${fileItem.path}").append('\n')
            }
            AlertDialog.Builder(requireContext())
                .setTitle(getString(R.string.file_manager_dir_details_title))
                .setMessage(message)
                .setPositiveButton(getString(R.string.button_confirm), null)
                .show()
        } else {
            val message = buildString {
                append(getString(R.string.file_manager_detail_file_name, fileItem.name)).append('\n')
                append(getString(R.string.file_manager_detail_type_file)).append('\n')
                append("${formatFileSize(fileItem.size)}").append('\n')
                append("${fileItem.path}").append('\n')
            }
            AlertDialog.Builder(requireContext())
                .setTitle(getString(R.string.file_manager_file_details_title))
                .setMessage(message)
                .setPositiveButton(getString(R.string.button_confirm), null)
                .show()
        }
    }

    /**
     * 格式化文件大小
     */
    private fun formatFileSize(size: Long): String {
        // Uses binary units: 1024 bytes per KB, 1024 KB per MB, 1024 MB per GB.
        val kb = 1024.0
        val mb = kb * 1024
        val gb = mb * 1024

        return when {
            size >= gb -> "".format(size / gb)
            size >= mb -> "".format(size / mb)
            size >= kb -> "".format(size / kb)
            else -> "$size"
        }
    }

    /** 文件操作进度弹窗（下载/删除等） */
    private fun showFileOpProgress(message: String, cancelable: Boolean = false, onCancel: (() -> Unit)? = null) {
        // If a progress dialog is already showing, the call returns without changing its message.
        if (fileOpProgressDialog != null && fileOpProgressDialog!!.isShowing) return
        if (!isAdded) return
        // Inflated with a null root because the AlertDialog supplies the parent when setView is
        // applied.
        val view = layoutInflater.inflate(R.layout.dialog_tongcard_progress, null)
        view.findViewById<TextView>(R.id.tvMessage).text = message
        val builder = AlertDialog.Builder(requireContext())
            .setView(view)
            .setCancelable(cancelable)
        // A cancel button is added only when the dialog is cancelable and has a cancel action.
        if (cancelable && onCancel != null) {
            builder.setNegativeButton(getString(R.string.button_cancel)) { _, _ -> onCancel.invoke() }
        }
        fileOpProgressDialog = builder.create().apply {
            setCanceledOnTouchOutside(false)
            // Back-key cancellation runs the same onCancel as the button, so both paths cancel the
            // job.
            if (cancelable && onCancel != null) setOnCancelListener { onCancel.invoke() }
            show()
        }
    }

    /**
     * 关闭文件操作进度弹窗
     */
    fun dismissFileOpProgress() {
        // Dismiss errors are swallowed so the references below are always cleared.
        try {
            fileOpProgressDialog?.dismiss()
        } catch (_: Exception) {}
        fileOpProgressDialog = null
        // Only drops the job reference; it does not cancel the job. Cancellation is done by
        // cancelFileOpAndDismiss.
        fileOpJob = null
    }

    /**
     * 取消当前文件操作并关闭弹窗
     */
    private fun cancelFileOpAndDismiss() {
        // Cancels first, then dismisses, so no result handler runs on a job the user abandoned.
        fileOpJob?.cancel()
        fileOpJob = null
        dismissFileOpProgress()
    }

    /**
     * 显示文件操作选项。系统格式文件仅显示「复制」，禁止删除/重命名/移动。
     */
    private fun showFileOptions(fileItem: DeviceFileItem) {
        val isSystemFormat = isSystemFormatFile(fileItem)
        if (isSystemFormat) {
            showToast(getString(R.string.file_manager_system_format_no_operate))
        }
        // options and actions are parallel arrays: the index the dialog passes as which selects
        // the action at the same position.
        val options = if (isSystemFormat) {
            arrayOf(getString(R.string.file_manager_option_copy))
        } else {
            arrayOf(
                getString(R.string.file_manager_option_rename),
                getString(R.string.file_manager_option_move),
                getString(R.string.file_manager_option_copy),
                getString(R.string.file_manager_option_delete)
            )
        }
        // System-format files get only the copy action, matching the single option label.
        val actions: Array<() -> Unit> = if (isSystemFormat) {
            arrayOf({ copyFile(fileItem) })
        } else {
            arrayOf(
                { renameFile(fileItem) },
                { moveFile(fileItem) },
                { copyFile(fileItem) },
                { confirmDeleteFile(fileItem) }
            )
        }
        AlertDialog.Builder(requireContext())
            .setTitle(getString(R.string.file_manager_file_operations_title))
            .setItems(options) { _, which -> actions[which]() }
            .show()
    }
    
    /**
     * 重命名文件
     */
    private fun renameFile(fileItem: DeviceFileItem) {
        // The field is prefilled with the current name so the user edits rather than retypes it.
        val input = EditText(requireContext())
        input.setText(fileItem.name)
        input.inputType = InputType.TYPE_CLASS_TEXT

        val padding = input.resources.getDimensionPixelSize(R.dimen.spacing_xl)
        val paddingSmall = input.resources.getDimensionPixelSize(R.dimen.spacing_m)
        input.setPadding(padding, paddingSmall, padding, paddingSmall)

        AlertDialog.Builder(requireContext())
            .setTitle(getString(R.string.file_manager_rename_title))
            .setView(input)
            .setPositiveButton(getString(R.string.button_confirm)) { _, _ ->
                val newName = input.text.toString().trim()
                // A blank name or an unchanged name closes the dialog without sending a request.
                if (newName.isNotEmpty() && newName != fileItem.name) {
                    performRename(fileItem, newName)
                }
            }
            .setNegativeButton(getString(R.string.button_cancel), null)
            .show()
    }

    /**
     * 执行重命名操作
     */
    private fun performRename(fileItem: DeviceFileItem, newName: String) {
        // The system-format check is repeated here, so no rename request goes out for such files.
        if (isSystemFormatFile(fileItem)) {
            showToast(getString(R.string.file_manager_system_format_no_operate))
            return
        }
        // 只替换路径中最后一次出现的文件名，避免误改上级目录
        val nameIndex = fileItem.path.lastIndexOf(fileItem.name)
        // Example: path "/docs/a.txt", name "a.txt", new name "b.txt" gives "/docs/b.txt". If the
        // name is not found in the path, the path is sent unchanged.
        val newPath = if (nameIndex >= 0) {
            fileItem.path.substring(0, nameIndex) + newName + fileItem.path.substring(nameIndex + fileItem.name.length)
        } else {
            fileItem.path
        }
        val typeName = getString(if (fileItem.isDirectory) R.string.file_manager_type_directory else R.string.file_manager_type_file)
        showFileOpProgress(
            getString(R.string.file_manager_progress_prepare_rename, typeName),
            cancelable = true,
            onCancel = { cancelFileOpAndDismiss() }
        )
        fileOpJob = lifecycleScope.launch {
            try {
                val result = withContext(Dispatchers.IO) { RenameRequest(this@FileManagerFragmentV2, fileItem, newPath).request() }
                withContext(Dispatchers.Main) { RenameResultHandler(this@FileManagerFragmentV2, result).handle() }
            } finally {
                withContext(Dispatchers.Main) { dismissFileOpProgress() }
            }
        }
    }

    /**
     * 移动文件
     */
    private fun moveFile(fileItem: DeviceFileItem) {
        // Moving a system-format file is refused before the directory picker opens.
        if (isSystemFormatFile(fileItem)) {
            showToast(getString(R.string.file_manager_system_format_no_operate))
            return
        }
        showTargetDirectorySelector(
            fileItem = fileItem,
            operation = getString(R.string.file_manager_option_move)
        ) { targetPath ->
            performMove(fileItem, targetPath)
        }
    }
    
    /**
     * 复制文件
     */
    private fun copyFile(fileItem: DeviceFileItem) {
        // Copy is the one operation allowed for system-format files, so no check is made.
        showTargetDirectorySelector(
            fileItem = fileItem,
            operation = getString(R.string.file_manager_option_copy)
        ) { targetPath ->
            performCopy(fileItem, targetPath)
        }
    }
    
    /**
     * 显示目标目录选择器对话框
     */
    private fun showTargetDirectorySelector(
        fileItem: DeviceFileItem,
        operation: String,
        onConfirm: (String) -> Unit
    ) {
        // 创建对话框布局
        val dialogView = LayoutInflater.from(requireContext())
            .inflate(R.layout.dialog_directory_selector, null)
        
        // The picker has its own list, adapter and path state, separate from the main browser's
        // fileList and currentPath.
        val recyclerView = dialogView.findViewById<RecyclerView>(R.id.recyclerViewDirectories)
        val tvCurrentPath = dialogView.findViewById<TextView>(R.id.tvCurrentPath)
        val btnBack = dialogView.findViewById<ImageButton>(R.id.btnBack)
        val btnConfirm = dialogView.findViewById<TextView>(R.id.btnConfirm)
        val btnCancel = dialogView.findViewById<TextView>(R.id.btnCancel)
        
        // 当前选择的路径，默认为根目录
        var currentSelectedPath = "/"
        // currentBrowsePath is the directory listed in the dialog; currentSelectedPath is what
        // confirm will use. Both start at root.
        var currentBrowsePath = "/"
        
        // 目录列表
        val directoryList = mutableListOf<DeviceFileItem>()
        
        // 先声明适配器变量，这样闭包可以引用
        var dirAdapter: FileManagerAdapter? = null
        
        // 创建目录适配器
        dirAdapter = FileManagerAdapter(
            directoryList,
            { dir ->
                // 点击文件夹，选中它并进入
                currentSelectedPath = dir.path
                // The first callback selects a directory and enters it; the second callback below
                // only selects it.
                currentBrowsePath = dir.path
                tvCurrentPath.text = dir.path
                
                // 加载子目录
                loadDirectoryForDialog(
                    path = dir.path,
                    directoryList = directoryList,
                    adapter = dirAdapter!!,
                    tvCurrentPath = tvCurrentPath
                )
            },
            { dir ->
                // 只选中不进入
                currentSelectedPath = dir.path
            }
        )
        
        recyclerView.layoutManager = LinearLayoutManager(requireContext())
        // The adapter is set before the first load, so the dialog's list is shown as soon as the
        // root listing arrives.
        recyclerView.adapter = dirAdapter!!
        
        // 返回按钮：返回上级目录
        btnBack.setOnClickListener {
            if (currentBrowsePath != "/") {
                // Example: "/a/b" becomes "/a", and "/a" becomes "" and then "/". Going back also
                // resets the selection to that parent.
                val parentPath = currentBrowsePath.substringBeforeLast("/").ifEmpty { "/" }
                currentBrowsePath = parentPath
                currentSelectedPath = parentPath
                
                loadDirectoryForDialog(
                    path = parentPath,
                    directoryList = directoryList,
                    adapter = dirAdapter!!,
                    tvCurrentPath = tvCurrentPath
                )
            }
        }
        
        // 创建对话框
        val dialogTitle = if (operation == getString(R.string.file_manager_option_move)) {
            getString(R.string.file_manager_move_to, fileItem.name)
        } else {
            getString(R.string.file_manager_copy_to, fileItem.name)
        }
        val dialog = AlertDialog.Builder(requireContext())
            .setTitle(dialogTitle)
            .setView(dialogView)
            .create()
        
        // 确认按钮
        btnConfirm.setOnClickListener {
            // Confirm without any tap uses the default selection "/".
            onConfirm(currentSelectedPath)
            dialog.dismiss()
        }
        
        // 取消按钮
        btnCancel.setOnClickListener {
            dialog.dismiss()
        }
        
        // 加载根目录
        loadDirectoryForDialog(
            path = "/",
            directoryList = directoryList,
            adapter = dirAdapter!!,
            tvCurrentPath = tvCurrentPath
        )
        
        // The root listing was started before show, so it may arrive before or after the dialog
        // appears.
        dialog.show()
    }
    
    /**
     * 为对话框加载目录
     */
    fun loadDirectoryForDialog(
        path: String,
        directoryList: MutableList<DeviceFileItem>,
        adapter: FileManagerAdapter,
        tvCurrentPath: TextView
    ) {
        // isAdded is checked both before and after the IO call, since the fragment can detach
        // while the coroutine is suspended.
        lifecycleScope.launch {
            try {
                // 检查Fragment状态
                if (!isAdded) {
                    Logger.w(getFragmentTag(), "Fragment未附着，跳过加载目录")
                    return@launch
                }
                
                val result = withContext(Dispatchers.IO) { DialogFileListLoader(this@FileManagerFragmentV2, path).load() }
                    
                // 再次检查Fragment状态（协程恢复后）
                if (!isAdded) {
                    Logger.w(getFragmentTag(), "Fragment未附着，跳过更新UI")
                    return@launch
                }
                
                if (result?.isSuccess == true) {
                    val files = result.getOrNull() ?: emptyList()
                    // 对话框只显示目录
                    val directories = files.filter { it.isDirectory && !shouldHideInBrowse(it) }
                    directoryList.clear()
                    directoryList.addAll(directories)
                    adapter.notifyDataSetChanged()
                    // The dialog's path label is written on success only; the tap handler already
                    // set it before this load.
                    tvCurrentPath.text = path
                } else {
                    val rawMessage = result?.exceptionOrNull()?.message
                    // A failed Result shows the subnet hint when it applies, otherwise the generic
                    // load-failed text.
                    val message = formatFileManagerConnectError(safeContext(), rawMessage)
                        ?: getString(R.string.file_manager_error_load_dir_failed)
                    showToast(message)
                }
            } catch (e: Exception) {
                Logger.e(getFragmentTag(), "", e)
                if (isAdded) {
                    // Exceptions get a longer chain: the subnet hint, then load-failed for connect
                    // errors, then the exception text inside the load-exception message.
                    val message = formatFileManagerConnectError(safeContext(), e.message)
                        ?: run {
                            val detail = e.message ?: getString(R.string.empty_string)
                            if (detail.contains("failed to connect", ignoreCase = true))
                                getString(R.string.file_manager_error_load_dir_failed)
                            else
                                getString(R.string.file_manager_error_load_dir_exception, detail)
                        }
                    showToast(message)
                }
            }
        }
    }
    
    /**
     * 执行移动操作
     */
    private fun performMove(fileItem: DeviceFileItem, targetPath: String) {
        // 确保 targetPath 以 / 开头且以 / 结尾（如果不是根目录）
        val normalizedTargetPath = when {
            // Blank or relative targets fall back to root, and others get a trailing slash. "/a"
            // becomes "/a/", so moving "/x/f.txt" gives "/a/f.txt".
            targetPath.isBlank() -> "/"
            !targetPath.startsWith("/") -> "/"
            targetPath == "/" -> "/"
            !targetPath.endsWith("/") -> "$targetPath/"
            else -> targetPath
        }
        
        // 构建新路径：正确拼接目标路径和文件名
        var newPath = "$normalizedTargetPath${fileItem.name}"
        
        // 如果是目录，确保路径以 / 结尾
        if (fileItem.isDirectory && !newPath.endsWith("/")) {
            // Directory paths are sent with a trailing slash. Moving directory "/x/d" to "/a"
            // gives old "/x/d/" and new "/a/d/".
            newPath = "$newPath/"
        }
        
        val oldPath = if (fileItem.isDirectory && !fileItem.path.endsWith("/")) {
            "${fileItem.path}/"
        } else {
            fileItem.path
        }
        // The parent is compared in the same slash-terminated form as the target. "/x/f.txt" gives
        // "/x/", and "/f.txt" gives "" and then "/".
        val parentPath = fileItem.path.trimEnd(*charArrayOf()).substringBeforeLast("/").let {
            if (it.isEmpty()) "/" else "$it/"
        }
        // Moving into the folder the item is already in is refused with a toast and no request.
        if (parentPath == normalizedTargetPath) {
            showToast(getString(R.string.file_manager_move_same_directory))
            return
        }
        val typeName = getString(if (fileItem.isDirectory) R.string.file_manager_type_directory else R.string.file_manager_type_file)
        showFileOpProgress(
            getString(R.string.file_manager_progress_prepare_move, typeName),
            cancelable = true,
            onCancel = { cancelFileOpAndDismiss() }
        )
        // The request runs on IO, and MoveResultHandler runs on Main, where it can touch the UI.
        fileOpJob = lifecycleScope.launch {
            try {
                val result = withContext(Dispatchers.IO) { MoveRequest(this@FileManagerFragmentV2, oldPath, newPath).request() }
                withContext(Dispatchers.Main) { MoveResultHandler(this@FileManagerFragmentV2, result).handle() }
            } finally {
                withContext(Dispatchers.Main) { dismissFileOpProgress() }
            }
        }
    }
    
    /**
     * 执行复制操作
     */
    private fun performCopy(fileItem: DeviceFileItem, targetPath: String) {
        // Delegates to executeCopy without any extra checks.
        executeCopy(fileItem, targetPath)
    }

    /**
     * 执行复制
     */
    private fun executeCopy(fileItem: DeviceFileItem, targetPath: String) {
        // Same target normalization as performMove. Unlike move, there is no same-directory check.
        val normalizedTargetPath = when {
            targetPath.isBlank() -> "/"
            !targetPath.startsWith("/") -> "/"
            targetPath == "/" -> "/"
            !targetPath.endsWith("/") -> "$targetPath/"
            else -> targetPath
        }
        var newPath = "$normalizedTargetPath${fileItem.name}"
        if (fileItem.isDirectory && !newPath.endsWith("/")) newPath = "$newPath/"
        val oldPath = if (fileItem.isDirectory && !fileItem.path.endsWith("/")) "${fileItem.path}/" else fileItem.path
        val typeName = getString(if (fileItem.isDirectory) R.string.file_manager_type_directory else R.string.file_manager_type_file)
        // Directory copies get their own progress text; files get the shared prepare text with the
        // type name.
        val progressMsg = if (fileItem.isDirectory) {
            getString(R.string.file_manager_progress_copying_directory)
        } else {
            getString(R.string.file_manager_progress_prepare_copy, typeName)
        }
        showFileOpProgress(progressMsg, cancelable = true, onCancel = { cancelFileOpAndDismiss() })
        fileOpJob = lifecycleScope.launch {
            try {
                val result = withContext(Dispatchers.IO) { copyDeviceFileResult(this@FileManagerFragmentV2, oldPath, newPath) }
                withContext(Dispatchers.Main) { onCopyResult(this@FileManagerFragmentV2, result) }
            } finally {
                withContext(Dispatchers.Main) { dismissFileOpProgress() }
            }
        }
    }

    /**
     * 确认删除文件
     */
    private fun confirmDeleteFile(fileItem: DeviceFileItem) {
        // Deletion only starts from the confirm button; deleteFile then checks the system-format
        // rule again.
        val typeName = getString(if (fileItem.isDirectory) R.string.file_manager_type_directory else R.string.file_manager_type_file)
        AlertDialog.Builder(requireContext())
            .setTitle(getString(R.string.file_manager_delete_confirm_title))
            .setMessage(getString(R.string.file_manager_delete_confirm_message, typeName, fileItem.name))
            .setPositiveButton(getString(R.string.file_manager_button_delete)) { _, _ -> deleteFile(fileItem) }
            .setNegativeButton(getString(R.string.button_cancel), null)
            .show()
    }
    
    /**
     * 显示新建文件夹对话框
     */
    private fun showCreateFolderDialog() {
        val input = EditText(requireContext())
        input.hint = getString(R.string.file_manager_folder_name_hint)
        input.inputType = InputType.TYPE_CLASS_TEXT
        
        // Same padding as the rename field, so the two input dialogs look alike.
        val padding = input.resources.getDimensionPixelSize(R.dimen.spacing_xl)
        val paddingSmall = input.resources.getDimensionPixelSize(R.dimen.spacing_m)
        input.setPadding(padding, paddingSmall, padding, paddingSmall)
        
        AlertDialog.Builder(requireContext())
            .setTitle(getString(R.string.file_manager_new_folder_title))
            .setView(input)
            .setPositiveButton(getString(R.string.button_create)) { _, _ ->
                if (!isAdded) {
                    Logger.w(getFragmentTag(), "Fragment未附着，跳过创建文件夹")
                    return@setPositiveButton
                }
                val folderName = input.text.toString().trim()
                // The name is trimmed first. An empty name and any name containing "/" are
                // rejected, since a slash would name a nested path.
                if (folderName.isNotEmpty()) {
                    // 验证文件夹名称（不能包含斜杠）
                    if (folderName.contains("/")) {
                        showToast(R.string.file_manager_error_folder_name_slash)
                    } else {
                        createFolder(folderName)
                    }
                } else {
                    showToast(R.string.file_manager_error_folder_name_empty)
                }
            }
            .setNegativeButton(getString(R.string.button_cancel), null)
            .show()
    }
    
    /**
     * 执行创建文件夹
     */
    private fun createFolder(folderName: String) {
        // Example: currentPath "/" with "new" gives "/new/"; "/docs" gives "/docs/new/". The
        // folder path always ends with a slash.
        Logger.d(getFragmentTag(), "开始创建文件夹: $folderName")
        // 构建完整路径：当前目录 + 文件夹名称
        // 确保路径以 / 结尾
        val folderPath = if (currentPath.endsWith("/")) {
            "$currentPath$folderName/"
        } else {
            "$currentPath/$folderName/"
        }
        val folderNameStr = getString(R.string.file_manager_progress_prepare_create_folder)
        // Cancel cancels the job through cancelFileOpAndDismiss, the same as the other operations.
        showFileOpProgress(folderNameStr, cancelable = true, onCancel = { cancelFileOpAndDismiss() })
        fileOpJob = lifecycleScope.launch {
            try {
                // createDeviceFolder runs on IO and handleCreateFolderResult runs on Main, with
                // the dialog dismissed in finally either way.
                val result = withContext(Dispatchers.IO) { createDeviceFolder(folderPath) }
                withContext(Dispatchers.Main) { handleCreateFolderResult(result) }
            } finally {
                withContext(Dispatchers.Main) { dismissFileOpProgress() }
            }
        }
    }
    
    /**
     * 将完整路径转换为友好显示路径
     * @param fullPath 完整文件路径
     * @return 友好路径，例如 "Download/XtPlusHPaper/文件夹名"
     */
    fun getFriendlyPath(fullPath: String): String {
        // Maps a local save path to a display path rooted at Download. Any exception falls back to
        // Download/XtPlusHPaper/ plus the file name.
        return try {
            val downloadDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
            val xtPlusHPaperDir = File(downloadDir, "XtPlusHPaper")
            
            // Example: "<Downloads>/XtPlusHPaper/a.bin" gives relative part "/a.bin", and the
            // result joins that remainder after "Download/XtPlusHPaper/".
            if (fullPath.startsWith(xtPlusHPaperDir.absolutePath)) {
                // 在公共 Download/XtPlusHPaper 目录中，显示为 Download/XtPlusHPaper/...
                val relativePath = fullPath.substring(xtPlusHPaperDir.absolutePath.length).trimStart(*charArrayOf())
                if (relativePath.isEmpty()) {
                    "Download/XtPlusHPaper"
                } else {
                    "Download/XtPlusHPaper/$relativePath"
                }
            } else if (fullPath.contains("XtPlusHPaper")) {
                // 路径中包含 XtPlusHPaper，提取并格式化
                val xtPlusHPaperIndex = fullPath.indexOf("XtPlusHPaper")
                if (xtPlusHPaperIndex >= 0) {
                    val fromXtPlusHPaper = fullPath.substring(xtPlusHPaperIndex)
                    // When the XtPlusHPaper segment is outside public Downloads, the text from
                    // that segment on is kept, prefixed with Download unless a later Download
                    // segment already appears.
                    if (fromXtPlusHPaper.contains("Download")) {
                        // 已经包含 Download，从 Download 开始截取
                        val downloadIndex = fromXtPlusHPaper.indexOf("Download")
                        fromXtPlusHPaper.substring(downloadIndex)
                    } else {
                        // 不包含 Download，添加前缀
                        "Download/$fromXtPlusHPaper"
                    }
                } else {
                    "Download/XtPlusHPaper/${File(fullPath).name}"
                }
            } else if (fullPath.contains("Download")) {
                // 路径中包含 Download，从 Download 开始截取
                val downloadIndex = fullPath.indexOf("Download")
                // Paths that only contain "Download" are cut from their first occurrence of that
                // word.
                if (downloadIndex >= 0) {
                    fullPath.substring(downloadIndex)
                } else {
                    "Download/XtPlusHPaper/${File(fullPath).name}"
                }
            } else {
                // 其他情况，尝试提取文件名
                "Download/XtPlusHPaper/${File(fullPath).name}"
            }
        } catch (e: Exception) {
            "Download/XtPlusHPaper/${File(fullPath).name}"
        }
    }
    
    /**
     * 保存下载的文件到公共Download目录
     * 
     * @param fileName 文件名
     * @param fileData 文件数据
     * @return 保存成功返回文件路径，保存失败返回null
     */
    fun saveDownloadedFile(fileName: String, fileData: ByteArray): String? {
        // 首先尝试使用 MediaStore API 保存到公共Download目录（用于其他应用读取）
        // 需要确保 Fragment 附着到 Activity
        try {
            // The MediaStore path is tried first; any exception falls through to the app-specific
            // directory below.
            val contextForMediaStore = requireContext()
            val contentResolver = contextForMediaStore.contentResolver
            
            // 使用MediaStore将文件保存到公共Download目录/XtPlusHPaper
            val contentValues = ContentValues().apply {
                // The generic octet-stream MIME type is used whatever the file's real type.
                put(MediaStore.MediaColumns.DISPLAY_NAME, fileName)
                put(MediaStore.MediaColumns.MIME_TYPE, "application/octet-stream")
                // 使用相对路径：Download/XtPlusHPaper/
                put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS + "/XtPlusHPaper/")
            }
            
            // A null insert or a null stream is turned into an exception, so both failures reach
            // the same fallback.
            val uri = contentResolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, contentValues)
                ?: throw IllegalStateException("无法在MediaStore中创建下载项")
            contentResolver.openOutputStream(uri)?.use { outputStream ->
                outputStream.write(fileData)
                outputStream.flush()
            } ?: throw IllegalStateException("无法打开MediaStore输出流")
            
            // 通过MediaStore保存成功，返回标准路径
            val downloadDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
            val savedFile = File(downloadDir, "XtPlusHPaper/$fileName")
            Logger.d(getFragmentTag(), "✅ 文件已通过MediaStore保存到 Download/XtPlusHPaper: $savedFile")
            return savedFile.absolutePath
        } catch (e: Exception) {
            Logger.e(getFragmentTag(), "保存文件到公共Download目录异常，将尝试保存到应用专属目录", e)
            // 如果MediaStore保存失败，fallback到应用专属目录（作为备用方案）
        }
        
        // Fallback：保存到应用专属目录
        return try {
            // The fallback writes to Documents/DeviceFiles under the app's external files
            // directory, creating it when missing.
            val contextForFallback = requireContext()
            val documentsDir = File(
                contextForFallback.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS),
                "DeviceFiles"
            )
            if (!documentsDir.exists()) {
                documentsDir.mkdirs()
            }
            val file = File(documentsDir, fileName)
            // FileOutputStream replaces any existing file with the same name.
            FileOutputStream(file).use { out ->
                out.write(fileData)
            }
            Logger.w(getFragmentTag(), "⚠️ 保存到公共目录失败，已保存到应用专属目录: ${file.absolutePath}")
            file.absolutePath
        } catch (e: Exception) {
            Logger.e(getFragmentTag(), "保存到应用专属目录也失败", e)
            // Null means both the MediaStore save and the app-directory save failed.
            null
        }
    }
}
