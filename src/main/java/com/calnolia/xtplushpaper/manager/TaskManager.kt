/*
 * Keeps a list of TaskItem as one JSON string in a private SharedPreferences file, using Gson to
 * convert it both ways. Every change loads the whole list, edits it in memory and writes it back,
 * all on the IO dispatcher. The add, update, delete and clear operations hold a mutex shared by
 * every TaskManager, so overlapping read-modify-write cycles in this process do not overwrite each
 * other. Errors are logged and swallowed, and reads fall back to an empty list.
 */
package com.calnolia.xtplushpaper.manager

import android.content.Context
import android.content.SharedPreferences
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.calnolia.xtplushpaper.data.TaskItem
import com.calnolia.xtplushpaper.utils.Logger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * 任务管理器
 */
class TaskManager(private val context: Context) {
    
    private val tag = "TaskManager"
    private val prefs: SharedPreferences = context.getSharedPreferences("tasks", Context.MODE_PRIVATE)
    private val gson = Gson()
    
    companion object {
        private const val KEY_TASKS = "tasks"
        // Lives in the companion so all instances lock the same "tasks" store; the Mutex is not
        // reentrant, which works here because loadTasks and saveTasks never lock it themselves.
        private val mutex = Mutex()
    }
    
    /**
     * 保存任务列表
     */
    suspend fun saveTasks(tasks: List<TaskItem>) = withContext(Dispatchers.IO) {
        try {
            val json = gson.toJson(tasks)
            // apply() writes to disk in the background but updates the in-memory preferences at
            // once, so a later loadTasks already sees this list.
            prefs.edit().putString(KEY_TASKS, json).apply()
            Logger.d(tag, "保存了 ${tasks.size} 个任务")
        } catch (e: Exception) {
            Logger.e(tag, "保存任务失败", e)
        }
    }
    
    /**
     * 加载任务列表
     */
    suspend fun loadTasks(): List<TaskItem> = withContext(Dispatchers.IO) {
        try {
            // The "[]" default makes a first run with nothing stored decode to an empty list.
            val json = prefs.getString(KEY_TASKS, "[]") ?: "[]"
            // The TypeToken keeps the TaskItem element type, which erasure would otherwise drop
            // from List.
            val type = object : TypeToken<List<TaskItem>>() {}.type
            // A null result from fromJson becomes an empty list.
            val tasks: List<TaskItem> = gson.fromJson(json, type) ?: emptyList()
            Logger.d(tag, "加载了 ${tasks.size} 个任务")
            tasks
        } catch (e: Exception) {
            Logger.e(tag, "加载任务失败", e)
            emptyList()
        }
    }
    
    /**
     * 添加任务
     */
    suspend fun addTask(task: TaskItem) = withContext(Dispatchers.IO) {
        try {
            mutex.withLock {
                val tasks = loadTasks().toMutableList()
                tasks.add(task)
                saveTasks(tasks)
                Logger.d(tag, "添加任务: ${task.content}")
            }
        } catch (e: Exception) {
            Logger.e(tag, "添加任务失败", e)
        }
    }
    
    /**
     * 更新任务
     */
    suspend fun updateTask(task: TaskItem) = withContext(Dispatchers.IO) {
        try {
            mutex.withLock {
                val tasks = loadTasks().toMutableList()
                val index = tasks.indexOfFirst { it.id == task.id }
                // An id not found means nothing is written.
                if (index != -1) {
                    tasks[index] = task
                    saveTasks(tasks)
                    Logger.d(tag, "更新任务: ${task.content}")
                }
            }
        } catch (e: Exception) {
            Logger.e(tag, "更新任务失败", e)
        }
    }
    
    /**
     * 删除任务
     */
    suspend fun deleteTask(taskId: String) = withContext(Dispatchers.IO) {
        try {
            mutex.withLock {
                val tasks = loadTasks().toMutableList()
                // Removes every task with this id, including duplicates; the list is saved even
                // when none matched.
                tasks.removeAll { it.id == taskId }
                saveTasks(tasks)
                Logger.d(tag, "删除任务: $taskId")
            }
        } catch (e: Exception) {
            Logger.e(tag, "删除任务失败", e)
        }
    }
    
    /**
     * 清空已完成任务
     */
    suspend fun clearCompletedTasks() = withContext(Dispatchers.IO) {
        try {
            mutex.withLock {
                val tasks = loadTasks().toMutableList()
                val completedCount = tasks.count { it.isCompleted }
                tasks.removeAll { it.isCompleted }
                saveTasks(tasks)
                Logger.d(tag, "清空了 $completedCount 个已完成的任务")
            }
        } catch (e: Exception) {
            Logger.e(tag, "清空已完成任务失败", e)
        }
    }
    
    /**
     * 获取任务统计信息
     */
    suspend fun getTaskStatistics(): TaskStatistics = withContext(Dispatchers.IO) {
        try {
            // Reads without the mutex, so it can see the list as it was just before a concurrent
            // change.
            val tasks = loadTasks()
            val total = tasks.size
            val completed = tasks.count { it.isCompleted }
            val pending = total - completed
            
            TaskStatistics(
                total,
                completed,
                pending,
                if (total > 0) (completed.toFloat() / total * 100).toInt() else 0
            )
        } catch (e: Exception) {
            Logger.e(tag, "获取任务统计失败", e)
            TaskStatistics(0, 0, 0, 0)
        }
    }
}
