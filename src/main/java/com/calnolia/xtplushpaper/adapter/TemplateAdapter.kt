/*
 * Shows Template items as cards through a ListAdapter, so new lists arrive through submitList and
 * are diffed by DiffCallback. Each card shows a preview image loaded by ImageLoader with the
 * optional cache manager, plus a selection icon driven by template.select. Tapping either the card
 * or the icon passes the template to onTemplateClick.
 */
package com.calnolia.xtplushpaper.adapter

import android.content.res.Resources
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.card.MaterialCardView
import com.calnolia.xtplushpaper.R
import com.calnolia.xtplushpaper.cache.ImageCacheManager
import com.calnolia.xtplushpaper.data.Template
import com.calnolia.xtplushpaper.utils.ImageLoader

class TemplateAdapter(
    private val onTemplateClick: (Template) -> Unit,
    private val imageCacheManager: ImageCacheManager?
) : ListAdapter<Template, TemplateAdapter.ViewHolder>(DiffCallback()) {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_template, parent, false)
        
        // Width comes from the whole screen, not the parent: two columns with three 16dp gaps. For
        // example, 1080px at density 3 gives spacing 48 and a width of (1080 - 144) / 2 = 468px.
        val screenWidth = Resources.getSystem().displayMetrics.widthPixels
        val spacing = (16 * Resources.getSystem().displayMetrics.density).toInt()
        val itemWidth = (screenWidth - spacing * 3) / 2
        
        // The params are non-null here because the view was inflated against parent with
        // attachToRoot false.
        val layoutParams = view.layoutParams
        layoutParams.width = itemWidth
        view.layoutParams = layoutParams
        
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val template = getItem(position)
        
        // exampleImageUrl may hold comma-separated URLs. Only the first one is used, after
        // trimming, and a null value gives an empty string.
        val imageUrls = template.exampleImageUrl?.split(",")
        val previewUrl = imageUrls?.firstOrNull()?.trim() ?: ""

        if (previewUrl.isNotEmpty()) {
            ImageLoader.loadImage(holder.ivTemplatePreview, previewUrl, imageCacheManager, null)
        } else {
            // Clearing the image keeps a recycled card from showing the previous template's
            // preview.
            holder.ivTemplatePreview.setImageDrawable(null)
        }

        val iconRes = if (template.select) R.drawable.ic_view_circle_selected else R.drawable.ic_view_circle_unselected
        holder.ivTemplateIcon.setImageResource(iconRes)
        
        holder.cardTemplate.setOnClickListener {
            onTemplateClick(template)
        }
        
        holder.ivTemplateIcon.setOnClickListener {
            onTemplateClick(template)
        }
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val cardTemplate: MaterialCardView = itemView.findViewById(R.id.cardTemplate)
        val ivTemplatePreview: ImageView = itemView.findViewById(R.id.ivTemplatePreview)
        val ivTemplateIcon: ImageView = itemView.findViewById(R.id.ivTemplateIcon)
    }

    class DiffCallback : DiffUtil.ItemCallback<Template>() {
        override fun areItemsTheSame(oldItem: Template, newItem: Template): Boolean {
            // Identity is templateCode. Equal codes whose objects differ by equals cause a rebind
            // rather than a remove and insert.
            return oldItem.templateCode == newItem.templateCode
        }
        override fun areContentsTheSame(oldItem: Template, newItem: Template): Boolean {
            return oldItem == newItem
        }
    }
}
