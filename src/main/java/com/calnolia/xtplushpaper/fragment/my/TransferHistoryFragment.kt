/*
 * Shows the user's cloud task history in a swipeable list and lets them push a task to the reader
 * or delete it. onViewCreated finds the views and builds CloudHistoryAdapter with push and delete
 * callbacks. It then calls loadCloudTasks, which fetches on the IO dispatcher and hands the result
 * to the adapter's DiffUtil-based submitList. onResume fetches again once more than 10 seconds
 * have passed since lastLoadTimestamp. Push paths need the service from backgroundService and
 * branch on CloudTaskHistoryManager.PushResult. A successful delete, a successful single push and
 * a finished batch push all end by reloading, so what is shown follows the cloud manager's list.
 */
package com.calnolia.xtplushpaper.fragment.my

import android.content.Context
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.calnolia.xtplushpaper.R
import com.calnolia.xtplushpaper.base.BaseAuthFragment
import com.calnolia.xtplushpaper.dialog.PushModeHelpDialog
import com.calnolia.xtplushpaper.manager.CloudTaskHistoryManager
import com.calnolia.xtplushpaper.manager.TaskQueueManager
import com.calnolia.xtplushpaper.network.DeviceEndpointProvider
import com.calnolia.xtplushpaper.service.UnifiedBackgroundService
import com.calnolia.xtplushpaper.utils.Logger
import com.yanzhenjie.recyclerview.SwipeMenuItem
import com.yanzhenjie.recyclerview.SwipeRecyclerView
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 传书记录页面
 * 从CloudTaskHistoryManager加载云端任务历史，支持推送操作
 */
class TransferHistoryFragment : BaseAuthFragment() {

    /**
     * Page title for the base auth fragment; falls back to the literal "History" when
     * getStringSafe returns null.
     */
    override fun getFeatureName(): String {
        return getStringSafe(R.string.transfer_history_title) ?: "History"
    }

    companion object {
        private const val TAG = "TransferHistoryFragment"
    }

    /**
     * Shared instance from getInstance, assigned in onViewCreated; as a lateinit, reading it
     * earlier throws UninitializedPropertyAccessException.
     */
    private lateinit var cloudHistoryManager: CloudTaskHistoryManager

    private lateinit var swipeRefresh: SwipeRefreshLayout
    private lateinit var emptyView: TextView
    private lateinit var recyclerView: SwipeRecyclerView
    private lateinit var lastFailedCard: View
    private lateinit var lastFailedReason: TextView // 保留字段但不使用
    private lateinit var btnPushAll: View
    private lateinit var historyCard: View
    private lateinit var adapter: CloudHistoryAdapter
    /**
     * Wall-clock millis of the last finished fetch, with 0 meaning none yet. It is set only when a
     * fetch completes, so a resume while the first fetch is still running sees a gap over 10 s and
     * starts another.
     */
    private var lastLoadTimestamp = 0L

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.fragment_transfer_history, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // 初始化云端管理器
        cloudHistoryManager = CloudTaskHistoryManager.getInstance(requireContext())

        // 返回按钮
        view.findViewById<View>(R.id.btnBack).setOnClickListener {
            requireActivity().onBackPressedDispatcher.onBackPressed()
        }

        swipeRefresh = view.findViewById(R.id.swipeRefreshHistory)
        emptyView = view.findViewById(R.id.tvTransferHistoryEmptyFull)
        recyclerView = view.findViewById(R.id.rvTransferHistoryFull)
        lastFailedCard = view.findViewById(R.id.cardLastFailed)
        lastFailedReason = view.findViewById(R.id.tvLastFailedReason)
        btnPushAll = view.findViewById(R.id.btnPushAll)
        historyCard = view.findViewById(R.id.cardHistory)

        // loadCloudTasks hides this card again after every load, so it stays hidden.
        lastFailedCard.visibility = View.GONE // 不再显示最近失败卡片

        // 一键推送按钮（显示帮助弹窗）
        btnPushAll.setOnClickListener {
            showPushModeHelpDialog()
        }

        // 设置适配器
        adapter = CloudHistoryAdapter(
            onPushClick = { item -> pushTask(item) },
            onDeleteClick = { item -> deleteTask(item) }
        )
        recyclerView.layoutManager = LinearLayoutManager(requireContext())
        
        // 设置左滑删除菜单
        setupSwipeMenu()
        
        // setupSwipeMenu is called before this assignment; SwipeRecyclerView builds its menu
        // support around the adapter when the adapter is set.
        recyclerView.adapter = adapter
        // 使用分隔符
        val dividerItemDecoration = DividerItemDecoration(requireContext(), (recyclerView.layoutManager as LinearLayoutManager).orientation)
        // If the drawable cannot be resolved, the decoration keeps its default divider.
        ContextCompat.getDrawable(requireContext(), R.drawable.divider_horizontal)?.let {
            dividerItemDecoration.setDrawable(it)
        }
        recyclerView.addItemDecoration(dividerItemDecoration)

        // Pull-to-refresh; loadCloudTasks turns the spinner off when its fetch finishes.
        swipeRefresh.setOnRefreshListener {
            loadCloudTasks()
        }

        // 首次加载
        loadCloudTasks()
        // History-card visibility depends on hotspot mode and is set here and again on every
        // resume.
        showModeHints()
        updateHistoryVisibilityByMode()
    }

    /**
     * Declares that this page needs a bound device; the override below gives the screen to open
     * for binding.
     */
    override fun requiresDevice(): Boolean = true

    override fun navigateToDeviceBinding() {
        // parentFragmentManager throws when the fragment is not attached, so a detached call
        // returns first.
        if (!isAdded) return
        val fragment = DeviceBindingFragment()
        // Replaces the whole container and adds a back-stack entry, so Back returns to this
        // history page.
        parentFragmentManager.beginTransaction()
            .replace(R.id.fragmentContainer, fragment)
            .addToBackStack("device_binding")
            .commit()
    }

    override fun onResume() {
        super.onResume()
        showModeHints()
        updateHistoryVisibilityByMode()
        // 如果超过10秒没有加载，重新拉取
        if (System.currentTimeMillis() - lastLoadTimestamp > 10000) {
            loadCloudTasks()
        }
    }

    /**
     * 从云端加载任务列表
     */
    private fun loadCloudTasks() {
        // Runs in the fragment's lifecycleScope, so the fetch is cancelled if the fragment is
        // destroyed before it finishes.
        lifecycleScope.launch {
            // Off the main thread: on the reader's hotspot the cloud client needs the mobile network
            val cloudTasks = withContext(Dispatchers.IO) { cloudHistoryManager.fetchTasks() }
            // withContext returns to the main dispatcher, so the adapter and views are updated on
            // the UI thread.
            adapter.submitList(cloudTasks)

            emptyView.visibility = if (cloudTasks.isEmpty()) View.VISIBLE else View.GONE
            lastFailedCard.visibility = View.GONE // 暂时隐藏最近失败卡片
            // Cleared after every load, whether it came from a swipe, a resume or an action below.
            swipeRefresh.isRefreshing = false
            lastLoadTimestamp = System.currentTimeMillis()
        }
    }

    private fun updateHistoryVisibilityByMode() {
        // Returns without change when the fragment has no context.
        val ctx = context ?: return
        // In hotspot mode the whole history card is hidden; in any other mode it is shown.
        historyCard.visibility = if (DeviceEndpointProvider.isHotspotMode(ctx)) View.GONE else View.VISIBLE
    }

    /**
     * 显示推送模式帮助弹窗
     */
    private fun showPushModeHelpDialog() {
        // Showing a dialog can throw, for example after the state has been saved; any exception is
        // logged rather than crashing the page.
        try {
            PushModeHelpDialog.newInstance().show(parentFragmentManager, "PushModeHelpDialog")
        } catch (e: Exception) {
            Logger.e(TAG, "显示推送模式帮助弹窗失败", e)
        }
    }

    /**
     * 删除任务
     */
    private fun deleteTask(item: CloudTaskHistoryManager.CloudTaskItem) {
        lifecycleScope.launch {
            // No dispatcher switch here, so the call runs on lifecycleScope's main dispatcher and
            // its thread handling is up to the manager.
            val succeeded = cloudHistoryManager.deleteTask(item.taskId)
            
            if (succeeded) {
                Logger.d(TAG, "✅ 任务删除成功: ${item.taskId}")
                showToast(getString(R.string.transfer_history_delete_success))
                
                // 更新适配器
                val currentList = adapter.getCurrentList().toMutableList()
                val index = currentList.indexOfFirst { it.taskId == item.taskId }
                if (index >= 0) {
                    currentList.removeAt(index)
                    adapter.submitList(currentList)
                    emptyView.visibility = if (currentList.isEmpty()) View.VISIBLE else View.GONE
                }
                
                // 重新加载列表
                loadCloudTasks()
            } else {
                Logger.e(TAG, "❌ 任务删除失败: ${item.taskId}")
                showToast(getString(R.string.transfer_history_delete_failed))
            }
        }
    }

    /**
     * 设置左滑删除菜单
     */
    private fun setupSwipeMenu() {
        // The creator adds one red delete item on the right of each row; its width is 72 dp in
        // pixels, for example 198 px at density 2.75.
        recyclerView.setSwipeMenuCreator { _, rightMenu, _ ->
            // 在右侧添加删除菜单
            val deleteItem = SwipeMenuItem(requireContext())
                .setBackground(ColorDrawable(ContextCompat.getColor(requireContext(), R.color.error_red)))
                .setText(getString(R.string.transfer_history_delete_action))
                .setTextColor(ContextCompat.getColor(requireContext(), R.color.white))
                .setTextSize(14)
                .setWidth(dpToPx(72, requireContext()))
                .setHeight(ViewGroup.LayoutParams.MATCH_PARENT)
            
            rightMenu.addMenuItem(deleteItem)
        }

        // 设置菜单项点击监听
        recyclerView.setOnItemMenuClickListener { menuBridge, position ->
            menuBridge.closeMenu()
            
            // The position can fall outside the list if it changed after the swipe; getItemAt then
            // returns null and the click is ignored.
            val item = adapter.getItemAt(position) ?: return@setOnItemMenuClickListener
            
            // 只处理右侧菜单（删除按钮）
            if (menuBridge.direction == SwipeRecyclerView.RIGHT_DIRECTION) {
                deleteTask(item)
            }
        }
    }

    /**
     * dp转px
     */
    private fun dpToPx(dp: Int, context: Context): Int {
        val density = context.resources.displayMetrics.density
        // toInt truncates: 72 dp at density 1.5 gives 108 px, and at 2.625 gives 189 px.
        return (dp * density).toInt()
    }

    /**
     * 一键推送：先下载所有可推送任务，然后连接设备并推送
     */
    private fun pushAllTasks() {
        // Read once so every step of the batch uses the same service instance; without it nothing
        // is fetched.
        val service = backgroundService
        if (service == null) {
            Logger.e(TAG, "❌ backgroundService未初始化，无法推送")
            return
        }

        lifecycleScope.launch {
            val tasks = withContext(Dispatchers.IO) { cloudHistoryManager.fetchTasks() }

            // 调试：记录每个任务的条件判断结果
            Logger.d(TAG, "🔍 获取到 ${tasks.size} 个任务，开始过滤可推送任务")
            // A task qualifies only when all four checks hold: status exactly "pending", pushable
            // true, and non-blank resultUrl and fileName. For example, a "processing" task with a
            // URL is excluded.
            val pushableTasks = tasks.filter { task ->
                val isPending = task.status == "pending"
                val isPushable = task.pushable
                val hasResultUrl = !task.resultUrl.isNullOrBlank()
                val hasFileName = !task.fileName.isNullOrBlank()
                
                Logger.d(TAG, "任务 ${task.taskId}:")
                Logger.d(TAG, "  - status=${task.status}")
                Logger.d(TAG, "  - pushable=${isPushable}")
                // Only the first 80 characters of the URL are logged.
                Logger.d(TAG, "  - resultUrl=${if (hasResultUrl) task.resultUrl?.take(80) else "null或空"}")
                Logger.d(TAG, "  - fileName=${if (hasFileName) task.fileName else "null或空"}")
                
                val canPush = isPending && isPushable && hasResultUrl && hasFileName
                if (!canPush) {
                    Logger.w(TAG, "  ❌ 任务 ${task.taskId} 不可推送:")
                    Logger.w(TAG, "     - isPending=${isPending} (需要=true)")
                    Logger.w(TAG, "     - isPushable=${isPushable} (需要=true)")
                    Logger.w(TAG, "     - hasResultUrl=${hasResultUrl} (需要=true)")
                    Logger.w(TAG, "     - hasFileName=${hasFileName} (需要=true)")
                } else {
                    Logger.d(TAG, "  ✅ 任务 ${task.taskId} 可推送")
                }
                canPush
            }

            Logger.d(TAG, "✅ 过滤完成，找到 ${pushableTasks.size} 个可推送任务")

            if (pushableTasks.isEmpty()) {
                Logger.w(TAG, "⚠️ 没有可推送的任务，总任务数=${tasks.size}")
                // 调试：显示所有任务的状态统计
                val statusCounts = tasks.groupingBy { it.status }.eachCount()
                val pushableCount = tasks.count { it.pushable }
                Logger.d(TAG, "  任务状态统计: $statusCounts, pushable=true的任务数=$pushableCount")
                showToast(getString(R.string.transfer_history_no_pushable_tasks))
                return@launch
            }

            // 开始推送
            showToast(getString(R.string.transfer_history_push_all_progress, 0, pushableTasks.size))

            // 先执行下载
            val downloadedTasks = cloudHistoryManager.downloadTasks(pushableTasks)
            
            // Only tasks that downloaded go on to the hotspot and push steps.
            Logger.d(TAG, "✅ 下载完成，可推送文件数=${downloadedTasks.size}")

            // If nothing downloaded, the user gets the same no-pushable-tasks message.
            if (downloadedTasks.isEmpty()) {
                showToast(getString(R.string.transfer_history_no_pushable_tasks))
                return@launch
            }

            // 弹出连接热点确认弹窗
            val deviceName = "E-Paper"
            // Pushing waits for explicit confirmation; Cancel closes the dialog and nothing is
            // pushed.
            AlertDialog.Builder(requireContext())
                .setTitle(getString(R.string.main_hotspot_status_title_disconnected, deviceName))
                .setMessage(getString(R.string.task_queue_waiting_user_connect_hotspot, deviceName))
                .setPositiveButton(getString(R.string.main_connect_hotspot_action, deviceName)) { d, _ ->
                    d.dismiss()
                    // 用户确认后，执行连接+接收流程
                    lifecycleScope.launch {
                        // The click listener is not a suspend function, so the suspend push runs
                        // in a new lifecycleScope coroutine.
                        connectAndPushDownloaded(downloadedTasks, service)
                    }
                }
                .setNegativeButton(android.R.string.cancel, null)
                .show()
        }
    }

    /**
     * 连接并推送已下载的任务
     */
    private suspend fun connectAndPushDownloaded(
        downloadedTasks: List<CloudTaskHistoryManager.DownloadedTask>,
        service: UnifiedBackgroundService
    ) {
        // An empty list returns before any connection attempt.
        if (downloadedTasks.isEmpty()) return
        
        // 确保E-Paper热点连接
        val taskQueueManager = TaskQueueManager.getInstance(requireContext())
        // The connection is checked once for the whole batch, keyed by the first task's id. On
        // failure the method returns with no push, no toast and no reload.
        if (!taskQueueManager.ensureEPaperConnection(downloadedTasks.first().item.taskId)) {
            return
        }
        
        // 依次执行接收流程
        var successCount = 0
        var waitingCount = 0
        var failedCount = 0
        
        // Tasks are pushed one at a time as single-element lists, so progress shows per file: 3
        // tasks show 1/3, 2/3 and 3/3.
        for ((index, task) in downloadedTasks.withIndex()) {
            showToast(getString(R.string.transfer_history_push_all_progress, index + 1, downloadedTasks.size))
            val results = cloudHistoryManager.pushDownloadedTasks(listOf(task), service)
            
            // An empty result list gives null, which is counted as a failure just like Failed.
            when (results.firstOrNull()) {
                is CloudTaskHistoryManager.PushResult.Success -> successCount++
                is CloudTaskHistoryManager.PushResult.WaitingForHotspot -> waitingCount++
                else -> failedCount++
            }
        }
        
        // 显示结果
        if (failedCount == 0 && waitingCount == 0) {
            // Message choice: 3 successes and 0 others gives the success text; 2 successes and 1
            // waiting gives the waiting text; any failure gives the failed text with all three
            // counts.
            showToast(getString(R.string.transfer_history_push_all_success, successCount))
        } else if (failedCount == 0 && waitingCount > 0) {
            showToast(getString(R.string.transfer_history_push_all_waiting, successCount, waitingCount))
        } else {
            showToast(getString(R.string.transfer_history_push_all_failed, getString(R.string.transfer_history_push_all_result_summary, successCount, waitingCount, failedCount)))
        }
        
        // 刷新任务列表
        loadCloudTasks()
    }

    /**
     * 推送单个任务 - 使用CloudTaskHistoryManager推送
     */
    private fun pushTask(item: CloudTaskHistoryManager.CloudTaskItem) {
        // Without the service the user sees a not-ready toast and no coroutine is started.
        val service = backgroundService
        if (service == null) {
            Logger.e(TAG, "❌ backgroundService未初始化，无法推送")
            showToast(R.string.main_push_service_not_ready)
            return
        }

        lifecycleScope.launch {
            // 显示准备推送提示
            showToast(R.string.task_queue_ready_to_push)
            
            // 使用CloudTaskHistoryManager推送任务
            val result = cloudHistoryManager.pushTask(item, service)
            
            when (result) {
                is CloudTaskHistoryManager.PushResult.Success -> {
                    // Only success reloads the list; waiting and failed results leave it as it is.
                    showToast(R.string.task_queue_completed)
                    // 刷新任务列表
                    loadCloudTasks()
                }
                is CloudTaskHistoryManager.PushResult.WaitingForHotspot -> {
                    showToast(R.string.task_queue_waiting_user_connect_hotspot, "E-Paper")
                }
                is CloudTaskHistoryManager.PushResult.Failed -> {
                    showToast(R.string.task_queue_backend_phase_failed)
                }
            }
        }
    }

    private fun showModeHints() {
    }

    /**
     * Cloud History Adapter - 使用CloudTaskItem类型
     */
    private class CloudHistoryAdapter(
        private val onPushClick: (CloudTaskHistoryManager.CloudTaskItem) -> Unit,
        private val onDeleteClick: (CloudTaskHistoryManager.CloudTaskItem) -> Unit
    ) : RecyclerView.Adapter<CloudHistoryAdapter.CloudHistoryViewHolder>() {

        /**
         * The adapter's own backing list, changed only by submitList, removeItemAt and
         * restoreItemAt; getCurrentList hands out copies.
         */
        private val items = mutableListOf<CloudTaskHistoryManager.CloudTaskItem>()

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CloudHistoryViewHolder {
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.item_transfer_history, parent, false)
            // The push callback is fixed when the holder is created, while the delete callback is
            // passed on each bind.
            return CloudHistoryViewHolder(view, onPushClick)
        }

        override fun onBindViewHolder(holder: CloudHistoryViewHolder, position: Int) {
            holder.bind(items[position], onDeleteClick)
        }

        override fun getItemCount(): Int = items.size

        fun submitList(newList: List<CloudTaskHistoryManager.CloudTaskItem>) {
            // The diff runs synchronously against the old items before they are replaced. Updates
            // are dispatched after the swap, so the new item count is in place when RecyclerView
            // asks for it.
            val diffResult = DiffUtil.calculateDiff(object : DiffUtil.Callback() {
                override fun getOldListSize() = items.size
                override fun getNewListSize() = newList.size
                override fun areItemsTheSame(oldPos: Int, newPos: Int): Boolean {
                    // Rows count as the same item when taskIds match; contents compare with
                    // CloudTaskItem's equals.
                    return items[oldPos].taskId == newList[newPos].taskId
                }

                override fun areContentsTheSame(oldPos: Int, newPos: Int): Boolean {
                    return items[oldPos] == newList[newPos]
                }
            })
            items.clear()
            items.addAll(newList)
            diffResult.dispatchUpdatesTo(this)
        }

        /**
         * Returns a copy, so callers can edit it without changing what the adapter shows.
         */
        fun getCurrentList(): List<CloudTaskHistoryManager.CloudTaskItem> = items.toList()

        // 获取指定位置的item
        fun getItemAt(position: Int): CloudTaskHistoryManager.CloudTaskItem? {
            // Out-of-range positions, including negative ones, give null instead of throwing.
            return if (position >= 0 && position < items.size) items[position] else null
        }

        // 从列表中移除指定位置的item
        fun removeItemAt(position: Int) {
            if (position >= 0 && position < items.size) {
                items.removeAt(position)
                notifyItemRemoved(position)
                // After the removal, the rows from that position on are rebound so each one picks
                // up its new position.
                notifyItemRangeChanged(position, items.size)
            }
        }

        // 在指定位置恢复item
        fun restoreItemAt(position: Int, item: CloudTaskHistoryManager.CloudTaskItem) {
            // Positions from 0 up to the current size are accepted, and a position equal to the
            // size appends.
            if (position <= items.size) {
                items.add(position, item)
                notifyItemInserted(position)
                notifyItemRangeChanged(position, items.size)
            }
        }

        class CloudHistoryViewHolder(
            itemView: View,
            private val onPushClick: (CloudTaskHistoryManager.CloudTaskItem) -> Unit
        ) : RecyclerView.ViewHolder(itemView) {
            private val title: TextView = itemView.findViewById(R.id.tvTransferTitle)
            private val message: TextView = itemView.findViewById(R.id.tvTransferMessage)
            private val status: TextView = itemView.findViewById(R.id.tvTransferStatus)
            private val time: TextView = itemView.findViewById(R.id.tvTransferTime)
            /**
             * Both views are nullable because findViewById returns null when the item layout lacks
             * those ids; the ?. calls then skip their work.
             */
            private val deleteButton: View? = itemView.findViewById(R.id.deleteButton)
            private val contentLayout: View? = itemView.findViewById(R.id.contentLayout)

            /**
             * 绑定数据到视图
             */
            fun bind(
                item: CloudTaskHistoryManager.CloudTaskItem,
                onDeleteClick: (CloudTaskHistoryManager.CloudTaskItem) -> Unit
            ) {
                // 重置滑动状态
                contentLayout?.translationX = 0f
                // Holders are recycled, so the slide offset and button are reset here, or a row
                // left open for one item would show open for the next.
                deleteButton?.visibility = View.GONE

                val context = itemView.context

                // 设置删除按钮点击事件
                deleteButton?.setOnClickListener {
                    onDeleteClick(item)
                }

                // 点击内容区域时收起删除按钮
                contentLayout?.setOnClickListener {
                    if (deleteButton?.visibility == View.VISIBLE) {
                        closeDeleteButton()
                    }
                }

                // 显示文件名（使用fileName字段）
                title.text = item.fileName ?: item.type

                // 显示任务ID
                message.text = context.getString(R.string.task_id_format, item.taskId)

                // 显示时间（简化处理）
                time.text = ""

                // 显示状态文本
                status.text = when (item.status) {
                    "success" -> context.getString(R.string.transfer_history_status_success)
                    "completed" -> context.getString(R.string.transfer_history_status_success)
                    "complete" -> context.getString(R.string.transfer_history_status_success)
                    "failed" -> context.getString(R.string.transfer_history_status_failed)
                    "failure" -> context.getString(R.string.transfer_history_status_failed)
                    "pending" -> context.getString(R.string.transfer_history_status_push)
                    "processing" -> context.getString(R.string.transfer_history_status_processing)
                    else -> item.status
                }

                // Every status uses the same secondary text colour.
                status.setTextColor(ContextCompat.getColor(context, R.color.text_secondary))
                // The status reads "push" on a pending task: tapping it pushes that task.
                status.setOnClickListener { onPushClick(item) }
            }

            /**
             * 关闭删除按钮（用于滑动状态管理）
             */
            fun closeDeleteButton() {
                // Slides the content back over 200 ms and hides the delete button only when the
                // animation ends, so it stays visible while the content moves.
                contentLayout?.animate()
                    ?.translationX(0f)
                    ?.setDuration(200)
                    ?.withEndAction { deleteButton?.visibility = View.GONE }
                    ?.start()
            }
        }
    }
}
