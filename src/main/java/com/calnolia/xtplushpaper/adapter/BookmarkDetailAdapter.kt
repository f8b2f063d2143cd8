/*
 * Lists bookmark text strings as numbered rows. Each row has a copy button that puts the text on
 * the system clipboard and a button that shows a toast. Row numbers come from the adapter
 * position, not from stored data. updateData swaps in a whole new list, and every row is redrawn.
 */
package com.calnolia.xtplushpaper.adapter

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.calnolia.xtplushpaper.R
import com.calnolia.xtplushpaper.utils.ToastUtils

/**
 * 书签详情列表适配器
 */
class BookmarkDetailAdapter(
    private var bookmarkList: List<String>
) : RecyclerView.Adapter<BookmarkDetailAdapter.BookmarkDetailViewHolder>() {

    class BookmarkDetailViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val tvBookmarkIndex: TextView = itemView.findViewById(R.id.tvBookmarkIndex)
        val tvBookmarkContent: TextView = itemView.findViewById(R.id.tvBookmarkContent)
        val btnCopy: ImageView = itemView.findViewById(R.id.btnCopy)
        val btnAskAI: TextView = itemView.findViewById(R.id.btnAskAI)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BookmarkDetailViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_bookmark_detail, parent, false)
        return BookmarkDetailViewHolder(view)
    }

    override fun onBindViewHolder(holder: BookmarkDetailViewHolder, position: Int) {
        val content = bookmarkList[position]
        // Numbering is one-based: position 0 shows "1" and position 4 shows "5". Because it
        // follows position, replacing the list renumbers the rows.
        holder.tvBookmarkIndex.text = (position + 1).toString()
        holder.tvBookmarkContent.text = content

        // 复制按钮点击事件
        holder.btnCopy.setOnClickListener {
            // The content captured here is the string bound for this position, so a recycled row
            // copies its current text, not text it held earlier.
            copyToClipboard(holder.itemView.context, content)
        }

        // 问AI按钮点击事件（暂无跳转）
        holder.btnAskAI.setOnClickListener {
            ToastUtils.showToast(
                holder.itemView.context,
                holder.itemView.context.getString(R.string.bookmark_ai_coming_soon)
            )
        }
    }

    override fun getItemCount(): Int = bookmarkList.size

    /**
     * 更新列表数据
     */
    fun updateData(newList: List<String>) {
        this.bookmarkList = newList
        // Redraws every row, which also refreshes the index numbers after the list changes length
        // or order.
        notifyDataSetChanged()
    }

    /**
     * 复制文本到剪贴板
     */
    private fun copyToClipboard(context: Context, text: String) {
        // The cast assumes the clipboard service is present. The clip pairs a label string with
        // the plain text and replaces the previous primary clip, and then a toast confirms the
        // copy.
        val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        val clip = ClipData.newPlainText(context.getString(R.string.bookmark_clipboard_label), text)
        clipboard.setPrimaryClip(clip)
        ToastUtils.showToast(context, context.getString(R.string.bookmark_copied_to_clipboard))
    }
}
