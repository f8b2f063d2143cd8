/*
 * Binds reading-progress entries into rows showing the book name, a read time, a short description
 * and a generated cover background. The list is held by reference and swapped wholesale through
 * updateData. When an item's own strings are empty, the text falls back to formatted seconds or a
 * default string. Rows are clickable only when a click callback was supplied.
 */
package com.calnolia.xtplushpaper.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.calnolia.xtplushpaper.R
import com.calnolia.xtplushpaper.api.ReadingProgressItem
import com.calnolia.xtplushpaper.utils.BookCoverGenerator
import com.calnolia.xtplushpaper.utils.TimeFormatUtils

class ReadingProgressAdapter : RecyclerView.Adapter<ReadingProgressAdapter.ReadingProgressViewHolder> {

    private var readingProgressList: List<ReadingProgressItem>
    /**
     * Fixed for the adapter's lifetime; null means rows are not clickable.
     */
    private val onItemClick: ((ReadingProgressItem) -> Unit)?

    /**
     * 构造函数
     * @param readingProgressList 阅读进度列表数据
     * @param onItemClick item点击事件监听器，为null或不设置则不可点击
     */
    constructor(
        readingProgressList: List<ReadingProgressItem>,
        onItemClick: ((ReadingProgressItem) -> Unit)? = null
    ) : super() {
        this.readingProgressList = readingProgressList
        this.onItemClick = onItemClick
    }

    class ReadingProgressViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val tvBookName: TextView = itemView.findViewById(R.id.tvBookName)
        val tvReadTime: TextView = itemView.findViewById(R.id.tvReadTime)
        val tvReadDescription: TextView = itemView.findViewById(R.id.tvReadDescription)
        val ivBookCover: ImageView = itemView.findViewById(R.id.ivBookCover)
        val tvBookInitials: TextView = itemView.findViewById(R.id.tvBookInitials)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ReadingProgressViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_reading_progress_watch, parent, false)
        return ReadingProgressViewHolder(view)
    }

    override fun onBindViewHolder(holder: ReadingProgressViewHolder, position: Int) {
        val item = readingProgressList[position]
        holder.tvBookName.text = item.bookName
        // 使用动态格式化的时间字符串
        holder.tvReadTime.text = item.readTimeFormatted.ifEmpty {
            // 如果 readTimeFormatted 为空，使用默认格式化
            TimeFormatUtils.formatReadTime(item.readTimeSeconds)
        }
        // An empty description is replaced by the recent-read string, just as an empty formatted
        // time falls back to formatting readTimeSeconds.
        holder.tvReadDescription.text = item.readTimeDescription.ifEmpty {
            holder.itemView.context.getString(R.string.reading_progress_recent_read)
        }

        // 生成书籍封面
        generateBookCover(holder, item.bookName)

        onItemClick?.let { clickListener ->
            holder.itemView.setOnClickListener {
                clickListener(item)
            }
        } ?: run {
            // A null listener does not clear clickability on its own, so isClickable is set false
            // explicitly to stop the row reacting to taps.
            holder.itemView.setOnClickListener(null)
            holder.itemView.isClickable = false
        }
    }

    override fun getItemCount(): Int = readingProgressList.size

    /**
     * 更新数据列表
     * @param newList 新的数据列表
     */
    fun updateData(newList: List<ReadingProgressItem>) {
        // Keeps the given list itself without copying, so later changes the caller makes to it
        // show up on the next bind; every row is redrawn.
        this.readingProgressList = newList
        notifyDataSetChanged()
    }

    /**
     * 生成书籍封面
     * @param holder ViewHolder
     * @param bookName 书籍名称
     */
    private fun generateBookCover(holder: ReadingProgressViewHolder, bookName: String) {
        // 生成主题色背景
        val coverBackground = BookCoverGenerator.generateCoverBackground(bookName)
        // Sets the background layer; the image layer is cleared next so that a recycled row does
        // not keep a picture from a previous book.
        holder.ivBookCover.background = coverBackground

        // 清除原有的图片设置
        holder.ivBookCover.setImageDrawable(null)

        // 清除原有的首字符文本（不显示书本首字符）
        holder.tvBookInitials.text = ""
        // GONE rather than empty text alone, so the initials view takes no layout space.
        holder.tvBookInitials.visibility = View.GONE
    }
}
