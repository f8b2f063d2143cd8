/*
 * Binds a mutable list of TaskItem values to task rows and sends row actions back to the caller
 * through three callbacks. The adapter edits its list in place and follows each edit with the
 * matching notify call; toggleAll is the one method that replaces the list. A checkbox change does
 * not edit the list. It hands a copied task to onTaskToggle, so the row's state changes only when
 * the caller passes the task back through updateTask or updateTasks.
 */
package com.calnolia.xtplushpaper.adapter

import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.calnolia.xtplushpaper.R
import com.calnolia.xtplushpaper.data.TaskItem

class TaskAdapter(
    private var tasks: MutableList<TaskItem>,
    private val onTaskToggle: (TaskItem) -> Unit,
    private val onTaskDelete: (TaskItem) -> Unit,
    private val onTaskEdit: (TaskItem) -> Unit
) : RecyclerView.Adapter<TaskAdapter.TaskViewHolder>() {

    class TaskViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val checkBox: CheckBox = itemView.findViewById(R.id.checkbox_task)
        val textContent: TextView = itemView.findViewById(R.id.text_task_content)
        val textPriority: TextView = itemView.findViewById(R.id.text_task_priority)
        val btnDelete: ImageView = itemView.findViewById(R.id.btn_delete_task)
        val btnEdit: ImageView = itemView.findViewById(R.id.btn_edit_task)
        val btnDragHandle: ImageView = itemView.findViewById(R.id.btn_drag_handle)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TaskViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_task, parent, false)
        return TaskViewHolder(view)
    }

    override fun onBindViewHolder(holder: TaskViewHolder, position: Int) {
        val task = tasks[position]
        
        // 设置任务内容
        holder.textContent.text = task.content
        // A recycled holder still carries the previous task's listener. Clearing it first stops
        // the isChecked assignment below from firing onTaskToggle for that old task.
        holder.checkBox.setOnCheckedChangeListener(null) // 避免重复触发
        holder.checkBox.isChecked = task.isCompleted
        
        // 设置完成状态样式
        if (task.isCompleted) {
            holder.textContent.alpha = 0.6f
            // Paint flags persist on recycled views, so each branch sets or clears the
            // strike-through bit explicitly.
            holder.textContent.paintFlags = holder.textContent.paintFlags or android.graphics.Paint.STRIKE_THRU_TEXT_FLAG
        } else {
            holder.textContent.alpha = 1.0f
            holder.textContent.paintFlags = holder.textContent.paintFlags and android.graphics.Paint.STRIKE_THRU_TEXT_FLAG.inv()
        }
        
        // 设置优先级显示
        if (task.priority != TaskItem.TaskPriority.NORMAL) {
            holder.textPriority.text = task.getPriorityText()
            // Color.parseColor throws IllegalArgumentException for a string it cannot parse, so
            // every non-NORMAL priority needs a valid color string.
            holder.textPriority.setTextColor(Color.parseColor(task.getPriorityColor()))
            holder.textPriority.visibility = View.VISIBLE
        } else {
            holder.textPriority.visibility = View.GONE
        }
        
        // 复选框点击事件
        holder.checkBox.setOnCheckedChangeListener { _, isChecked ->
            val updatedTask = task.copy(isCompleted = isChecked)
            // The copy changes only isCompleted on the task captured at bind time; the adapter's
            // own list is left as it is.
            onTaskToggle(updatedTask)
        }
        
        // 删除按钮点击事件
        holder.btnDelete.setOnClickListener {
            onTaskDelete(task)
        }
        
        // 编辑按钮点击事件
        holder.btnEdit.setOnClickListener {
            onTaskEdit(task)
        }
        
        // 文本点击事件
        holder.textContent.setOnClickListener {
            // 点击文本时切换复选状态
            holder.checkBox.isChecked = !holder.checkBox.isChecked
        }
    }

    override fun getItemCount(): Int = tasks.size

    /**
     * 更新任务列表
     */
    fun updateTasks(newTasks: List<TaskItem>) {
        tasks.clear()
        tasks.addAll(newTasks)
        // Clears and refills the list object held in tasks, which is the constructor's list unless
        // toggleAll replaced it. Every row is then rebound.
        notifyDataSetChanged()
    }

    /**
     * 移动任务位置
     */
    fun moveTask(fromPosition: Int, toPosition: Int) {
        // Shifts the item by adjacent swaps. For example, moving 1 to 3 in [A,B,C,D] gives A,C,B,D
        // and then A,C,D,B, which matches what notifyItemMoved reports. An index out of range
        // throws.
        if (fromPosition < toPosition) {
            for (i in fromPosition until toPosition) {
                val temp = tasks[i]
                tasks[i] = tasks[i + 1]
                tasks[i + 1] = temp
            }
        } else {
            for (i in fromPosition downTo toPosition + 1) {
                val temp = tasks[i]
                tasks[i] = tasks[i - 1]
                tasks[i - 1] = temp
            }
        }
        notifyItemMoved(fromPosition, toPosition)
    }

    /**
     * 获取当前任务列表
     */
    fun getTasks(): List<TaskItem> = tasks.toList()

    /**
     * 添加一个新任务
     */
    fun addTask(task: TaskItem) {
        tasks.add(task)
        notifyItemInserted(tasks.size - 1)
    }

    /**
     * 移除一个任务
     */
    fun removeTask(task: TaskItem) {
        // Matches by equals, unlike updateTask, which matches by id. If no equal task is found,
        // nothing is removed or notified.
        val index = tasks.indexOf(task)
        if (index != -1) {
            tasks.removeAt(index)
            notifyItemRemoved(index)
        }
    }

    /**
     * 更新特定任务
     */
    fun updateTask(task: TaskItem) {
        // Replaces the first task with the same id; an unknown id is ignored.
        val index = tasks.indexOfFirst { it.id == task.id }
        if (index != -1) {
            tasks[index] = task
            notifyItemChanged(index)
        }
    }

    /**
     * 获取所有任务
     */
    fun getAllTasks(): List<TaskItem> = tasks.toList()

    /**
     * 获取已完成的任务数量
     */
    fun getCompletedCount(): Int = tasks.count { it.isCompleted }

    /**
     * 获取总任务数量
     */
    fun getTotalCount(): Int = tasks.size

    /**
     * 清空已完成的任务
     */
    fun clearCompleted() {
        val completedTasks = tasks.filter { it.isCompleted }
        tasks.removeAll(completedTasks)
        notifyDataSetChanged()
    }

    /**
     * 全选/取消全选
     */
    fun toggleAll(selectAll: Boolean) {
        // Builds a new list in which every completed flag equals selectAll and swaps it in. After
        // this, the constructor's list is no longer edited, and onTaskToggle is not called.
        tasks = tasks.map { it.copy(isCompleted = selectAll) }.toMutableList()
        notifyDataSetChanged()
    }
}
