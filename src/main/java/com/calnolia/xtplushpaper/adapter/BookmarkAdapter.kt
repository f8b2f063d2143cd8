/*
 * Shows a list of BookmarkItem entries as rows, each giving the book name and a formatted count of
 * its bookmarks, and passes the tapped item back through the onItemClick callback. The list is
 * held by reference and replaced as a whole through updateData, which redraws every row.
 */
package com.calnolia.xtplushpaper.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.calnolia.xtplushpaper.R
import com.calnolia.xtplushpaper.api.BookmarkItem

/**
 * 书签列表适配器
 */
class BookmarkAdapter(
    private var bookmarkList: List<BookmarkItem>,
    private val onItemClick: (BookmarkItem) -> Unit = {}
) : RecyclerView.Adapter<BookmarkAdapter.BookmarkViewHolder>() {

    // Looks up both text views once, when the row is inflated, so binding only has to set text.
    class BookmarkViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val tvBookName: TextView = itemView.findViewById(R.id.tvBookName)
        val tvBookmarkCount: TextView = itemView.findViewById(R.id.tvBookmarkCount)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BookmarkViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_bookmark, parent, false)
        return BookmarkViewHolder(view)
    }

    override fun onBindViewHolder(holder: BookmarkViewHolder, position: Int) {
        val item = bookmarkList[position]
        holder.tvBookName.text = item.bookName
        // The count is the size of item.bookmarks filled into a format string, so a book with 3
        // bookmarks gets the format filled with 3.
        holder.tvBookmarkCount.text = holder.itemView.context.getString(R.string.bookmark_count_format, item.bookmarks.size)

        // A new listener is set on each bind because recycled rows are reused for other positions,
        // and it captures this position's item.
        holder.itemView.setOnClickListener {
            onItemClick(item)
        }

    }

    override fun getItemCount(): Int = bookmarkList.size

    /**
     * 更新列表数据
     */
    fun updateData(newList: List<BookmarkItem>) {
        this.bookmarkList = newList
        // With no diffing, the whole list counts as changed, so every visible row rebinds even if
        // only one entry differs.
        notifyDataSetChanged()
    }
}
