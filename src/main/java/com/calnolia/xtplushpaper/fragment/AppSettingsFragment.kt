/*
 * Builds the app settings screen: it inflates the layout, binds each row, wires the click handlers
 * and fills in the theme, device-binding and version labels. onViewCreated must run initViews
 * before anything else, because every view field is lateinit. onResume refreshes the labels again,
 * so returning from another screen shows current data. Account actions are gated on
 * AuthManager.isLoggedIn, and deletion runs as a chain: a confirm dialog, then sending the code,
 * then a code-entry dialog, then the delete call, then a cleared task on LoginActivity. Each
 * network call runs in lifecycleScope and checks isAdded again after suspending, before it touches
 * views or resources.
 */
package com.calnolia.xtplushpaper.fragment

import android.app.Dialog
import android.content.Intent
import android.os.Bundle
import android.text.InputFilter
import android.text.InputType
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.lifecycleScope
import com.calnolia.xtplushpaper.BuildConfig
import com.calnolia.xtplushpaper.R
import com.calnolia.xtplushpaper.auth.LoginActivity
import com.calnolia.xtplushpaper.base.BaseFragment
import com.calnolia.xtplushpaper.manager.AuthManager
import com.calnolia.xtplushpaper.manager.ThemeManager
import kotlinx.coroutines.launch

/**
 * App 设置页面 Fragment
 * 包含：主题切换、设备绑定、关于、退出登录、注销账号
 */
class AppSettingsFragment : BaseFragment() {
    /**
     * These view fields are filled only in initViews. Reading any of them before onViewCreated
     * throws UninitializedPropertyAccessException, so update methods must not be called earlier in
     * the lifecycle.
     */
    private lateinit var btnBack: ImageButton
    private lateinit var btnThemeSetting: LinearLayout
    private lateinit var tvThemeIcon: TextView
    private lateinit var tvThemeStatus: TextView
    private lateinit var btnDeviceBinding: LinearLayout
    private lateinit var tvDeviceBindingIcon: TextView
    private lateinit var tvDeviceBindingStatus: TextView
    private lateinit var btnAbout: LinearLayout
    private lateinit var tvAppSettingsVersion: TextView
    private lateinit var btnLogout: LinearLayout
    private lateinit var btnDeleteAccount: LinearLayout
    private lateinit var tvDeleteAccountDesc: TextView

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // attachToRoot is false because the fragment manager attaches the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_app_settings, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The order matters: setupClickListeners and updateUI both read the lateinit fields that
        // initViews assigns.
        initViews(view)
        setupClickListeners()
        updateUI()
    }

    private fun initViews(view: View) {
        btnBack = view.findViewById(R.id.btnBack)
        btnThemeSetting = view.findViewById(R.id.btnThemeSetting)
        tvThemeIcon = view.findViewById(R.id.tvThemeIcon)
        tvThemeStatus = view.findViewById(R.id.tvThemeStatus)
        btnDeviceBinding = view.findViewById(R.id.btnDeviceBinding)
        tvDeviceBindingIcon = view.findViewById(R.id.tvDeviceBindingIcon)
        tvDeviceBindingStatus = view.findViewById(R.id.tvDeviceBindingStatus)
        btnAbout = view.findViewById(R.id.btnAbout)
        tvAppSettingsVersion = view.findViewById(R.id.tvAppSettingsVersion)
        btnLogout = view.findViewById(R.id.btnLogout)
        btnDeleteAccount = view.findViewById(R.id.btnDeleteAccount)
        tvDeleteAccountDesc = view.findViewById(R.id.tvDeleteAccountDesc)
    }
    
    /**
     * Runs whenever the fragment comes back to the foreground, for example after popping back from
     * DeviceBindingFragment, so the bound-device count is reloaded from the server each time.
     * Logout and delete visibility is not refreshed here; it is set only by updateUI when the view
     * is created.
     */
    override fun onResume() {
        super.onResume()
        // 每次恢复时更新显示状态
        updateThemeDisplay()
        updateDeviceBindingDisplay()
        updateVersionDisplay()
    }

    private fun setupClickListeners() {
        // 返回按钮
        btnBack.setOnClickListener {
            // Pops this fragment's own back-stack entry and shows whatever screen pushed the
            // settings page.
            parentFragmentManager.popBackStack()
        }

        // 主题设置
        btnThemeSetting.setOnClickListener {
            toggleTheme()
        }

        // 设备绑定（跳转到设备绑定 Fragment）
        btnDeviceBinding.setOnClickListener {
            navigateToDeviceBinding()
        }

        // 关于
        btnAbout.setOnClickListener {
            showAboutDialog()
        }

        // 退出登录
        btnLogout.setOnClickListener {
            showLogoutDialog()
        }

        // 注销账号
        btnDeleteAccount.setOnClickListener {
            showDeleteAccountDialog()
        }
    }

    /**
     * Hides the logout and delete-account rows with GONE, so their space collapses, when there is
     * no session. The isAdded and safeContext guards make the call a no-op when the fragment is
     * detached.
     */
    private fun updateUI() {
        // 检查 Fragment 是否已附着到 Activity
        if (!isAdded) return
        
        val context = safeContext() ?: return
        val authManager = AuthManager.getInstance(context)
        val isLoggedIn = authManager.isLoggedIn

        // 如果未登录，隐藏退出登录和注销账号按钮
        btnLogout.visibility = if (isLoggedIn) View.VISIBLE else View.GONE
        btnDeleteAccount.visibility = if (isLoggedIn) View.VISIBLE else View.GONE

        // 更新版本号显示
        updateVersionDisplay()
    }

    /**
     * 更新版本号显示
     */
    private fun updateVersionDisplay() {
        // Formats the version through a string resource. For example, a VERSION_NAME of 1.2.0 is
        // passed as the argument to about_version_format. An empty name, or any exception, falls
        // back to the fixed app_settings_version text.
        if (!isAdded) return
        
        val context = safeContext() ?: return
        
        try {
            val versionName = BuildConfig.VERSION_NAME
            
            if (versionName.isNotEmpty()) {
                // 使用字符串资源格式化版本号
                tvAppSettingsVersion.text = context.getString(R.string.about_version_format, versionName)
                com.calnolia.xtplushpaper.utils.Logger.d(fragmentTag, "✅ 设置页面版本号已更新: $versionName")
            } else {
                // 使用默认值
                tvAppSettingsVersion.text = context.getString(R.string.app_settings_version)
                com.calnolia.xtplushpaper.utils.Logger.w(fragmentTag, "⚠️ BuildConfig.VERSION_NAME 为空，使用默认值")
            }
        } catch (e: Exception) {
            com.calnolia.xtplushpaper.utils.Logger.e(fragmentTag, "更新版本号显示失败", e)
            // 使用默认值
            tvAppSettingsVersion.text = context.getString(R.string.app_settings_version)
        }
    }

    /**
     * 更新主题显示
     */
    private fun updateThemeDisplay() {
        if (!isAdded) return
        
        val context = safeContext() ?: return
        // The icon and the display name both come from ThemeManager, so this row always reflects
        // the stored theme, including after toggleTheme recreates the activity.
        val themeManager = ThemeManager.getInstance(context)

        // 更新主题图标和文字
        tvThemeIcon.text = themeManager.getThemeIcon()
        tvThemeStatus.text = themeManager.getThemeDisplayName(context)
    }

    /**
     * 切换主题
     */
    private fun toggleTheme() {
        val context = safeContext() ?: return
        val themeManager = ThemeManager.getInstance(context)
        // toggleTheme returns the new theme as a string. Only the exact value light picks the
        // light label and sun icon; any other value is shown as dark.
        val newTheme = themeManager.toggleTheme()

        val themeName = if (newTheme == "light") {
            context.getString(R.string.settings_theme_light)
        } else {
            context.getString(R.string.settings_theme_dark)
        }
        val themeIcon = if (newTheme == "light") "☀️" else "🌙"
        
        // settings_theme_switched takes two arguments: the localized theme name first, then the
        // emoji icon.
        val message = context.getString(R.string.settings_theme_switched, themeName, themeIcon)
        showToast(message)

        // 重新创建 Activity
        activity?.recreate()
    }

    /**
     * 更新设备绑定显示
     */
    private fun updateDeviceBindingDisplay() {
        if (!isAdded) return
        
        val context = safeContext() ?: return
        val authManager = AuthManager.getInstance(context)
        val isLoggedIn = authManager.isLoggedIn

        // Without a session, the row shows the need-login text and no network request is made.
        if (!isLoggedIn) {
            tvDeviceBindingStatus.text = getStringSafe(R.string.device_bind_need_login)
            return
        }

        // 获取已绑定设备数量
        lifecycleScope.launch {
            try {
                val result = authManager.getBoundDevices()
                if (result.isSuccess) {
                    val devices = result.getOrThrow()
                    // 检查 Fragment 是否仍然附着到 Activity
                    if (isAdded) {
                        val deviceCount = devices.size
                        // With 3 devices, device_bind_count is formatted with 3; with 0, the
                        // no-device text is used. The hard-coded Chinese strings are used only
                        // when getStringSafe returns null.
                        val statusText = if (deviceCount > 0) {
                            getStringSafe(R.string.device_bind_count, deviceCount) ?: "已绑定 $deviceCount 个设备"
                        } else {
                            getStringSafe(R.string.device_bind_no_device) ?: "未绑定设备"
                        }
                        tvDeviceBindingStatus.text = statusText
                    }
                }
                // On a failed Result the label shows the load-failed text. If getBoundDevices
                // throws instead, the exception is only logged and the label keeps its previous
                // text.
                if (result.isFailure) {
                    // 检查 Fragment 是否仍然附着到 Activity
                    if (isAdded) {
                        tvDeviceBindingStatus.text = getStringSafe(R.string.device_bind_load_failed)
                    }
                }
            } catch (e: Exception) {
                com.calnolia.xtplushpaper.utils.Logger.e(fragmentTag, "更新设备绑定显示异常", e)
            }
        }
    }

    /**
     * 跳转到设备绑定页面
     */
    private fun navigateToDeviceBinding() {
        if (!isAdded) return
        
        // Only the null check matters here; the context itself is not used.
        safeContext() ?: return
        val fragment = DeviceBindingFragment()
        // Replaces the content of fragmentContainer and adds the transaction to the back stack
        // under device_binding. Pressing back therefore returns here and triggers onResume, which
        // reloads the device count.
        parentFragmentManager.beginTransaction()
            .replace(R.id.fragmentContainer, fragment)
            .addToBackStack("device_binding")
            .commit()
    }

    /**
     * 显示关于对话框
     */
    private fun showAboutDialog() {
        val context = safeContext() ?: return
        // A plain Dialog with a custom layout. The window is set to full width, and its background
        // is made transparent so the layout's own background and shape are what the user sees.
        val dialog = Dialog(context)
        dialog.setContentView(R.layout.dialog_about)

        // 设置对话框宽度
        val window = dialog.window
        window?.setLayout(
            android.view.ViewGroup.LayoutParams.MATCH_PARENT,
            android.view.ViewGroup.LayoutParams.WRAP_CONTENT
        )
        // 设置对话框背景透明
        window?.setBackgroundDrawableResource(android.R.color.transparent)

        // 设置版本号（从 BuildConfig 获取）
        val tvVersion = dialog.findViewById<TextView>(R.id.tvVersion)
        // Uses the same version logic as updateVersionDisplay, but the fallback text here is
        // about_version. tvVersion is nullable because findViewById on a Dialog returns null if
        // the layout lacks the id.
        try {
            val versionName = BuildConfig.VERSION_NAME
            
            if (versionName.isNotEmpty()) {
                tvVersion?.text = context.getString(R.string.about_version_format, versionName)
                com.calnolia.xtplushpaper.utils.Logger.d(fragmentTag, "✅ 版本号已设置: $versionName")
            } else {
                // 使用默认值
                tvVersion?.text = context.getString(R.string.about_version)
                com.calnolia.xtplushpaper.utils.Logger.w(fragmentTag, "⚠️ BuildConfig.VERSION_NAME 为空，使用默认值")
            }
        } catch (e: Exception) {
            com.calnolia.xtplushpaper.utils.Logger.e(fragmentTag, "获取版本信息失败", e)
            // 使用默认值
            tvVersion?.text = context.getString(R.string.about_version)
        }

        // 返回按钮 - 确保可以点击关闭弹窗
        val btnBack = dialog.findViewById<ImageButton>(R.id.btnBack)
        // This btnBack is a local view inside the dialog layout. It is separate from the
        // fragment's btnBack field, which it shadows inside this method.
        btnBack?.setOnClickListener {
            com.calnolia.xtplushpaper.utils.Logger.d(fragmentTag, "关于对话框返回按钮被点击")
            dialog.dismiss()
        }
        
        // 确保按钮可点击
        btnBack?.isClickable = true
        btnBack?.isFocusable = true
        btnBack?.visibility = View.VISIBLE

        // 设置对话框外部点击和返回键可关闭
        dialog.setOnKeyListener { _, keyCode, event ->
            if (keyCode == KeyEvent.KEYCODE_BACK && event.action == KeyEvent.ACTION_UP) {
                dialog.dismiss()
                true
            } else {
                false
            }
        }

        // Together with the key listener, this lets the dialog close from its back button, the
        // system back key, or a tap outside it.
        dialog.setCancelable(true)
        dialog.setCanceledOnTouchOutside(true)

        dialog.show()
    }

    /**
     * 显示退出登录对话框
     */
    private fun showLogoutDialog() {
        // 检查 Fragment 是否已附着到 Activity
        if (!isAdded) {
            com.calnolia.xtplushpaper.utils.Logger.w(fragmentTag, "Fragment未附着，无法显示登出对话框")
            return
        }
        
        val context = safeContext() ?: return
        val title = getStringSafe(R.string.settings_logout_title) ?: "退出登录"
        // Both branches read the same string id. The fallback calls context.getString directly
        // when getStringSafe returns null.
        val message = getStringSafe(R.string.settings_logout_message) ?: context.getString(R.string.settings_logout_message)
        
        AlertDialog.Builder(context)
            .setTitle(title)
            .setMessage(message)
            .setPositiveButton(context.getString(R.string.common_ok)) { dialog, which ->
                performLogout()
            }
            .setNegativeButton(context.getString(R.string.cancel), null)
            .show()
    }

    /**
     * 执行退出登录
     */
    private fun performLogout() {
        // Logout may suspend, so the attachment and context checks are repeated inside the
        // coroutine rather than relying on the checks made when the dialog was shown.
        lifecycleScope.launch {
            try {
                // 检查 Fragment 是否仍然附着到 Activity
                if (!isAdded) {
                    com.calnolia.xtplushpaper.utils.Logger.w(fragmentTag, "Fragment未附着，跳过登出")
                    return@launch
                }
                
                val context = safeContext()
                if (context == null) {
                    com.calnolia.xtplushpaper.utils.Logger.w(fragmentTag, "Context不可用，无法登出")
                    return@launch
                }
                
                val authManager = AuthManager.getInstance(context)
                val result = authManager.logout()

                if (result.isSuccess) {
                    // 检查 Fragment 是否仍然附着到 Activity
                    if (isAdded) {
                        // After a successful logout, the settings page pops itself off the back
                        // stack instead of updating its own visibility rows.
                        getStringSafe(R.string.settings_logout_success)?.let { showToast(it) }
                        // 返回上一页
                        parentFragmentManager.popBackStack()
                    }
                } else {
                    // 检查 Fragment 是否仍然附着到 Activity
                    if (isAdded) {
                        // A failure without an exception message falls back to the empty_string
                        // resource. The formatted settings_logout_failed toast then shows no
                        // reason text.
                        val error = result.exceptionOrNull()?.message ?: getString(R.string.empty_string)
                        getStringSafe(R.string.settings_logout_failed, error)?.let { showToast(it) }
                    }
                }
            } catch (e: Exception) {
                // 检查 Fragment 是否仍然附着到 Activity
                if (isAdded) {
                    val error = e.message ?: getString(R.string.empty_string)
                    // A thrown exception uses a different resource, settings_logout_exception,
                    // than a failed Result does.
                    getStringSafe(R.string.settings_logout_exception, error)?.let { showToast(it) }
                }
            }
        }
    }

    /**
     * 显示注销账号确认对话框
     */
    private fun showDeleteAccountDialog() {
        // 检查 Fragment 是否已附着到 Activity
        if (!isAdded) {
            com.calnolia.xtplushpaper.utils.Logger.w(fragmentTag, "Fragment未附着，无法显示注销账号对话框")
            return
        }
        
        val context = safeContext() ?: return
        val authManager = AuthManager.getInstance(context)
        val isLoggedIn = authManager.isLoggedIn

        // Deletion needs both a session and a non-blank phone number on the current user. If
        // either is missing, a toast is shown and no dialog opens.
        if (!isLoggedIn) {
            val message = getStringSafe(R.string.device_bind_need_login)
            showToast(message ?: "请先登录")
            return
        }

        // 获取当前用户手机号
        val currentUser = authManager.getCurrentUser()
        val phoneNumber = currentUser?.phoneNumber

        if (phoneNumber.isNullOrBlank()) {
            showToast("无法获取手机号，无法注销账号")
            return
        }

        val title = getStringSafe(R.string.delete_account_title)
        val message = getStringSafe(R.string.delete_account_warning) ?: "注销账号后，您的所有数据将被永久删除，且无法恢复。确定要继续吗？"
        val sendCodeText = getStringSafe(R.string.delete_account_send_code)

        AlertDialog.Builder(context)
            .setTitle(title ?: "注销账号")
            .setMessage(message)
            .setPositiveButton(sendCodeText ?: "发送验证码") { dialog, which ->
                sendDeleteAccountVerificationCode(phoneNumber)
            }
            .setNegativeButton(getStringSafe(R.string.cancel) ?: "取消", null)
            .show()
    }

    /**
     * 发送注销账号验证码
     */
    private fun sendDeleteAccountVerificationCode(phoneNumber: String) {
        lifecycleScope.launch {
            try {
                // 检查 Fragment 是否仍然附着到 Activity
                if (!isAdded) {
                    com.calnolia.xtplushpaper.utils.Logger.w(fragmentTag, "Fragment未附着，跳过发送验证码")
                    return@launch
                }
                
                val context = safeContext() ?: run {
                    com.calnolia.xtplushpaper.utils.Logger.w(fragmentTag, "Context不可用，无法发送验证码")
                    return@launch
                }
                
                val authManager = AuthManager.getInstance(context)
                // The in-progress toast is shown before the request, so the user gets feedback
                // while sendVerificationCode suspends.
                showToast("正在发送验证码...")

                // The purpose delete_account is passed along with the phone number, so the code
                // request is tagged for account deletion.
                val result = authManager.sendVerificationCode(phoneNumber, purpose = "delete_account")

                if (result.isSuccess) {
                    // 检查 Fragment 是否仍然附着到 Activity
                    if (isAdded) {
                        val message = getStringSafe(R.string.delete_account_code_sent)
                        showToast(message ?: "验证码已发送")

                        // 显示输入验证码对话框
                        showVerificationCodeInputDialog(phoneNumber)
                    }
                }

                if (result.isFailure) {
                    // 检查 Fragment 是否仍然附着到 Activity
                    if (isAdded) {
                        // A failed Result shows the exception's message as is, or a fixed text if
                        // there is none.
                        val errorMsg = result.exceptionOrNull()?.message ?: "发送验证码失败"
                        showToast(errorMsg)
                    }
                }
            } catch (e: Exception) {
                // 检查 Fragment 是否仍然附着到 Activity
                if (isAdded) {
                    com.calnolia.xtplushpaper.utils.Logger.e(fragmentTag, "发送验证码异常", e)
                    showToast("发送验证码失败: ${e.message}")
                }
            }
        }
    }

    /**
     * 显示验证码输入对话框
     */
    private fun showVerificationCodeInputDialog(phoneNumber: String) {
        // 检查 Fragment 是否已附着到 Activity
        if (!isAdded) {
            com.calnolia.xtplushpaper.utils.Logger.w(fragmentTag, "Fragment未附着，无法显示验证码输入对话框")
            return
        }
        
        val context = safeContext() ?: return
        // The input accepts only digits, and LengthFilter caps it at 6 characters. Shorter codes
        // are not rejected here; they are sent as entered.
        val codeInput = EditText(context).apply {
            hint = getStringSafe(R.string.delete_account_verification_code_hint) ?: "请输入验证码"
            inputType = InputType.TYPE_CLASS_NUMBER
            filters = arrayOf(InputFilter.LengthFilter(6))
            setPadding(
                resources.getDimensionPixelSize(R.dimen.spacing_xxl),
                resources.getDimensionPixelSize(R.dimen.spacing_l),
                resources.getDimensionPixelSize(R.dimen.spacing_xxl),
                resources.getDimensionPixelSize(R.dimen.spacing_l)
            )
        }

        val title = getStringSafe(R.string.delete_account_enter_code)
        val confirmText = getStringSafe(R.string.delete_account_confirm)

        AlertDialog.Builder(context)
            .setTitle(title ?: "请输入验证码")
            .setView(codeInput)
            .setPositiveButton(confirmText ?: "确认注销") { dialog, which ->
                val code = codeInput.text.toString().trim()
                if (code.isEmpty()) {
                    val errorMsg = getStringSafe(R.string.delete_account_enter_code)
                    showToast(errorMsg ?: "请输入验证码")
                    return@setPositiveButton
                }

                // Only the code is passed. The deleteAccount call gets no phone number, so it
                // relies on AuthManager's current session.
                performDeleteAccount(code)
            }
            .setNegativeButton(getStringSafe(R.string.cancel) ?: "取消", null)
            .show()
    }

    /**
     * 执行注销账号操作
     */
    private fun performDeleteAccount(verificationCode: String) {
        lifecycleScope.launch {
            try {
                // 检查 Fragment 是否仍然附着到 Activity
                if (!isAdded) {
                    com.calnolia.xtplushpaper.utils.Logger.w(fragmentTag, "Fragment未附着，跳过注销账号")
                    return@launch
                }
                
                val context = safeContext() ?: run {
                    com.calnolia.xtplushpaper.utils.Logger.w(fragmentTag, "Context不可用，无法注销账号")
                    return@launch
                }
                
                val authManager = AuthManager.getInstance(context)
                // The toast appears before the suspending delete call, the same pattern used for
                // sending the code.
                showToast("正在注销账号...")

                val result = authManager.deleteAccount(verificationCode)

                if (result.isSuccess) {
                    // 检查 Fragment 是否仍然附着到 Activity
                    if (isAdded) {
                        val message = getStringSafe(R.string.delete_account_success)
                        showToast(message ?: "账号已成功删除")

                        // 退出到登录页面
                        val intent = Intent(context, LoginActivity::class.java)
                        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                        startActivity(intent)
                        activity?.finish()
                    }
                }

                if (result.isFailure) {
                    // 检查 Fragment 是否仍然附着到 Activity
                    if (isAdded) {
                        val error = result.exceptionOrNull()?.message ?: "注销失败"
                        // delete_account_failed is formatted with the server's error text. For
                        // example, an error of code expired yields that resource filled with code
                        // expired, or the fallback text followed by the same reason.
                        val errorMsg = getStringSafe(R.string.delete_account_failed, error)
                        showToast(errorMsg ?: "注销失败: $error")
                    }
                }
            } catch (e: Exception) {
                // 检查 Fragment 是否仍然附着到 Activity
                if (isAdded) {
                    // A thrown exception is logged and shown with its raw message, but only while
                    // the fragment is still attached; otherwise it is dropped silently.
                    com.calnolia.xtplushpaper.utils.Logger.e(fragmentTag, "注销账号异常", e)
                    showToast("注销账号失败: ${e.message}")
                }
            }
        }
    }
}
