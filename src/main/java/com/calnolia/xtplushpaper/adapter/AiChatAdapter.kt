/*
 * Renders chat messages in two bubble layouts chosen by each message's isUser flag:
 * getItemViewType picks the type, onCreateViewHolder inflates the matching layout, and
 * onBindViewHolder fills the text. The adapter keeps the caller's list object itself, so changes
 * appear only after the owner sends its notify calls.
 */
package com.calnolia.xtplushpaper.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.calnolia.xtplushpaper.R
import com.calnolia.xtplushpaper.data.AiChatMessage

/**
 * AI聊天消息列表：用户消息与AI消息各用一种气泡布局。
 * 列表由 AiChatFragment 持有并修改，修改后由它调用 notifyItemInserted/notifyItemRemoved。
 */
class AiChatAdapter(
    private val chatMessages: MutableList<AiChatMessage>
) : RecyclerView.Adapter<AiChatAdapter.ViewHolder>() {

    companion object {
        private const val TYPE_USER = 0
        private const val TYPE_AI = 1
    }

    /**
     * One holder class serves both layouts, so each of them must contain a tvMessage view.
     */
    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val tvMessage: TextView = itemView.findViewById(R.id.tvMessage)
    }

    override fun getItemViewType(position: Int): Int = if (chatMessages[position].isUser) TYPE_USER else TYPE_AI

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val layout = if (viewType == TYPE_USER) R.layout.item_chat_user else R.layout.item_chat_ai
        return ViewHolder(LayoutInflater.from(parent.context).inflate(layout, parent, false))
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val message = chatMessages[position]
        holder.tvMessage.text = message.content
        // 加载中的提示消息半透明显示
        holder.tvMessage.alpha = if (message.isLoading) 0.6f else 1.0f
    }

    override fun getItemCount(): Int = chatMessages.size
}
