/*
 * Displays ShenqingItem entries as selectable rows, each with a name, an id and a selection
 * marker, fed through ListAdapter's submitList. DiffCallback keys rows on shenqingId, so
 * resubmitting a list in which one item's selected flag changed rebinds just that row. The adapter
 * draws the selected flag and passes taps to onItemClick. Changing the selection is left to the
 * caller, which must submit updated items.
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
import com.calnolia.xtplushpaper.data.ShenqingItem

class ShenqingSourceAdapter(
    private val onItemClick: (ShenqingItem) -> Unit
) : ListAdapter<ShenqingItem, ShenqingSourceAdapter.ViewHolder>(DiffCallback()) {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_shenqing_source, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = getItem(position)
        // A null name falls back to a fixed placeholder label and a null id shows blank text, so a
        // recycled row never keeps the previous item's text.
        holder.tvShenqingName.text = item.shenqingName ?: "未命名"
        holder.tvShenqingId.text = item.shenqingId ?: ""
        // Each branch sets the background explicitly, because a recycled holder still carries the
        // styling of the last item it showed.
        if (item.selected) {
            holder.itemContentLayout.setBackgroundResource(R.drawable.ic_view_item_bg_select)
        } else {
            holder.itemContentLayout.setBackgroundResource(R.drawable.ic_view_item_bg)
        }
        holder.ivSelected.setImageResource(
            if (item.selected) R.drawable.ic_view_circle_selected 
            else R.drawable.ic_view_circle_unselected
        )
        holder.itemView.setOnClickListener {
            onItemClick(item)
        }
    }

    /**
     * Checks the range before looking up: with two items, position 2 or -1 yields null instead of
     * an exception from getItem.
     */
    fun getItemAt(position: Int): ShenqingItem? {
        return if (position in 0 until itemCount) getItem(position) else null
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val itemContentLayout: LinearLayout = itemView.findViewById(R.id.itemContentLayout)
        val tvShenqingName: TextView = itemView.findViewById(R.id.tvShenqingName)
        val tvShenqingId: TextView = itemView.findViewById(R.id.tvShenqingId)
        val ivSelected: ImageView = itemView.findViewById(R.id.ivSelected)
    }

    class DiffCallback : DiffUtil.ItemCallback<ShenqingItem>() {
        override fun areItemsTheSame(oldItem: ShenqingItem, newItem: ShenqingItem): Boolean {
            // Two items whose shenqingId is null match as the same row.
            return oldItem.shenqingId == newItem.shenqingId
        }

        override fun areContentsTheSame(oldItem: ShenqingItem, newItem: ShenqingItem): Boolean {
            return oldItem == newItem
        }
    }
}
