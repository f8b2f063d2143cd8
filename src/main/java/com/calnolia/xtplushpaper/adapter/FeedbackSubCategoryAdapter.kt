/*
 * Lists second-level feedback categories for single selection: a row click passes the item to the
 * owner, which calls setSelectedSubCategory to mark it. The selection is kept as an id outside the
 * list, so it stays on any new list entry with the same id.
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
import com.calnolia.xtplushpaper.data.FeedbackSubCategory

/**
 * 二级反馈分类列表；行布局与一级分类相同，选中的二级分类行标记为 selected
 */
class FeedbackSubCategoryAdapter(
    private val onItemClick: (FeedbackSubCategory) -> Unit
) : ListAdapter<FeedbackSubCategory, FeedbackSubCategoryAdapter.ViewHolder>(DiffCallback()) {

    private var selectedId: Int? = null

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val tvTitle: TextView = itemView.findViewById(R.id.tvTitle)
    }

    /**
     * DiffUtil cannot see a selection stored outside the items, so notifyDataSetChanged rebinds
     * every row to update isSelected; passing null clears the mark.
     */
    fun setSelectedSubCategory(subCategory: FeedbackSubCategory?) {
        selectedId = subCategory?.id
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_feedback_category, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = getItem(position)
        holder.tvTitle.text = item.name
        holder.itemView.isSelected = item.id == selectedId
        holder.itemView.setOnClickListener {
            onItemClick(item)
        }
    }

    class DiffCallback : DiffUtil.ItemCallback<FeedbackSubCategory>() {
        /**
         * The same id means the same row; whether it needs a rebind is then decided by full
         * equality.
         */
        override fun areItemsTheSame(oldItem: FeedbackSubCategory, newItem: FeedbackSubCategory): Boolean {
            return oldItem.id == newItem.id
        }

        override fun areContentsTheSame(oldItem: FeedbackSubCategory, newItem: FeedbackSubCategory): Boolean {
            return oldItem == newItem
        }
    }
}
