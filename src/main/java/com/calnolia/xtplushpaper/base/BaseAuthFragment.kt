/*
 * Runs on every resume of a fragment that needs a signed-in user. A logged-out user gets a dialog
 * that cannot be dismissed by touching outside it; both of its buttons pop this fragment, and one
 * also opens LoginActivity. A logged-in user may also need a device: when a subclass asks for one
 * and DeviceManager has no current id, a coroutine fetches the bound devices. It auto-selects one
 * if any exist, and otherwise prompts the user to bind. authManager is only assigned in onCreate,
 * so subclasses can customize the feature label, the device requirement and the binding navigation
 * but must not read it earlier.
 */
package com.calnolia.xtplushpaper.base

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.lifecycleScope
import com.calnolia.xtplushpaper.auth.LoginActivity
import com.calnolia.xtplushpaper.manager.AuthManager
import com.calnolia.xtplushpaper.manager.DeviceManager
import com.calnolia.xtplushpaper.utils.Logger
import kotlinx.coroutines.launch

/**
 * 需要登录权限的Fragment基类
 *
 * 提供以下功能：
 * - 未登录时自动显示登录提示并返回
 * - 确保设备绑定状态（需要设备的场景）
 * - 统一的权限检查逻辑
 *
 * 使用方法：
 * ```
 * class MyAuthFragment : BaseAuthFragment() {
 *     override fun getFragmentTag() = "MyAuth"
 *
 *     override fun getFeatureName() = "My Feature"
 *
 *     override fun requiresDevice() = true  // 如果需要设备绑定
 * }
 * ```
 */
abstract class BaseAuthFragment : BaseServiceFragment() {

    /**
     * Lateinit, so reading it before onCreate has run throws UninitializedPropertyAccessException.
     */
    protected lateinit var authManager: AuthManager

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // requireContext is valid here because the fragment is already attached when onCreate
        // runs.
        authManager = AuthManager.getInstance(requireContext())
    }

    /**
     * Because this runs on every resume, coming back from the login or binding screen re-evaluates
     * both checks; the device check repeats the login test so a logged-out user only sees the
     * login dialog.
     */
    override fun onResume() {
        super.onResume()
        // 检查登录状态
        checkLoginStatus()

        // 确保设备绑定状态
        ensureDeviceIfNeeded()
    }

    /**
     * 检查登录状态，未登录则显示提示并返回
     */
    private fun checkLoginStatus() {
        if (!authManager.isLoggedIn()) {
            // Logged-out users never reach device handling, since ensureDeviceIfNeeded returns on
            // the same condition.
            Logger.w(getFragmentTag(), "未登录，显示登录对话框")
            showLoginDialogAndReturn()
        }
    }

    /**
     * 确保设备绑定状态
     *
     * 某些功能需要设备才能使用，在这里统一检查设备状态：
     * - 如果已有设备ID，不再检查
     * - 如果没有设备ID，自动选择已绑定的设备
     * - 如果用户没有绑定设备或获取设备列表失败，引导用户去绑定
     */
    private fun ensureDeviceIfNeeded() {
        // A detached fragment skips the device check silently; this context is also the one the
        // coroutine's dialogs are later built with.
        val context = context ?: return

        // 如果未登录，不需要检查设备
        if (!authManager.isLoggedIn()) return

        // 子类可以重写此方法来控制是否需要设备检查
        if (!requiresDevice()) return

        val deviceManager = DeviceManager.getInstance(context)
        // Both null and blank ids count as "no device selected" in the check that follows.
        val currentDeviceId = deviceManager.getCurrentDeviceId()

        // 已选中设备，无需再检查
        if (!currentDeviceId.isNullOrBlank()) return

        // lifecycleScope cancels this coroutine when the fragment's lifecycle is destroyed, so a
        // slow network call cannot outlive the fragment.
        lifecycleScope.launch {
            try {
                // Failures can arrive two ways, as a failed Result handled in the else branch or
                // as a thrown exception handled by the catch.
                val result = authManager.getBoundDevices()
                if (result.isSuccess) {
                    val devices = result.getOrThrow()
                    if (devices.isEmpty()) {
                        // 确保 Fragment 仍然附加到 Activity
                        if (!isAdded) return@launch
                        // 用户没有绑定设备，显示提示
                        val title = getStringSafe(com.calnolia.xtplushpaper.R.string.device_need_binding_title)
                        val message = getStringSafe(com.calnolia.xtplushpaper.R.string.device_need_binding_message)
                        val positive = getStringSafe(com.calnolia.xtplushpaper.R.string.device_action_go_bind)
                        // If any of these three strings cannot be resolved, no dialog is shown at
                        // all.
                        if (title == null || message == null || positive == null) return@launch
                        val negative = getString(com.calnolia.xtplushpaper.R.string.common_later)

                        AlertDialog.Builder(context)
                            .setTitle(title)
                            .setMessage(message)
                            .setPositiveButton(positive) { _, _ ->
                                navigateToDeviceBinding()
                            }
                            .setNegativeButton(negative, null)
                            .show()
                    } else {
                        // 已绑定设备但未选中，自动选择
                        Logger.d(getFragmentTag(), "已绑定 ${devices.size} 个设备，但未选中，自动选择设备")
                        // Which device gets picked from the list is decided inside DeviceManager;
                        // the id is read back afterwards only so the log can report the choice.
                        deviceManager.autoSelectDevice(devices)
                        val selectedDeviceId = deviceManager.getCurrentDeviceId()
                        if (selectedDeviceId != null) {
                            // Nothing is logged when auto-selection leaves the id null, and no
                            // binding prompt is shown in that case.
                            Logger.d(getFragmentTag(), "✅ 自动选中设备: $selectedDeviceId")
                        }
                    }
                } else {
                    // 处理 Result.isFailure 的情况
                    result.exceptionOrNull()?.let { error ->
                        Logger.e(getFragmentTag(), "获取绑定设备列表失败: ${error.message}", error)

                        // 确保 Fragment 仍然附加到 Activity
                        if (!isAdded) return@launch

                        // API 调用失败，也显示设备绑定提示
                        val title = getStringSafe(com.calnolia.xtplushpaper.R.string.device_need_binding_title)
                        // A failed lookup shows the same bind prompt as an empty device list, so
                        // the user is guided to binding either way.
                        val message = getStringSafe(com.calnolia.xtplushpaper.R.string.device_need_binding_message)
                        val positive = getStringSafe(com.calnolia.xtplushpaper.R.string.device_action_go_bind)
                        if (title == null || message == null || positive == null) return@launch
                        val negative = getString(com.calnolia.xtplushpaper.R.string.common_later)

                        AlertDialog.Builder(context)
                            .setTitle(title)
                            .setMessage(message)
                            .setPositiveButton(positive) { _, _ ->
                                navigateToDeviceBinding()
                            }
                            .setNegativeButton(negative, null)
                            .show()
                    }
                }
            } catch (e: Exception) {
                // Thrown errors are only logged; the user sees no dialog from this path.
                Logger.e(getFragmentTag(), "检查设备绑定状态异常: ${e.message}", e)
            }
        }
    }

    /**
     * 跳转到设备管理页面（供子类重写）
     */
    protected open fun navigateToDeviceBinding() {
        // 默认实现：只记录日志，子类可以重写
        Logger.d(getFragmentTag(), "navigateToDeviceBinding() 未在子类中实现，忽略调用")
    }

    /**
     * 显示登录提示对话框并返回
     */
    private fun showLoginDialogAndReturn() {
        // 检查Fragment是否已附加到Activity
        if (!isAdded) {
            // Showing a dialog and popping the back stack both need an attached fragment, so
            // nothing happens here.
            Logger.w(getFragmentTag(), "Fragment未附着，跳过登录提示")
            return
        }

        // 检查Context是否可用
        val context = getContext() ?: run {
            Logger.w(getFragmentTag(), "Context为空，无法显示登录提示")
            return
        }

        // The feature label is passed as the format argument of the login message; with the
        // default implementation that argument is the label returned below.
        val featureName = getFeatureName()

        // 安全获取字符串资源，缺失时不显示对话框
        val title = getStringSafe(com.calnolia.xtplushpaper.R.string.base_auth_need_login_title) ?: return
        val message = getStringSafe(com.calnolia.xtplushpaper.R.string.base_auth_need_login_message, featureName) ?: return
        val positive = getStringSafe(com.calnolia.xtplushpaper.R.string.common_go_login) ?: return
        // A missing string returns without a dialog and without popping, leaving the fragment on
        // screen.
        val negative = getStringSafe(com.calnolia.xtplushpaper.R.string.common_back) ?: return

        AlertDialog.Builder(context)
            .setTitle(title)
            .setMessage(message)
            .setPositiveButton(positive) { _, _ ->
                // 跳转到登录页面
                getContext()?.let {
                    val intent = Intent(it, LoginActivity::class.java)
                    // After starting LoginActivity the positive button still pops this fragment,
                    // so on return the user is back on the previous page.
                    startActivity(intent)
                } ?: run {
                    Logger.w(getFragmentTag(), "Fragment未关联Context，无法跳转登录页")
                }
                // 返回上一页
                safePopBackStack()
            }
            .setNegativeButton(negative) { _, _ ->
                // 返回上一页
                safePopBackStack()
            }
            .setCancelable(false) // 不允许点击外部关闭
            .show()
    }

    /**
     * 功能名称（用于登录提示文字）
     * 子类应该重写此方法
     *
     * @return 功能名称
     */
    protected open fun getFeatureName(): String {
        // Default label used in the login message when a subclass does not override it.
        return "此功能"
    }

    /**
     * 是否需要设备才能使用（默认false）
     * 子类可以重写此方法，设为true表示需要设备绑定才能使用
     */
    protected open fun requiresDevice(): Boolean {
        // With the default false, ensureDeviceIfNeeded returns before touching DeviceManager or
        // the network.
        return false
    }
}
