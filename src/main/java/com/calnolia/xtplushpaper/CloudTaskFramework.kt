/*
 * Takes a task type, source data and metadata, puts the work on the shared TaskQueueManager, and
 * later runs the processor registered for that type from the CloudTaskExecutor map. In cloud mode
 * the processor's result is posted through CloudTaskSubmitter, once per format when the result
 * lists formatUrls. In hotspot mode the result file is taken locally or downloaded and then pushed
 * through the UnifiedBackgroundService handed in by setBackgroundService. Progress and outcomes go
 * to GlobalProgressManager by task ID. A new instance holds only placeholder processors until
 * registerDefaultProcessors runs, and hotspot pushes fail while no background service is set.
 */
package com.calnolia.xtplushpaper

import android.content.Context
import android.provider.Settings
import com.calnolia.xtplushpaper.download.FileDownloader
import com.calnolia.xtplushpaper.manager.DeviceManager
import com.calnolia.xtplushpaper.service.UnifiedBackgroundService
import com.calnolia.xtplushpaper.utils.DevicePathManager
import com.calnolia.xtplushpaper.utils.Logger
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 云端任务框架（统一框架）
 * 
 * 统一入口：通过队列执行任务，使用对应的 Processor 处理，
 * 云端模式下提交到云端，热点模式下直接推送到设备。
 */
class CloudTaskFramework private constructor(
    private val appContext: Context
) {
    /**
     * Double-checked locking: the unlocked read serves the common case, and the second check
     * inside synchronized stops two threads that both saw null from building two frameworks.
     */
    companion object {
        private const val TAG = "CloudTaskFramework"
        
        /**
         * Volatile so that a thread reading instance outside the lock sees the object another
         * thread assigned inside it.
         */
        @Volatile
        private var instance: CloudTaskFramework? = null
        
        /**
         * Only the first caller's context is used; its application context is kept for the life of
         * the process, and later calls get the same instance whatever context they pass.
         */
        fun getInstance(context: Context): CloudTaskFramework {
            return instance ?: synchronized(this) {
                instance ?: CloudTaskFramework(context.applicationContext).also {
                    instance = it
                }
            }
        }
    }
    
    /**
     * BackgroundService 引用
     * 
     * 用于在热点模式下直接调用 BackgroundService 的推送逻辑
     */
    @Volatile
    private var backgroundService: UnifiedBackgroundService? = null
    
    /**
     * 设置 BackgroundService 引用
     * 
     * @param service BackgroundService 实例（null 表示清除引用）
     */
    fun setBackgroundService(service: UnifiedBackgroundService?) {
        // May be written from any thread; pushDirectlyInHotspot copies the field into a local
        // once, so clearing it mid-push does not change the service that push is already using.
        this.backgroundService = service
        Logger.d(TAG, "CloudTaskFramework backgroundService ${if (service != null) "已设置" else "已清除"}")
    }
    
    // 框架内部组件
    private val executor = CloudTaskExecutor()
    /**
     * Built from the application context and used only by processCloudMode to post results.
     */
    private val submitter = CloudTaskSubmitter(appContext)
    /**
     * Shared tracker; the process methods below report start, progress and success or failure here
     * under the queued task ID.
     */
    private val progressManager = com.calnolia.xtplushpaper.manager.GlobalProgressManager.getInstance(appContext)
    /**
     * Shared queue: the execute methods only enqueue here, and the processing and pushing run
     * inside the lambdas handed to it.
     */
    private val taskQueueManager = com.calnolia.xtplushpaper.manager.TaskQueueManager.getInstance(appContext)
    
    /**
     * After construction only placeholder processors exist, so hasProcessor reports only those
     * types until registerDefaultProcessors is called.
     */
    init {
        registerPlaceholderProcessors()
    }
    
    /**
     * 注册默认 Processor（复杂任务 + 轻量任务 + 占位）
     */
    fun registerDefaultProcessors() {
        // Defaults are registered before placeholders; because the executor keeps one processor
        // per task type, a type registered by both calls keeps whichever registration came last.
        CloudTaskProcessorRegistry.registerDefaults(this, appContext)
        CloudTaskProcessorRegistry.registerPlaceholders(this, appContext)
    }
    
    /**
     * 注册 Processor（每个云端任务的子类）
     * 
     * @param processor 云端任务处理器
     */
    fun registerProcessor(processor: CloudTaskProcessor) {
        // A processor whose taskType is already present replaces the earlier one.
        executor.registerProcessor(processor)
    }
    
    /**
     * 检查指定任务类型是否已注册 Processor
     */
    fun hasProcessor(taskType: String): Boolean = executor.hasProcessor(taskType)
    
    /**
     * 注册占位 Processor
     */
    fun registerPlaceholderProcessors() {
        // Also called from init, so on a new instance this runs before any other registration.
        CloudTaskProcessorRegistry.registerPlaceholders(this, appContext)
    }
    
    /**
     * 执行云端任务（根据侧载模式自动选择执行方式）
     * 
     * ⚠️ **已废弃**：此方法根据侧载模式自动选择执行方式，建议外部调用明确使用
     * `executeCloudMode()` 或 `executeHotspotMode()`。
     *
     * @param taskType 任务类型
     * @param sourceData 源数据
     * @param metadata 任务元数据
     * @param autoPush 是否自动推送（仅云端模式有效）
     * @return 任务ID
     */
    @Deprecated(
        message = "建议明确调用 executeCloudMode() 或 executeHotspotMode()"
    )
    /**
     * autoPush is ignored when the hotspot branch is taken.
     */
    fun execute(
        taskType: String,
        sourceData: Any,
        metadata: Map<String, Any>,
        autoPush: Boolean
    ): String {
        // The mode is read once at call time; a later change of mode does not move a task already
        // queued to the other path.
        val isHotspotMode = com.calnolia.xtplushpaper.network.DeviceEndpointProvider.isHotspotMode(appContext)
        
        // 根据实际模式调用对应的方法
        return if (isHotspotMode) {
            executeHotspotMode(taskType, sourceData, metadata)
        } else {
            executeCloudMode(taskType, sourceData, metadata, autoPush)
        }
    }
    
    /**
     * 执行云端任务（云端模式）
     * 
     * 任务入队后，使用 Processor 处理，再通过 CloudTaskSubmitter 提交到云端。
     * 
     * @param taskType 任务类型（如 "todo", "book_store", "wallpaper_library" 等）
     * @param sourceData 源数据（文件路径、URL、待办ID等）
     * @param metadata 任务元数据
     * @param autoPush 是否自动推送到设备
     * @return 任务ID
     */
    fun executeCloudMode(
        taskType: String,
        sourceData: Any,
        metadata: Map<String, Any>,
        autoPush: Boolean
    ): String {
        val taskId = "cloud_task_${taskType}_${System.currentTimeMillis()}"
        
        // 构建任务标题
        val title = buildTaskTitle(taskType, metadata)
        
        // 队列执行任务时调用的处理逻辑
        val coreProcessor: suspend (String) -> Boolean = { queuedTaskId ->
            processCloudMode(queuedTaskId, taskType, sourceData, metadata, autoPush)
        }
        
        // Completes the task as successful with the cloud-submitted message and returns true in
        // every case. The queued metadata is the caller's map plus isCloudTask=true and
        // isHotspotMode=false, and since the right side of map plus wins, those two flags override
        // any caller values.
        val markSubmittedToCloud: suspend (String) -> Boolean = { submittedTaskId ->
            progressManager.completeTask(
                submittedTaskId,
                true,
                appContext.getString(R.string.task_queue_cloud_submitted)
            )
            true
        }
        
        // 提交任务到队列
        taskQueueManager.submitTask(
            taskId = taskId,
            taskType = resolveTaskType(taskType, metadata),
            title = title,
            priority = com.calnolia.xtplushpaper.manager.TaskPriority.NORMAL,
            metadata = metadata + mapOf("isCloudTask" to true, "isHotspotMode" to false),
            backendOperation = coreProcessor,
            operation = markSubmittedToCloud
        )
        
        Logger.i(TAG, "☁️ 云端模式任务已入队: $taskId, type=$taskType")
        return taskId
    }
    
    /**
     * 执行云端任务（热点本地推送模式）
     * 
     * 在侧载模式开启（连接 AP 热点）时使用。流程：
     * 1. 使用 Processor 处理文件
     * 2. 直接调用 BackgroundService 的推送逻辑推送到设备
     * 
     * @param taskType 任务类型（如 "todo", "book_store", "wallpaper_library" 等）
     * @param sourceData 源数据（文件路径、URL、待办ID等）
     * @param metadata 任务元数据
     * @return 任务ID
     */
    fun executeHotspotMode(
        taskType: String,
        sourceData: Any,
        metadata: Map<String, Any>
    ): String {
        // Same ID scheme as the cloud path but with a hotspot_task prefix, e.g.
        // hotspot_task_todo_123.
        val taskId = "hotspot_task_${taskType}_${System.currentTimeMillis()}"
        
        // 构建任务标题
        val title = buildTaskTitle(taskType, metadata)
        
        // 提交任务到队列
        val coreProcessor: suspend (String) -> Boolean = { queuedTaskId ->
            processHotspotMode(queuedTaskId, taskType, sourceData, metadata)
        }
        
        // Completes the task as successful with the generic completed message and returns true in
        // every case.
        val markCompleted: suspend (String) -> Boolean = { completedTaskId ->
            progressManager.completeTask(
                completedTaskId,
                true,
                appContext.getString(R.string.task_queue_completed)
            )
            true
        }
        
        // Flags are reversed from the cloud path (isCloudTask=false, isHotspotMode=true) and
        // override caller values of the same keys.
        taskQueueManager.submitTask(
            taskId = taskId,
            taskType = resolveTaskType(taskType, metadata),
            title = title,
            priority = com.calnolia.xtplushpaper.manager.TaskPriority.NORMAL,
            metadata = metadata + mapOf("isCloudTask" to false, "isHotspotMode" to true),
            backendOperation = coreProcessor,
            operation = markCompleted
        )
        
        Logger.i(TAG, "📶 热点模式任务已入队: $taskId, type=$taskType")
        return taskId
    }
    
    /**
     * 处理云端任务（云端模式）
     * 
     * 在 TaskQueue 中执行，使用 Processor 处理文件，然后提交到云端。
     */
    private suspend fun processCloudMode(
        currentTaskId: String,
        taskType: String,
        sourceData: Any,
        metadata: Map<String, Any>,
        autoPush: Boolean
    ): Boolean = withContext(Dispatchers.IO) {
        // 获取对应的 Processor
        val processor = executor.getProcessor(taskType)
        // With no processor for the type, the task is recorded as failed with an empty message and
        // nothing is submitted.
        if (processor == null) {
            Logger.e(TAG, "❌ 未找到 Processor: $taskType")
            progressManager.completeTask(currentTaskId, false, "")
            return@withContext false
        }
        
        // 使用 Processor 处理文件
        progressManager.updateProgress(currentTaskId, 0, "")
        // The processor sees the caller's metadata with isHotspotMode forced to false, and its
        // progress values are passed to the tracker unscaled, unlike the hotspot path.
        val result = processor.process(
            appContext,
            currentTaskId,
            sourceData,
            metadata + mapOf("isHotspotMode" to false)
        ) { progress, status ->
            progressManager.updateProgress(currentTaskId, progress, status)
        }
        
        // 处理 Processor 结果
        when (result) {
            is TaskResult.Success -> {
                // 若 Processor 已通过接口提交，跳过此处 submitTask
                if (result.metadata["already_submitted"] == true) {
                    // Matches only a Boolean true; a string "true" under already_submitted falls
                    // through to a normal submission.
                    Logger.d(TAG, "✅ 任务已通过接口提交，跳过 submitTask: $currentTaskId")
                    progressManager.markSubmittedToCloud(currentTaskId, appContext.getString(R.string.task_queue_cloud_submitted))
                    return@withContext true
                }
                
                // metadata 须含 deviceId
                val deviceId = (result.metadata["deviceId"] as? String)?.takeIf { it.isNotBlank() }
                    ?: resolveDeviceId()
                // From here on, request metadata is the processor's result.metadata, not the
                // metadata passed in; deviceId is filled in when it is absent, blank or not a
                // String, using the result's own non-blank deviceId or else resolveDeviceId().
                val metadata = result.metadata.toMutableMap().apply {
                    if (!containsKey("deviceId") || (get("deviceId") as? String).isNullOrBlank()) {
                        put("deviceId", deviceId)
                    }
                }
                
                // 检查是否有多个格式URL（需要提交多个任务）
                val formatUrls = result.metadata["formatUrls"] as? List<*>
                // Keeps only entries that are maps with non-blank format, url and filename
                // strings; e.g. [{format=epub, url=u1, filename=a.epub}, {format=pdf, url=}]
                // yields one triple, epub.
                val formatUrlList = formatUrls?.mapNotNull { item ->
                    val itemMap = item as? Map<*, *> ?: return@mapNotNull null
                    val format = itemMap["format"] as? String
                    val url = itemMap["url"] as? String
                    val filename = itemMap["filename"] as? String
                    if (!format.isNullOrBlank() && !url.isNullOrBlank() && !filename.isNullOrBlank()) {
                        Triple(format, url, filename)
                    } else {
                        null
                    }
                } ?: emptyList()
                
                // Any valid format entry switches to one submission per format; with none,
                // including a missing or non-list formatUrls, a single request uses
                // result.resultUrl.
                if (formatUrlList.isNotEmpty()) {
                    // 多个格式：为每个格式提交一个任务
                    var allSuccess = true
                    // A failed submission does not stop the loop, so later formats are still sent.
                    formatUrlList.forEach { (format, resultUrl, filename) ->
                        val formatMetadata = metadata.toMutableMap().apply {
                            put("format", format)
                            put("filename", filename)
                            put("formatUrls", formatUrls ?: emptyList<Any>())
                        }
                        
                        // 由 DevicePathManager 计算设备端保存路径
                        val formatSavePath = DevicePathManager.getDeviceSavePath(taskType, formatMetadata, filename)
                        
                        // Each format gets its own cloud task ID, e.g. cloud_task_todo_123 with
                        // format epub gives cloud_task_todo_123_epub, while progress stays on the
                        // queued ID.
                        val formatTaskId = "${currentTaskId}_${format}"
                        // Each request carries its own format URL and a save path computed per
                        // filename, while sourceUrl, deviceId and autoPush are shared by all
                        // formats.
                        val formatRequest = CloudTaskSubmitRequest(
                            taskId = formatTaskId,
                            taskType = taskType,
                            resultUrl = resultUrl,
                            sourceUrl = result.sourceUrl,
                            savePath = formatSavePath,
                            metadata = formatMetadata,
                            autoPush = autoPush,
                            deviceId = deviceId
                        )
                        // submitTask returns false on HTTP or API failure and on exceptions, so a
                        // false here covers every kind of submission error.
                        val formatSubmitResult = submitter.submitTask(formatRequest)
                        if (!formatSubmitResult) {
                            allSuccess = false
                            Logger.e(TAG, "❌ 提交多格式任务失败 format=$format, taskId=$currentTaskId")
                        }
                    }
                    
                    // One failed format marks the whole queued task as failed, even if other
                    // formats were accepted by the cloud.
                    if (allSuccess) {
                        progressManager.markSubmittedToCloud(currentTaskId, appContext.getString(R.string.task_queue_cloud_submitted))
                    } else {
                        progressManager.completeTask(currentTaskId, false, "")
                    }
                    return@withContext allSuccess
                } else {
                    // 单格式：提交一个任务
                    val request = CloudTaskSubmitRequest(
                        taskId = currentTaskId,
                        taskType = taskType,
                        resultUrl = result.resultUrl,
                        sourceUrl = result.sourceUrl,
                        savePath = result.savePath,
                        metadata = metadata,
                        autoPush = autoPush,
                        deviceId = deviceId
                    )
                    
                    // CloudTaskSubmitter 提交任务到云端
                    val submitResult = submitter.submitTask(request)
                    // The single-format path marks the task as submitted only when the cloud
                    // accepted the request.
                    if (submitResult) {
                        progressManager.markSubmittedToCloud(currentTaskId, appContext.getString(R.string.task_queue_cloud_submitted))
                    } else {
                        progressManager.completeTask(currentTaskId, false, "")
                    }
                    return@withContext submitResult
                }
            }
            
            is TaskResult.Failure -> {
                // The processor's failure message and exception are only logged; the tracker gets
                // an empty message.
                Logger.e(TAG, "❌ 任务处理失败: ${result.message}", result.exception)
                progressManager.completeTask(currentTaskId, false, "")
                return@withContext false
            }
        }
    }
    
    /**
     * 处理热点模式任务（热点本地推送模式）
     * 
     * 流程：
     * 1. 使用 Processor 处理文件
     * 2. 直接调用 BackgroundService 的推送逻辑推送到设备
     * 
     * @param currentTaskId 任务ID
     * @param taskType 任务类型
     * @param sourceData 源数据
     * @param metadata 任务元数据
     * @return 处理是否成功
     */
    private suspend fun processHotspotMode(
        currentTaskId: String,
        taskType: String,
        sourceData: Any,
        metadata: Map<String, Any>
    ): Boolean = withContext(Dispatchers.IO) {
        // 获取对应的 Processor
        val processor = executor.getProcessor(taskType)
        // Same handling as the cloud path: no processor means an immediate recorded failure.
        if (processor == null) {
            Logger.e(TAG, "❌ 未找到 Processor: $taskType")
            progressManager.completeTask(currentTaskId, false, "")
            return@withContext false
        }
        
        // 使用 Processor 处理文件
        progressManager.updateProgress(currentTaskId, 0, "")
        // The processor sees isHotspotMode forced to true, which lets it tell the two paths apart.
        val result = processor.process(
            appContext,
            currentTaskId,
            sourceData,
            metadata + mapOf("isHotspotMode" to true)
        ) { progress, status ->
            // 处理阶段最多占总进度的 50%
            val displayProgress = (progress * 0.5).toInt().coerceIn(0, 50)
            // Processing fills only the first half of the bar, e.g. processor 80 shows 40, 120 is
            // capped at 50 and a negative value shows 0.
            progressManager.updateProgress(currentTaskId, displayProgress, status)
        }
        
        // 处理 Processor 结果
        when (result) {
            is TaskResult.Success -> {
                // metadata 须含 deviceId
                val deviceId = (result.metadata["deviceId"] as? String)?.takeIf { it.isNotBlank() }
                    ?: resolveDeviceId()
                // Same deviceId rule as the cloud path; the merged map goes to
                // pushDirectlyInHotspot, which reads filename keys and localFilePath from it.
                val metadata = result.metadata.toMutableMap().apply {
                    if (!containsKey("deviceId") || (get("deviceId") as? String).isNullOrBlank()) {
                        put("deviceId", deviceId)
                    }
                }
                
                // 热点模式下，直接使用 BackgroundService 的推送逻辑
                return@withContext pushDirectlyInHotspot(
                    taskId = currentTaskId,
                    result = result,
                    metadata = metadata
                )
            }
            
            is TaskResult.Failure -> {
                Logger.e(TAG, "❌ 任务处理失败: ${result.message}", result.exception)
                progressManager.completeTask(currentTaskId, false, "")
                return@withContext false
            }
        }
    }
    
    /**
     * 热点模式的直接推送逻辑
     * 
     * 多格式时逐个下载并推送；单格式时优先使用本地文件，否则从 resultUrl 下载后推送。
     * 
     * @param taskId 任务ID
     * @param result 处理结果
     * @param metadata 元数据
     * @return 是否成功
     */
    private suspend fun pushDirectlyInHotspot(
        taskId: String,
        result: TaskResult.Success,
        metadata: Map<String, Any>
    ): Boolean = withContext(Dispatchers.IO) {
        // 检查 backgroundService 是否已设置
        val service = backgroundService
        // With no service set, the task is recorded as failed; the processor's output is left
        // unused.
        if (service == null) {
            Logger.e(TAG, "❌ backgroundService 未设置，无法在热点模式推送")
            progressManager.completeTask(taskId, false, "")
            return@withContext false
        }
        
        // 获取文件名
        val filename = (metadata["filename"] as? String) 
            ?: (metadata["fileName"] as? String)
            ?: result.savePath?.substringAfterLast('/')?.takeIf { it.isNotBlank() }
            ?: result.resultUrl.substringAfterLast('/').takeIf { it.isNotBlank() }
            ?: "task_$taskId.bin"
        
        // 检查是否有多个格式URL（需要分别下载和推送）
        val formatUrls = result.metadata["formatUrls"] as? List<*>
        // Keeps entries whose format, url and filename are all non-null strings; the filename
        // chosen above is used only by the single-file branch, since each format entry brings its
        // own.
        val formatUrlList = formatUrls?.mapNotNull { item ->
            val itemMap = item as Map<*, *>
            val format = itemMap["format"] as? String
            val url = itemMap["url"] as? String
            val filename = itemMap["filename"] as? String
            if (format != null && url != null && filename != null) {
                Triple(format, url, filename)
            } else {
                null
            }
        } ?: emptyList()
        
        // Each format is downloaded and pushed in turn on this coroutine, so the total time is the
        // sum of all formats.
        if (formatUrlList.isNotEmpty()) {
            // 多个格式：分别下载和推送每个格式
            Logger.d(TAG, "🔥 热点模式：检测到 ${formatUrlList.size} 个格式需要下载和推送: ${formatUrlList.map { it.first }}")
            // The two counters are only used to decide the overall result and for logging.
            var successCount = 0
            var failCount = 0
            
            formatUrlList.forEachIndexed { index, (format, url, filename) ->
                Logger.d(TAG, "🔥 处理格式 ${index + 1}/${formatUrlList.size}: $format")
                
                // 步骤1: 准备网络环境（确保绑定到移动网络）
                Logger.d(TAG, "📡 准备网络环境用于下载（绑定移动网络）")
                // Network preparation is repeated before every format's download.
                com.calnolia.xtplushpaper.network.NetworkManager.prepareNetworkForApiRequest()
                
                // 下载进度回调
                progressManager.updatePhaseProgress(
                    taskId,
                    com.calnolia.xtplushpaper.manager.GlobalProgressManager.TransferPhase.DOWNLOAD,
                    (index * 100 / formatUrlList.size).coerceIn(0, 99),
                    appContext.getString(R.string.task_transfer_phase_download) + " (${format})"
                )
            
                // 步骤2: 下载文件到本地
                val downloader = FileDownloader(appContext)
                // Overall download progress spreads each file over an equal share, e.g. 3 formats,
                // index 1, file at 50 gives (100+50)/3 = 50; the cap at 99 keeps the bar below 100
                // during downloads.
                val downloadResult = downloader.downloadFile(
                    url = url,
                    filename = filename,
                    onProgress = { progress ->
                        // 按格式数折算总下载进度
                        val downloadProgress = (index * 100 + progress) / formatUrlList.size
                        Logger.d(TAG, "📥 多格式下载进度: 格式=$format, 单文件=${progress}%, 总进度=${downloadProgress}% (taskId=$taskId)")
                        progressManager.updatePhaseProgress(
                            taskId,
                            com.calnolia.xtplushpaper.manager.GlobalProgressManager.TransferPhase.DOWNLOAD,
                            downloadProgress.coerceIn(0, 99),
                            appContext.getString(R.string.task_transfer_phase_download) + " (${format})"
                        )
                    }
                )
            
                when (downloadResult) {
                    is com.calnolia.xtplushpaper.download.DownloadResult.Success -> {
                        Logger.d(TAG, "✅ 格式 $format 下载成功，开始推送")
                        
                        // 步骤3: 推送本地文件到设备
                        val pushSuccess = service.pushFileToDevice(
                            filePath = downloadResult.filePath,
                            fileName = filename,
                            fileSource = com.calnolia.xtplushpaper.manager.UserSettingsManager.FileSource.FILE_IMPORT,
                            taskId = taskId,
                            onProgress = { }
                        )
                        
                        if (pushSuccess) {
                            successCount++
                            Logger.d(TAG, "✅ 格式 $format 推送成功")
                        } else {
                            failCount++
                            Logger.e(TAG, "❌ 格式 $format 推送失败")
                        }
                    }
                    is com.calnolia.xtplushpaper.download.DownloadResult.Error -> {
                        failCount++
                        Logger.e(TAG, "❌ 格式 $format 下载失败: ${downloadResult.message}")
                    }
                }
            }
            
            // Partial success counts as success, e.g. 1 pushed and 2 failed returns true; only all
            // failing returns false. This branch does not call completeTask itself.
            val allSuccess = successCount > 0
            Logger.d(TAG, "🔥 多格式推送完成: 成功=$successCount, 失败=$failCount, 总计=${formatUrlList.size}")
            allSuccess
        } else {
            // 单格式：优先使用 metadata 中已存在的本地文件，其次 file:// 路径，否则从 resultUrl 下载
            val originalPath = metadata["localFilePath"] as? String
            val localFilePath: String = if (originalPath != null && File(originalPath).exists()) {
                Logger.d(TAG, "🔥 使用本地文件（热点模式直接推送）: $originalPath")
                originalPath
            } else if (result.resultUrl.startsWith("file://")) {
                // resultUrl 是 file:// 格式，直接使用
                val path = result.resultUrl.removePrefix("file://")
                if (File(path).exists()) {
                    Logger.d(TAG, "🔥 使用file://本地文件: $path")
                    path
                } else {
                    Logger.e(TAG, "❌ 本地文件不存在: $path")
                    progressManager.completeTask(taskId, false, "")
                    return@withContext false
                }
            } else {
                // 文件是 URL，需要下载到本地
                Logger.d(TAG, "🔥 热点模式：从云端下载星曈格式文件: ${result.resultUrl}")
                
                // 步骤1: 准备网络环境（确保绑定到移动网络）
                Logger.d(TAG, "📡 准备网络环境用于下载（绑定移动网络）")
                // Runs before the download, as in the multi-format branch.
                com.calnolia.xtplushpaper.network.NetworkManager.prepareNetworkForApiRequest()
                
                // 下载进度回调
                progressManager.updatePhaseProgress(
                    taskId,
                    com.calnolia.xtplushpaper.manager.GlobalProgressManager.TransferPhase.DOWNLOAD,
                    0,
                    appContext.getString(R.string.task_transfer_phase_download)
                )
                
                // 步骤2: 下载文件到本地
                val downloader = FileDownloader(appContext)
                // Single-file download progress is clamped to 0 through 100, so unlike the
                // multi-format branch the bar can reach 100 here.
                val downloadResult = downloader.downloadFile(
                    url = result.resultUrl,
                    filename = filename,
                    onProgress = { progress ->
                        Logger.d(TAG, "📥 下载进度回调: $progress% (taskId=$taskId)")
                        progressManager.updatePhaseProgress(
                            taskId,
                            com.calnolia.xtplushpaper.manager.GlobalProgressManager.TransferPhase.DOWNLOAD,
                            progress.coerceIn(0, 100),
                            appContext.getString(R.string.task_transfer_phase_download)
                        )
                    }
                )
                
                // A download error records a failure and returns before any push is tried.
                when (downloadResult) {
                    is com.calnolia.xtplushpaper.download.DownloadResult.Success -> {
                        downloadResult.filePath
                    }
                    is com.calnolia.xtplushpaper.download.DownloadResult.Error -> {
                        Logger.e(TAG, "❌ 热点模式下载失败: ${downloadResult.message}")
                        progressManager.completeTask(taskId, false, "")
                        return@withContext false
                    }
                }
            }
            
            // 步骤3: 推送本地文件到设备
            val pushSuccess = service.pushFileToDevice(
                filePath = localFilePath,
                fileName = filename,
                fileSource = com.calnolia.xtplushpaper.manager.UserSettingsManager.FileSource.FILE_IMPORT,
                taskId = taskId,
                onProgress = { }
            )
            
            // 根据推送结果完成任务
            progressManager.completeTask(
                taskId,
                pushSuccess,
                if (pushSuccess) appContext.getString(R.string.task_queue_completed) else ""
            )
            
            // The task has already been completed with the push outcome above, so this Boolean
            // only reports that outcome.
            pushSuccess
        }
    }
    
    /**
     * 从元数据推断任务类型
     * 
     * @param taskType 任务类型字符串
     * @param metadata 任务元数据
     * @return 对应的 TaskType 枚举值，默认为 FILE_IMPORT
     */
    private fun resolveTaskType(
        taskType: String,
        metadata: Map<String, Any>
    ): com.calnolia.xtplushpaper.manager.GlobalProgressManager.TaskType {
        // An explicit String taskType in metadata must match an enum name exactly; otherwise the
        // type is uppercased with hyphens turned into underscores, e.g. hot-news becomes HOT_NEWS.
        // Only when valueOf throws does the alias table below apply, and it always works from the
        // taskType argument, even when the failing name came from metadata.
        val parsed = try {
            val explicitType = metadata["taskType"] as? String
            if (explicitType != null) {
                com.calnolia.xtplushpaper.manager.GlobalProgressManager.TaskType.valueOf(explicitType)
            } else {
                // taskType 字符串可能带连字符而非下划线，需先替换再 valueOf
                com.calnolia.xtplushpaper.manager.GlobalProgressManager.TaskType.valueOf(
                    taskType.uppercase().replace("-", "_")
                )
            }
        } catch (e: Exception) {
            // 处理类型名称差异（处理各种变体和命名不一致的情况）
            when (taskType.lowercase()) {
                "todo" -> com.calnolia.xtplushpaper.manager.GlobalProgressManager.TaskType.WORD_CARD_GENERATE
                "book_store" -> com.calnolia.xtplushpaper.manager.GlobalProgressManager.TaskType.URL_IMPORT
                "wallpaper_library", "wallpaper" -> com.calnolia.xtplushpaper.manager.GlobalProgressManager.TaskType.IMAGE_IMPORT
                "calendar" -> com.calnolia.xtplushpaper.manager.GlobalProgressManager.TaskType.CALENDAR_GENERATE
                "calendar_generate", "calendar-generate" -> com.calnolia.xtplushpaper.manager.GlobalProgressManager.TaskType.CALENDAR_GENERATE
                "hot_news", "hot-news" -> com.calnolia.xtplushpaper.manager.GlobalProgressManager.TaskType.HOT_NEWS_READ
                "file_import", "file-import", "txt", "bin", "pdf", "epub", "mobi" -> com.calnolia.xtplushpaper.manager.GlobalProgressManager.TaskType.FILE_IMPORT
                "image_import", "image-import" -> com.calnolia.xtplushpaper.manager.GlobalProgressManager.TaskType.IMAGE_IMPORT
                "clipboard", "clipboard_import", "clipboard-import" -> com.calnolia.xtplushpaper.manager.GlobalProgressManager.TaskType.CLIPBOARD_IMPORT
                "word_card", "word_card_generate", "word-card-generate" -> com.calnolia.xtplushpaper.manager.GlobalProgressManager.TaskType.WORD_CARD_GENERATE
                "audio_import", "audio-import" -> com.calnolia.xtplushpaper.manager.GlobalProgressManager.TaskType.AUDIO_IMPORT
                "text_to_image", "text-to-image" -> com.calnolia.xtplushpaper.manager.GlobalProgressManager.TaskType.TEXT_TO_IMAGE
                "url_import", "url-import", "url" -> com.calnolia.xtplushpaper.manager.GlobalProgressManager.TaskType.URL_IMPORT
                else -> {
                    // Unknown names never fail the task; they are logged and tracked as
                    // FILE_IMPORT.
                    Logger.w(TAG, "无法识别任务类型: $taskType，使用默认 FILE_IMPORT")
                    com.calnolia.xtplushpaper.manager.GlobalProgressManager.TaskType.FILE_IMPORT
                }
            }
        }
        // parsed always holds a value, either from valueOf or from the alias table.
        return parsed
    }
    
    /**
     * 构建任务标题
     * 
     * @param taskType 任务类型
     * @param metadata 任务元数据
     * @return 任务标题
     */
    private fun buildTaskTitle(taskType: String, metadata: Map<String, Any>): String {
        // Title preference is displayName, then fileName, then the raw task type; values that are
        // not Strings are skipped.
        val displayName = metadata["displayName"] as? String
        val fileName = metadata["fileName"] as? String
        return displayName ?: fileName ?: taskType
    }
    
    /**
     * 获取设备ID
     * 
     * @return 设备ID
     */
    private fun resolveDeviceId(): String {
        // Preference order is the device selected in DeviceManager, then the Android secure ID,
        // then unknown_device; a null secure ID and any exception both end in unknown_device.
        return try {
            // 优先使用 DeviceManager 中选中的设备ID
            val deviceManager = DeviceManager.getInstance(appContext)
            val deviceId = deviceManager.getCurrentDeviceId()
            if (!deviceId.isNullOrBlank()) {
                Logger.d(TAG, "使用选中的设备ID: $deviceId")
                deviceId
            } else {
                // 未选中设备时，降级使用 Android 系统ID
                val androidId = Settings.Secure.getString(appContext.contentResolver, Settings.Secure.ANDROID_ID) ?: "unknown_device"
                Logger.d(TAG, "未选中设备，使用Android ID: $androidId")
                androidId
            }
        } catch (e: Exception) {
            // The exception does not propagate, so callers always get a non-null ID.
            Logger.w(TAG, "获取设备ID失败，使用默认值: ${e.message}")
            "unknown_device"
        }
    }
}


/**
 * 批量注册处理器的扩展函数
 */
fun CloudTaskFramework.registerProcessors(processors: List<CloudTaskProcessor>) {
    // Registers in list order, so with two processors for the same type the later one in the list
    // is kept.
    processors.forEach { registerProcessor(it) }
}
