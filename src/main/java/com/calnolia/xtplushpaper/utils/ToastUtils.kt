/*
 * Shows one themed toast per Context at a time. Each show call cancels and forgets the toast
 * recorded for that Context. Unless the app is debuggable, it then passes the text through
 * SensitiveInfoFilter, builds a custom-layout toast coloured by ThemeManager's dark-mode flag,
 * records it and shows it. The map holds Contexts weakly and toasts through WeakReference, so it
 * does not keep an Activity or a toast alive.
 */
package com.calnolia.xtplushpaper.utils

import android.content.Context
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import android.widget.Toast
import androidx.annotation.StringRes
import androidx.core.content.ContextCompat
import com.calnolia.xtplushpaper.R
import com.calnolia.xtplushpaper.manager.ThemeManager
import java.lang.ref.WeakReference
import java.util.WeakHashMap

/**
 * Toast工具类 - 提供统一的Toast显示样式
 */
object ToastUtils {
    
    /**
     * Entries vanish once their Context is collected, and get() may return null even while the key
     * remains, so every reader uses safe calls.
     */
    private val toastMap: MutableMap<Context, WeakReference<Toast>> = WeakHashMap()
    
    /**
     * 显示短时长Toast
     * @param context 上下文
     * @param message 消息内容
     */
    fun showToast(context: Context, message: String, duration: Int = Toast.LENGTH_SHORT) {
        // 取消之前的Toast
        cancelToast(context)
        
        // 根据当前模式过滤敏感信息
        val filteredMessage = if (isDebugMode(context)) {
            message
        } else {
            // In non-debuggable builds every message, including ones from string resources, is
            // filtered before display.
            SensitiveInfoFilter.filterSensitiveInfo(message)
        }
        
        val toast = createThemedToast(context, filteredMessage, duration)
        // Recorded before show() so that the next call with the same Context can cancel this
        // toast.
        toastMap[context] = WeakReference(toast)
        toast.show()
    }
    
    /**
     * 显示短时长Toast
     * @param context 上下文
     * @param messageResId 消息资源ID
     */
    fun showToast(context: Context, @StringRes messageResId: Int) {
        // Resolves the string through this Context's resources, then takes the same cancel, filter
        // and show path with the default short duration.
        val message = context.getString(messageResId)
        showToast(context, message)
    }
    
    /**
     * 显示Toast（与showToast使用相同的短时长）
     * @param context 上下文
     * @param message 消息内容
     */
    fun showLongToast(context: Context, message: String) {
        showToast(context, message)
    }
    
    /**
     * 显示Toast（与showToast使用相同的短时长）
     * @param context 上下文
     * @param messageResId 消息资源ID
     */
    fun showLongToast(context: Context, @StringRes messageResId: Int) {
        val message = context.getString(messageResId)
        showToast(context, message)
    }
    
    /**
     * 检查是否为调试模式
     */
    private fun isDebugMode(context: Context): Boolean {
        // A failure while reading the flags counts as a release build, so the message is filtered
        // rather than shown raw.
        return try {
            (context.applicationInfo.flags and android.content.pm.ApplicationInfo.FLAG_DEBUGGABLE) != 0
        } catch (e: Exception) {
            false
        }
    }
    
    /**
     * 创建主题化的Toast
     */
    private fun createThemedToast(context: Context, message: String, duration: Int): Toast {
        // 使用自定义布局创建Toast
        val inflater = LayoutInflater.from(context)
        // Inflated with a null parent, so the root's XML layout params are not applied.
        val layout = inflater.inflate(R.layout.toast_custom, null)
        
        // 设置Toast文本
        val toastText = layout.findViewById<TextView>(R.id.toastText)
        // If the layout has no view with this id, the text and colour steps are skipped instead of
        // throwing.
        toastText?.text = message
        
        // 获取主题管理器实例
        val themeManager = ThemeManager.getInstance(context)
        
        // 设置背景颜色
        val toastLayout = layout.findViewById<View>(R.id.toastLayout)
        val backgroundColorRes = if (themeManager.isDarkMode()) {
            R.color.ble_dark_bg_primary
        } else {
            R.color.ble_light_bg_primary
        }
        toastLayout?.setBackgroundColor(ContextCompat.getColor(context, backgroundColorRes))
        
        // 设置文字颜色
        val textColorRes = if (themeManager.isDarkMode()) {
            R.color.ble_dark_text_primary
        } else {
            R.color.ble_light_text_primary
        }
        toastText?.setTextColor(ContextCompat.getColor(context, textColorRes))
        
        // 创建Toast并设置自定义视图
        val toast = Toast(context)
        toast.view = layout
        toast.duration = duration
        // The y offset is in pixels and is measured up from the bottom edge.
        toast.setGravity(Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL, 0, 260)
        
        return toast
    }

    /**
     * 取消指定上下文的Toast
     */
    fun cancelToast(context: Context) {
        // Cancels only a toast that is still reachable, and removes the entry either way.
        toastMap[context]?.get()?.cancel()
        toastMap.remove(context)
    }
    
    /**
     * 取消所有Toast
     */
    fun cancelAll() {
        toastMap.values.forEach { it.get()?.cancel() }
        // Cleared after the loop, not during it, so the values view is not modified while it is
        // being walked.
        toastMap.clear()
    }
}
