/*
 * Shows four fixed rows built from one nullable SystemInfo: device status, storage usage,
 * file-system type and last update time, all inflated from the same basic layout. Each position
 * has its own bind method. A null SystemInfo shows a loading text on row 0 and a no-data text on
 * the other rows, and an exception thrown while binding is caught and replaced by a failure text.
 * updateSystemInfo swaps in new data and rebinds the whole list. The refresh callback is attached
 * only to the header row's refresh button.
 */
package com.calnolia.xtplushpaper.adapter

import android.content.res.ColorStateList
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.calnolia.xtplushpaper.R
import com.calnolia.xtplushpaper.model.SystemInfo

/**
 * 系统信息适配器
 * 负责显示设备存储空间使用状态
 */
class SystemInfoAdapter(
    private var systemInfo: SystemInfo?,
    private val onRefreshClick: () -> Unit = {}
) : RecyclerView.Adapter<SystemInfoAdapter.SystemInfoViewHolder>() {

    // The constants' values 0 to 3 equal the row indices, so onBindViewHolder can switch on the
    // position directly.
    companion object {
        private const val VIEW_TYPE_HEADER = 0
        private const val VIEW_TYPE_STORAGE = 1
        private const val VIEW_TYPE_DEVICE = 2
        private const val VIEW_TYPE_FOOTER = 3
    }

    // Every view is looked up as nullable and written through ?., so if the layout lacks an id,
    // that part is simply skipped.
    class SystemInfoViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val icon: ImageView? = itemView.findViewById(R.id.ivIcon)
        val title: TextView? = itemView.findViewById(R.id.tvTitle)
        val value: TextView? = itemView.findViewById(R.id.tvValue)
        val description: TextView? = itemView.findViewById(R.id.tvDescription)
        val progressBar: ProgressBar? = itemView.findViewById(R.id.progressBar)
        val refreshButton: ImageView? = itemView.findViewById(R.id.ivRefresh)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SystemInfoViewHolder {
        // viewType is not used here: all four rows share this layout and differ only in what their
        // bind method writes.
        val layoutRes = R.layout.item_system_info_basic
        val view = LayoutInflater.from(parent.context).inflate(layoutRes, parent, false)
        return SystemInfoViewHolder(view)
    }

    override fun onBindViewHolder(holder: SystemInfoViewHolder, position: Int) {
        // 处理null值的情况
        if (systemInfo == null) {
            bindEmptyState(holder, position)
            return
        }
        
        // Any exception from a bind method, such as one from SystemInfo's formatting helpers,
        // falls back to bindErrorState. It passes the exception message, or a generic text when
        // the message is null.
        try {
            when (position) {
                VIEW_TYPE_HEADER -> bindHeader(holder, systemInfo!!)
                VIEW_TYPE_STORAGE -> bindStorage(holder, systemInfo!!)
                VIEW_TYPE_DEVICE -> bindDevice(holder, systemInfo!!)
                VIEW_TYPE_FOOTER -> bindFooter(holder, systemInfo!!)
            }
        } catch (e: Exception) {
            // 绑定失败时显示错误信息
            bindErrorState(holder, position, e.message ?: holder.itemView.context.getString(R.string.system_info_unknown_error))
        }
    }
    
    /**
     * 绑定空状态（数据加载中）
     */
    private fun bindEmptyState(holder: SystemInfoViewHolder, position: Int) {
        val context = holder.itemView.context
        // Only the header gets the loading texts; the other three positions show the unavailable
        // texts.
        when (position) {
            VIEW_TYPE_HEADER -> {
                holder.title?.text = context.getString(R.string.system_info_device_title)
                holder.value?.text = context.getString(R.string.system_info_loading)
                holder.description?.text = context.getString(R.string.system_info_please_wait)
            }
            else -> {
                holder.title?.text = context.getString(R.string.system_info_unavailable)
                holder.value?.text = context.getString(R.string.system_info_no_data)
                holder.description?.text = context.getString(R.string.system_info_check_connection)
            }
        }
    }
    
    /**
     * 绑定错误状态
     */
    private fun bindErrorState(holder: SystemInfoViewHolder, position: Int, errorMessage: String) {
        val context = holder.itemView.context
        when (position) {
            VIEW_TYPE_HEADER -> {
                holder.title?.text = context.getString(R.string.system_info_device_title)
                holder.value?.text = context.getString(R.string.system_info_load_failed)
                holder.description?.text = context.getString(R.string.system_info_error, errorMessage)
            }
            else -> {
                holder.title?.text = context.getString(R.string.system_info_unavailable)
                holder.value?.text = context.getString(R.string.system_info_load_failed)
                holder.description?.text = context.getString(R.string.system_info_retry)
            }
        }
    }

    // The count stays at 4 even while systemInfo is null, so the placeholder texts fill all four
    // rows.
    override fun getItemCount(): Int {
        return 4
    }

    // With a count of 4, only positions 0 to 3 occur; the else branch maps anything else to the
    // header type.
    override fun getItemViewType(position: Int): Int {
        return when (position) {
            0 -> VIEW_TYPE_HEADER
            1 -> VIEW_TYPE_STORAGE
            2 -> VIEW_TYPE_DEVICE
            3 -> VIEW_TYPE_FOOTER
            else -> 0
        }
    }

    /**
     * 绑定头部视图
     */
    private fun bindHeader(holder: SystemInfoViewHolder, info: SystemInfo) {
        val context = holder.itemView.context
        
        holder.title?.text = context.getString(R.string.system_info_device_title)
        holder.value?.text = info.getFileSystemStatusDescription()
        holder.description?.text = context.getString(R.string.system_info_device_id, info.deviceId)
        
        // 根据状态设置图标颜色
        val iconColor = if (info.fileSystemOk) {
            ContextCompat.getColor(holder.itemView.context, R.color.success_green)
        } else {
            ContextCompat.getColor(holder.itemView.context, R.color.error_red)
        }
        holder.icon?.setColorFilter(iconColor)
        
        // 刷新按钮
        holder.refreshButton?.setOnClickListener {
            onRefreshClick()
        }
    }

    /**
     * 绑定存储信息视图
     */
    private fun bindStorage(holder: SystemInfoViewHolder, info: SystemInfo) {
        val context = holder.itemView.context
        
        holder.title?.text = context.getString(R.string.system_info_storage_title)
        holder.value?.text = context.getString(R.string.storage_format, 
            info.formatStorageSize(info.usedBytes),
            info.formatStorageSize(info.totalBytes))
        holder.description?.text = context.getString(R.string.system_info_storage_remaining, 
            info.formatStorageSize(info.freeBytes))
        
        // 设置进度条
        holder.progressBar?.let { progressBar ->
            val usage = info.getStorageUsagePercentage()
            progressBar.progress = usage.toInt()
            
            // 根据使用率设置颜色
            val progressColor = when {
                usage >= 90f -> ContextCompat.getColor(holder.itemView.context, R.color.error_red)
                usage >= 70f -> ContextCompat.getColor(holder.itemView.context, R.color.warning_orange)
                else -> ContextCompat.getColor(holder.itemView.context, R.color.success_green)
            }
            progressBar.progressTintList = ColorStateList.valueOf(progressColor)
        }
    }

    /**
     * 绑定设备信息视图
     */
    private fun bindDevice(holder: SystemInfoViewHolder, info: SystemInfo) {
        val context = holder.itemView.context
        
        holder.title?.text = context.getString(R.string.system_info_device_title_short)
        holder.value?.text = info.fileSystemType
        holder.description?.text = context.getString(R.string.system_info_filesystem_type)
    }

    /**
     * 绑定底部视图
     */
    private fun bindFooter(holder: SystemInfoViewHolder, info: SystemInfo) {
        val context = holder.itemView.context
        
        holder.title?.text = context.getString(R.string.system_info_last_update)
        holder.value?.text = info.getLastUpdateTimeFormatted()
        holder.description?.text = context.getString(R.string.system_info_refresh_hint)
    }

    /**
     * 更新系统信息
     */
    fun updateSystemInfo(newSystemInfo: SystemInfo) {
        this.systemInfo = newSystemInfo
        notifyDataSetChanged()
    }
}
