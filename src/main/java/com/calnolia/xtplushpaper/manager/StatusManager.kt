/*
 * Drives two status areas, an inline row and a bottom card, through view references supplied by
 * the caller. Every display request goes through show(), which looks up a text color resource and
 * an icon for the status type. It then fills the chosen area's text, icon, progress bar and cancel
 * button. The convenience methods fix type, location and dismissal delay, while showAuto picks the
 * type from markers in the message text. One shared Runnable, posted on a text view after a delay,
 * calls hide() and clears both areas, so a pending post is removed before a new one is posted and
 * whenever an area is hidden.
 */
package com.calnolia.xtplushpaper.manager

import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.google.android.material.button.MaterialButton
import com.google.android.material.progressindicator.LinearProgressIndicator
import com.calnolia.xtplushpaper.R

/**
 * 状态显示管理器
 */
class StatusManager(
    private val layoutInlineStatus: LinearLayout,
    private val tvInlineStatus: TextView,
    private val ivInlineStatusIcon: ImageView,
    private val progressBarInline: LinearProgressIndicator,
    private val btnInlineCancel: MaterialButton,
    private val cardStatus: LinearLayout,
    private val tvStatus: TextView,
    private val ivStatusIcon: ImageView,
    private val progressBar: LinearProgressIndicator,
    private val btnCancel: MaterialButton
) {
    
    /**
     * 状态类型枚举
     */
    enum class StatusType {
        INFO,    // 信息状态（蓝色）
        SUCCESS, // 成功状态（绿色）
        ERROR,   // 错误状态（红色）
        WARNING  // 警告状态（橙色）
    }
    
    /**
     * 状态显示位置
     */
    enum class DisplayLocation {
        INLINE,  // 内联显示
        BOTTOM,  // 底部显示
        BOTH     // 两个位置都显示
    }
    
    /**
     * 状态配置数据类
     */
    private data class StatusConfig(
        val textColor: Int,
        val iconRes: Int
    )
    
    /**
     * 状态配置
     */
    private val statusConfigs = mapOf(
        StatusType.INFO to StatusConfig(
            textColor = android.R.color.holo_blue_dark,
            iconRes = R.drawable.ic_info
        ),
        StatusType.SUCCESS to StatusConfig(
            textColor = android.R.color.holo_green_dark,
            iconRes = R.drawable.ic_success
        ),
        StatusType.ERROR to StatusConfig(
            textColor = android.R.color.holo_red_dark,
            iconRes = R.drawable.ic_error
        ),
        StatusType.WARNING to StatusConfig(
            textColor = android.R.color.holo_orange_dark,
            iconRes = android.R.drawable.ic_dialog_alert
        )
    )
    
    /**
     * 显示状态信息
     * @param message 状态消息
     * @param type 状态类型
     * @param location 显示位置（默认只显示在内联位置）
     * @param showProgress 是否显示进度条
     * @param progress 进度值
     * @param showCancel 是否显示取消按钮
     * @param autoDismiss 是否自动消失
     * @param dismissDelay 自动消失延迟（毫秒）
     */
    fun show(
        message: String,
        type: StatusType = StatusType.INFO,
        location: DisplayLocation = DisplayLocation.INLINE,
        showProgress: Boolean = false,
        progress: Int = 0,
        showCancel: Boolean = false,
        autoDismiss: Boolean = false,
        dismissDelay: Long = 3000L
    ) {
        /**
         * The map holds an entry for each of the four types, so the INFO fallback is reached only
         * if an entry is dropped from statusConfigs, and the !! then relies on INFO staying
         * present.
         */
        val config = statusConfigs[type] ?: statusConfigs[StatusType.INFO]!!
        
        /**
         * INLINE and BOTTOM each hide the other location, so a single-location call clears a
         * status left by an earlier call. BOTH leaves neither hidden. The other location is hidden
         * first: both share one auto-dismiss runnable, which hiding removes.
         */
        when (location) {
            DisplayLocation.INLINE -> {
                hideBottomStatusInternal()
                showInlineStatusInternal(message, config, showProgress, progress, showCancel, autoDismiss, dismissDelay)
            }
            DisplayLocation.BOTTOM -> {
                hideInlineStatusInternal()
                showBottomStatusInternal(message, config, showProgress, showCancel, autoDismiss, dismissDelay)
            }
            DisplayLocation.BOTH -> {
                showInlineStatusInternal(message, config, showProgress, progress, showCancel, autoDismiss, dismissDelay)
                showBottomStatusInternal(message, config, showProgress, showCancel, autoDismiss, dismissDelay)
            }
        }
    }
    

    
    /**
     * 显示信息状态
     * @param message 状态消息
     * @param showProgress 是否显示进度条
     */
    fun showInfo(message: String, showProgress: Boolean = false) {
        // Info shows inline with no timer, so it stays until replaced or hidden; passing
        // showProgress gives an indeterminate bar because progress stays 0.
        show(message, StatusType.INFO, DisplayLocation.INLINE, showProgress)
    }
    
    /**
     * 显示成功状态
     * @param message 状态消息
     * @param autoDismiss 是否自动消失
     */
    fun showSuccess(message: String, autoDismiss: Boolean = true) {
        // Success shows inline only and by default calls hide() after 3000 ms, which clears both
        // areas and not just the inline row.
        show(message, StatusType.SUCCESS, DisplayLocation.INLINE, false, 0, false, autoDismiss, 3000L)
    }
    
    /**
     * 显示错误状态
     * @param message 状态消息
     * @param autoDismiss 是否自动消失
     */
    fun showError(message: String, autoDismiss: Boolean = true) {
        // Errors go to both areas, so neither is cleared first, and they get a longer 6000 ms
        // delay before hide() clears both; with autoDismiss false they stay until replaced or
        // hidden.
        show(message, StatusType.ERROR, DisplayLocation.BOTH, false, 0, false, autoDismiss, 6000L)
    }
    
    /**
     * 显示警告状态
     * @param message 状态消息
     */
    fun showWarning(message: String) {
        // Warnings never auto-dismiss and remain until another show call or hide().
        show(message, StatusType.WARNING, DisplayLocation.INLINE)
    }
    

    
    /**
     * 显示进度状态
     * @param message 状态消息
     * @param progress 进度值
     * @param showCancel 是否显示取消按钮
     */
    fun showProgress(message: String, progress: Int = 0, showCancel: Boolean = true) {
        // The default progress of 0 gives an indeterminate inline bar, and the cancel button shows
        // unless turned off; no timer is posted, so the caller must replace or hide this status.
        show(message, StatusType.INFO, DisplayLocation.INLINE, true, progress, showCancel)
    }
    
    /**
     * 隐藏状态
     * @param location 隐藏位置
     */
    fun hide(location: DisplayLocation = DisplayLocation.BOTH) {
        // The default BOTH clears both areas and removes any pending auto-dismiss post from both
        // text views.
        when (location) {
            DisplayLocation.INLINE -> hideInlineStatusInternal()
            DisplayLocation.BOTTOM -> hideBottomStatusInternal()
            DisplayLocation.BOTH -> {
                hideInlineStatusInternal()
                hideBottomStatusInternal()
            }
        }
    }
    
    /**
      * 内部方法：显示内联状态
      */
     private fun showInlineStatusInternal(
         message: String,
         config: StatusConfig,
         showProgress: Boolean,
         progress: Int,
         showCancel: Boolean,
         autoDismiss: Boolean,
         dismissDelay: Long
     ) {
         layoutInlineStatus.visibility = View.VISIBLE
         
         // 设置文本
         tvInlineStatus.text = message
         // textColor holds a color resource id, not a color value, so it is resolved through the
         // view's context on each call.
         tvInlineStatus.setTextColor(tvInlineStatus.context.getColor(config.textColor))
         
         // 设置图标
         ivInlineStatusIcon.setImageResource(config.iconRes)
         ivInlineStatusIcon.visibility = View.VISIBLE
         
         // 设置进度条
         if (showProgress) {
             progressBarInline.visibility = View.VISIBLE
             // Only a positive value switches to determinate mode: progress 40 gives a determinate
             // bar at 40, while 0 or a negative value gives an indeterminate bar and leaves the
             // stored progress untouched.
             if (progress > 0) {
                 progressBarInline.isIndeterminate = false
                 progressBarInline.progress = progress
             } else {
                 progressBarInline.isIndeterminate = true
             }
         } else {
             progressBarInline.visibility = View.GONE
         }
         
         // 设置取消按钮
         btnInlineCancel.visibility = if (showCancel) View.VISIBLE else View.GONE
         
         // 自动消失
         if (autoDismiss) {
             // Removing first makes a repeated show restart the delay; otherwise an earlier timer
             // would fire and hide the newer status early.
             tvInlineStatus.removeCallbacks(autoDismissRunnable)
             tvInlineStatus.postDelayed(autoDismissRunnable, dismissDelay)
         }
     }
     
     /**
      * 内部方法：显示底部状态
      */
     private fun showBottomStatusInternal(
         message: String,
         config: StatusConfig,
         showProgress: Boolean,
         showCancel: Boolean,
         autoDismiss: Boolean,
         dismissDelay: Long
     ) {
         cardStatus.visibility = View.VISIBLE
         
         // 设置文本
         tvStatus.text = message
         tvStatus.setTextColor(tvStatus.context.getColor(config.textColor))
         
         // 设置图标
         ivStatusIcon.setImageResource(config.iconRes)
         // The icon must be made visible again because hideBottomStatusInternal sets it to GONE
         // separately from the card.
         ivStatusIcon.visibility = View.VISIBLE
         
         // 设置进度条
         progressBar.visibility = if (showProgress) View.VISIBLE else View.GONE
         
         // 设置取消按钮
         btnCancel.visibility = if (showCancel) View.VISIBLE else View.GONE
         
         // 自动消失
         if (autoDismiss) {
             tvStatus.removeCallbacks(autoDismissRunnable)
             tvStatus.postDelayed(autoDismissRunnable, dismissDelay)
         }
     }
     
     /**
      * 内部方法：隐藏内联状态
      */
     private fun hideInlineStatusInternal() {
         // Text and icon are left as they were, and the next show call sets both again.
         layoutInlineStatus.visibility = View.GONE
         progressBarInline.visibility = View.GONE
         btnInlineCancel.visibility = View.GONE
         tvInlineStatus.removeCallbacks(autoDismissRunnable)
     }
     
     /**
      * 内部方法：隐藏底部状态
      */
     private fun hideBottomStatusInternal() {
         cardStatus.visibility = View.GONE
         ivStatusIcon.visibility = View.GONE
         progressBar.visibility = View.GONE
         btnCancel.visibility = View.GONE
         tvStatus.removeCallbacks(autoDismissRunnable)
     }
     
     /**
      * 自动消失任务
      */
     private val autoDismissRunnable = Runnable {
         // hide() defaults to BOTH, so a timer started by either area clears both; this property
         // is set during construction, before any show call can post it.
         hide()
     }
     
     /**
      * 简化的状态显示方法（自动判断状态类型）
      * @param message 状态消息
      * @param showProgress 是否显示进度条
      */
     fun showAuto(message: String, showProgress: Boolean = false) {
         // Checks run in order and the first match wins, so a message with both a success marker
         // and a failure word shows as SUCCESS; text with none of the markers falls back to INFO.
         val type = when {
             message.contains("✅") || message.contains("成功") -> StatusType.SUCCESS
             message.contains("❌") || message.contains("失败") || message.contains("错误") -> StatusType.ERROR
             message.contains("⚠") || message.contains("警告") -> StatusType.WARNING
             else -> StatusType.INFO
         }
         
         // The detected type only changes color and icon: the status always goes inline and is
         // never auto-dismissed.
         show(message, type, DisplayLocation.INLINE, showProgress)
     }
}
