/*
 * Keeps an editable list of at most ten tasks, persists it through TaskManager, and renders it
 * into a JPEG that is handed to ImageImportHandlerV2 through the background service. onViewCreated
 * wires views, services, the list and the listeners in a fixed order, then loads the saved tasks.
 * The `tasks` list is the one state shared by the fragment and TaskAdapter. Every add, edit,
 * delete or drag changes it in place, tells the adapter, refreshes the summary and calls
 * saveTasks. Work on IO threads reads copies of the list taken on the main thread, never the live
 * list.
 */
package com.calnolia.xtplushpaper.fragment

import android.app.AlertDialog
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.button.MaterialButton
import com.google.android.material.textfield.TextInputEditText
import com.calnolia.xtplushpaper.R
import com.calnolia.xtplushpaper.adapter.TaskAdapter
import com.calnolia.xtplushpaper.base.BaseAuthFragment
import com.calnolia.xtplushpaper.data.TaskItem
import com.calnolia.xtplushpaper.download.FileDownloader
import com.calnolia.xtplushpaper.import_.ImageImportHandlerV2
import com.calnolia.xtplushpaper.manager.DownloadedFileManager
import com.calnolia.xtplushpaper.manager.TaskManager
import com.calnolia.xtplushpaper.service.UnifiedBackgroundService
import com.calnolia.xtplushpaper.utils.Logger
import com.calnolia.xtplushpaper.utils.TaskImageGenerator
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 任务管理Fragment
 * 用于管理任务列表并生成任务图片
 */
class TaskManagerFragment : BaseAuthFragment() {
    companion object {
        private const val TAG = "TaskManagerFragment"
        /**
         * Enforced in two places: addTask refuses to add past this count, and updateTaskSummary
         * disables the add button once the list holds this many tasks.
         */
        private const val MAX_TASK_COUNT = 10 // 最大任务数量
    }

    // UI组件
    private lateinit var recyclerTasks: RecyclerView
    private lateinit var editTaskInput: TextInputEditText
    private lateinit var btnAddTask: MaterialButton
    private lateinit var btnSave: TextView
    private lateinit var btnBack: View
    private lateinit var textTaskSummary: TextView
    private lateinit var textProgressPercentage: TextView
    
    // Adapter和数据
    private lateinit var taskAdapter: TaskAdapter
    /**
     * This same list instance is passed to TaskAdapter, so it is only ever changed in place, and
     * each change must be followed by a matching adapter notification.
     */
    internal val tasks = mutableListOf<TaskItem>()
    
    // 图片生成相关
    internal lateinit var taskImageGenerator: TaskImageGenerator
    private lateinit var fileDownloader: FileDownloader
    private lateinit var downloadedFileManager: DownloadedFileManager
    internal lateinit var imageImportHandlerV2: ImageImportHandlerV2
    
    // 任务管理器
    internal lateinit var taskManager: TaskManager

    /**
     * getStringSafe can return null, so a literal title is used in that case.
     */
    override fun getFeatureName(): String = getStringSafe(R.string.task_manager_title) ?: "任务管理"

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.fragment_task_manager, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        
        // Order matters: setupRecyclerView and setupClickListeners use the views found here, and
        // loadTasks needs the taskManager created by initServices.
        initViews(view)
        initServices()
        setupRecyclerView()
        setupClickListeners()
        loadTasks()
    }

    /**
     * 服务连接后交给图片导入处理器（若已初始化）
     */
    override fun onServiceConnected(service: UnifiedBackgroundService) {
        super.onServiceConnected(service)
        Logger.d(TAG, "✅ UnifiedBackgroundService已连接")
        // The service can connect before initServices has run, or after it returned early without
        // a context, so the handler may not exist yet.
        if (::imageImportHandlerV2.isInitialized) {
            imageImportHandlerV2.setBackgroundService(service)
        }
    }

    private fun initViews(view: View) {
        recyclerTasks = view.findViewById(R.id.recycler_tasks)
        editTaskInput = view.findViewById(R.id.edit_task_input)
        btnAddTask = view.findViewById(R.id.btn_add_task)
        btnSave = view.findViewById(R.id.btn_save)
        btnBack = view.findViewById(R.id.btn_back)
        textTaskSummary = view.findViewById(R.id.text_task_summary)
        textProgressPercentage = view.findViewById(R.id.text_progress_percentage)
    }

    private fun initServices() {
        // Without a context, none of the services below are created.
        val ctx = context ?: return
        
        // 初始化图片生成服务
        taskImageGenerator = TaskImageGenerator()
        
        // 初始化云上传服务
        fileDownloader = FileDownloader(ctx)
        downloadedFileManager = DownloadedFileManager(ctx)
        
        // The handler depends on the downloader and file manager built just above, so they must be
        // created first.
        imageImportHandlerV2 = ImageImportHandlerV2(ctx, fileDownloader, downloadedFileManager)
        
        // 初始化任务管理器
        taskManager = TaskManager(ctx)
    }

    private fun setupRecyclerView() {
        // The three callbacks go, in order, to updateTask, deleteTask and showEditTaskDialog; the
        // adapter works on the same `tasks` list.
        taskAdapter = TaskAdapter(
            tasks,
            { task ->
                updateTask(task)
            },
            { task ->
                deleteTask(task)
            },
            { task ->
                showEditTaskDialog(task)
            }
        )
        
        val ctx = context ?: return
        recyclerTasks.layoutManager = LinearLayoutManager(ctx)
        recyclerTasks.adapter = taskAdapter
        
        // 设置拖拽排序
        setupDragAndDrop()
    }

    private fun setupDragAndDrop() {
        // Only vertical drags are handled; the swipe flags are 0, so swiping does nothing.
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
                
                taskAdapter.moveTask(fromPosition, toPosition)
                
                // 同步更新数据源
                val task = tasks.removeAt(fromPosition)
                tasks.add(toPosition, task)
                
                // 保存排序后的任务列表
                saveTasks()
                
                return true
            }
            
            override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
                // 不处理滑动
            }
        })
        
        itemTouchHelper.attachToRecyclerView(recyclerTasks)
    }

    private fun setupClickListeners() {
        btnBack.setOnClickListener { 
            parentFragmentManager.popBackStack()
        }
        
        btnAddTask.setOnClickListener { 
            addTask()
        }
        
        btnSave.setOnClickListener { 
            generateAndPushTaskImage()
        }
        
        // 回车添加任务
        editTaskInput.setOnEditorActionListener { _, _, _ ->
            addTask()
            true
        }
    }

    private fun addTask() {
        if (!isAdded) {
            Logger.w(fragmentTag, "Fragment未附着，跳过添加任务")
            return
        }
        
        // Trimmed first, so input made only of spaces counts as empty and shows the prompt
        // instead.
        val content = editTaskInput.text?.toString()?.trim()
        if (content.isNullOrEmpty()) {
            showToast(R.string.task_manager_enter_content)
            return
        }
        
        if (tasks.size >= MAX_TASK_COUNT) {
            showToast(R.string.task_manager_limit_reached, MAX_TASK_COUNT)
            return
        }
        
        val task = TaskItem(content = content)
        tasks.add(task)
        // A new task is always appended, so its position is the last index.
        taskAdapter.notifyItemInserted(tasks.size - 1)
        
        editTaskInput.text?.clear()
        updateTaskSummary()
        saveTasks()
        
        // 滚动到新添加的任务
        recyclerTasks.scrollToPosition(tasks.size - 1)
    }

    private fun updateTask(task: TaskItem) {
        // Matches by id and not by equality, because the edit dialog passes a copy with different
        // content that would not equal the stored item.
        val index = tasks.indexOfFirst { it.id == task.id }
        if (index != -1) {
            tasks[index] = task
            // 使用post延迟通知适配器
            recyclerTasks.post {
                taskAdapter.notifyItemChanged(index)
            }
            updateTaskSummary()
            saveTasks()
        }
    }

    private fun deleteTask(task: TaskItem) {
        val ctx = safeContext() ?: return
        
        val title = getStringSafe(R.string.task_manager_delete_title) ?: "删除任务"
        val message = getStringSafe(R.string.task_manager_delete_message) ?: "确定要删除这个任务吗？"

        AlertDialog.Builder(ctx)
            .setTitle(title)
            .setMessage(message)
            .setPositiveButton(getString(R.string.button_delete)) { _, _ ->
                val index = tasks.indexOf(task)
                if (index != -1) {
                    tasks.removeAt(index)
                    // 使用post延迟通知适配器
                    recyclerTasks.post {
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
        
        val input = EditText(ctx)
        input.setText(task.content)
        // Puts the cursor at the end of the existing text.
        input.setSelection(task.content.length)
        
        // If the safe lookup fails, it falls back to the plain getString call with the same
        // resource id.
        val title = getStringSafe(R.string.task_manager_edit_title) 
            ?: getString(R.string.task_manager_edit_title)
        
        AlertDialog.Builder(ctx)
            .setTitle(title)
            .setView(input)
            .setPositiveButton(getString(R.string.common_save)) { _, _ ->
                val newContent = input.text.toString().trim()
                // Blank text is ignored and the task stays unchanged, because updateTask is never
                // called.
                if (newContent.isNotEmpty()) {
                    updateTask(task.copy(content = newContent))
                }
            }
            .setNegativeButton(getString(R.string.cancel), null)
            .show()
    }

    private fun updateTaskSummary() {
        val completedCount = tasks.count { it.isCompleted }
        val totalCount = tasks.size
        // Integer division truncates the result; for example, 2 of 3 completed gives 200/3 = 66.
        // An empty list gives 0 and avoids dividing by zero.
        val percentage = if (totalCount > 0) (completedCount * 100) / totalCount else 0

        // Fragment未附着时不更新UI
        if (!isAdded) {
            return
        }

        val summaryText = getStringSafe(R.string.task_manager_summary, completedCount, totalCount)
            ?: "$completedCount/$totalCount"

        textTaskSummary.text = summaryText
        textProgressPercentage.text = "$percentage%"

        // 更新按钮状态
        btnSave.isEnabled = totalCount > 0
        btnAddTask.isEnabled = totalCount < MAX_TASK_COUNT
    }

    /**
     * 生成任务图片并提交图片导入
     */
    private fun generateAndPushTaskImage() {
        if (!isAdded) {
            Logger.w(fragmentTag, "Fragment未附着，跳过生成任务图片")
            return
        }
        
        if (tasks.isEmpty()) {
            showToast(R.string.task_manager_add_first)
            return
        }

        lifecycleScope.launch {
            // The coroutine can start after the fragment has been detached, so attachment is
            // checked again.
            if (!isAdded) {
                Logger.w(fragmentTag, "Fragment未附着，跳过生成任务图片")
                return@launch
            }

            try {
                // 生成任务图片
                val taskSnapshot = tasks.toMutableList()
                val bitmap = withContext(Dispatchers.IO) {
                    // The generator reads a copy of the tasks list taken on the main thread.
                    taskImageGenerator.generateTaskListImage(taskSnapshot)
                }
                
                // 保存Bitmap到临时文件
                val tempFile = saveBitmapToTempFile(bitmap)
                val imageUri = Uri.fromFile(tempFile)

                // The block sets the service on the handler before starting the import, so
                // submission does not depend on onServiceConnected having run first.
                executeWithService { service ->
                    imageImportHandlerV2.setBackgroundService(service)
                    val requestId = imageImportHandlerV2.startImageImport(imageUri)
                    
                    // An empty request id counts as failure and shows the failure toast with an
                    // empty detail string.
                    if (requestId.isNotEmpty()) {
                        showToast(R.string.task_manager_cloud_task_submitted)
                    } else {
                        showToast(R.string.task_manager_generate_image_failed, getString(R.string.empty_string))
                    }
                    true
                }
            } catch (e: Exception) {
                Logger.e(TAG, "生成任务图片失败", e)
                // 切换到主线程显示Toast
                withContext(Dispatchers.Main) {
                    if (isAdded) {
                        showToast(R.string.task_manager_generate_image_failed, e.message ?: getString(R.string.empty_string))
                    }
                }
            }
        }
    }

    /**
     * 保存Bitmap到临时文件
     */
    @Throws(IOException::class)
    private fun saveBitmapToTempFile(bitmap: android.graphics.Bitmap): File {
        // A missing context becomes an IllegalStateException, which the catch in
        // generateAndPushTaskImage handles.
        val ctx = safeContext() ?: throw IllegalStateException(getString(R.string.error_context_unavailable))
        val cacheDir = File(ctx.cacheDir, "task_images")
        if (!cacheDir.exists()) {
            cacheDir.mkdirs()
        }
        
        // The file name uses the current time in milliseconds, so each generation writes a new
        // file; the JPEG is written at quality 90.
        val tempFile = File(cacheDir, "task_list_${System.currentTimeMillis()}.jpg")
        FileOutputStream(tempFile).use { fos ->
            bitmap.compress(android.graphics.Bitmap.CompressFormat.JPEG, 90, fos)
            fos.flush()
        }
        
        return tempFile
    }

    /**
     * 加载任务列表
     */
    private fun loadTasks() {
        lifecycleScope.launch {
            if (!isAdded) {
                Logger.w(fragmentTag, "Fragment未附着，跳过加载任务")
                return@launch
            }
            
            try {
                // Reading the saved tasks happens on IO, and the result comes back to the main
                // thread.
                val loadedTasks = withContext(Dispatchers.IO) {
                    taskManager.loadTasks()
                }
                
                // The contents are replaced in place instead of reassigning the list, because the
                // adapter holds this list instance.
                tasks.clear()
                tasks.addAll(loadedTasks)
                // 使用post延迟通知适配器
                recyclerTasks.post {
                    // A full refresh is needed because any number of items may have changed.
                    taskAdapter.notifyDataSetChanged()
                }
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
        lifecycleScope.launch {
            if (!isAdded) {
                Logger.w(fragmentTag, "Fragment未附着，跳过保存任务")
                return@launch
            }
            
            try {
                // A copy is written, so main-thread changes made during the IO write do not affect
                // the data being saved.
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
