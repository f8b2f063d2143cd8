/*
 * Shows the remaining API quota for one endpoint by collecting QuotaManager's quota flow. It shows
 * or hides itself, and a low-quota warning, on each emission. Both setEndpoint and
 * setLifecycleOwner can start collection. Each start cancels the previous job, so only one
 * collector runs at a time. The view stays hidden until the flow emits a non-null status. If
 * setEndpoint runs before any lifecycle owner is set, collection runs in a standalone Main scope
 * tied to no lifecycle, and only cleanup or a later restart cancels it.
 */
package com.calnolia.xtplushpaper.ui

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.LinearLayout
import android.widget.TextView
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope
import com.calnolia.xtplushpaper.R
import com.calnolia.xtplushpaper.data.QuotaStatus
import com.calnolia.xtplushpaper.manager.QuotaManager
import com.calnolia.xtplushpaper.utils.Logger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * 配额指示器视图组件
 * 
 * 这是一个可复用的自定义视图，用于显示API配额信息
 * 可以嵌入到任何Activity或Fragment中
 */
class QuotaIndicatorView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : LinearLayout(context, attrs, defStyleAttr) {
    
    private val TAG = "QuotaIndicatorView"
    
    // UI 组件
    private var tvRemaining: TextView? = null
    private var tvWarning: TextView? = null
    
    // 配额监听任务
    private var quotaJob: Job? = null
    
    // 端点
    private var endpoint: String? = null
    
    // 协程作用域
    private var lifecycleScope: CoroutineScope? = null
    
    /**
     * Inflating with attachToRoot true puts the layout's children inside this LinearLayout, so
     * findViewById below searches this view itself.
     */
    init {
        orientation = VERTICAL
        
        // 加载布局
        val view = LayoutInflater.from(context).inflate(R.layout.view_quota_indicator, this, true)
        
        tvRemaining = view.findViewById(R.id.tvQuotaRemaining)
        tvWarning = view.findViewById(R.id.tvQuotaWarning)
        
        // 初始状态：隐藏
        visibility = GONE
    }
    
    /**
     * 设置端点并开始监听配额变化
     * 
     * @param endpoint 端点名称
     */
    fun setEndpoint(endpoint: String) {
        // The endpoint must be stored first, because observeQuota reads it and returns early when
        // it is null.
        this.endpoint = endpoint
        observeQuota()
    }
    
    /**
     * 设置生命周期所有者（如Activity或Fragment）
     * 用于自动取消监听
     */
    fun setLifecycleOwner(owner: LifecycleOwner) {
        // If an endpoint is already set, collection restarts, moving it from the standalone scope
        // into the owner's scope. If not, the next setEndpoint picks this scope up.
        this.lifecycleScope = owner.lifecycleScope
        if (endpoint != null) {
            observeQuota()
        }
    }
    
    /**
     * 开始监听配额变化
     */
    private fun observeQuota() {
        val ep = endpoint ?: return
        // Without a lifecycle owner, this fallback scope is created anew on each call and is never
        // cancelled by lifecycle events.
        val scope = lifecycleScope ?: CoroutineScope(Dispatchers.Main)
        
        // 取消之前的监听
        quotaJob?.cancel()
        
        // 开始新的监听
        quotaJob = scope.launch {
            QuotaManager.getQuotaFlow(ep).collect { quota ->
                // UI更新必须在主线程执行（协程默认在Main）
                updateUI(quota)
            }
        }
    }
    
    /**
     * 更新UI显示
     */
    private fun updateUI(quota: QuotaStatus?) {
        // A null status hides the whole view, warning included.
        if (quota == null) {
            // 无配额数据：隐藏
            visibility = GONE
            return
        }
        
        // 显示组件
        visibility = VISIBLE
        
        // 更新剩余次数
        tvRemaining?.text = context.getString(R.string.quota_remaining_label, quota.remaining)
        
        // 显示或隐藏警告文字
        if (quota.isLowQuota && quota.remaining > 0) {
            tvWarning?.visibility = VISIBLE
            val timeText = quota.getResetTimeText()
            tvWarning?.text = context.getString(
                R.string.quota_low_warning_message,
                quota.remaining,
                timeText
            )
        } else {
            tvWarning?.visibility = GONE
        }
        
        Logger.d(TAG, "✅ UI已更新: $endpoint, 剩余: ${quota.remaining}")
    }
    
    /**
     * 清理资源
     */
    fun cleanup() {
        // The endpoint is kept, so a later setEndpoint or setLifecycleOwner call starts collection
        // again.
        quotaJob?.cancel()
    }
}
