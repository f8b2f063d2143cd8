/*
 * Lists RssSource entries with their name and URL, and marks the one whose id matches a selected
 * id that the adapter itself holds. That id is set through setSelectedSource, which redraws every
 * row, because DiffUtil sees no list change when only the selected id moves. Row taps go to
 * onItemClick, and the caller decides whether to call setSelectedSource.
 */
package com.calnolia.xtplushpaper.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.calnolia.xtplushpaper.R
import com.calnolia.xtplushpaper.data.RssSource

class RssSourceListAdapter(
    private val onItemClick: (RssSource) -> Unit
) : ListAdapter<RssSource, RssSourceListAdapter.ViewHolder>(DiffCallback()) {

    private var selectedSourceId: String = ""

    fun setSelectedSource(sourceId: String) {
        selectedSourceId = sourceId
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_rss_source, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = getItem(position) ?: return
        holder.tvRssName.text = item.name
        holder.tvRssUrl.text = item.url
        
        // The marker is worked out from selectedSourceId at bind time, so it is only correct after
        // a rebind, which setSelectedSource forces.
        holder.ivSelected.setImageResource(
            if (item.id == selectedSourceId) R.drawable.ic_view_circle_selected
            else R.drawable.ic_view_circle_unselected
        )
        
        holder.itemView.setOnClickListener {
            onItemClick(item)
        }
    }

    /**
     * Returns null outside 0 until itemCount, for example at a position equal to itemCount,
     * instead of failing inside getItem.
     */
    fun getItemAt(position: Int): RssSource? {
        return if (position in 0 until itemCount) getItem(position) else null
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val tvRssName: TextView = itemView.findViewById(R.id.tvRssName)
        val tvRssUrl: TextView = itemView.findViewById(R.id.tvRssUrl)
        val ivSelected: ImageView = itemView.findViewById(R.id.ivSelected)
    }

    class DiffCallback : DiffUtil.ItemCallback<RssSource>() {
        override fun areItemsTheSame(oldItem: RssSource, newItem: RssSource): Boolean {
            // A source is identified by its id, so a source whose name or url changes under the
            // same id is updated in place.
            return oldItem.id == newItem.id
        }

        override fun areContentsTheSame(oldItem: RssSource, newItem: RssSource): Boolean {
            return oldItem == newItem
        }
    }
}
