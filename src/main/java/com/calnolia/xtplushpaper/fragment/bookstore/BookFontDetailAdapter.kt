/*
 * Shows each BookFontDetailItem as a row with its display name, optional file name plus size in
 * kilobytes, a preview image and a push button that passes that row's item to onPush. setItems
 * swaps in a new list and redraws every row.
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
import com.calnolia.xtplushpaper.data.BookFontDetailItem
import com.calnolia.xtplushpaper.utils.ImageLoader

class BookFontDetailAdapter(
    private var list: List<BookFontDetailItem>,
    private val onPush: (BookFontDetailItem) -> Unit
) : RecyclerView.Adapter<BookFontDetailAdapter.VH>() {

    class VH(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val imgFontPreview: ImageView = itemView.findViewById(R.id.imgFontPreview)
        val titleFont: TextView = itemView.findViewById(R.id.titleFont)
        val subtitleFont: TextView = itemView.findViewById(R.id.subtitleFont)
        val btnPushFont: MaterialButton = itemView.findViewById(R.id.btnPushFont)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
        val v = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_book_font_detail, parent, false)
        return VH(v)
    }

    override fun onBindViewHolder(holder: VH, position: Int) {
        val item = list[position]
        holder.titleFont.text = item.displayName
        val rawSize = item.fileSize
        // Integer division truncates, so 1536 bytes shows as 1 KB and anything under 1024 bytes
        // shows as 0 KB.
        val sizeKb = rawSize / 1024
        // A blank filename gives just the size, like "1 KB"; otherwise it gives "name · 1 KB".
        val sizeText = if (item.filename.isBlank()) {
            "$sizeKb"
        } else {
            "${item.filename} · $sizeKb"
        }
        holder.subtitleFont.text = "$sizeText KB"
        // The listener is set again on every bind, so a recycled holder pushes its current item
        // and not an earlier one.
        holder.btnPushFont.setOnClickListener { onPush(item) }
        if (!item.previewUrl.isNullOrBlank()) {
            ImageLoader.loadImage(
                holder.imgFontPreview,
                item.previewUrl,
                placeholderResId = android.R.drawable.ic_menu_edit
            )
        } else {
            // Setting the fallback explicitly keeps a recycled row from showing the previous
            // item's preview.
            holder.imgFontPreview.setImageResource(android.R.drawable.ic_menu_edit)
        }
    }

    override fun getItemCount() = list.size

    fun setItems(items: List<BookFontDetailItem>) {
        // The given list is stored as is, with no diffing, so every row is rebound.
        list = items
        notifyDataSetChanged()
    }
}
