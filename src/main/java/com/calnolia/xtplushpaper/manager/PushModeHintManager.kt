/*
 * Makes sure a device is selected, then decides whether to show a help dialog about push mode
 * before the caller's flow goes on. Each entry point runs ensureDeviceSelected, which carries on
 * at once when a device id is stored. Otherwise it auto-selects a device from a freshly fetched
 * bound-device list inside a coroutine, or offers a binding prompt that can open
 * DeviceBindingFragment. Only once onReady fires does showInternal read SharedPreferences and
 * either show PushModeHelpDialog or call onContinue directly; the dialog's result writes an
 * acknowledged flag or a capped ignore count before continuing. A Mutex-guarded timestamp, shared
 * by both overloads, allows at most one device check per second.
 */
package com.calnolia.xtplushpaper.manager

import android.content.Context
import android.content.SharedPreferences
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.lifecycleScope
import com.calnolia.xtplushpaper.R
import com.calnolia.xtplushpaper.dialog.PushModeHelpDialog
import com.calnolia.xtplushpaper.fragment.my.DeviceBindingFragment
import com.calnolia.xtplushpaper.utils.Logger
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex

/**
 * 任务传输方式弹窗管理器
 * - 用户点击“已了解”后：不再弹出
 * - 用户忽略时累计忽略次数，累计达到 10 次后：不再弹出
 */
object PushModeHintManager {
    private const val TAG = "PushModeHintManager"
    private const val PREF_NAME = "push_mode_hint_prefs"
    private const val KEY_ACK = "has_acknowledged"
    private const val KEY_IGNORE_COUNT = "ignore_count"
    /**
     * Limit used twice: shouldShow hides the hint once the stored count reaches it, and the ignore
     * branch caps the stored count at it.
     */
    private const val MAX_IGNORE_COUNT = 10

    private fun getPrefs(context: Context): SharedPreferences {
        return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
    }

    /**
     * The acknowledged flag wins over the count; otherwise the result is, for example, true for
     * ignoreCount 9 and false for 10.
     */
    private fun shouldShow(context: Context): Boolean {
        val prefs = getPrefs(context)
        val hasAck = prefs.getBoolean(KEY_ACK, false)
        val ignoreCount = prefs.getInt(KEY_IGNORE_COUNT, 0)
        Logger.d(TAG, "shouldShow: hasAck=$hasAck, ignoreCount=$ignoreCount, max=$MAX_IGNORE_COUNT")
        if (hasAck) return false
        return ignoreCount < MAX_IGNORE_COUNT
    }

    /**
     * 入口：根据条件展示弹窗；若不展示则直接继续流程回调
     */
    fun maybeShowHint(fragment: Fragment, onContinue: () -> Unit) {
        // Without a context, both the device check and the hint are skipped and the caller
        // continues immediately.
        val ctx = fragment.context ?: run { onContinue(); return }
        
        // onContinue runs only through onReady. If ensureDeviceSelected instead shows the binding
        // prompt or returns early, the caller's flow stops here.
        ensureDeviceSelected(fragment) {
            showInternal(ctx, fragment.parentFragmentManager, onContinue)
        }
    }
    
    /**
     * 入口（Activity 版本）：根据条件展示弹窗；若不展示则直接继续流程回调
     *
     * 适用于非 Fragment 场景的页面，避免通过代码强转 Fragment。
     */
    fun maybeShowHint(activity: FragmentActivity, allowBindingPrompt: Boolean = true, onContinue: () -> Unit) {
        // With prompts disallowed and no device selected, the hint is skipped entirely. With a
        // device selected, ensureDeviceSelected below calls onReady at once because the id is not
        // blank.
        if (!allowBindingPrompt) {
            val deviceManager = DeviceManager.getInstance(activity)
            if (deviceManager.getCurrentDeviceId().isNullOrBlank()) {
                Logger.d(TAG, "allowBindingPrompt=false 且当前无选中设备，跳过任务传输模式提示，直接继续后续流程")
                onContinue()
                return
            }
        }

        ensureDeviceSelected(activity) {
            showInternal(activity, activity.supportFragmentManager, onContinue)
        }
    }

    private fun showInternal(ctx: Context, fragmentManager: FragmentManager, onContinue: () -> Unit) {
        if (!shouldShow(ctx)) {
            onContinue()
            return
        }

        try {
            // 检查 FragmentManager 状态，避免在状态保存后执行提交操作
            if (fragmentManager.isStateSaved) {
                Logger.w(TAG, "FragmentManager 状态已保存，跳过显示弹窗")
                onContinue()
                return
            }

            val dialog = PushModeHelpDialog.newInstance()
            // The callback captures ctx and writes through apply(), so the preference update is
            // asynchronous. onContinue is called only after the result is recorded.
            dialog.onResult = { acknowledged ->
                val prefs = getPrefs(ctx)
                val currentIgnore = prefs.getInt(KEY_IGNORE_COUNT, 0)
                val editor = prefs.edit()
                if (acknowledged) {
                    editor.putBoolean(KEY_ACK, true)
                    // 明确输出“已了解”的日志
                    Logger.d(TAG, "用户点击已了解，后续不再提示")
                } else {
                    // Capped so the count stops at 10; for example, a stored 10 stays 10 rather
                    // than growing.
                    val newIgnore = (currentIgnore + 1).coerceAtMost(MAX_IGNORE_COUNT)
                    editor.putInt(KEY_IGNORE_COUNT, newIgnore)
                    Logger.d(TAG, "用户本次忽略，ignoreCount=$newIgnore")
                }
                editor.apply()
                onContinue()
            }
            // The fixed tag does not stop a second instance from being added if this runs twice in
            // a row.
            dialog.show(fragmentManager, "PushModeHelpDialog")
        } catch (e: Exception) {
            // Any failure while building or showing the dialog falls back to continuing, so an
            // error here does not block the flow.
            Logger.e(TAG, "显示任务传输模式提示失败", e)
            onContinue()
        }
    }

    /**
     * Object-level state, so one timestamp is shared by every Fragment and Activity caller of both
     * overloads.
     */
    private var lastDeviceCheckTime = 0L
    /**
     * The lock covers only reading and updating the timestamp; it is released before the network
     * fetch starts.
     */
    private val deviceCheckLock = Mutex()

    private const val DEVICE_CHECK_DEBOUNCE_DURATION = 1000L // 1秒防抖

    private fun ensureDeviceSelected(fragment: Fragment, onReady: () -> Unit) {
        // A missing context ends the check without calling onReady, so the caller's flow does not
        // continue.
        val ctx = fragment.context ?: return
        val deviceManager = DeviceManager.getInstance(ctx)
        
        // 如果已经选中设备，直接继续
        if (!deviceManager.getCurrentDeviceId().isNullOrBlank()) {
            onReady()
            return
        }
        
        // 检查是否已经在设备绑定流程中，避免重复嵌套
        val fm = fragment.parentFragmentManager
        // Looks for any visible DeviceBindingFragment in the same manager that the binding prompt
        // would replace into.
        val isBinding = fm.fragments.any { 
            it is DeviceBindingFragment && it.isVisible 
        }
        if (isBinding) {
            Logger.d(TAG, "已在设备绑定流程中，跳过重复的绑定提示和跳转")
            return
        }

        // 检查登录状态
        val authManager = AuthManager.getInstance(ctx)
        // A user who is not logged in gets the binding prompt without any device fetch.
        if (!authManager.isLoggedIn()) {
            showBindingDialog(fragment)
            return
        }
        
        // 查询设备列表
        fragment.lifecycleScope.launch {
            // 防抖检查
            deviceCheckLock.lock()
            try {
                val now = System.currentTimeMillis()
                // Example: a check at t=1000 ms blocks one at t=1500 ms, while one at t=2000 ms
                // runs. A skipped call proceeds only if a device id is already present, for
                // example one set by the earlier check; otherwise it ends silently.
                if (now - lastDeviceCheckTime < DEVICE_CHECK_DEBOUNCE_DURATION) {
                    Logger.d(TAG, "防抖：距离上次设备检查不到 ${DEVICE_CHECK_DEBOUNCE_DURATION}ms，跳过本次检查")
                    // 如果已经有选中设备，继续执行
                    if (deviceManager.getCurrentDeviceId() != null) {
                        onReady()
                    }
                    return@launch
                }
                // Stored before the fetch, so even a failed fetch blocks other checks for the next
                // second.
                lastDeviceCheckTime = now
            } finally {
                deviceCheckLock.unlock()
            }

            try {
                // Suspends inside lifecycleScope, so the remaining steps are cancelled if the
                // Fragment's lifecycle is destroyed before the fetch returns.
                val result = authManager.getBoundDevices(forceRefresh = true)
                if (result.isFailure) {
                    val error = result.exceptionOrNull()
                    Logger.e(TAG, "获取绑定设备列表失败: ${error?.message}", error)
                    // Returns only when there is an error and the Fragment is detached; in every
                    // other failure case the binding prompt is shown.
                    if (error != null && !fragment.isAdded) return@launch
                    showBindingDialog(fragment)
                    return@launch
                }
                
                val devices = result.getOrThrow()
                if (devices.isEmpty()) {
                    if (!fragment.isAdded) return@launch
                    // 未绑定设备，显示弹窗并跳转
                    showBindingDialog(fragment)
                } else {
                    // 已绑定设备但未选中，自动选择
                    Logger.d(TAG, "已绑定 ${devices.size} 个设备，但未选中，自动选择设备")
                    // The id is read again after autoSelectDevice, and the flow continues only if
                    // that call actually stored a selection.
                    deviceManager.autoSelectDevice(devices)
                    
                    // 自动选择后，再次检查
                    val currentDeviceId = deviceManager.getCurrentDeviceId()
                    if (currentDeviceId != null) {
                        Logger.d(TAG, "✅ 自动选中设备: $currentDeviceId，继续后续流程")
                        onReady()
                    } else {
                        if (!fragment.isAdded) return@launch
                        // 自动选择未选中任何设备，提示绑定
                        showBindingDialog(fragment)
                    }
                }
            } catch (e: Exception) {
                Logger.e(TAG, "检查设备绑定状态异常: ${e.message}", e)
                if (!fragment.isAdded) return@launch
                showBindingDialog(fragment)
            }
        }
    }
    
    /**
     * The negative button only dismisses the dialog. The pending onContinue is never invoked, so
     * the original flow ends without the hint.
     */
    private fun showBindingDialog(fragment: Fragment) {
        val ctx = fragment.context ?: return
        val title = ctx.getString(R.string.device_need_binding_title)
        val message = ctx.getString(R.string.device_need_binding_message)
        val positiveButton = ctx.getString(R.string.device_action_go_bind)
        val negativeButton = ctx.getString(R.string.common_later)
        
        AlertDialog.Builder(ctx)
            .setTitle(title)
            .setMessage(message)
            .setPositiveButton(positiveButton) { _, _ ->
                if (!fragment.isAdded) return@setPositiveButton
                // Replaces the content of R.id.fragmentContainer and adds the change to the back
                // stack, so Back returns to the previous screen. commitAllowingStateLoss avoids
                // the exception a plain commit would raise after state is saved.
                try {
                    val fm = fragment.parentFragmentManager
                    val fragmentToShow = DeviceBindingFragment()
                    fm.beginTransaction()
                        .replace(R.id.fragmentContainer, fragmentToShow)
                        .addToBackStack("device_binding")
                        .commitAllowingStateLoss()
                } catch (e: Exception) {
                    Logger.e(TAG, "跳转设备绑定页面失败", e)
                }
            }
            .setNegativeButton(negativeButton, null)
            .show()
    }

    /**
     * Follows the same steps as the Fragment overload, using supportFragmentManager, with no
     * isAdded checks before prompting.
     */
    private fun ensureDeviceSelected(activity: FragmentActivity, onReady: () -> Unit) {
        val deviceManager = DeviceManager.getInstance(activity)

        if (!deviceManager.getCurrentDeviceId().isNullOrBlank()) {
            onReady()
            return
        }

        // 检查是否已经在设备绑定流程中，避免重复嵌套
        val fm = activity.supportFragmentManager
        val isBinding = fm.fragments.any {
            it is DeviceBindingFragment && it.isVisible
        }
        if (isBinding) {
            Logger.d(TAG, "已在设备绑定流程中(Activity)，跳过重复的绑定提示和跳转")
            return
        }

        val authManager = AuthManager.getInstance(activity)
        if (!authManager.isLoggedIn()) {
            showBindingDialog(activity)
            return
        }

        activity.lifecycleScope.launch {
            // 防抖检查
            deviceCheckLock.lock()
            try {
                val now = System.currentTimeMillis()
                if (now - lastDeviceCheckTime < DEVICE_CHECK_DEBOUNCE_DURATION) {
                    Logger.d(TAG, "防抖：距离上次设备检查不到 ${DEVICE_CHECK_DEBOUNCE_DURATION}ms，跳过本次检查")
                    // 如果已经有选中设备，继续执行
                    if (deviceManager.getCurrentDeviceId() != null) {
                        onReady()
                    }
                    return@launch
                }
                lastDeviceCheckTime = now
            } finally {
                deviceCheckLock.unlock()
            }

            try {
                val result = authManager.getBoundDevices(forceRefresh = true)
                if (result.isFailure) {
                    val error = result.exceptionOrNull()
                    Logger.e(TAG, "获取绑定设备列表失败: ${error?.message}", error)
                    // Unlike the Fragment version, every fetch failure shows the prompt, whatever
                    // the Activity's state.
                    showBindingDialog(activity)
                    return@launch
                }

                val devices = result.getOrThrow()
                if (devices.isEmpty()) {
                    showBindingDialog(activity)
                } else {
                    Logger.d(TAG, "已绑定 ${devices.size} 个设备，但未选中，自动选择设备")
                    deviceManager.autoSelectDevice(devices)
                    val currentDeviceId = deviceManager.getCurrentDeviceId()
                    if (currentDeviceId != null) {
                        Logger.d(TAG, "✅ 自动选中设备: $currentDeviceId，继续后续流程")
                        onReady()
                    } else {
                        showBindingDialog(activity)
                    }
                }
            } catch (e: Exception) {
                Logger.e(TAG, "检查设备绑定状态异常: ${e.message}", e)
                showBindingDialog(activity)
            }
        }
    }

    /**
     * The Activity counterpart of the Fragment prompt; the positive button performs the same
     * back-stack replace without first checking whether the Activity is still usable.
     */
    private fun showBindingDialog(activity: FragmentActivity) {
        val title = activity.getString(R.string.device_need_binding_title)
        val message = activity.getString(R.string.device_need_binding_message)
        val positiveButton = activity.getString(R.string.device_action_go_bind)
        val negativeButton = activity.getString(R.string.common_later)

        AlertDialog.Builder(activity)
            .setTitle(title)
            .setMessage(message)
            .setPositiveButton(positiveButton) { _, _ ->
                try {
                    val fm = activity.supportFragmentManager
                    val fragmentToShow = DeviceBindingFragment()
                    fm.beginTransaction()
                        .replace(R.id.fragmentContainer, fragmentToShow)
                        .addToBackStack("device_binding")
                        .commitAllowingStateLoss()
                } catch (e: Exception) {
                    Logger.e(TAG, "跳转设备绑定页面失败(Activity)", e)
                }
            }
            .setNegativeButton(negativeButton, null)
            .show()
    }
}
