/*
 * Gives every activity a log tag taken from its runtime class name, a status bar with dark icons
 * set right after super.onCreate, toast shortcuts, and a fallback text for errors.
 */
package com.calnolia.xtplushpaper.base

import android.os.Bundle
import androidx.annotation.StringRes
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.WindowCompat
import com.calnolia.xtplushpaper.utils.ToastUtils

/**
 * Activity 基类：日志标签、Toast、状态栏与加载提示的公共实现
 */
abstract class BaseActivity : AppCompatActivity() {

    /**
     * JvmName renames the getter, so it does not clash on the JVM with the explicit
     * getActivityTag() below.
     */
    @get:JvmName("activityTagValue")
    val activityTag: String = javaClass.simpleName

    fun getActivityTag(): String = activityTag

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        initStatusBar()
    }

    /**
     * 状态栏：浅色背景、深色图标；子类可覆盖
     */
    open fun initStatusBar() {
        WindowCompat.getInsetsController(window, window.decorView).isAppearanceLightStatusBars = true
    }

    /**
     * 加载提示：默认无，带加载界面的子类覆盖
     */
    open fun showLoading() {}

    fun showToast(message: String) = ToastUtils.showToast(this, message)

    fun showToast(@StringRes resId: Int) = ToastUtils.showToast(this, resId)

    /**
     * Falls back to the exception's class name when message is null, so a bare IOException gives
     * "IOException".
     */
    fun getSafeErrorMessage(e: Throwable): String = e.message ?: e.javaClass.simpleName
}
