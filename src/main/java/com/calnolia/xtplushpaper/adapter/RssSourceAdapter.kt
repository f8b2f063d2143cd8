/*
 * Shows RSS subscription items as list rows, each with a name, a URL and a selection marker. Items
 * arrive through ListAdapter's submitList, and DiffCallback compares the old and new lists by URL
 * so that only changed rows are rebound. Selection is held in each item's selected flag. The
 * adapter only draws that flag and passes row taps to onItemClick, so the caller must update the
 * flag and submit a new list.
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
import com.calnolia.xtplushpaper.data.RssSubscriptionItem

class RssSourceAdapter(
    private val onItemClick: (RssSubscriptionItem) -> Unit
) : ListAdapter<RssSubscriptionItem, RssSourceAdapter.ViewHolder>(DiffCallback()) {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_rss_source, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = getItem(position)
        holder.tvRssName.text = item.rssName ?: "未命名"
        holder.tvRssUrl.text = item.rssUrl ?: ""
        // Both branches set a background because row views are recycled; without the else branch,
        // a row scrolled into a view that last showed a selected item would keep the highlighted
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
        holder.itemView.setOnClickListener {
            onItemClick(item)
        }
    }

    /**
     * Checks the range before looking up: with three items, positions 0 to 2 return an item, while
     * -1 or 3 return null instead of failing inside getItem.
     */
    fun getItemAt(position: Int): RssSubscriptionItem? {
        return if (position in 0 until itemCount) getItem(position) else null
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val itemContentLayout: LinearLayout = itemView.findViewById(R.id.itemContentLayout)
        val tvRssName: TextView = itemView.findViewById(R.id.tvRssName)
        val tvRssUrl: TextView = itemView.findViewById(R.id.tvRssUrl)
        val ivSelected: ImageView = itemView.findViewById(R.id.ivSelected)
    }

    class DiffCallback : DiffUtil.ItemCallback<RssSubscriptionItem>() {
        override fun areItemsTheSame(oldItem: RssSubscriptionItem, newItem: RssSubscriptionItem): Boolean {
            // Rows are identified by URL, so an item whose name or selected flag changes is
            // rebound in place rather than removed and reinserted. Two items with a null URL count
            // as the same row.
            return oldItem.rssUrl == newItem.rssUrl
        }

        override fun areContentsTheSame(oldItem: RssSubscriptionItem, newItem: RssSubscriptionItem): Boolean {
            return oldItem == newItem
        }
    }
}
