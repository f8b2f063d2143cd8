/*
 * Binds a list of CategoryRes entries to category cards, each showing a title, icon, background
 * color and an optional delete button. onBindViewHolder resets every view property on each bind
 * because RecyclerView reuses holders, so a branch that skipped a property would leave the
 * previous item's value showing. The isEditing flag drives both the delete button and which rows
 * accept clicks, and one rule decides both: customId 1 with a non-null userId. Clicks and
 * deletions are reported through the two callbacks rather than changing the list here.
 */
package com.calnolia.xtplushpaper.fragment.bookstore

import android.content.res.TypedArray
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.card.MaterialCardView
import com.calnolia.xtplushpaper.R
import com.calnolia.xtplushpaper.data.CategoryRes
import com.calnolia.xtplushpaper.manager.ThemeManager
import com.calnolia.xtplushpaper.utils.ImageLoader

/**
 * list and isEditing are public vars, but assigning them does not notify the adapter, so rows
 * already bound keep their old state until the caller triggers a rebind.
 */
class BookStoreCategoryAdapter(
    var list: MutableList<CategoryRes>,
    var isEditing: Boolean,
    private val onItemClick: (CategoryRes) -> Unit,
    private val onDeleteClick: ((CategoryRes) -> Unit)? = null
) : RecyclerView.Adapter<BookStoreCategoryAdapter.VH>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
        return VH(
            LayoutInflater.from(parent.context)
                .inflate(R.layout.item_bookstore_category, parent, false)
        )
    }

    override fun onBindViewHolder(holder: VH, position: Int) {
        val item = list[position]

        // Falls back from displayName to name, then to an empty string, so a reused holder never
        // keeps an old title.
        holder.title.text = item.displayName ?: item.name ?: ""

        holder.btnDelete.visibility =
            if (isEditing && item.customId == 1 && item.userId != null)
                View.VISIBLE
            else
                View.GONE

        // onDeleteClick may be null, in which case the visible button does nothing.
        holder.btnDelete.setOnClickListener {
            onDeleteClick?.invoke(item)
        }

        val ctx = holder.itemView.context
        val appCtx = ctx.applicationContext
        // Only the exact string "dark" counts as dark; any other theme value takes the default
        // text color.
        val isDark = ThemeManager.getInstance(appCtx).currentTheme == "dark"

        val isCustom = item.customId == 1
        if (isDark && isCustom) {
            holder.title.setTextColor(
                ContextCompat.getColor(ctx, R.color.bookstore_category_custom_site_text_dark)
            )
        } else {
            val tv: TypedArray = ctx.theme
                .obtainStyledAttributes(intArrayOf(android.R.attr.textColorPrimary))
            holder.title.setTextColor(tv.getColor(0, Color.BLACK))
            // Recycled so the styled-attribute array is released once the one color has been read.
            tv.recycle()
        }

        // A null gradientStart uses #F7F7F7; a string that Color.parseColor rejects falls back to
        // the system darker gray instead of failing the bind.
        val bgColor = try {
            Color.parseColor(item.gradientStart ?: "#F7F7F7")
        } catch (_: Exception) {
            ContextCompat.getColor(holder.itemView.context, android.R.color.darker_gray)
        }
        holder.card.setCardBackgroundColor(bgColor)

        // Custom ids 1 and 2 get fixed system icons and ignore iconUrl; any other id, including
        // null, uses the remote icon when one is given.
        when (item.customId) {
            1 -> {
                holder.icon.setImageResource(android.R.drawable.ic_menu_share)
            }
            2 -> {
                holder.icon.setImageResource(android.R.drawable.ic_menu_edit)
            }
            else -> {
                if (!item.iconUrl.isNullOrBlank()) {
                    ImageLoader.loadImage(
                        holder.icon,
                        item.iconUrl,
                        null,
                        android.R.drawable.ic_menu_agenda
                    )
                } else {
                    holder.icon.setImageResource(android.R.drawable.ic_menu_agenda)
                }
            }
        }

        // While editing, only user-owned custom entries react to clicks
        holder.itemView.setOnClickListener {
            if (!isEditing) {
                onItemClick(item)
            } else {
                if (item.customId == 1 && item.userId != null) {
                    onItemClick(item)
                }
            }
        }
    }

    override fun getItemCount(): Int = list.size

    /**
     * Looks up the four child views once per holder so that each bind reuses them.
     */
    class VH(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val card: MaterialCardView = itemView.findViewById(R.id.cardCategory)
        val icon: ImageView = itemView.findViewById(R.id.iconCategory)
        val title: TextView = itemView.findViewById(R.id.titleCategory)
        val btnDelete: ImageButton = itemView.findViewById(R.id.btnDelete)
    }
}
