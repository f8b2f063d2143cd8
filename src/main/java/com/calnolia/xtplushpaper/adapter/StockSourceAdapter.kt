/*
 * Renders StockItem entries as selectable rows, each showing a name, a code and a selection
 * marker, with the items supplied through ListAdapter's submitList. DiffCallback uses stockCode as
 * the row key and equals as the content check, so a resubmitted list only rebinds rows whose item
 * changed. Selection is read from each item's selected flag. Taps go to onItemClick, and the
 * caller is responsible for updating the flag.
 */
package com.calnolia.xtplushpaper.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.calnolia.xtplushpaper.R
import com.calnolia.xtplushpaper.data.StockItem

class StockSourceAdapter(
    private val onItemClick: (StockItem) -> Unit
) : ListAdapter<StockItem, StockSourceAdapter.ViewHolder>(DiffCallback()) {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_stock_source, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = getItem(position)
        // A null name is replaced by a placeholder label and a null code by blank text, so a
        // recycled row never shows the previous stock's values.
        holder.tvStockName.text = item.stockName ?: "未命名"
        holder.tvStockCode.text = item.stockCode ?: ""
        // Setting the background in both cases stops recycled rows from inheriting a highlighted
        // background.
        if (item.selected) {
            holder.itemContentLayout.setBackgroundResource(R.drawable.ic_view_item_bg_select)
        } else {
            holder.itemContentLayout.setBackgroundResource(R.drawable.ic_view_item_bg)
        }
        holder.ivSelected.setImageResource(
            if (item.selected) R.drawable.ic_view_circle_selected 
            else R.drawable.ic_view_circle_unselected
        )
        // The listener captures the item being bound now and is replaced on every bind, so it
        // always reports the row's current stock.
        holder.itemView.setOnClickListener {
            onItemClick(item)
        }
    }

    fun getItemAt(position: Int): StockItem? {
        return if (position in 0 until itemCount) getItem(position) else null
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val itemContentLayout: LinearLayout = itemView.findViewById(R.id.itemContentLayout)
        val ivStockIcon: ImageView = itemView.findViewById(R.id.ivStockIcon)
        val ivStockIconBg: ImageView = itemView.findViewById(R.id.ivStockIconBg)
        val tvStockName: TextView = itemView.findViewById(R.id.tvStockName)
        val tvStockCode: TextView = itemView.findViewById(R.id.tvStockCode)
        val ivSelected: ImageView = itemView.findViewById(R.id.ivSelected)
    }

    class DiffCallback : DiffUtil.ItemCallback<StockItem>() {
        override fun areItemsTheSame(oldItem: StockItem, newItem: StockItem): Boolean {
            // Items with an equal stockCode, including two with a null code, are treated as the
            // same row even when their names differ.
            return oldItem.stockCode == newItem.stockCode
        }

        override fun areContentsTheSame(oldItem: StockItem, newItem: StockItem): Boolean {
            return oldItem == newItem
        }
    }
}
