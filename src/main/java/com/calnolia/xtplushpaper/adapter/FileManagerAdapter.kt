/*
 * Shows DeviceFileItem entries as rows with a name, a size or directory label and an icon chosen
 * from the file extension. The adapter reads by position from the mutable list passed to its
 * constructor, and updateFileList refills that same list. Short taps go to onItemClick, while long
 * presses and the row's more icon both go to onItemLongClick.
 */
package com.calnolia.xtplushpaper.adapter

import android.annotation.SuppressLint
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.calnolia.xtplushpaper.R
import com.calnolia.xtplushpaper.model.DeviceFileItem

class FileManagerAdapter(
    private var fileList: MutableList<DeviceFileItem>,
    private val onItemClick: (DeviceFileItem) -> Unit,
    private val onItemLongClick: (DeviceFileItem) -> Unit
) : RecyclerView.Adapter<FileManagerAdapter.FileViewHolder>() {

    class FileViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val ivFileIcon: ImageView = itemView.findViewById(R.id.ivFileIcon)
        val tvFileName: TextView = itemView.findViewById(R.id.tvFileName)
        val tvFileInfo: TextView = itemView.findViewById(R.id.tvFileInfo)
        val ivMore: ImageView = itemView.findViewById(R.id.ivMore)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): FileViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_file_manager, parent, false)
        return FileViewHolder(view)
    }

    @SuppressLint("SetTextI18n")
    override fun onBindViewHolder(holder: FileViewHolder, position: Int) {
        val file = fileList[position]
        
        // 设置文件名
        holder.tvFileName.text = file.name
        
        // 设置文件信息
        holder.tvFileInfo.text = if (file.isDirectory) {
            "目录"
        } else {
            formatFileSize(file.size)
        }
        
        // 设置文件图标
        val iconRes = if (file.isDirectory) {
            R.drawable.ic_folder
        } else {
            getFileIcon(file.name)
        }
        holder.ivFileIcon.setImageResource(iconRes)
        
        // 点击事件
        holder.itemView.setOnClickListener {
            onItemClick(file)
        }
        
        // 长按事件
        holder.itemView.setOnLongClickListener {
            onItemLongClick(file)
            // Returning true marks the long press as handled, so no ordinary click fires when the
            // finger lifts.
            true
        }
        
        // 三点菜单
        holder.ivMore.setOnClickListener {
            onItemLongClick(file)
        }
    }

    override fun getItemCount(): Int = fileList.size

    /**
     * Clears and refills the list object given to the constructor rather than replacing it, so any
     * other holder of that list sees the change too; every row is rebound because no finer change
     * is reported.
     */
    fun updateFileList(newList: List<DeviceFileItem>) {
        fileList.clear()
        fileList.addAll(newList)
        notifyDataSetChanged()
    }

    /**
     * Uses whole-number division, so values are truncated, not rounded: 1536 gives "1 KB" and
     * 1,572,864 gives "1 MB". Sizes below 1024, including zero, are shown in bytes.
     */
    private fun formatFileSize(size: Long): String {
        return when {
            size < 1024 -> "$size B"
            size < 1024 * 1024 -> "${size / 1024} KB"
            size < 1024 * 1024 * 1024 -> "${size / (1024 * 1024)} MB"
            else -> "${size / (1024 * 1024 * 1024)} GB"
        }
    }

    private fun getFileIcon(fileName: String): Int {
        // With no dot the extension is empty and falls to the generic icon; only the last suffix
        // counts, so "backup.tar.gz" yields "gz", and lowercasing lets "PHOTO.JPG" match "jpg".
        val extension = fileName.substringAfterLast('.', "").lowercase()
        return when (extension) {
            "txt", "md" -> R.drawable.ic_text_file
            "pdf" -> R.drawable.ic_pdf_file
            "doc", "docx" -> R.drawable.ic_word_file
            "xls", "xlsx" -> R.drawable.ic_excel_file
            "ppt", "pptx" -> R.drawable.ic_powerpoint_file
            "jpg", "jpeg", "png", "gif", "bmp", "webp" -> R.drawable.ic_image_file
            "mp3", "wav", "flac", "aac" -> R.drawable.ic_audio_file
            "mp4", "avi", "mkv", "mov" -> R.drawable.ic_video_file
            "zip", "rar", "7z", "tar", "gz" -> R.drawable.ic_archive_file
            else -> R.drawable.ic_file
        }
    }
}
