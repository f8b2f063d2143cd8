/*
 * Gives fragments a log tag, context and string access that return null instead of throwing when
 * the fragment is detached, toasts that are posted to the UI thread, and a back-stack pop that is
 * skipped once it would fail.
 */
package com.calnolia.xtplushpaper.base

import android.content.Context
import androidx.annotation.StringRes
import androidx.fragment.app.Fragment
import com.calnolia.xtplushpaper.utils.ToastUtils

/**
 * Fragment 基类：日志标签、Toast 与生命周期安全的 Context / 字符串访问
 */
abstract class BaseFragment : Fragment() {

    open fun getFragmentTag(): String = javaClass.simpleName

    /**
     * JvmName renames the getter, so it does not clash on the JVM with the open getFragmentTag().
     */
    @get:JvmName("fragmentTagValue")
    val fragmentTag: String
        get() = getFragmentTag()

    /**
     * Fragment 未附加时返回 null
     */
    fun safeContext(): Context? = if (isAdded) context else null

    fun getStringSafe(@StringRes id: Int, vararg args: Any?): String? =
        safeContext()?.getString(id, *args)

    /** Callers also toast from Dispatchers.IO (executeWithService), so the toast is shown on the UI thread. */
    fun showToast(message: String) {
        // The context is captured first; if the fragment has no activity, runOnUiThread is never
        // reached and no toast appears.
        val ctx = safeContext() ?: return
        activity?.runOnUiThread { ToastUtils.showToast(ctx, message) }
    }

    fun showToast(@StringRes resId: Int) {
        getStringSafe(resId)?.let { showToast(it) }
    }

    fun showToast(@StringRes resId: Int, vararg args: Any?) {
        getStringSafe(resId, *args)?.let { showToast(it) }
    }

    fun safePopBackStack() {
        // Skipped when detached or after state is saved, because popBackStack would throw
        // IllegalStateException at that point.
        if (isAdded && !parentFragmentManager.isStateSaved) parentFragmentManager.popBackStack()
    }

    fun getSafeErrorMessage(e: Throwable): String = e.message ?: e.javaClass.simpleName
}
