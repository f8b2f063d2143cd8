/*
 * Shows downloaded files as rows with name, size and date, plus a push button that hands the
 * chosen DownloadedFile to the onPushFile callback. ListAdapter compares each submitted list with
 * FileDiffCallback, matching rows by file path and rebinding those whose data changed. Each bind
 * checks whether the file still exists: if it does not, the row is dimmed and its button is
 * disabled and relabelled. The click handler checks existence again before calling back.
 */
package com.calnolia.xtplushpaper.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.button.MaterialButton
import com.calnolia.xtplushpaper.R
import com.calnolia.xtplushpaper.data.DownloadedFile

/**
 * 已下载文件列表适配器
 */
class DownloadedFileAdapter(
    private val onPushFile: (DownloadedFile) -> Unit
) : ListAdapter<DownloadedFile, DownloadedFileAdapter.FileViewHolder>(FileDiffCallback()) {

    inner class FileViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val tvFileName: TextView = itemView.findViewById(R.id.tvFileName)
        private val tvFileSize: TextView = itemView.findViewById(R.id.tvFileSize)
        private val btnPushFile: MaterialButton = itemView.findViewById(R.id.btnPushFile)

        fun bind(file: DownloadedFile) {
            val context = itemView.context
            tvFileName.text = file.fileName
            // Joins the formatted size and formatted date into one line with a bullet between
            // them.
            tvFileSize.text = "${file.getFormattedSize()} • ${file.getFormattedDate()}"

            // 文件是否存在
            if (!file.exists()) {
                // Both branches set alpha, the enabled state and the label, because a recycled row
                // may still carry the dimmed state of a file that was missing.
                tvFileName.alpha = 0.5f
                tvFileSize.alpha = 0.5f
                btnPushFile.isEnabled = false
                btnPushFile.text = context.getString(R.string.downloaded_file_not_exists)
            } else {
                tvFileName.alpha = 1.0f
                tvFileSize.alpha = 1.0f
                btnPushFile.isEnabled = true
                btnPushFile.text = context.getString(R.string.downloaded_file_push_button)
            }

            btnPushFile.setOnClickListener {
                // Existence is checked again when the button is tapped, since the file may have
                // been deleted after the row was bound.
                if (file.exists()) {
                    onPushFile(file)
                }
            }
        }

        private fun getFileIcon(fileName: String): Int {
            // The extension is the text after the last dot, lowercased, or empty when there is no
            // dot. For example, "Photo.JPG" maps to the gallery icon, while "notes" and "a.pdf"
            // fall through to the save icon.
            val extension = fileName.substringAfterLast('.', "").lowercase()
            return when (extension) {
                "bmp", "jpg", "jpeg", "png", "gif" -> android.R.drawable.ic_menu_gallery
                "doc", "docx", "txt" -> android.R.drawable.ic_menu_edit
                "ppt", "pptx" -> android.R.drawable.ic_menu_slideshow
                "xls", "xlsx" -> android.R.drawable.ic_menu_sort_by_size
                "mp4", "avi", "mov" -> android.R.drawable.ic_media_play
                "mp3", "wav", "aac" -> android.R.drawable.ic_media_play
                else -> android.R.drawable.ic_menu_save
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): FileViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_downloaded_file, parent, false)
        return FileViewHolder(view)
    }

    override fun onBindViewHolder(holder: FileViewHolder, position: Int) {
        val file = getItem(position)
        holder.bind(file)
    }

    class FileDiffCallback : DiffUtil.ItemCallback<DownloadedFile>() {
        // A file is the same row when its path is the same.
        override fun areItemsTheSame(oldItem: DownloadedFile, newItem: DownloadedFile): Boolean =
            oldItem.filePath == newItem.filePath

        /**
         * Once two rows share a path, the row is rebound only when the old and new values are
         * unequal under equals.
         */
        override fun areContentsTheSame(oldItem: DownloadedFile, newItem: DownloadedFile): Boolean =
            oldItem == newItem
    }
}
