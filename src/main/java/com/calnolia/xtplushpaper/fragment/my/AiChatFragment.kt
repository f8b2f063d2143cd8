/*
 * Shows a chat screen where typed or sample-filled questions are added to an in-memory message
 * list, displayed through a RecyclerView adapter and sent to a remote chat endpoint. onViewCreated
 * wires up the views, adapter and listeners, then seeds the list with a greeting. sendMessage
 * checks the input and adds the user bubble. sendToAiApi then takes a history snapshot from
 * formatChatHistory, adds a loading bubble and runs the request on an IO coroutine. Results return
 * on the main thread, where the loading bubble is removed by identity and a reply or error bubble
 * is added. chatMessages is shared by all of these steps and the adapter, so each change to it is
 * followed by a matching notify call.
 */
package com.calnolia.xtplushpaper.fragment.my

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.calnolia.xtplushpaper.R
import com.calnolia.xtplushpaper.adapter.AiChatAdapter
import com.calnolia.xtplushpaper.base.BaseServiceFragment
import com.calnolia.xtplushpaper.data.AiChatMessage
import com.calnolia.xtplushpaper.data.AiChatRequest
import com.calnolia.xtplushpaper.network.NetworkManager
import com.calnolia.xtplushpaper.utils.Logger

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * AI聊天Fragment
 * 提供与AI聊天的界面
 */
class AiChatFragment : BaseServiceFragment() {
    
    companion object {
        private const val TAG = "AiChatFragment"
    }
    
    private lateinit var recyclerView: RecyclerView
    private lateinit var textInputEditText: EditText
    private lateinit var btnSend: LinearLayout
    private lateinit var chatAdapter: AiChatAdapter
    private lateinit var btnSample1: LinearLayout
    private lateinit var btnSample2: LinearLayout
    private lateinit var btnSample3: LinearLayout
    private lateinit var btnSample4: LinearLayout
    
    /**
     * The same list instance is passed to AiChatAdapter. Each add or remove here is paired with a
     * notifyItem call on the main thread so the adapter's positions stay in step.
     */
    private val chatMessages = mutableListOf<AiChatMessage>()
    /**
     * Flipped on the first non-blank send so the sample-question panel is hidden once and never
     * shown again.
     */
    private var hasUserSentMessage = false

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.fragment_ai_chat_watch, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // 初始化视图
        initViews(view)
        // initViews must run first because the next two calls use the views it finds. chatAdapter
        // must exist before addWelcomeMessage calls notifyItemInserted on it.
        setupRecyclerView()
        setupClickListeners()
        addWelcomeMessage()
        
        super.onViewCreated(view, savedInstanceState)
    }
    
    /**
     * 初始化视图
     */
    private fun initViews(view: View) {
        recyclerView = view.findViewById(R.id.recyclerViewChat)
        textInputEditText = view.findViewById(R.id.textInputEditText)
        btnSend = view.findViewById(R.id.btnSend)
        
        // 样本问题按钮
        btnSample1 = view.findViewById(R.id.btnSample1)
        btnSample2 = view.findViewById(R.id.btnSample2)
        btnSample3 = view.findViewById(R.id.btnSample3)
    }
    
    /**
     * 设置RecyclerView
     */
    private fun setupRecyclerView() {
        // Built over chatMessages, so the adapter's item count follows the list as it changes.
        chatAdapter = AiChatAdapter(chatMessages)
        recyclerView.layoutManager = LinearLayoutManager(recyclerView.context)
        recyclerView.adapter = chatAdapter
    }
    
    /**
     * 设置点击监听器
     */
    private fun setupClickListeners() {
        btnSend.setOnClickListener {
            sendMessage()
        }
        
        // 样本问题按钮
        btnSample1.setOnClickListener {
            if (!isAdded) return@setOnClickListener
            // getStringSafe may yield null, in which case the input is set to empty. The question
            // is only placed in the field, so it is still sent through the send button and
            // sendMessage's checks.
            textInputEditText.setText(getStringSafe(R.string.ai_chat_sample_question_1) ?: "")
            // 不立即发送，让用户确认
        }
        
        btnSample2.setOnClickListener {
            if (!isAdded) return@setOnClickListener
            textInputEditText.setText(getStringSafe(R.string.ai_chat_sample_question_2) ?: "")
            // 不立即发送，让用户确认
        }
        
        btnSample3.setOnClickListener {
            if (!isAdded) return@setOnClickListener
            textInputEditText.setText(getStringSafe(R.string.ai_chat_sample_question_3) ?: "")
            // 不立即发送，让用户确认
        }
    }
    
    /**
     * 添加欢迎消息
     */
    private fun addWelcomeMessage() {
        // 检查Fragment是否已附着，如果未附着则直接返回
        if (!isAdded) return
        
        // A non-user bubble. formatChatHistory recognises it only by comparing content against
        // this same string resource, so it never enters the prompt.
        val welcomeMessage = AiChatMessage(
            content = getString(R.string.ai_chat_default_customer_service_greeting),
            isUser = false,
            timestamp = System.currentTimeMillis()
        )
        chatMessages.add(welcomeMessage)
        chatAdapter.notifyItemInserted(chatMessages.size - 1)
        scrollToBottom()
    }
    
    /**
     * 隐藏样本问题
     */
    private fun hideSampleQuestions() {
        // The panel is looked up through view, which is null once the view is destroyed; the safe
        // calls then make this a no-op.
        view?.findViewById<View>(R.id.layoutSampleQuestions)?.visibility = View.GONE
    }
    
    /**
     * 发送消息
     */
    private fun sendMessage() {
        // 检查Fragment是否已附着，如果未附着则直接返回
        if (!isAdded) {
            Logger.w(getFragmentTag(), "Fragment未附着，跳过发送消息")
            return
        }
        
        // The trimmed text is what gets shown and sent, so "  hi " becomes "hi". Whitespace-only
        // input counts as blank below.
        val messageText = textInputEditText.text?.toString()?.trim()
        
        if (messageText.isNullOrBlank()) {
            showToast(R.string.ai_chat_enter_message)
            return
        }
        
        // 如果是第一次发送消息，隐藏样本问题
        if (!hasUserSentMessage) {
            hasUserSentMessage = true
            hideSampleQuestions()
        }
        
        // 添加用户消息
        val userMessage = AiChatMessage(
            content = messageText,
            isUser = true,
            timestamp = System.currentTimeMillis()
        )
        // Adding the user bubble before sendToAiApi matters: formatChatHistory drops exactly this
        // last item, and the caller re-adds it as the final "用户：" line.
        chatMessages.add(userMessage)
        chatAdapter.notifyItemInserted(chatMessages.size - 1)
        scrollToBottom()
        
        // 清空输入框
        textInputEditText.text?.clear()
        
        // 发送到AI API
        sendToAiApi(messageText)
    }
    
    /**
     * 发送消息到AI API
     */
    private fun sendToAiApi(message: String) {
        // 检查Fragment是否已附着，如果未附着则直接返回
        if (!isAdded) return
        
        // 构建完整的历史对话记录
        val chatHistory = formatChatHistory()
        
        // 显示加载状态
        val loadingMessage = AiChatMessage(
            content = getString(R.string.ai_chat_thinking_status),
            isUser = false,
            timestamp = System.currentTimeMillis(),
            isLoading = true
        )
        // History was taken just before this add, while the user message was still the list's last
        // item.
        chatMessages.add(loadingMessage)
        // The bubble itself is kept so the main-thread block can remove this same bubble when the
        // request finishes.
        val loadingIndex = chatMessages.size - 1
        chatAdapter.notifyItemInserted(loadingIndex)
        scrollToBottom()
        
        // 使用协程发送请求
        CoroutineScope(Dispatchers.IO).launch {
            // The coroutine runs in a new scope not tied to the fragment, so each main-thread
            // block rechecks isAdded before touching the list or resources.
            try {
                // History was built on the main thread before the request; when nothing survives the
                // filter and the budget, only the bare message is sent.
                val fullPrompt = if (chatHistory.isNotEmpty()) {
                    "$chatHistory\n用户：$message"
                } else {
                    // Example: history "用户：A\n客服：B" with message "C" gives "用户：A\n客服：B\n用户：C".
                    message
                }
                
                val request = AiChatRequest(message = fullPrompt)
                // A suspending call made from the IO dispatcher; its result is only used to update
                // the UI after switching back to Main.
                val response = NetworkManager.apiService.aiChat(request)
                
                withContext(Dispatchers.Main) {
                    // 检查Fragment是否已附着，如果未附着则直接返回
                    if (!isAdded) return@withContext
                    
                    // 移除加载状态消息
                    val currentLoadingIndex = chatMessages.indexOfFirst { it === loadingMessage }
                    // indexOfFirst compares by reference (===), so only this request's bubble is
                    // removed, even if another bubble shows the same thinking text.
                    if (currentLoadingIndex >= 0) {
                        // Removal looks up the loading bubble's current position, since earlier
                        // removals may have shifted it.
                        chatMessages.removeAt(currentLoadingIndex)
                        chatAdapter.notifyItemRemoved(currentLoadingIndex)
                    }
                    
                    // There are three outcomes. A successful response whose body has the success
                    // flag set and a non-empty answer yields an answer bubble. A body with the
                    // flag false or an empty answer yields the unable-to-answer bubble. An
                    // unsuccessful response or a null body yields the service-unavailable bubble
                    // and logs the status code.
                    if (response.isSuccessful && response.body() != null) {
                        val aiResponse = response.body()!!
                        if (aiResponse.success && aiResponse.answer.isNotEmpty()) {
                            // 添加AI回复消息
                            val aiMessage = AiChatMessage(
                                content = aiResponse.answer,
                                isUser = false,
                                timestamp = System.currentTimeMillis()
                            )
                            chatMessages.add(aiMessage)
                            chatAdapter.notifyItemInserted(chatMessages.size - 1)
                            scrollToBottom()
                        } else {
                            // 检查Fragment是否已附着，如果未附着则直接返回
                            if (!isAdded) return@withContext
                            
                            // 显示错误消息
                            val errorMessage = AiChatMessage(
                                content = getString(R.string.ai_chat_unable_to_answer),
                                isUser = false,
                                timestamp = System.currentTimeMillis()
                            )
                            // Error bubbles are neither user nor loading messages, so later calls
                            // to formatChatHistory include them as "客服：" lines.
                            chatMessages.add(errorMessage)
                            chatAdapter.notifyItemInserted(chatMessages.size - 1)
                            scrollToBottom()
                        }
                    } else {
                        // 检查Fragment是否已附着，如果未附着则直接返回
                        if (!isAdded) return@withContext
                        
                        // 显示网络错误消息
                        val errorMessage = AiChatMessage(
                            content = getString(R.string.ai_chat_service_unavailable),
                            isUser = false,
                            timestamp = System.currentTimeMillis()
                        )
                        chatMessages.add(errorMessage)
                        chatAdapter.notifyItemInserted(chatMessages.size - 1)
                        scrollToBottom()
                        Logger.e(getFragmentTag(), "AI聊天请求失败: ${response.code()}")
                    }
                }
            } catch (e: Exception) {
                // Exceptions thrown by the request, or by the main-thread block above, land here.
                // The loading bubble is removed the same way and a network-error bubble is added.
                withContext(Dispatchers.Main) {
                    // 检查Fragment是否已附着，如果未附着则直接返回
                    if (!isAdded) return@withContext
                    
                    // 移除加载状态消息
                    val currentLoadingIndex = chatMessages.indexOfFirst { it === loadingMessage }
                    if (currentLoadingIndex >= 0) {
                        chatMessages.removeAt(currentLoadingIndex)
                        chatAdapter.notifyItemRemoved(currentLoadingIndex)
                    }
                    
                    // 显示异常错误消息
                    val errorMessage = AiChatMessage(
                        content = getString(R.string.ai_chat_network_error),
                        isUser = false,
                        timestamp = System.currentTimeMillis()
                    )
                    chatMessages.add(errorMessage)
                    chatAdapter.notifyItemInserted(chatMessages.size - 1)
                    scrollToBottom()
                    Logger.e(getFragmentTag(), "AI聊天请求异常", e)
                }
            }
        }
    }
    
    /**
     * 滚动到底部
     */
    private fun scrollToBottom() {
        if (chatMessages.isNotEmpty()) {
            // Posting delays the scroll until after the pending insertion is processed. The last
            // index is read when the runnable runs, so it includes items added in the meantime.
            recyclerView.post {
                recyclerView.smoothScrollToPosition(chatMessages.size - 1)
            }
        }
    }
    
    /**
     * 格式化历史对话记录
     * 对话格式：每行以“用户：”或“客服：”开头（不包括欢迎消息和等待消息）
     * 最多返回500个字符，从最新的对话开始往前取
     * 
     * @return 格式化后的历史对话字符串，如果没有历史记录则返回空字符串
     */
    private fun formatChatHistory(): String {
        val history = StringBuilder()
        
        // 检查Fragment是否已附着，如果未附着则返回空字符串
        if (!isAdded) return ""
        
        // 获取默认客服打招呼消息和等待消息的文本（通过资源字符串比较）
        val welcomeMessageText = getString(R.string.ai_chat_default_customer_service_greeting)
        // Both texts come from the same resources used to create those bubbles, so plain content
        // equality identifies them. Any message whose text happens to equal one of them is dropped
        // too.
        val loadingMessageText = getString(R.string.ai_chat_thinking_status)
        
        // 过滤掉欢迎消息、等待消息和当前正在加载的消息；最后一条是刚发送的用户消息，由调用方单独拼接
        val validMessages = chatMessages.dropLast(1).filter { message ->
            // 排除欢迎消息（通过内容匹配）
            val isWelcomeMessage = message.content == welcomeMessageText
            // 排除等待消息（通过标志位或内容匹配）
            val isLoadingMessage = message.isLoading || message.content == loadingMessageText
            // dropLast(1) removes the newest item, expected to be the just-sent user message. A
            // loading bubble from another in-flight request is removed by its isLoading flag. A
            // list of zero or one item leaves nothing, and "" is returned.
            !isWelcomeMessage && !isLoadingMessage
        }
        
        // 从最新的对话开始往前取，累计字符数不超过500
        // 先收集消息（从最新到最旧），然后反转顺序以便按时间顺序组装
        val messagesList = mutableListOf<String>()
        // Running count of characters in the lines kept so far, checked against the 500 limit.
        var totalLength = 0
        
        // 从最新的消息开始往前取
        for (i in validMessages.size - 1 downTo 0) {
            val message = validMessages[i]
            val messageText = if (message.isUser) {
                "用户：${message.content}\n"
            } else {
                "客服：${message.content}\n"
            }
            
            // 检查是否会超过500字符
            if (totalLength + messageText.length > 500) {
                // The budget counts String.length in UTF-16 units, including the prefix and
                // newline, so "用户：你好\n" counts as 6. With 480 already used, a 30-unit older line
                // gives 510 > 500 and stops the loop. Every older line is then skipped, even
                // shorter ones.
                break
            }
            
            // 将消息添加到列表开头（这样反转后就是按时间顺序了）
            messagesList.add(0, messageText)
            totalLength += messageText.length
        }
        
        // 按时间顺序组装历史记录
        for (messageText in messagesList) {
            history.append(messageText)
        }
        
        // trim removes the last line's trailing newline, so the caller's "\n用户：" separator does
        // not create a blank line.
        return history.toString().trim()
    }
}
