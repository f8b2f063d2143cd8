/*
 * Renders a list of subscription sources as rows, each with an icon that follows the theme, a
 * title, a description and a status line, and passes row taps to the caller's callback. The rows
 * come from the list submitted to ListAdapter and are diffed by DiffCallback, first on id and then
 * on full equality. Subscription state sits outside that list in subscribedSourceIds and
 * subscriptionsMap, which the two update methods replace before rebinding every row. A row shows
 * the configured text only when its id is in the subscribed set and its map entry has at least one
 * selected field.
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
import com.calnolia.xtplushpaper.data.SubscriptionMy
import com.calnolia.xtplushpaper.data.SubscriptionSource
import com.calnolia.xtplushpaper.manager.ThemeManager
import com.calnolia.xtplushpaper.utils.Logger

/**
 * 订阅源列表适配器
 */
class SubscriptionSourceAdapter(
    private val selectedSourceIds: Set<String>,
    private var subscribedSourceIds: Set<String>,
    private var subscriptionsMap: Map<String, SubscriptionMy> = emptyMap(),
    private val onItemClick: (SubscriptionSource) -> Unit
) : ListAdapter<SubscriptionSource, SubscriptionSourceAdapter.ViewHolder>(DiffCallback()) {

    companion object {
        private const val TAG = "SubscriptionSourceAdapter"
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_subscription_source, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val source = getItem(position)
        holder.tvTitle.text = source.sourceName
        holder.tvDescription.text = source.description
        
        // 设置左侧图标（根据dark模式切换）
        val context = holder.itemView.context
        val themeManager = ThemeManager.getInstance(context)
        // The icon is chosen by the source key: four known keys each have their own light and dark
        // pair, and any other key falls back to the rss pair. Dark mode is read at bind time, so a
        // theme change appears only after the rows are rebound.
        val iconRes = when (source.source) {
            "weatherscape" -> if (themeManager.isDarkMode()) R.drawable.ic_item_left_weather_dark else R.drawable.ic_item_left_weather
            "rss" -> if (themeManager.isDarkMode()) R.drawable.ic_item_left_rss_dark else R.drawable.ic_item_left_rss
            "stock-watchlist" -> if (themeManager.isDarkMode()) R.drawable.ic_item_left_stock_dark else R.drawable.ic_item_left_stock
            "shenqin" -> if (themeManager.isDarkMode()) R.drawable.ic_item_left_hot_dark else R.drawable.ic_item_left_hot
            else -> if (themeManager.isDarkMode()) R.drawable.ic_item_left_rss_dark else R.drawable.ic_item_left_rss // 默认使用rss图标
        }
        holder.ivIcon.setImageResource(iconRes)
        
        // Both lookups use source.id, so a source that is in the subscribed set but has no map
        // entry is shown like an unsubscribed one.
        val isSubscribed = subscribedSourceIds.contains(source.id)
        val subscription = subscriptionsMap[source.id]
        
        // 确保Item背景为透明
        holder.itemContentLayout.setBackgroundColor(android.graphics.Color.TRANSPARENT)
        Logger.d(TAG, "🔵 Item背景设置: ${source.sourceName}, 使用透明背景（避免双层圆角）")
        
        // 如果已订阅，显示状态
        if (isSubscribed && subscription != null) {
            val isConfigured = checkIfConfigured(subscription)
            holder.tvStatus.text = if (isConfigured) {
                holder.itemView.context.getString(R.string.vision_configured)
            } else {
                holder.itemView.context.getString(R.string.vision_not_configured)
            }
            holder.tvStatus.visibility = View.VISIBLE
            Logger.d(TAG, "✅ 设置状态文字: ${holder.tvStatus.text} (isConfigured=$isConfigured)")
        } else {
            // 未订阅时显示"未设置"
            holder.tvStatus.text = holder.itemView.context.getString(R.string.vision_not_configured)
            holder.tvStatus.visibility = View.VISIBLE
            Logger.d(TAG, "⚪ 未订阅，显示未设置")
        }
        
        // 始终显示向右的箭头
        holder.ivRightIcon.setImageResource(R.drawable.ic_view_right_arrow)
        holder.ivRightIcon.visibility = View.VISIBLE
        
        // 点击事件：点击Item进入编辑界面
        holder.itemView.setOnClickListener {
            Logger.d(TAG, "🔵 Item点击: ${source.sourceName}, 进入编辑界面")
            onItemClick(source)
        }
        // With no listener and not clickable, the arrow does not consume taps, so a tap on it
        // reaches the row's listener.
        holder.ivRightIcon.setOnClickListener(null)
        holder.ivRightIcon.isClickable = false
    }

    /**
     * 检查订阅是否已正确配置
     */
    private fun checkIfConfigured(subscription: SubscriptionMy): Boolean {
        // Returns false for a null config or a missing or non-list "data" entry, and true once any
        // entry has "selected" equal to Boolean true. For example,
        // [{selected=false},{selected=true}] gives true, while [{selected="true"}] gives false
        // because the string fails the Boolean cast.
        val personalConfig = subscription.personalConfig ?: return false
        val dataList = personalConfig["data"] as? List<Map<String, Any>> ?: return false
        return dataList.any { fieldConfig ->
            (fieldConfig["selected"] as? Boolean) == true
        }
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val itemContentLayout: LinearLayout = itemView.findViewById(R.id.itemContentLayout)
        val ivIcon: ImageView = itemView.findViewById(R.id.ivIcon)
        val tvTitle: TextView = itemView.findViewById(R.id.tvTitle)
        val tvDescription: TextView = itemView.findViewById(R.id.tvDescription)
        val tvStatus: TextView = itemView.findViewById(R.id.tvStatus)
        val ivRightIcon: ImageView = itemView.findViewById(R.id.ivRightIcon)
    }

    /**
     * The set is not part of what DiffUtil compares, so it is replaced and all rows are rebound by
     * hand. A set that is equal by value causes no rebind.
     */
    fun updateSubscribedSourceIds(newSubscribedSourceIds: Set<String>) {
        if (this.subscribedSourceIds != newSubscribedSourceIds) {
            this.subscribedSourceIds = newSubscribedSourceIds
            notifyItemRangeChanged(0, itemCount)
        }
    }

    /**
     * Works the same way as updateSubscribedSourceIds: the map is swapped and every row rebound
     * only when the new map differs by value.
     */
    fun updateSubscriptionsMap(newSubscriptionsMap: Map<String, SubscriptionMy>) {
        if (this.subscriptionsMap != newSubscriptionsMap) {
            this.subscriptionsMap = newSubscriptionsMap
            notifyItemRangeChanged(0, itemCount)
        }
    }

    /**
     * Matching on id keeps row identity across submitted lists. Contents use SubscriptionSource
     * equality, so any changed field rebinds that row.
     */
    class DiffCallback : DiffUtil.ItemCallback<SubscriptionSource>() {
        override fun areItemsTheSame(oldItem: SubscriptionSource, newItem: SubscriptionSource): Boolean {
            return oldItem.id == newItem.id
        }

        override fun areContentsTheSame(oldItem: SubscriptionSource, newItem: SubscriptionSource): Boolean {
            return oldItem == newItem
        }
    }
}
