/*
 * Settings screen that mirrors seven stored auto-open flags onto switches, ties whether those
 * switches can be used to login state, and offers a reset and a WiFi setup dialog. onViewCreated
 * resolves the managers, binds the views, attaches the listeners, applies login state and then
 * loads the stored values, in that order, since each later step relies on the views and managers
 * set up by the earlier ones. Toggling a switch writes straight through to UserSettingsManager,
 * while loading or resetting pushes stored values back onto the switches. Login state is read
 * again on every resume and after LoginActivity returns RESULT_OK.
 */
package com.calnolia.xtplushpaper.fragment.my

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Switch
import android.widget.TextView
import androidx.activity.result.contract.ActivityResultContracts
import com.google.android.material.button.MaterialButton
import com.calnolia.xtplushpaper.R
import com.calnolia.xtplushpaper.api.DeviceAPI
import com.calnolia.xtplushpaper.auth.LoginActivity
import com.calnolia.xtplushpaper.base.BaseFragment
import com.calnolia.xtplushpaper.dialog.WiFiConfigDialog
import com.calnolia.xtplushpaper.manager.AuthManager
import com.calnolia.xtplushpaper.manager.UserSettingsManager
import com.calnolia.xtplushpaper.utils.Logger
import com.calnolia.xtplushpaper.wifi.WiFiManager

/**
 * 设置页面 Fragment
 *
 * 功能：
 * - 自动打开功能设置（发现页、问读、网页导入、音频导入、文件导入、剪贴板导入、图片导入）
 * - WiFi 配网入口
 * - 恢复默认设置
 */
class SettingsFragment : BaseFragment() {

    private lateinit var btnBack: ImageView
    private lateinit var btnWiFiConfig: LinearLayout
    private lateinit var btnResetSettings: LinearLayout

    // Switch 开关
    private lateinit var switchDiscovery: Switch
    private lateinit var switchAskRead: Switch
    private lateinit var switchWebImport: Switch
    private lateinit var switchAudioImport: Switch
    private lateinit var switchFileImport: Switch
    private lateinit var switchClipboardImport: Switch
    private lateinit var switchImageImport: Switch

    // 登录提示
    private lateinit var layoutLoginHint: LinearLayout
    private lateinit var tvLoginHint: TextView
    private lateinit var btnGoLogin: MaterialButton

    /**
     * Constructed fresh for each view, while the other three managers come from getInstance.
     */
    private lateinit var settingsManager: UserSettingsManager
    private lateinit var authManager: AuthManager
    private lateinit var wifiManager: WiFiManager
    private lateinit var deviceAPI: DeviceAPI

    // 登录结果处理
    private val loginLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        if (result.resultCode == android.app.Activity.RESULT_OK) {
            // Only RESULT_OK refreshes the page, so a cancelled login leaves the hint and the
            // dimmed switches as they were; the launcher is registered in a field initializer
            // because AndroidX requires registration before the fragment is created.
            Logger.d(fragmentTag, "登录成功，更新UI")
            updateLoginStatus()
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.fragment_settings, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        Logger.d(fragmentTag, "设置页面初始化")

        // Without a context the method stops here, before any view is bound or listener attached.
        val ctx = context ?: return
        settingsManager = UserSettingsManager(ctx)
        authManager = AuthManager.getInstance(ctx)
        wifiManager = WiFiManager.getInstance(ctx)
        deviceAPI = DeviceAPI.getInstance(ctx)

        // 初始化视图
        initViews(view)

        // 设置点击监听器
        setupClickListeners()

        // 更新登录状态
        updateLoginStatus()

        // 加载当前设置
        loadCurrentSettings()
    }

    override fun onResume() {
        // Login state is read again each time the page returns to the foreground, so a login
        // finished elsewhere unlocks the switches without recreating the view.
        super.onResume()
        // 再次更新登录状态
        updateLoginStatus()
    }

    private fun initViews(view: View) {
        btnBack = view.findViewById(R.id.btnBack)
        btnWiFiConfig = view.findViewById(R.id.btnWiFiConfig)
        btnResetSettings = view.findViewById(R.id.btnResetSettings)

        switchDiscovery = view.findViewById(R.id.switchDiscovery)
        switchAskRead = view.findViewById(R.id.switchAskRead)
        switchWebImport = view.findViewById(R.id.switchWebImport)
        switchAudioImport = view.findViewById(R.id.switchAudioImport)
        switchFileImport = view.findViewById(R.id.switchFileImport)
        switchClipboardImport = view.findViewById(R.id.switchClipboardImport)
        switchImageImport = view.findViewById(R.id.switchImageImport)

        layoutLoginHint = view.findViewById(R.id.layoutLoginHint)
        tvLoginHint = view.findViewById(R.id.tvLoginHint)
        btnGoLogin = view.findViewById(R.id.btnGoLogin)
    }

    private fun setupClickListeners() {
        // 返回按钮
        btnBack.setOnClickListener {
            safePopBackStack()
        }

        // 前往登录
        btnGoLogin.setOnClickListener {
            // If no context is available, the click does nothing.
            val ctx = safeContext() ?: return@setOnClickListener
            val intent = Intent(ctx, LoginActivity::class.java)
            loginLauncher.launch(intent)
        }

        // WiFi 配网
        btnWiFiConfig.setOnClickListener {
            showWiFiConfigDialog()
        }

        // 设置开关监听
        switchDiscovery.setOnCheckedChangeListener { _, isChecked ->
            settingsManager.autoOpenAfterDiscovery = isChecked
            Logger.d(fragmentTag, "发现页自动打开设置: $isChecked")
        }

        // Each listener writes its switch's new state straight to the matching settings property;
        // because the listeners are attached before loadCurrentSettings runs, any switch whose
        // stored value differs from its layout state fires its listener there and writes that same
        // value back.
        switchAskRead.setOnCheckedChangeListener { _, isChecked ->
            settingsManager.autoOpenAfterAskRead = isChecked
            Logger.d(fragmentTag, "问读自动打开设置: $isChecked")
        }

        switchWebImport.setOnCheckedChangeListener { _, isChecked ->
            settingsManager.autoOpenAfterWebImport = isChecked
            Logger.d(fragmentTag, "网页导入自动打开设置: $isChecked")
        }

        switchAudioImport.setOnCheckedChangeListener { _, isChecked ->
            settingsManager.autoOpenAfterAudioImport = isChecked
            Logger.d(fragmentTag, "音频导入自动打开设置: $isChecked")
        }

        switchFileImport.setOnCheckedChangeListener { _, isChecked ->
            settingsManager.autoOpenAfterFileImport = isChecked
            Logger.d(fragmentTag, "文件导入自动打开设置: $isChecked")
        }

        switchClipboardImport.setOnCheckedChangeListener { _, isChecked ->
            settingsManager.autoOpenAfterClipboardImport = isChecked
            Logger.d(fragmentTag, "剪贴板导入自动打开设置: $isChecked")
        }

        switchImageImport.setOnCheckedChangeListener { _, isChecked ->
            settingsManager.autoOpenAfterImageImport = isChecked
            Logger.d(fragmentTag, "图片导入自动打开设置: $isChecked")
        }

        // 恢复默认设置
        btnResetSettings.setOnClickListener {
            resetAllSettings()
        }
    }

    /**
     * Setting isChecked works even on disabled switches, so the stored values stay visible while
     * logged out.
     */
    private fun loadCurrentSettings() {
        // 加载开关状态
        switchDiscovery.isChecked = settingsManager.autoOpenAfterDiscovery
        switchAskRead.isChecked = settingsManager.autoOpenAfterAskRead
        switchWebImport.isChecked = settingsManager.autoOpenAfterWebImport
        switchAudioImport.isChecked = settingsManager.autoOpenAfterAudioImport
        switchFileImport.isChecked = settingsManager.autoOpenAfterFileImport
        switchClipboardImport.isChecked = settingsManager.autoOpenAfterClipboardImport
        switchImageImport.isChecked = settingsManager.autoOpenAfterImageImport

        Logger.d(fragmentTag, "加载当前设置完成")
    }

    private fun resetAllSettings() {
        // Defaults are written first and then read back through loadCurrentSettings; each switch
        // that changes fires its listener, which stores again the value resetToDefaults just set.
        settingsManager.resetToDefaults()
        loadCurrentSettings()
        // The toast is shown only while the fragment is attached.
        if (isAdded) {
            showToast(R.string.settings_reset_success)
        }
        Logger.d(fragmentTag, "重置所有设置完成")
    }

    private fun updateLoginStatus() {
        val isLoggedIn = authManager.isLoggedIn
        Logger.d(fragmentTag, "更新登录状态: $isLoggedIn")

        // Logged in hides the hint and enables all seven switches; logged out shows the hint and
        // disables them.
        if (isLoggedIn) {
            layoutLoginHint.visibility = View.GONE
            enableAllSwitches(true)
        } else {
            // When detached, the logged-out branch returns before touching any view, so the hint
            // and switches keep their last state; the logged-in branch has no such check.
            if (!isAdded) return
            layoutLoginHint.visibility = View.VISIBLE
            // If getStringSafe yields null, the empty_string resource is shown instead.
            tvLoginHint.text = getStringSafe(R.string.settings_auto_open_need_login_hint)
                ?: getString(R.string.empty_string)
            enableAllSwitches(false)
        }
    }

    /**
     * Enabled state and alpha are always set together, so the switches' look matches whether they
     * accept taps.
     */
    private fun enableAllSwitches(enabled: Boolean) {
        switchDiscovery.isEnabled = enabled
        switchAskRead.isEnabled = enabled
        switchWebImport.isEnabled = enabled
        switchAudioImport.isEnabled = enabled
        switchFileImport.isEnabled = enabled
        switchClipboardImport.isEnabled = enabled
        switchImageImport.isEnabled = enabled
        
        // 禁用时降低透明度
        val alpha = if (enabled) 1f else 0.5f
        // For example, logged out gives enabled false, so alpha is 0.5, and each switch is drawn
        // at half opacity and ignores taps.
        switchDiscovery.alpha = alpha
        switchAskRead.alpha = alpha
        switchWebImport.alpha = alpha
        switchAudioImport.alpha = alpha
        switchFileImport.alpha = alpha
        switchClipboardImport.alpha = alpha
        switchImageImport.alpha = alpha
    }

    /**
     * 显示 WiFi 配网对话框
     */
    private fun showWiFiConfigDialog() {
        try {
            // The dialog receives this fragment's WiFiManager and DeviceAPI plus a success
            // callback before it is shown.
            val dialog = WiFiConfigDialog.newInstance()
                .setWiFiManager(wifiManager)
                .setDeviceAPI(deviceAPI)
                .setOnConfigSuccess {
                    Logger.d(fragmentTag, "WiFi配网成功")
                    // The callback can run after this fragment has left its host, so the toast is
                    // guarded by isAdded.
                    if (isAdded) {
                        showToast(R.string.wifi_config_success)
                    }
                }

            // Using childFragmentManager ties the dialog's lifecycle to this fragment.
            dialog.show(childFragmentManager, "WiFiConfigDialog")
        } catch (e: Exception) {
            // Any exception from building or showing the dialog is logged here, and the toast
            // shows its message, or empty_string when the message is null.
            Logger.e(fragmentTag, "显示WiFi配网对话框失败", e)
            if (isAdded) {
                showToast(R.string.wifi_config_error, e.message ?: getString(R.string.empty_string))
            }
        }
    }

    companion object {
        /**
         * Takes no arguments, so the fragment is built with no Bundle.
         */
        fun newInstance(): SettingsFragment {
            return SettingsFragment()
        }
    }
}
