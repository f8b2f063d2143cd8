/*
 * Shows feedback categories as tappable rows that display each name, and reports the tapped
 * category to onItemClick. Submitted lists are diffed by category id, and a matched row is rebound
 * only when the category differs under equals.
 */
package com.calnolia.xtplushpaper.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView

import com.calnolia.xtplushpaper.R
import com.calnolia.xtplushpaper.data.FeedbackCategory

class FeedbackCategoryAdapter(
    private val onItemClick: (FeedbackCategory) -> Unit
) : ListAdapter<FeedbackCategory, FeedbackCategoryAdapter.ViewHolder>(DiffCallback()) {

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val tvTitle: TextView = itemView.findViewById(R.id.tvTitle)
        /**
         * tvArrow is looked up but keeps its layout content, because binding never sets it.
         */
        val tvArrow: TextView = itemView.findViewById(R.id.tvArrow)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_feedback_category, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = getItem(position)
        holder.tvTitle.text = item.name

        // The listener captures the item bound now, so a recycled row reports its current
        // category.
        holder.itemView.setOnClickListener {
            onItemClick(item)
        }
    }

    class DiffCallback : DiffUtil.ItemCallback<FeedbackCategory>() {
        override fun areItemsTheSame(oldItem: FeedbackCategory, newItem: FeedbackCategory): Boolean {
            // Matching by id keeps a row in place when only its name changes, so the change shows
            // as an update instead of a removal plus an insertion.
            return oldItem.id == newItem.id
        }

        override fun areContentsTheSame(oldItem: FeedbackCategory, newItem: FeedbackCategory): Boolean {
            return oldItem == newItem
        }
    }
}
