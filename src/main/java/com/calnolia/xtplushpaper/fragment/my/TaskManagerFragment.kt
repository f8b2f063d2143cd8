/*
 * Shows a to-do list that the user can add to, edit, toggle, delete and reorder by dragging, and
 * keeps it persisted through TaskManager. It can also render the list to an image and submit it as
 * an import job through ImageImportHandlerV2. The mutable `tasks` list is the fragment's working
 * copy: each change edits it first, then notifies the adapter, refreshes the summary texts and
 * launches a save of a snapshot on the IO dispatcher. onViewCreated has to bind views, create the
 * helpers and attach the adapter before listeners fire or loading starts, because those steps read
 * the lateinit fields.
 */
package com.calnolia.xtplushpaper.fragment.my

import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.button.MaterialButton
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.calnolia.xtplushpaper.R
import com.calnolia.xtplushpaper.adapter.TaskAdapter
import com.calnolia.xtplushpaper.base.BaseAuthFragment
import com.calnolia.xtplushpaper.config.DeviceDisplayConfig
import com.calnolia.xtplushpaper.data.TaskItem
import com.calnolia.xtplushpaper.download.FileDownloader
import com.calnolia.xtplushpaper.import_.ImageImportHandlerV2
import com.calnolia.xtplushpaper.manager.DownloadedFileManager
import com.calnolia.xtplushpaper.manager.TaskManager
import com.calnolia.xtplushpaper.service.UnifiedBackgroundService
import com.calnolia.xtplushpaper.utils.Logger
import com.calnolia.xtplushpaper.utils.TaskImageGenerator
import com.calnolia.xtplushpaper.wallpaper.WallpaperFormatPreference
import java.io.File
import java.io.FileOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 待办事项管理Fragment
 * 
 * 功能：
 * 1. 添加/编辑/删除待办事项
 * 2. 任务完成状态管理
 * 3. 生成任务列表图片并推送到设备
 */
class TaskManagerFragment : BaseAuthFragment() {
    
    /**
     * Bound in initViews from the inflated layout; reading any of these before onViewCreated
     * throws, since they are lateinit.
     */
    private lateinit var recyclerTasks: RecyclerView
    private lateinit var layoutTaskInput: TextInputLayout
    private lateinit var editTaskInput: TextInputEditText
    private lateinit var btnAddTask: MaterialButton
    private lateinit var btnSave: TextView
    private lateinit var btnBack: View
    private lateinit var textTaskSummary: TextView
    private lateinit var textProgressPercentage: TextView
    
    private lateinit var taskAdapter: TaskAdapter
    /**
     * Created in initServices, which returns early without a context, so callers such as
     * getMaxTaskCount and addTask check `isInitialized` before using the generator.
     */
    internal lateinit var taskImageGenerator: TaskImageGenerator
    private lateinit var fileDownloader: FileDownloader
    private lateinit var downloadedFileManager: DownloadedFileManager
    internal lateinit var imageImportHandlerV2: ImageImportHandlerV2
    internal lateinit var taskManager: TaskManager
    internal lateinit var wallpaperFormatPreference: WallpaperFormatPreference
    
    // 任务列表
    internal val tasks = mutableListOf<TaskItem>()
    
    companion object {
        private const val TAG = "TaskManagerFragment"
    }
    
    override fun getFeatureName(): String = getString(R.string.task_manager_title)
    
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_task_manager, container, false)
    }
    
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        
        // The order matters: services must exist before the adapter callbacks and loadTasks use
        // taskManager, and the RecyclerView must have its adapter before loadTasks notifies it.
        initViews(view)
        initServices()
        setupRecyclerView()
        setupClickListeners()
        loadTasks()
        
        // 设置键盘模式为 adjustResize，避免页面被顶到状态栏
        setupKeyboardMode()
    }
    
    /**
     * 设置键盘模式为 adjustResize，避免键盘弹出时页面被顶到状态栏
     */
    private fun setupKeyboardMode() {
        // The mode is set on the activity's window rather than on this fragment, so it also
        // applies to anything else shown in that window; ADJUST_RESIZE shrinks the layout above
        // the keyboard, and STATE_HIDDEN keeps the keyboard closed when the screen opens.
        activity?.let {
            it.window.setSoftInputMode(
                android.view.WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN or
                android.view.WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
            )
            Logger.d(TAG, "✅ 已设置键盘模式为 adjustResize，避免页面被顶到状态栏")
        }
    }
    
    override fun onResume() {
        // Applied again on every resume, so the window mode is restored if something changed it
        // while this fragment was in the background.
        super.onResume()
        // 确保键盘模式正确设置
        setupKeyboardMode()
    }
    
    /**
     * 隐藏键盘
     */
    override fun onPause() {
        super.onPause()
        // Closes the soft keyboard whenever the fragment leaves the foreground, so it does not
        // stay open over the next screen.
        hideKeyboard()
    }
    
    /**
     * 隐藏键盘
     */
    private fun hideKeyboard() {
        val activity = activity ?: return
        // Skips the work when the fragment is detached, because the fragment view and its window
        // token may already be gone.
        if (!isAdded) return
        
        val imm = activity.getSystemService(android.content.Context.INPUT_METHOD_SERVICE) 
            as? InputMethodManager
        
        // 优先使用当前获得焦点的View的windowToken
        val currentFocus = activity.currentFocus
        if (currentFocus != null) {
            // Focus is cleared after hiding so the input field does not keep focus and reopen the
            // keyboard.
            imm?.hideSoftInputFromWindow(currentFocus.windowToken, 0)
            currentFocus.clearFocus()
        } else {
            // 如果没有焦点View，使用当前Fragment的View的windowToken
            imm?.hideSoftInputFromWindow(view?.windowToken, 0)
        }
    }
    
    /**
     * If the service connects before initServices has created the handler, injection is skipped
     * here; generateAndPushTaskImage sets the service on the handler again before each import,
     * which covers that case.
     */
    override fun onServiceConnected(service: UnifiedBackgroundService) {
        super.onServiceConnected(service)
        Logger.d(TAG, "✅ UnifiedBackgroundService已连接")
        // 将服务注入到ImageImportHandlerV2
        if (::imageImportHandlerV2.isInitialized) {
            imageImportHandlerV2.setBackgroundService(service)
        }
    }
    
    private fun initViews(view: View) {
        recyclerTasks = view.findViewById(R.id.recycler_tasks)
        layoutTaskInput = view.findViewById(R.id.layout_task_input)
        editTaskInput = view.findViewById(R.id.edit_task_input)
        btnAddTask = view.findViewById(R.id.btn_add_task)
        btnSave = view.findViewById(R.id.btn_save)
        btnBack = view.findViewById(R.id.btn_back)
        textTaskSummary = view.findViewById(R.id.text_task_summary)
        textProgressPercentage = view.findViewById(R.id.text_progress_percentage)
    }
    
    private fun initServices() {
        // Without a context none of the helpers are created, which leaves every lateinit service
        // field unset.
        val ctx = context ?: return
        
        taskImageGenerator = TaskImageGenerator(ctx)
        fileDownloader = FileDownloader(ctx)
        downloadedFileManager = DownloadedFileManager(ctx)
        imageImportHandlerV2 = ImageImportHandlerV2(ctx, fileDownloader, downloadedFileManager)
        taskManager = TaskManager(ctx)
        wallpaperFormatPreference = WallpaperFormatPreference(ctx)
    }
    
    private fun setupRecyclerView() {
        // The adapter gets the fragment's list together with callbacks that route toggle, delete
        // and edit back to this fragment, so all changes go through updateTask, deleteTask and the
        // edit dialog.
        taskAdapter = TaskAdapter(
            tasks = tasks,
            onTaskToggle = { task -> updateTask(task) },
            onTaskDelete = { task -> deleteTask(task) },
            onTaskEdit = { task -> showEditTaskDialog(task) }
        )
        
        // The adapter is created even without a context, but it is only attached and the drag
        // helper is only set up when a context exists.
        val ctx = context ?: return
        recyclerTasks.layoutManager = LinearLayoutManager(ctx)
        recyclerTasks.adapter = taskAdapter
        
        // 设置拖拽排序
        setupDragAndDrop()
    }
    
    private fun setupDragAndDrop() {
        // The drag flags are UP and DOWN and the swipe flags are 0, so items can be reordered
        // vertically but never swiped away.
        val itemTouchHelper = ItemTouchHelper(object : ItemTouchHelper.SimpleCallback(
            ItemTouchHelper.UP or ItemTouchHelper.DOWN,
            0
        ) {
            override fun onMove(
                recyclerView: RecyclerView,
                viewHolder: RecyclerView.ViewHolder,
                target: RecyclerView.ViewHolder
            ): Boolean {
                val fromPosition = viewHolder.adapterPosition
                val toPosition = target.adapterPosition
                // The adapter is told about the move, and then the fragment list is reordered by
                // remove-then-insert. For example, moving from 0 to 2 in [A, B, C] removes A to
                // give [B, C], and inserting at 2 gives [B, C, A].
                taskAdapter.moveTask(fromPosition, toPosition)
                // 更新任务列表
                val task = tasks.removeAt(fromPosition)
                tasks.add(toPosition, task)
                // onMove fires for each position step during a drag, so one long drag launches
                // several saves, each with the order at that moment.
                saveTasks()
                // Returning true accepts the move so ItemTouchHelper keeps tracking the dragged
                // view at its new position.
                return true
            }

            override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
                // 不处理滑动
            }
        })
        
        itemTouchHelper.attachToRecyclerView(recyclerTasks)
    }
    
    private fun setupClickListeners() {
        // 返回按钮
        btnBack.setOnClickListener {
            safePopBackStack()
        }
        
        // 添加任务按钮
        btnAddTask.setOnClickListener {
            // 检查是否达到任务数量上限
            val maxCount = getMaxTaskCount()
            // The limit is checked before addTask runs so the dialog appears at once; addTask
            // checks it again for callers that bypass this listener.
            if (tasks.size >= maxCount) {
                showTaskLimitReachedDialog(maxCount)
                return@setOnClickListener
            }
            addTask()
        }
        
        // 保存按钮（生成任务列表图片并推送到设备）
        btnSave.setOnClickListener {
            generateAndPushTaskImage()
        }
        
        // 回车添加任务
        editTaskInput.setOnEditorActionListener { _, _, _ ->
            // 检查是否达到任务数量上限
            val maxCount = getMaxTaskCount()
            if (tasks.size >= maxCount) {
                showTaskLimitReachedDialog(maxCount)
                return@setOnEditorActionListener true
            }
            addTask()
            true
        }
    }
    
    /**
     * 显示任务数量达到上限的提示对话框
     */
    private fun showTaskLimitReachedDialog(maxCount: Int) {
        val ctx = safeContext() ?: return
        
        // Falls back to the default profile when no current profile is resolved, so the message
        // always has a display name to show.
        val sizeProfile = DeviceDisplayConfig.getCurrentProfile(ctx) 
            ?: DeviceDisplayConfig.getDefaultProfile()
        
        AlertDialog.Builder(ctx)
            .setTitle(getString(R.string.task_manager_limit_reached_title))
            .setMessage(getString(R.string.task_manager_limit_reached_message, sizeProfile.displayName, maxCount))
            .setPositiveButton(getString(R.string.common_ok), null)
            .show()
    }
    
    /**
     * 获取最大任务数量（根据屏幕尺寸）
     */
    private fun getMaxTaskCount(): Int {
        // Uses a fixed limit of 10 when the generator was never created; otherwise the limit comes
        // from the generator's screen-height calculation.
        return if (::taskImageGenerator.isInitialized) {
            taskImageGenerator.getMaxTaskCountByScreenHeight()
        } else {
            10 // 默认值
        }
    }
    
    /**
     * 清空任务输入框和错误提示
     */
    private fun clearTaskInput() {
        layoutTaskInput.error = null
        editTaskInput.setText("")
        editTaskInput.setSelection(0)  // 将光标移到开始位置
    }
    
    /**
     * Runs three gates in order: the fragment must be attached, the trimmed text must be
     * non-empty, and the task count must be below the limit. Only then is the new task checked for
     * length.
     */
    private fun addTask() {
        if (!isAdded) {
            Logger.w(getFragmentTag(), "Fragment未附着，跳过添加任务")
            return
        }
        
        // Trimming makes whitespace-only input count as empty, so it gets the "enter content"
        // toast instead of becoming a blank task.
        val content = editTaskInput.text?.toString()?.trim()
        if (content.isNullOrEmpty()) {
            showToast(R.string.task_manager_enter_content)
            return
        }
        
        val maxCount = getMaxTaskCount()
        if (tasks.size >= maxCount) {
            showTaskLimitReachedDialog(maxCount)
            return
        }
        
        // 创建新任务
        val newTask = TaskItem(content = content)
        
        // 检查内容是否过长（单个新任务是否能放下）
        if (::taskImageGenerator.isInitialized) {
                    // When a single task would not fit in the image, the user is warned and can
                    // still confirm. The confirm branch repeats the normal add steps but does not
                    // hide the keyboard.
                    if (taskImageGenerator.isTaskContentTooLong(content, newTask.priority)) {
                        val ctx = safeContext() ?: return
                        // 获取屏幕尺寸配置
                        val sizeProfile = DeviceDisplayConfig.getCurrentProfile(ctx) 
                            ?: DeviceDisplayConfig.getDefaultProfile()
                
                AlertDialog.Builder(ctx)
                    .setTitle(getString(R.string.task_manager_content_too_long_title))
                    .setMessage(getString(R.string.task_manager_content_too_long_message, sizeProfile.displayName))
                    .setPositiveButton(getString(R.string.common_ok)) { _, _ ->
                        // 用户确认后仍然添加任务
                        tasks.add(newTask)
                        // The new task was appended, so its position is size - 1; with 3 tasks
                        // already present, the insert is reported at index 3.
                        taskAdapter.notifyItemInserted(tasks.size - 1)
                        clearTaskInput()
                        updateTaskSummary()
                        saveTasks()
                        recyclerTasks.scrollToPosition(tasks.size - 1)
                    }
                    .setNegativeButton(getString(R.string.common_cancel), null)
                    .show()
                // Returning here means the task is added only if the user presses OK in the
                // warning dialog; cancelling leaves the input text in place.
                return
            }
        }
        
        // 添加到列表
        tasks.add(newTask)
        taskAdapter.notifyItemInserted(tasks.size - 1)
        
        clearTaskInput()
        updateTaskSummary()
        saveTasks()
        hideKeyboard()
        
        // 滚动到新添加的任务
        recyclerTasks.scrollToPosition(tasks.size - 1)
    }
    
    private fun updateTask(task: TaskItem) {
        // Matches by id rather than by equality, so a modified copy of a task replaces the stored
        // entry in place; an unknown id changes nothing and triggers no save.
        val index = tasks.indexOfFirst { it.id == task.id }
        if (index != -1) {
            tasks[index] = task
            // 使用post确保在RecyclerView的布局流程之后执行
            recyclerTasks.post {
                taskAdapter.notifyItemChanged(index)
            }
            updateTaskSummary()
            saveTasks()
        }
    }
    
    private fun deleteTask(task: TaskItem) {
        val ctx = safeContext() ?: return
        android.app.AlertDialog.Builder(ctx)
            .setTitle(getString(R.string.task_manager_delete_title))
            .setMessage(getString(R.string.task_manager_delete_message))
            .setPositiveButton(getString(R.string.button_delete)) { _, _ ->
                val index = tasks.indexOf(task)
                if (index != -1) {
                    tasks.removeAt(index)
                    // 使用post确保在RecyclerView的布局流程之后执行
                    recyclerTasks.post {
                        // As with updates, the captured index is reported after the current layout
                        // pass through post.
                        taskAdapter.notifyItemRemoved(index)
                    }
                    updateTaskSummary()
                    saveTasks()
                }
            }
            .setNegativeButton(getString(R.string.cancel), null)
            .show()
    }
    
    private fun showEditTaskDialog(task: TaskItem) {
        val ctx = safeContext() ?: return
        
        // The field is prefilled with the current text and the cursor is placed at its end, ready
        // for appending.
        val editText = EditText(ctx).apply {
            setText(task.content)
            setSelection(task.content.length)
        }
        val title = getString(R.string.task_manager_edit_title)
        android.app.AlertDialog.Builder(ctx)
            .setTitle(title)
            .setView(editText)
            .setPositiveButton(getString(R.string.common_save)) { _, _ ->
                val newContent = editText.text.toString().trim()
                // Saving with blank text closes the dialog without changing anything, so an edit
                // can never empty a task.
                if (newContent.isNotEmpty()) {
                    // 检查内容是否过长（单个任务是否能放下）
                    if (::taskImageGenerator.isInitialized) {
                        // copy keeps the id, priority and completion state and replaces only the
                        // content, so updateTask can find the entry by id.
                        val updatedTask = task.copy(content = newContent)
                        if (taskImageGenerator.isTaskContentTooLong(newContent, updatedTask.priority)) {
                            // 获取屏幕尺寸配置
                            val sizeProfile = DeviceDisplayConfig.getCurrentProfile(ctx) 
                                ?: DeviceDisplayConfig.getDefaultProfile()
                            
                            AlertDialog.Builder(ctx)
                                .setTitle(getString(R.string.task_manager_content_too_long_title))
                                .setMessage(getString(R.string.task_manager_content_too_long_message, sizeProfile.displayName))
                                .setPositiveButton(getString(R.string.common_ok)) { _, _ ->
                                    // 用户确认后仍然更新任务
                                    updateTask(updatedTask)
                                }
                                .setNegativeButton(getString(R.string.common_cancel), null)
                                .show()
                            // Leaves the save handler without updating; the update then happens
                            // only if the user confirms in the nested warning dialog.
                            return@setPositiveButton
                        }
                    }
                    
                    val updatedTask = task.copy(content = newContent)
                    updateTask(updatedTask)
                }
            }
            .setNegativeButton(getString(R.string.cancel), null)
            .show()
    }
    
    private fun updateTaskSummary() {
        val completedCount = tasks.count { it.isCompleted }
        val totalCount = tasks.size
        // Integer division truncates, so 1 of 3 completed shows 33; with no tasks the percentage
        // is 0, which avoids dividing by zero.
        val percentage = if (totalCount > 0) (completedCount * 100 / totalCount) else 0
        
        // The counts are computed first, but the views are written only while attached, since
        // getString and the view fields need a live fragment.
        if (!isAdded) return
        
        textTaskSummary.text = getString(R.string.task_manager_summary, completedCount, totalCount)
        textProgressPercentage.text = getString(R.string.percentage_format, percentage)
        
        // 更新保存按钮状态（没有任务时禁用）
        getMaxTaskCount()
        // Saving is enabled only when there is at least one task, matching the empty-list toast in
        // generateAndPushTaskImage.
        btnSave.isEnabled = totalCount > 0
    }
    
    /**
     * 生成任务列表图片并推送到设备
     */
    private fun generateAndPushTaskImage() {
        if (!isAdded) {
            Logger.w(getFragmentTag(), "Fragment未附着，跳过生成任务图片")
            return
        }
        
        if (tasks.isEmpty()) {
            showToast(R.string.task_manager_add_first)
            return
        }
        
        // The coroutine runs on the main dispatcher of lifecycleScope and checks attachment again,
        // because the fragment may detach before the coroutine starts.
        lifecycleScope.launch {
            try {
                if (!isAdded) {
                    Logger.w(getFragmentTag(), "Fragment未附着，跳过生成任务图片")
                    return@launch
                }
                
                // 生成任务列表图片
                val taskSnapshot = tasks.toMutableList()
                val imageBitmap = withContext(Dispatchers.IO) {
                    taskImageGenerator.generateTaskListImage(taskSnapshot)
                }
                
                // 保存为临时文件
                val imageFile = saveBitmapToTempFile(imageBitmap)
                val imageUri = Uri.fromFile(imageFile)
                
                // 执行操作（确保UnifiedBackgroundService已连接）
                executeWithService { service ->
                    // 确保ImageImportHandlerV2已设置BackgroundService
                    imageImportHandlerV2.setBackgroundService(service)
                
                    // 获取用户选择的输出格式
                    val selectedFormats = wallpaperFormatPreference.getEnabledFormats()
                    val formatNames = selectedFormats.map { it.name }
                    Logger.d(TAG, "待办事项任务使用输出格式: $formatNames")
                
                    // 提交到云端任务队列
                    val taskId = imageImportHandlerV2.startImageImport(
                        imageUri = imageUri,
                        customFileName = getString(R.string.task_list_filename),
                        enabledFormats = selectedFormats  // 传递用户选择的格式
                    )
                
                    // An empty task id from startImageImport is treated as a failed submission and
                    // shown with the generic failure toast.
                    if (taskId.isNotEmpty()) {
                        showToast(R.string.task_manager_cloud_task_submitted)
                    } else {
                        showToast(R.string.task_manager_generate_image_failed, getString(R.string.empty_string))
                    }
                    true
                }
                
            } catch (e: Exception) {
                Logger.e(TAG, "生成任务图片失败", e)
                // Any exception from rendering, file writing or submission ends up here; the toast
                // appears only if the fragment is still attached and falls back to the
                // empty-string resource when the exception has no message.
                withContext(Dispatchers.Main) {
                    if (!isAdded) return@withContext
                    showToast(R.string.task_manager_generate_image_failed, e.message ?: getString(R.string.empty_string))
                }
            }
        }
    }
    
    /**
     * 保存Bitmap到临时文件
     */
    private fun saveBitmapToTempFile(bitmap: Bitmap): File {
        // With no context this throws, and the exception is caught by generateAndPushTaskImage,
        // which then shows the failure toast.
        val ctx = safeContext() ?: throw IllegalStateException(getString(R.string.error_context_unavailable))
        val tempDir = File(ctx.cacheDir, "task_images")
        if (!tempDir.exists()) {
            tempDir.mkdirs()
        }
        
        // Each file name uses the current millisecond time, so repeated saves create new files in
        // cache/task_images rather than overwriting one. The bitmap is written as JPEG at quality
        // 90.
        val tempFile = File(tempDir, "task_list_${System.currentTimeMillis()}.jpg")
        FileOutputStream(tempFile).use { out ->
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out)
            out.flush()
        }
        
        return tempFile
    }
    
    /**
     * 加载任务列表
     */
    private fun loadTasks() {
        // Replaces the whole in-memory list with what TaskManager returns. A load failure is only
        // logged and leaves the list as it was.
        lifecycleScope.launch {
            try {
                if (!isAdded) {
                    Logger.w(getFragmentTag(), "Fragment未附着，跳过加载任务")
                    return@launch
                }
                
                val loadedTasks = withContext(Dispatchers.IO) {
                    taskManager.loadTasks()
                }
                tasks.clear()
                tasks.addAll(loadedTasks)
                // 使用post确保在RecyclerView的布局流程之后执行
                recyclerTasks.post {
                    // The full refresh is posted to run after the current layout pass, because the
                    // whole list content has been replaced.
                    taskAdapter.notifyDataSetChanged()
                }
                // Runs right after the list is replaced, so the counts and the enabled state of
                // the save button reflect the loaded tasks.
                updateTaskSummary()
                Logger.d(TAG, "加载了 ${tasks.size} 个任务")
            } catch (e: Exception) {
                Logger.e(TAG, "加载任务失败", e)
            }
        }
    }
    
    /**
     * 保存任务列表
     */
    private fun saveTasks() {
        // Each call launches its own coroutine. The snapshot is taken on the main thread when the
        // coroutine runs, so the file gets the list as it was at that moment, while later edits
        // trigger their own saves.
        lifecycleScope.launch {
            try {
                if (!isAdded) {
                    Logger.w(getFragmentTag(), "Fragment未附着，跳过保存任务")
                    return@launch
                }
                
                val taskSnapshot = tasks.toMutableList()
                withContext(Dispatchers.IO) {
                    taskManager.saveTasks(taskSnapshot)
                }
                Logger.d(TAG, "保存了 ${tasks.size} 个任务")
            } catch (e: Exception) {
                Logger.e(TAG, "保存任务失败", e)
            }
        }
    }
}
