/*
 * Lists HotNews items with a title and a read button whose label, colour and enabled state follow
 * a per-item processing state kept inside the adapter. The items go through ListAdapter and
 * HotNewsDiffCallback, while states live in a separate map keyed by the id as a string.
 * onBindViewHolder reads that map and passes the result to the holder's bind. Each state change
 * rebinds every row, and a success state switches the button back to its idle look after three
 * seconds without changing the stored state.
 */
package com.calnolia.xtplushpaper.adapter

import android.content.res.ColorStateList
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.RippleDrawable
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.button.MaterialButton
import com.calnolia.xtplushpaper.R
import com.calnolia.xtplushpaper.data.HotNews

class HotNewsAdapter(
    private val onReadClick: (HotNews) -> Unit
) : ListAdapter<HotNews, HotNewsAdapter.HotNewsViewHolder>(HotNewsDiffCallback()) {

    // 处理状态管理
    sealed class ProcessingState {
        /**
         * Idle is also what onBindViewHolder assumes for any item with no map entry.
         */
        object Idle : ProcessingState()
        object Queued : ProcessingState()
        object Processing : ProcessingState()
        object Success : ProcessingState()
        data class Error(val message: String) : ProcessingState()
    }

    // 存储每个新闻的处理状态
    private val processingStates = mutableMapOf<String, ProcessingState>()

    /**
     * 更新处理状态
     */
    fun updateProcessingState(newsId: String, state: ProcessingState) {
        // Keys must be the item's id converted with toString, the same form onBindViewHolder looks
        // up, or the state is never shown.
        processingStates[newsId] = state
        // The state is not part of the DiffUtil comparison, so the whole list is rebound to show
        // the change.
        notifyDataSetChanged()
    }

    /**
     * 清除处理状态
     */
    fun clearProcessingState(newsId: String) {
        // Removing the entry returns the item to Idle on its next bind.
        processingStates.remove(newsId)
        notifyDataSetChanged()
    }

    /**
     * 清除所有处理状态
     */
    fun clearAllProcessingStates() {
        processingStates.clear()
        notifyDataSetChanged()
    }

    class HotNewsViewHolder(
        itemView: View,
        private val onReadClick: (HotNews) -> Unit
    ) : RecyclerView.ViewHolder(itemView) {
        private val tvNewsTitle: TextView = itemView.findViewById(R.id.tvNewsTitle)
        private val btnDeepRead: MaterialButton = itemView.findViewById(R.id.btnDeepRead)
        /**
         * Holds the pending reset from a Success bind so that a later bind can cancel it.
         */
        private var resetRunnable: Runnable? = null

        fun bind(hotNews: HotNews, state: ProcessingState) {
            // A recycled holder may still have a reset queued from the item it showed before;
            // cancelling it first stops that reset from overwriting this item's button.
            resetRunnable?.let { btnDeepRead.removeCallbacks(it) }
            resetRunnable = null
            tvNewsTitle.text = hotNews.title
            
            val context = itemView.context
            
            // 应用主题背景色到 item 背景
            val typedValue = android.util.TypedValue()
            val theme = context.theme
            
            // 获取卡片背景色
            theme.resolveAttribute(R.attr.watchBgCard, typedValue, true)
            // resolveAttribute with true follows references, and data is read as the colour value;
            // the same TypedValue is reused for the hover colour, so each value is copied out
            // before the next lookup.
            val cardBgColor = typedValue.data
            
            // 获取点击效果背景色
            theme.resolveAttribute(R.attr.watchBgCardHover, typedValue, true)
            val cardHoverColor = typedValue.data
            
            // 创建圆角背景（12dp）
            val cornerRadius = 12f * context.resources.displayMetrics.density
            val backgroundDrawable = GradientDrawable().apply {
                shape = GradientDrawable.RECTANGLE
                this.cornerRadius = cornerRadius
                setColor(cardBgColor)
            }
            
            // 创建带点击效果的背景（Ripple effect）
            val rippleColor = ColorStateList.valueOf(cardHoverColor)
            val rippleDrawable = android.graphics.drawable.RippleDrawable(
                rippleColor,
                backgroundDrawable,
                null // mask (null 表示使用背景作为 mask)
            )
            
            // 应用到 item view
            itemView.background = rippleDrawable
            
            // 根据状态设置按钮
            when (state) {
                is ProcessingState.Idle -> {
                    btnDeepRead.text = context.getString(R.string.hot_news_deep_read)
                    btnDeepRead.isEnabled = true
                    btnDeepRead.backgroundTintList = ColorStateList.valueOf(
                        ContextCompat.getColor(context, R.color.watch_blue)
                    )
                }
                is ProcessingState.Queued -> {
                    btnDeepRead.text = context.getString(R.string.hot_news_queued)
                    // Disabled buttons ignore taps, so Queued and Processing rows cannot start a
                    // second request through the listener set below.
                    btnDeepRead.isEnabled = false
                    btnDeepRead.backgroundTintList = ColorStateList.valueOf(
                        ContextCompat.getColor(context, android.R.color.darker_gray)
                    )
                }
                is ProcessingState.Processing -> {
                    btnDeepRead.text = context.getString(R.string.hot_news_processing)
                    btnDeepRead.isEnabled = false
                    btnDeepRead.backgroundTintList = ColorStateList.valueOf(
                        ContextCompat.getColor(context, android.R.color.darker_gray)
                    )
                }
                is ProcessingState.Success -> {
                    btnDeepRead.text = context.getString(R.string.hot_news_completed)
                    btnDeepRead.isEnabled = true
                    btnDeepRead.backgroundTintList = ColorStateList.valueOf(
                        ContextCompat.getColor(context, R.color.watch_green)
                    )
                    // 成功状态持续3秒后重置
                    val reset = Runnable {
                        btnDeepRead.text = context.getString(R.string.hot_news_deep_read)
                        btnDeepRead.backgroundTintList = ColorStateList.valueOf(
                            ContextCompat.getColor(context, R.color.watch_blue)
                        )
                    }
                    resetRunnable = reset
                    // The reset changes only the text and tint. It leaves the button enabled and
                    // the stored state at Success, so a later rebind shows the completed label
                    // again and queues another reset.
                    btnDeepRead.postDelayed(reset, 3000)
                }
                is ProcessingState.Error -> {
                    btnDeepRead.text = context.getString(R.string.hot_news_retry)
                    btnDeepRead.isEnabled = true
                    btnDeepRead.backgroundTintList = ColorStateList.valueOf(
                        ContextCompat.getColor(context, R.color.watch_orange)
                    )
                }
            }

            // 设置点击监听
            btnDeepRead.setOnClickListener {
                // The same callback serves first reads and retries after Error.
                onReadClick(hotNews)
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): HotNewsViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_hot_news_watch, parent, false)
        return HotNewsViewHolder(view, onReadClick)
    }

    override fun onBindViewHolder(holder: HotNewsViewHolder, position: Int) {
        val hotNews = getItem(position)
        // Looks up by id.toString() so that the id matches the String keys written by
        // updateProcessingState.
        val state = processingStates[hotNews.id.toString()] ?: ProcessingState.Idle
        holder.bind(hotNews, state)
    }

    class HotNewsDiffCallback : DiffUtil.ItemCallback<HotNews>() {
        override fun areItemsTheSame(oldItem: HotNews, newItem: HotNews): Boolean {
            return oldItem.id == newItem.id
        }

        override fun areContentsTheSame(oldItem: HotNews, newItem: HotNews): Boolean {
            // Compares whole items with equals, so a changed title under the same id is rebound in
            // place rather than treated as a new row.
            return oldItem == newItem
        }
    }
}
