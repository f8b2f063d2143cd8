/*
 * Shows the chosen feedback images plus an add cell in a grid; ListAdapter and submitList drive
 * the rows. A null entry binds as the add cell and any Uri binds as a thumbnail with a delete
 * button, with clicks reported through the three constructor callbacks. The caller owns the list
 * and decides whether the add cell is present, while maxImages only gates the add click.
 */
package com.calnolia.xtplushpaper.adapter

import android.graphics.BitmapFactory
import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView

import com.calnolia.xtplushpaper.R

/**
 * 反馈图片网格；列表中的 null 为「添加图片」格
 */
class FeedbackImageAdapter(
    private val onImageClick: (Uri) -> Unit,
    private val onDeleteClick: (Uri) -> Unit,
    private val onAddClick: () -> Unit,
    private val maxImages: Int
) : ListAdapter<Uri?, FeedbackImageAdapter.ViewHolder>(DiffCallback()) {

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val ivImage: ImageView = itemView.findViewById(R.id.ivImage)
        val ivAdd: ImageView = itemView.findViewById(R.id.ivAdd)
        val btnDelete: ImageView = itemView.findViewById(R.id.btnDelete)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_feedback_image, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val uri = getItem(position)
        // Holders are recycled, so each branch resets all three views and the click listener.
        if (uri == null) {
            holder.ivImage.setImageDrawable(null)
            holder.ivImage.visibility = View.GONE
            holder.btnDelete.visibility = View.GONE
            holder.ivAdd.visibility = View.VISIBLE
            holder.itemView.setOnClickListener {
                // Only real images are counted: with maxImages 3 and three URIs plus the add cell,
                // tapping the add cell does nothing.
                if (currentList.count { it != null } < maxImages) onAddClick()
            }
        } else {
            holder.ivAdd.visibility = View.GONE
            holder.ivImage.visibility = View.VISIBLE
            holder.btnDelete.visibility = View.VISIBLE
            // Any failure to open or decode the URI yields a null bitmap and an empty thumbnail
            // instead of a crash; the image is decoded at full size.
            holder.ivImage.setImageBitmap(runCatching {
                holder.itemView.context.contentResolver.openInputStream(uri)?.use(BitmapFactory::decodeStream)
            }.getOrNull())
            holder.itemView.setOnClickListener { onImageClick(uri) }
            holder.btnDelete.setOnClickListener { onDeleteClick(uri) }
        }
    }

    class DiffCallback : DiffUtil.ItemCallback<Uri?>() {
        /**
         * Uri equality decides both identity and content, so a new list containing the same URIs
         * causes no rebind.
         */
        override fun areItemsTheSame(oldItem: Uri, newItem: Uri): Boolean = oldItem == newItem

        override fun areContentsTheSame(oldItem: Uri, newItem: Uri): Boolean = oldItem == newItem
    }
}
