/*
 * Shows a list of books as RecyclerView rows, each with a cover, title, description, download
 * count and two buttons. onCreateViewHolder inflates one row layout, and VH looks up its views
 * once so later binds can reuse them. onBindViewHolder fills a row from the book at that position
 * and connects the buttons to the onTrial and onPush callbacks passed to the constructor. setItems
 * replaces the whole list and redraws every row.
 */
package com.calnolia.xtplushpaper.fragment.bookstore

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.button.MaterialButton
import com.calnolia.xtplushpaper.R
import com.calnolia.xtplushpaper.data.BookItem
import com.calnolia.xtplushpaper.utils.ImageLoader

class BookListAdapter(
    private var list: List<BookItem>,
    private val onTrial: (BookItem) -> Unit,
    private val onPush: (BookItem) -> Unit
) : RecyclerView.Adapter<BookListAdapter.VH>() {

    class VH(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val imgCover: ImageView = itemView.findViewById(R.id.imgCover)
        val titleBook: TextView = itemView.findViewById(R.id.titleBook)
        val descBook: TextView = itemView.findViewById(R.id.descBook)
        val downloadCount: TextView = itemView.findViewById(R.id.downloadCount)
        val btnTrial: MaterialButton = itemView.findViewById(R.id.btnTrial)
        val btnPush: MaterialButton = itemView.findViewById(R.id.btnPush)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
        // Passing false lets RecyclerView attach the row itself while the parent still supplies
        // the layout params.
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_book_list, parent, false)
        return VH(view)
    }

    override fun onBindViewHolder(holder: VH, position: Int) {
        // The listeners below are set again on each bind, so a recycled row reports the book it
        // now shows.
        val item = list[position]

        holder.titleBook.text = item.title
        holder.descBook.text = item.description
        // A null download count is formatted as 0.
        holder.downloadCount.text = holder.itemView.context.getString(
            R.string.bookstore_download_count, item.downloadCount ?: 0
        )

        // 立即试读
        holder.btnTrial.setOnClickListener { onTrial(item) }

        // 推送
        holder.btnPush.setOnClickListener { onPush(item) }

        // 加载封面（真实图片 + 失败占位图）
        if (!item.coverUrl.isNullOrBlank()) {
            ImageLoader.loadImage(
                imageView = holder.imgCover,
                imageUrl = item.coverUrl,
                placeholderResId = android.R.drawable.ic_menu_gallery
            )
        } else {
            // Setting the placeholder here also clears a cover left by the row's previous book.
            holder.imgCover.setImageResource(android.R.drawable.ic_menu_gallery)
        }
    }

    override fun getItemCount(): Int = list.size

    /**
     * Swaps the list reference and rebinds all rows, without per-item change animations.
     */
    fun setItems(items: List<BookItem>) {
        list = items
        notifyDataSetChanged()
    }
}
