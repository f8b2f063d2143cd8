/*
 * A settings screen that shows theme, device binding and version status and handles logout,
 * account deletion by verification code, and reporting the device's last known position.
 * onViewCreated binds every view in initViews before wiring clicks and refreshing, because the
 * listeners and the update methods all use those lateinit fields. Account deletion is a chain: a
 * confirmation dialog, a coroutine that sends a code, a code-entry dialog, and a final coroutine
 * that deletes the account and restarts at LoginActivity. The location flow and the permission
 * launcher share locationPermissionCallback. The binding status refresh shares lastUpdateTime with
 * onViewCreated.
 */
package com.calnolia.xtplushpaper.fragment.my

import android.Manifest
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import android.os.Bundle
import android.text.InputFilter
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.lifecycleScope
import com.calnolia.xtplushpaper.BuildConfig
import com.calnolia.xtplushpaper.R
import com.calnolia.xtplushpaper.auth.LoginActivity
import com.calnolia.xtplushpaper.base.BaseFragment
import com.calnolia.xtplushpaper.data.SendVerificationCodeResponse
import com.calnolia.xtplushpaper.fragment.my.feedback.FeedbackFragment
import com.calnolia.xtplushpaper.manager.AuthManager
import com.calnolia.xtplushpaper.manager.DeviceManager
import com.calnolia.xtplushpaper.manager.ThemeManager
import com.calnolia.xtplushpaper.manager.VersionCheckManager
import com.calnolia.xtplushpaper.utils.Logger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.util.Locale

/**
 * 应用设置页面
 * 
 * 功能：
 * - 主题切换
 * - 设备绑定
 * - 检测更新、反馈、关于
 * - 退出登录、注销账号
 */
class AppSettingsFragment : BaseFragment() {

    /**
     * Holds the step to retry once the location permission prompt returns. setDeviceLocation sets
     * it just before launching the request, and the launcher clears it on both grant and denial,
     * so a stored retry runs at most once.
     */
    private var locationPermissionCallback: (() -> Unit)? = null

    /**
     * All view fields below are assigned only in initViews; reading one before onViewCreated, or
     * after the view is rebuilt but before initViews runs again, throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var btnBack: ImageButton
    private lateinit var btnThemeSetting: LinearLayout
    private lateinit var tvThemeIcon: TextView
    private lateinit var tvThemeStatus: TextView
    private lateinit var btnDeviceBinding: LinearLayout
    private lateinit var tvDeviceBindingIcon: TextView
    /**
     * Declared internal rather than private, so other code in the same module can reach this
     * status text.
     */
    internal lateinit var tvDeviceBindingStatus: TextView
    private lateinit var btnCheckUpdate: LinearLayout
    private lateinit var btnFeedback: LinearLayout
    private lateinit var btnAbout: LinearLayout
    private lateinit var btnLogout: LinearLayout
    private lateinit var btnDeleteAccount: LinearLayout
    private lateinit var tvDeleteAccountDesc: TextView
    private lateinit var btnDeviceLocation: LinearLayout  // 设置设备定位
    private lateinit var tvDeviceLocationStatus: TextView  // 设备定位状态文本
    private lateinit var tvAppSettingsVersion: TextView  // 版本号文本

    // 定位权限请求
    private val locationPermissionLauncher: ActivityResultLauncher<String> = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { isGranted ->
        if (isGranted) {
            // The launcher is created in a property initializer, which runs when the fragment is
            // constructed; the Activity Result API requires registration before the fragment is
            // created, which this satisfies.
            Logger.d(fragmentTag, "✅ 定位权限已授予，继续获取位置")
            // Re-runs setDeviceLocation from the top, which now passes its permission check and
            // goes on to the provider and position steps.
            locationPermissionCallback?.invoke()
            // Cleared after the call. If the retry still found no permission, it would have stored
            // a new callback, and this line drops it again.
            locationPermissionCallback = null
        } else {
            Logger.w(fragmentTag, "❌ 定位权限被拒绝")
            locationPermissionCallback = null
            // The result can arrive after the fragment has been detached, and resource lookups
            // through the fragment need an attached context, so the toast is skipped in that case.
            if (isAdded) {
                showToast(getString(R.string.app_settings_device_location_permission_required))
            }
        }
    }

    // 防抖：记录上次更新时间
    private var lastUpdateTime = 0L
    /**
     * Minimum gap, in milliseconds, between two device binding status refreshes; only
     * updateDeviceBindingDisplay reads it, while the theme and version displays refresh on every
     * call.
     */
    private val UPDATE_DEBOUNCE_DURATION = 1000L // 1秒内不重复更新

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // attachToRoot is false because the FragmentManager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_app_settings, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Must come before setupClickListeners and updateUI, since both read the lateinit view
        // fields that this assigns.
        initViews(view)
        lastUpdateTime = 0L
        setupClickListeners()
        // updateUI sets the login-dependent visibility and the version text; the theme and binding
        // status are filled by onResume, which follows on first display.
        updateUI()
    }

    /**
     * Each id must exist in fragment_app_settings, because every field here is non-null and later
     * code uses them without checks.
     */
    private fun initViews(view: View) {
        btnBack = view.findViewById(R.id.btnBack)
        btnThemeSetting = view.findViewById(R.id.btnThemeSetting)
        tvThemeIcon = view.findViewById(R.id.tvThemeIcon)
        tvThemeStatus = view.findViewById(R.id.tvThemeStatus)
        btnDeviceBinding = view.findViewById(R.id.btnDeviceBinding)
        tvDeviceBindingIcon = view.findViewById(R.id.tvDeviceBindingIcon)
        tvDeviceBindingStatus = view.findViewById(R.id.tvDeviceBindingStatus)
        btnCheckUpdate = view.findViewById(R.id.btnCheckUpdate)
        btnFeedback = view.findViewById(R.id.btnFeedback)
        btnAbout = view.findViewById(R.id.btnAbout)
        tvAppSettingsVersion = view.findViewById(R.id.tvAppSettingsVersion)
        btnLogout = view.findViewById(R.id.btnLogout)
        btnDeleteAccount = view.findViewById(R.id.btnDeleteAccount)
        tvDeleteAccountDesc = view.findViewById(R.id.tvDeleteAccountDesc)
        btnDeviceLocation = view.findViewById(R.id.btnDeviceLocation)
        tvDeviceLocationStatus = view.findViewById(R.id.tvDeviceLocationStatus)
    }

    /**
     * Runs on every return to this screen, for example after popping back from device binding, so
     * status picked up elsewhere is shown. On first display the version text is therefore set
     * twice, once via updateUI and once here.
     */
    override fun onResume() {
        super.onResume()
        // 每次页面显示时更新主题状态和版本号显示
        updateThemeDisplay()
        // This call is debounced; a second onResume within the window leaves the current status
        // text in place.
        updateDeviceBindingDisplay()
        updateVersionDisplay() // 更新版本号显示
    }

    private fun setupClickListeners() {
        // 返回按钮 - 只返回上一页，不退出应用
        btnBack.setOnClickListener {
            safePopBackStack()
        }

        // 主题设置
        btnThemeSetting.setOnClickListener {
            toggleTheme()
        }

        // 设备绑定
        btnDeviceBinding.setOnClickListener {
            navigateToDeviceBinding()
        }

        // 检测系统更新
        btnCheckUpdate.setOnClickListener {
            (requireActivity() as? FragmentActivity)?.let { activity ->
                VersionCheckManager.checkAndPromptIfNeeded(activity)
            }
        }

        // 反馈问题
        btnFeedback.setOnClickListener {
            navigateToFeedback()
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

        // 设置设备定位
        btnDeviceLocation.setOnClickListener {
            setDeviceLocation()
        }
    }

    /**
     * Login state decides which account actions are offered; the check is read once per call, so a
     * later login change shows only after updateUI runs again.
     */
    private fun updateUI() {
        // 检查Fragment状态
        if (!isAdded) {
            return
        }
        
        // safeContext returns null when no context is available, and the method then leaves every
        // view unchanged.
        val context = safeContext() ?: return
        val authManager = AuthManager.getInstance(context)
        val isLoggedIn = authManager.isLoggedIn()

        // 未登录时隐藏登出和注销项
        btnLogout.visibility = if (isLoggedIn) View.VISIBLE else View.GONE
        // Logout and deletion rows are hidden when logged out. The location row is then set to
        // GONE whatever the login state, so its click listener cannot fire while it stays hidden.
        btnDeleteAccount.visibility = if (isLoggedIn) View.VISIBLE else View.GONE

        // 隐藏设置设备定位item
        btnDeviceLocation.visibility = View.GONE
        Logger.d(fragmentTag, "设备定位item已隐藏")

        // 显示当前应用版本号
        updateVersionDisplay()
    }
    
    /**
     * 更新版本号显示
     */
    private fun updateVersionDisplay() {
        // Shares its version logic with showAboutDialog but falls back to app_settings_version
        // rather than about_version.
        if (!isAdded) return
        
        val context = safeContext() ?: return
        try {
            // VERSION_NAME is a build-time constant, so this value is fixed for a given build.
            val versionName = BuildConfig.VERSION_NAME
            // An empty name would leave a bare format, so the plain label is shown instead.
            if (versionName.isNotEmpty()) {
                val versionText = context.getString(R.string.about_version_format, versionName)
                tvAppSettingsVersion.text = versionText
                Logger.d(fragmentTag, "✅ 设置页面版本号已更新: $versionName")
            } else {
                tvAppSettingsVersion.text = context.getString(R.string.app_settings_version)
                Logger.w(fragmentTag, "⚠️ BuildConfig.VERSION_NAME 为空，使用默认值")
            }
        } catch (e: Exception) {
            Logger.e(fragmentTag, "更新版本号显示失败", e)
            tvAppSettingsVersion.text = context.getString(R.string.app_settings_version)
        }
    }
    
    /**
     * 更新主题显示状态
     */
    private fun updateThemeDisplay() {
        // Reads the icon and display name from ThemeManager each time, so the row matches whatever
        // theme is stored.
        if (!isAdded) return
        
        val context = safeContext() ?: return
        val themeManager = ThemeManager.getInstance(context)
        
        // 更新图标
        tvThemeIcon.text = themeManager.getThemeIcon()
        
        // 更新状态文本
        tvThemeStatus.text = themeManager.getThemeDisplayName(context)
    }
    
    /**
     * 切换主题
     * 切换后会更新UI显示并应用主题
     */
    private fun toggleTheme() {
        val context = safeContext() ?: return
        
        val themeManager = ThemeManager.getInstance(context)
        // toggleTheme both switches the stored theme and returns the new one as a string; only
        // "light" picks the light name and sun icon, and any other value is treated as dark. For
        // example, a return of "dark" gives the dark name with a moon.
        val newTheme = themeManager.toggleTheme()
        
        val themeName = if (newTheme == "light") {
            context.getString(R.string.settings_theme_light)
        } else {
            context.getString(R.string.settings_theme_dark)
        }
        
        val themeIcon = if (newTheme == "light") {
            "☀️"
        } else {
            "🌙"
        }
        
        // The toast comes before recreating the Activity, which rebuilds this fragment's view so
        // that onViewCreated and onResume read the new theme.
        showToast(context.getString(R.string.settings_theme_switched, themeName, themeIcon))
        
        // 重启Activity应用新主题
        activity?.recreate()
    }

    /**
     * 更新设备绑定状态显示（防抖优化）
     */
    private fun updateDeviceBindingDisplay() {
        // 检查Fragment状态
        if (!isAdded) {
            return
        }
        
        // The logged-out branch returns before the debounce check and leaves lastUpdateTime
        // untouched, so the first refresh after logging in is never skipped.
        val context = safeContext() ?: return
        val authManager = AuthManager.getInstance(context)
        val isLoggedIn = authManager.isLoggedIn()
        
        if (!isLoggedIn) {
            tvDeviceBindingStatus.text = getStringSafe(R.string.device_bind_need_login)
            return
        }
        
        // 防抖：如果距离上次更新时间太短，跳过本次更新
        val currentTime = System.currentTimeMillis()
        // lastUpdateTime starts at 0, so the first call always passes. Example: a refresh at
        // t=5000 ms sets the mark; a call at 5600 (600 < 1000) is skipped; one at 6100 runs.
        // Because the mark only moves when a refresh runs, skipped calls do not extend the window.
        // onViewCreated clears the mark, so a newly created view always gets its first refresh.
        if (currentTime - lastUpdateTime < UPDATE_DEBOUNCE_DURATION) {
            Logger.d(fragmentTag, "防抖：距离上次更新不到 ${UPDATE_DEBOUNCE_DURATION}ms，跳过本次更新")
            return
        }
        lastUpdateTime = currentTime
        
        // 刷新设备绑定状态
        lifecycleScope.launch {
            // Attachment and login are checked again inside the coroutine before the view is
            // touched.
            if (!isAdded || !authManager.isLoggedIn()) return@launch
            val ctx = safeContext() ?: return@launch
            val deviceManager = DeviceManager.getInstance(ctx)
            val deviceId = deviceManager.getSelectedDeviceId()
            // A null or blank selected device id shows the no-device text. Otherwise the device
            // type is shown, falling back to the raw id when the type is null; for example, an id
            // of "A1" with no type displays "A1".
            tvDeviceBindingStatus.text = if (deviceId.isNullOrBlank()) {
                getStringSafe(R.string.device_bind_no_device)
            } else {
                deviceManager.getSelectedDeviceType() ?: deviceId
            }
        }
    }
    
    /**
     * 跳转到设备绑定页面
     */
    private fun navigateToDeviceBinding() {
        // 检查Fragment状态
        if (!isAdded) {
            return
        }
        
        val context = safeContext() ?: return
        val fragment = DeviceBindingFragment()
        // Replaces the shared fragmentContainer and records a named back stack entry, so Back pops
        // to this screen. Its view is rebuilt then, and onViewCreated resets the debounce mark.
        parentFragmentManager.beginTransaction()
            .replace(R.id.fragmentContainer, fragment)
            .addToBackStack("device_binding")
            .commit()
    }

    /**
     * 跳转到反馈问题页面
     */
    private fun navigateToFeedback() {
        // Same navigation pattern as device binding, under the back stack name "feedback".
        if (!isAdded) return
        
        val fragment = FeedbackFragment()
        parentFragmentManager.beginTransaction()
            .replace(R.id.fragmentContainer, fragment)
            .addToBackStack("feedback")
            .commit()
    }

    /**
     * Builds a plain Dialog from dialog_about instead of an AlertDialog, so its size, background
     * and back button are all set by hand below.
     */
    private fun showAboutDialog() {
        val context = safeContext() ?: return
        
        val dialog = Dialog(context)
        dialog.setContentView(R.layout.dialog_about)
        // Full width and content height. The transparent window background lets the layout's own
        // background define the visible shape.
        dialog.window?.setLayout(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
        dialog.window?.setBackgroundDrawableResource(android.R.color.transparent)

        // 设置版本号
        val versionText = dialog.findViewById<TextView>(R.id.tvVersion)
        // 从BuildConfig获取版本名，如果为空则使用默认值
        try {
            // Same version logic as updateVersionDisplay, writing to the dialog's tvVersion with
            // about_version as the fallback.
            val versionName = BuildConfig.VERSION_NAME
            if (versionName.isNotEmpty()) {
                versionText?.text = context.getString(R.string.about_version_format, versionName)
                Logger.d(fragmentTag, "✅ 版本号已设置: $versionName")
            } else {
                // 如果BuildConfig.VERSION_NAME为空，使用默认显示
                versionText?.text = context.getString(R.string.about_version)
                Logger.w(fragmentTag, "⚠️ BuildConfig.VERSION_NAME 为空，使用默认值")
            }
        } catch (e: Exception) {
            // 处理异常，避免崩溃
            Logger.e(fragmentTag, "获取版本信息失败", e)
            versionText?.text = context.getString(R.string.about_version)
        }

        // 设置返回按钮（左上角返回箭头）
        val btnBack = dialog.findViewById<ImageButton>(R.id.btnBack)
        // The dialog's findViewById returns null when dialog_about lacks the id, hence the safe
        // calls on the button.
        btnBack?.setOnClickListener {
            Logger.d(fragmentTag, "关于对话框返回按钮被点击")
            dialog.dismiss()
        }
        
        // 确保返回按钮可点击
        btnBack?.isClickable = true
        btnBack?.isFocusable = true
        btnBack?.visibility = View.VISIBLE
        
        // 设置按键监听器，确保返回键也能关闭对话框
        dialog.setOnKeyListener { _, keyCode, event ->
            if (keyCode == android.view.KeyEvent.KEYCODE_BACK && event.action == android.view.KeyEvent.ACTION_UP) {
                // Dismisses on key release only, so a single Back press is handled once; returning
                // true consumes the event, and any other key is passed on.
                dialog.dismiss()
                true
            } else {
                false
            }
        }
        
        // 设置对话框可取消，允许点击外部关闭
        dialog.setCancelable(true)
        // With cancelable set, touching outside the dialog also dismisses it, alongside the back
        // button and the key listener.
        dialog.setCanceledOnTouchOutside(true)

        dialog.show()
    }

    /**
     * 打开反馈邮箱（携带当前版本、设备信息）
     */
    private fun openFeedbackEmail() {
        // Builds a mailto intent whose body carries the selected device and the app version, and
        // shows the contact text when no mail app can take it.
        if (!isAdded) {
            Logger.w(fragmentTag, "Fragment未附着，无法打开反馈邮箱")
            return
        }
        
        val context = safeContext() ?: return
        try {
            val deviceManager = DeviceManager.getInstance(context)
            // Missing id or type fall back to the device_not_selected and device_unknown strings.
            // For example, a type of "X" with no id gives "X (" followed by the not-selected text
            // and ")".
            val deviceId = deviceManager.getSelectedDeviceId() ?: getString(R.string.device_not_selected)
            val deviceType = deviceManager.getSelectedDeviceType() ?: getString(R.string.device_unknown)
            val deviceInfo = "$deviceType ($deviceId)"
            val subject = context.getString(R.string.about_feedback_email_subject)
            val body = context.getString(R.string.about_feedback_email_body, "", deviceInfo, BuildConfig.VERSION_NAME)
            val intent = Intent(Intent.ACTION_SENDTO).apply {
                // ACTION_SENDTO with a mailto URI limits the chooser to apps that handle email.
                data = Uri.parse("mailto:")
                putExtra(Intent.EXTRA_EMAIL, arrayOf("support@feedback.example"))
                putExtra(Intent.EXTRA_SUBJECT, subject)
                putExtra(Intent.EXTRA_TEXT, body)
            }
            // resolveActivity returns null when no installed app handles the intent; the contact
            // text is then shown as a toast instead.
            if (intent.resolveActivity(context.packageManager) != null) {
                startActivity(intent)
                Logger.d(fragmentTag, "✅ 已打开邮件应用")
            } else {
                showToast(context.getString(R.string.about_contact_email))
                Logger.w(fragmentTag, "❌ 未找到邮件应用")
            }
        } catch (e: Exception) {
            Logger.e(fragmentTag, "打开反馈邮箱失败", e)
            if (isAdded) {
                showToast(context.getString(R.string.about_contact_email))
            }
        }
    }

    /**
     * Only confirms; the actual logout runs in performLogout when the positive button is pressed.
     */
    private fun showLogoutDialog() {
        // 检查Fragment状态
        if (!isAdded) {
            Logger.w(fragmentTag, "Fragment未附着，无法显示登出对话框")
            return
        }
        
        val context = safeContext() ?: return
        
        val title = getString(R.string.settings_logout_title)
        val message = getString(R.string.settings_logout_message)
        
        AlertDialog.Builder(context)
            .setTitle(title)
            .setMessage(message)
            .setPositiveButton(context.getString(R.string.common_ok)) { _, _ ->
                performLogout()
            }
            .setNegativeButton(context.getString(R.string.common_cancel), null)
            .show()
    }

    private fun performLogout() {
        // Runs in the fragment's lifecycleScope, so the coroutine is cancelled when the fragment
        // is destroyed.
        lifecycleScope.launch {
            // 检查Fragment状态，确保在协程恢复时Fragment仍然有效
            if (!isAdded) {
                Logger.w(fragmentTag, "Fragment未附着，跳过登出")
                return@launch
            }
            
            try {
                val context = safeContext()
                if (context == null) {
                    Logger.w(fragmentTag, "Context不可用，无法登出")
                    return@launch
                }
                
                val authManager = AuthManager.getInstance(context)
                // logout reports its outcome as a Result; success and failure are handled by the
                // two branches below, and only exceptions thrown outside the Result reach the
                // catch block.
                val result = authManager.logout()
                
                result.onSuccess {
                    // 再次检查Fragment状态
                    if (isAdded) {
                        getStringSafe(R.string.settings_logout_success)?.let { showToast(it) }
                        
                        // 跳转登录页
                        val intent = Intent(context, LoginActivity::class.java)
                        // NEW_TASK with CLEAR_TASK removes the existing task, so Back from the
                        // login screen cannot return to this logged-in settings page.
                        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                        context.startActivity(intent)
                        
                        Logger.d(fragmentTag, "已跳转登录页（用户主动登出）")
                    }
                }
                
                result.onFailure { error ->
                    if (isAdded) {
                        // getSafeErrorMessage may return null; the empty_string resource then
                        // fills the failure message's argument.
                        val errorMessage = getSafeErrorMessage(error) ?: getString(R.string.empty_string)
                        val message = getStringSafe(R.string.settings_logout_failed, errorMessage)
                        message?.let { showToast(it) }
                    }
                }
            } catch (e: Exception) {
                // Exceptions thrown by the call itself are reported with the separate exception
                // message, and only while the fragment is attached.
                if (isAdded) {
                    val errorMessage = getSafeErrorMessage(e) ?: getString(R.string.empty_string)
                    val message = getStringSafe(R.string.settings_logout_exception, errorMessage)
                    message?.let { showToast(it) }
                }
            }
        }
    }

    /**
     * 显示注销账号对话框
     */
    private fun showDeleteAccountDialog() {
        // 检查Fragment状态
        if (!isAdded) {
            Logger.w(fragmentTag, "Fragment未附着，无法显示注销账号对话框")
            return
        }
        
        val context = safeContext() ?: return
        
        // Login is checked again here even though the row is hidden when logged out, because the
        // dialog can be requested while the view is stale.
        val authManager = AuthManager.getInstance(context)
        
        if (!authManager.isLoggedIn()) {
            showToast(getString(R.string.device_bind_need_login))
            return
        }
        
        // 获取当前用户信息
        val currentUser = authManager.getCurrentUser()
        // The current user supplies the targets for the verification code; both values may be
        // null.
        val phoneNumber = currentUser?.phoneNumber
        val email = currentUser?.email
        
        // 检查是否有手机号或邮箱
        if (phoneNumber.isNullOrBlank() && email.isNullOrBlank()) {
            // Without a phone number or an email there is nowhere to send a code, so deletion
            // stops here.
            showToast(getString(R.string.delete_account_error_no_identifier))
            return
        }
        
        // 如果 getString 返回 null（Fragment 未附着），则取消操作
        val title = getStringSafe(R.string.delete_account_title) ?: return
        // Any string that cannot be loaded cancels the dialog, rather than showing it with missing
        // text.
        val message = getStringSafe(R.string.delete_account_warning) ?: return
        val positiveText = getStringSafe(R.string.delete_account_send_code) ?: return
        val negativeText = getStringSafe(R.string.common_cancel) ?: return
        
        AlertDialog.Builder(context)
            .setTitle(title)
            .setMessage(message)
            .setPositiveButton(positiveText) { _, _ ->
                // 发送验证码
                val identifier = if (!phoneNumber.isNullOrBlank()) phoneNumber else email
                if (identifier != null) {
                    // Both values are passed through, and sendDeleteAccountVerificationCode picks
                    // which one to use.
                    sendDeleteAccountVerificationCode(phoneNumber, email)
                }
            }
            .setNegativeButton(negativeText, null)
            .show()
    }

    /**
     * 发送注销账号验证码
     */
    private fun sendDeleteAccountVerificationCode(phoneNumber: String?, email: String?) {
        // The sending toast is shown before the request. On success the next step, the code-entry
        // dialog, is opened from inside this coroutine.
        lifecycleScope.launch {
            // 检查Fragment状态，确保在协程恢复时Fragment仍然有效
            if (!isAdded) {
                Logger.w(fragmentTag, "Fragment未附着，跳过发送验证码")
                return@launch
            }
            
            try {
                val context = safeContext()
                if (context == null) {
                    Logger.w(fragmentTag, "Context不可用，无法发送验证码")
                    return@launch
                }
                
                val authManager = AuthManager.getInstance(context)
                
                // 优先使用手机号，如果没有则使用邮箱
                val sendingHintText = getString(R.string.delete_account_sending_code)
                showToast(sendingHintText)
                
                // The phone number wins whenever it is non-blank and goes through
                // sendVerificationCode with the purpose "delete_account"; a blank phone number
                // with a set email goes through sendEmailVerificationCode. When both are blank, a
                // failure Result is built so the normal failure toast reports it.
                val result: Result<SendVerificationCodeResponse> = when {
                    !phoneNumber.isNullOrBlank() -> {
                        authManager.sendVerificationCode(phoneNumber, null, "delete_account")
                    }
                    !email.isNullOrBlank() -> {
                        authManager.sendEmailVerificationCode(email, "delete_account")
                    }
                    else -> {
                        val errorMessage = getString(R.string.delete_account_error_missing_target)
                        Result.failure(IllegalArgumentException(errorMessage))
                    }
                }
                
                // Only a successful send leads to the code-entry dialog, which receives the same
                // phone number and email.
                result.onSuccess {
                    // 再次检查Fragment状态
                    if (isAdded) {
                        val successMessage = getString(R.string.delete_account_code_sent)
                        showToast(successMessage)
                        // 显示验证码输入框
                        showVerificationCodeInputDialog(phoneNumber, email)
                    }
                }
                
                result.onFailure { error ->
                    if (isAdded) {
                        val errorMessage = getSafeErrorMessage(error) ?: getString(R.string.empty_string)
                        val failureText = getString(R.string.delete_account_send_code_failed, errorMessage)
                        showToast(failureText)
                    }
                }
            } catch (e: Exception) {
                if (isAdded) {
                    Logger.e(fragmentTag, "发送验证码异常", e)
                    val errorMessage = getSafeErrorMessage(e) ?: getString(R.string.empty_string)
                    val exceptionText = getString(R.string.delete_account_send_code_failed, errorMessage)
                    showToast(exceptionText)
                }
            }
        }
    }

    /**
     * 显示验证码输入对话框
     */
    private fun showVerificationCodeInputDialog(phoneNumber: String?, email: String?) {
        // 检查Fragment状态
        if (!isAdded) {
            Logger.w(fragmentTag, "Fragment未附着，无法显示验证码输入对话框")
            return
        }
        
        val context = safeContext() ?: return
        
        val resources = context.resources
        // The field takes digits only, and LengthFilter caps input at 6 characters; shorter codes
        // are still accepted here and left to the server.
        val input = EditText(context).apply {
            hint = getString(R.string.delete_account_verification_code_hint)
            inputType = android.text.InputType.TYPE_CLASS_NUMBER
            setFilters(arrayOf(InputFilter.LengthFilter(6)))
            // Horizontal padding uses spacing_xxl and vertical padding uses spacing_l, so the
            // field is inset inside the dialog.
            setPadding(
                resources.getDimensionPixelSize(R.dimen.spacing_xxl),
                resources.getDimensionPixelSize(R.dimen.spacing_l),
                resources.getDimensionPixelSize(R.dimen.spacing_xxl),
                resources.getDimensionPixelSize(R.dimen.spacing_l)
            )
        }
        
        // 如果 getString 返回 null（Fragment 未附着），则取消操作
        val title = getStringSafe(R.string.delete_account_enter_code) ?: return
        // As in the confirmation dialog, a string that cannot be loaded cancels the step.
        val positiveText = getStringSafe(R.string.delete_account_confirm) ?: return
        val negativeText = getStringSafe(R.string.common_cancel) ?: return
        
        AlertDialog.Builder(context)
            .setTitle(title)
            .setView(input)
            .setPositiveButton(positiveText) { _, _ ->
                val verificationCode = input.text.toString().trim()
                // Input is trimmed first, so whitespace alone counts as empty. The AlertDialog
                // still closes after the positive click, so the user has to start the deletion
                // flow again.
                if (verificationCode.isEmpty()) {
                    val emptyCodeText = getString(R.string.delete_account_enter_code)
                    showToast(emptyCodeText)
                    return@setPositiveButton
                }
                
                // 执行注销
                performDeleteAccount(verificationCode)
            }
            .setNegativeButton(getString(R.string.common_cancel), null)
            .show()
    }

    /**
     * 执行注销账号
     */
    private fun performDeleteAccount(verificationCode: String) {
        // Shows a progress toast, then deletes the account with the entered code; success ends in
        // LoginActivity and failure leaves the user on this screen with a message.
        lifecycleScope.launch {
            // 检查Fragment状态，确保在协程恢复时Fragment仍然有效
            if (!isAdded) {
                Logger.w(fragmentTag, "Fragment未附着，跳过注销账号")
                return@launch
            }
            
            try {
                val context = safeContext()
                if (context == null) {
                    Logger.w(fragmentTag, "Context不可用，无法注销账号")
                    return@launch
                }
                
                val authManager = AuthManager.getInstance(context)
                
                val deletingText = getString(R.string.delete_account_deleting)
                showToast(deletingText)
                
                // The verification code is the only input sent here; which phone number or email
                // it was issued to is not passed along.
                val result = authManager.deleteAccount(verificationCode)
                
                result.onSuccess {
                    // 注销成功，检查Fragment状态
                    if (isAdded) {
                        val successText = getString(R.string.delete_account_success)
                        showToast(successText)
                        
                        // 跳转登录页
                        val intent = Intent(context, LoginActivity::class.java)
                        // The task is cleared as on logout, and the hosting Activity is also
                        // finished explicitly.
                        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                        startActivity(intent)
                        activity?.finish()
                    }
                }
                
                result.onFailure { error ->
                    if (isAdded) {
                        val errorMessage = getSafeErrorMessage(error) ?: getString(R.string.empty_string)
                        val failureText = getString(R.string.delete_account_failed, errorMessage)
                        showToast(failureText)
                    }
                }
            } catch (e: Exception) {
                if (isAdded) {
                    Logger.e(fragmentTag, "注销账号异常", e)
                    val errorMessage = getSafeErrorMessage(e) ?: getString(R.string.empty_string)
                    val exceptionText = getString(R.string.delete_account_failed, errorMessage)
                    showToast(exceptionText)
                }
            }
        }
    }


    /**
     * 设置设备定位
     * 使用 GPS 获取当前位置，然后上报
     */
    private fun setDeviceLocation() {
        // Checks permission, then location providers, then the selected device, and only then
        // reads a position and reports it, stopping with a message at the first missing piece.
        if (!isAdded) {
            Logger.w(fragmentTag, "Fragment未附着，跳过设置设备定位")
            return
        }

        val context = safeContext()
        if (context == null) {
            Logger.w(fragmentTag, "Context不可用，无法设置设备定位")
            return
        }

        // 检查定位权限
        val hasPermission = ContextCompat.checkSelfPermission(
            context,
            Manifest.permission.ACCESS_FINE_LOCATION
        ) == PackageManager.PERMISSION_GRANTED

        if (!hasPermission) {
            Logger.d(fragmentTag, "❌ 未授予定位权限，请求权限")
            // Stores itself as the retry, so that after a grant the whole flow restarts and
            // re-checks the providers and the device.
            locationPermissionCallback = { setDeviceLocation() }
            locationPermissionLauncher.launch(Manifest.permission.ACCESS_FINE_LOCATION)
            return
        }

        // 检查设备定位服务是否开启
        val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as? LocationManager
        // A missing LocationManager counts as no provider enabled. Either GPS or network being on
        // is enough to continue.
        val isGpsEnabled = locationManager?.isProviderEnabled(LocationManager.GPS_PROVIDER) == true
        val isNetworkEnabled = locationManager?.isProviderEnabled(LocationManager.NETWORK_PROVIDER) == true

        if (!isGpsEnabled && !isNetworkEnabled) {
            Logger.w(fragmentTag, "❌ 定位服务未开启，提示用户开启")
            // Offers to open the system location settings. Nothing resumes automatically
            // afterwards, so the user must tap the row again.
            AlertDialog.Builder(context)
                .setTitle(getString(R.string.app_settings_device_location))
                .setMessage(getString(R.string.app_settings_device_location_service_disabled))
                .setPositiveButton(getString(R.string.common_ok)) { _, _ ->
                    try {
                        // Opening the settings screen can throw when no activity handles the
                        // action; that case falls back to a toast.
                        val intent = Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS)
                        startActivity(intent)
                    } catch (e: Exception) {
                        Logger.e(fragmentTag, "打开定位设置失败", e)
                        showToast(getString(R.string.app_settings_device_location_service_disabled))
                    }
                }
                .setNegativeButton(getString(R.string.common_cancel), null)
                .show()
            return
        }

        // 开始获取位置
        lifecycleScope.launch {
            try {
                // The toast is shown before the device id check, so it also appears when no device
                // is selected.
                showToast(getString(R.string.app_settings_device_location_getting))

                // 获取设备ID
                val deviceManager = DeviceManager.getInstance(context)
                // A position is only useful with a target device, so a missing or blank selected
                // id stops the flow before any location read.
                val deviceId = deviceManager.getSelectedDeviceId()
                if (deviceId.isNullOrBlank()) {
                    showToast(getString(R.string.device_bind_no_device))
                    return@launch
                }

                // 使用 GPS 获取位置
                val location = withContext(Dispatchers.IO) {
                    // getCurrentLocation switches to the IO dispatcher on its own, so this outer
                    // switch only nests the same dispatcher.
                    getCurrentLocation(context, locationManager)
                }

                // A null result covers both no cached fix from either provider and any exception
                // raised while reading one.
                if (location == null) {
                    Logger.e(fragmentTag, "❌ 无法获取GPS定位")
                    showToast(getString(
                        R.string.app_settings_device_location_get_failed,
                        getString(R.string.app_settings_device_location_info_unavailable)
                    ))
                    return@launch
                }

                // Locale.US keeps a dot as the decimal separator. %+.8f forces a sign and eight
                // decimals: 31.2 becomes "+31.20000000" and -121.5 becomes "-121.50000000".
                val lat = String.format(Locale.US, "%+.8f", location.latitude)
                val lon = String.format(Locale.US, "%+.8f", location.longitude)
                Logger.d(fragmentTag, "✅ 获取GPS定位: lat=$lat, lon=$lon")

                // 上报定位
                withContext(Dispatchers.IO) {
                    // The report is sent with isNormal set to false.
                    val result = com.calnolia.xtplushpaper.service.DeviceService.reportLocation(deviceId, lat, lon, isNormal = false)
                    // The Result is handled on the main dispatcher, since the toasts touch the UI.
                    withContext(Dispatchers.Main) {
                        result.onSuccess {
                            showToast(getString(R.string.app_settings_device_location_set_success))
                            Logger.d(fragmentTag, "✅ 设置设备定位成功")
                        }.onFailure { error ->
                            val errorMsg = error.message ?: getString(R.string.app_settings_device_location_info_unavailable)
                            Logger.e(fragmentTag, "❌ 设置设备定位失败: $errorMsg", error)
                            showToast(getString(R.string.app_settings_device_location_get_failed, errorMsg))
                        }
                    }
                }
            } catch (e: Exception) {
                // Any exception from the location read, the report or a resource lookup ends here;
                // the toast is shown only if the fragment is still attached.
                Logger.e(fragmentTag, "设置设备定位异常", e)
                if (isAdded) {
                    val errorMsg = e.message ?: getString(R.string.service_error_unknown)
                    showToast(getString(R.string.app_settings_device_location_get_failed, errorMsg))
                }
            }
        }
    }

    /**
     * 获取当前位置
     * 优先使用 GPS，如果 GPS 不可用则使用网络定位
     */
    internal suspend fun getCurrentLocation(
        context: Context,
        locationManager: LocationManager?
    ): Location? = withContext(Dispatchers.IO) {
        // 检查权限
        if (ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.ACCESS_FINE_LOCATION
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            // Checked again here because getLastKnownLocation throws SecurityException without the
            // permission, and this method can be called from places other than setDeviceLocation.
            return@withContext null
        }

        // Only cached fixes are read; no new position is requested. The result can therefore be
        // old, or null even while a provider is enabled.
        try {
            // 优先使用 GPS
            @Suppress("DEPRECATION")
            val gpsLocation = locationManager?.getLastKnownLocation(LocationManager.GPS_PROVIDER)
            // A GPS fix is used whenever one is cached, even if the network provider has a newer
            // one.
            if (gpsLocation != null) {
                return@withContext gpsLocation
            }

            // 如果 GPS 不可用，尝试网络定位
            @Suppress("DEPRECATION")
            val networkLocation = locationManager?.getLastKnownLocation(LocationManager.NETWORK_PROVIDER)
            // The network provider is tried only when GPS has no cached fix.
            if (networkLocation != null) {
                return@withContext networkLocation
            }

            null
        } catch (e: Exception) {
            // Exceptions are logged and turned into null, so callers only see null and cannot tell
            // them apart from the no-fix case.
            Logger.e(fragmentTag, "获取定位失败", e)
            null
        }
    }
}
