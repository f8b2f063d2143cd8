/*
 * Collects a Wi-Fi password for one SSID, writes it to a Bluetooth-connected device, and then
 * moves on to the next screen. The GATT, UART service, device info, QR content and earlier bind
 * result are copied in onViewCreated from a BleConnectingWifiFragment found in a fragment manager.
 * The arguments bundle carries only the SSID. Tapping join validates the password and starts one
 * coroutine in configureWiFi, which configures the Wi-Fi, waits, optionally binds the device to
 * the account, sets a shared-preferences flag, sends the e:13 command, navigates and disconnects.
 * Navigation goes to MainActivity for XT firmware and otherwise to DeviceUsageGuideFragment, and
 * the theme-dependent styling runs again in onResume.
 */
package com.calnolia.xtplushpaper.ble

import android.app.AlertDialog
import android.bluetooth.BluetoothGatt
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.text.InputType
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowInsetsController
import android.view.animation.DecelerateInterpolator
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import com.calnolia.xtble.BleConfigProtocol
import com.calnolia.xtble.BleDeviceConnector
import com.calnolia.xtble.NordicUartService
import com.calnolia.xtble.model.DeviceInfo
import com.calnolia.xtplushpaper.MainActivity
import com.calnolia.xtplushpaper.R
import com.calnolia.xtplushpaper.base.BaseFragment
import com.calnolia.xtplushpaper.data.BindDeviceRequest
import com.calnolia.xtplushpaper.manager.AuthManager
import com.calnolia.xtplushpaper.manager.DeviceManager
import com.calnolia.xtplushpaper.manager.ThemeManager
import com.calnolia.xtplushpaper.utils.Logger
import com.calnolia.xtplushpaper.utils.QRCodeDecoder
import com.google.gson.Gson
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * BLE WiFi密码输入界面
 */
class BleWiFiPasswordFragment : BaseFragment() {
    
    /**
     * Log tag passed to every Logger call in this class.
     */
    internal val tag = "BleWiFiPasswordFragment"
    
    /**
     * Bound in initViews during onViewCreated. Touching any of these earlier throws
     * UninitializedPropertyAccessException, which is why onResume checks btnJoin with
     * isInitialized.
     */
    private lateinit var btnBack: ImageView
    private lateinit var etPassword: EditText
    private lateinit var btnJoin: Button
    private lateinit var progressBar: ProgressBar
    private lateinit var tvStatus: TextView
    private lateinit var layoutStatus: View
    private lateinit var layoutPasswordTitle: View
    private lateinit var layoutPasswordInput: View
    
    /**
     * Filled from the arguments in onViewCreated, falling back to an empty string. It is passed
     * unchanged to configureWiFi.
     */
    private var ssid = ""
    /**
     * Set to true before the configuration coroutine is launched and reset in its finally block.
     * While it is true, the join listener returns immediately, so a second tap cannot start a
     * parallel run.
     */
    private var isConfiguring = false
    /**
     * Both stay null unless a BleConnectingWifiFragment with a non-null uartService is found.
     * configureWiFi refuses to start when either one is null.
     */
    private var uartService: NordicUartService? = null
    private var protocol: BleConfigProtocol? = null
    private var currentGatt: BluetoothGatt? = null
    /**
     * Supplies the model number, manufacturer and firmware version for binding by device ID, and
     * the firmware version that isXTDevice uses to choose the navigation target.
     */
    private var deviceInfo: DeviceInfo? = null
    /**
     * When non-null, binding after configuration uses this QR text; otherwise the device ID is
     * read over BLE.
     */
    private var qrContent: String? = null
    private var authManager: AuthManager? = null
    private var deviceManager: DeviceManager? = null
    /**
     * When true, configureWiFi skips binding entirely after the Wi-Fi has been configured.
     */
    private var previousBindSuccess = false  // 之前是否绑定成功
    
    companion object {
        private const val ARG_SSID = "arg_ssid"
        
        /**
         * Only the SSID is stored in the arguments. The gatt, uart, deviceInfo, qrContent and
         * previousBindSuccess parameters are not kept, and onViewCreated reads those values from
         * BleConnectingWifiFragment instead.
         */
        fun newInstance(
            ssid: String,
            gatt: BluetoothGatt,
            uart: NordicUartService,
            deviceInfo: DeviceInfo,
            qrContent: String? = null,
            previousBindSuccess: Boolean = false
        ): BleWiFiPasswordFragment {
            return BleWiFiPasswordFragment().apply {
                arguments = Bundle().apply {
                    putString(ARG_SSID, ssid)
                }
            }
        }
    }
    
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.fragment_ble_wifi_password, container, false)
    }
    
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        
        // 获取传递的参数
        ssid = arguments?.getString(ARG_SSID) ?: ""
        
        // 从FragmentManager的fragments列表中查找BleConnectingWifiFragment
        // 尝试多种方式查找
        var connectingFragment: BleConnectingWifiFragment? = null
        
        // 方式1：从parentFragmentManager的fragments列表中查找
        connectingFragment = parentFragmentManager.fragments
            .firstOrNull { it is BleConnectingWifiFragment && it.isAdded } as? BleConnectingWifiFragment
        
        if (connectingFragment != null) {
            Logger.d(tag, "✅ 从FragmentManager的fragments列表中找到BleConnectingWifiFragment")
        } else {
            // 方式2：从Activity的FragmentManager中查找
            val activityFragmentManager = activity?.supportFragmentManager
            connectingFragment = activityFragmentManager?.fragments
                ?.firstOrNull { it is BleConnectingWifiFragment && it.isAdded } as? BleConnectingWifiFragment
            
            if (connectingFragment != null) {
                Logger.d(tag, "✅ 从Activity的FragmentManager中找到BleConnectingWifiFragment")
            }
        }
        
        // All five values are copied once, at view creation. Later changes in the connecting
        // fragment are not seen here.
        if (connectingFragment != null) {
            // 从 connectingFragment 获取 uartService、gatt 和 deviceInfo
            uartService = connectingFragment.uartService
            currentGatt = connectingFragment.currentGatt
            deviceInfo = connectingFragment.deviceInfo
            qrContent = connectingFragment.qrContent
            previousBindSuccess = connectingFragment.previousBindSuccess
            
            if (uartService != null) {
                // 创建 protocol
                protocol = BleConfigProtocol(uartService!!)
                Logger.i(tag, "✅ 成功获取到uartService")
            } else {
                Logger.w(tag, "⚠️ connectingFragment的uartService为null")
            }
        } else {
            Logger.e(tag, "❌ 无法找到BleConnectingWifiFragment，无法获取uartService")
        }
        
        // 初始化AuthManager
        authManager = AuthManager.getInstance(requireContext())
        // 初始化DeviceManager
        deviceManager = DeviceManager.getInstance(requireContext())
        
        // initViews must run first, because setupClickListeners reads the lateinit btnBack and
        // btnJoin.
        initViews(view)
        setupClickListeners()
    }
    
    private fun initViews(view: View) {
        btnBack = view.findViewById(R.id.btnBack)
        etPassword = view.findViewById(R.id.etPassword)
        btnJoin = view.findViewById(R.id.btnJoin)
        progressBar = view.findViewById(R.id.progressBar)
        tvStatus = view.findViewById(R.id.tvStatus)
        layoutStatus = view.findViewById(R.id.layoutStatus)
        layoutPasswordTitle = view.findViewById(R.id.layoutPasswordTitle)
        layoutPasswordInput = view.findViewById(R.id.layoutPasswordInput)
        
        // 密码输入框以明文显示
        etPassword.inputType = InputType.TYPE_CLASS_TEXT
        
        // 设置主题相关背景
        val rootView = view
        // Each styling method reads ThemeManager itself. onResume can therefore call the same
        // methods again to pick up a theme change.
        updateRootBackground(rootView)
        updateBackButtonIcon()  // 更新左上角"<"按钮图标
        updateBackgrounds()
        updateAddButtonBackground()  // 更新"加入"按钮背景
        updateTextColors(rootView)
        
        // 初始化为内容UI
        showContentUI()
    }
    
    /**
     * 更新所有文本颜色
     */
    private fun updateTextColors(view: View) {
        val context = requireContext()
        val themeManager = ThemeManager.getInstance(context)
        val isDarkMode = themeManager.isDarkMode()
        // The primary color comes from the dark or light resource chosen by ThemeManager. The hint
        // color is resolved from the current theme attribute instead.
        val primaryTextColor = ContextCompat.getColor(context, if (isDarkMode) R.color.ble_dark_text_primary else R.color.ble_light_text_primary)
        
        // 获取次要文本颜色（用于hint）
        val typedValue = TypedValue()
        context.theme.resolveAttribute(R.attr.watchTextSecondary, typedValue, true)
        // If the attribute resolves directly to a color value, its type falls in the color-int
        // range and data holds the ARGB value. Otherwise the value is treated as a reference and
        // resolved through resourceId.
        val secondaryTextColor = if (typedValue.type >= TypedValue.TYPE_FIRST_COLOR_INT && typedValue.type <= TypedValue.TYPE_LAST_COLOR_INT) {
            typedValue.data
        } else {
            ContextCompat.getColor(context, typedValue.resourceId)
        }
        
        // 更新静态TextView
        tvStatus.setTextColor(primaryTextColor)
        etPassword.setTextColor(primaryTextColor)
        etPassword.setHintTextColor(secondaryTextColor)
        
        // 递归更新所有其他TextView（跳过按钮中的文字）
        val textViews = mutableListOf<TextView>()
        
        // 收集所有TextView，但跳过btnJoin
        fun collectTextViews(v: View) {
            // A depth-first walk that collects every TextView except btnJoin and any TextView
            // whose direct parent is a Button. ViewGroups are only descended into and are never
            // recolored themselves.
            when (v) {
                is TextView -> {
                    // 跳过按钮
                    if (v.parent !is Button && v.id != R.id.btnJoin) {
                        textViews.add(v)
                    }
                }
                is EditText -> {
                    if (v.id != R.id.etPassword) {
                        textViews.add(v)
                    }
                }
                is ViewGroup -> {
                    for (i in 0 until v.childCount) {
                        collectTextViews(v.getChildAt(i))
                    }
                }
            }
        }
        // Collection starts at the root view passed in, so tvStatus and etPassword are reached
        // again and receive the same primary color.
        collectTextViews(view)
        textViews.forEach { it.setTextColor(primaryTextColor) }
    }
    
    /**
     * 更新根布局背景（适配夜间/日间模式）
     */
    private fun updateRootBackground(view: View) {
        val context = requireContext()
        val themeManager = ThemeManager.getInstance(context)
        val backgroundColor = ContextCompat.getColor(
            context,
            if (themeManager.isDarkMode()) R.color.ble_dark_bg_primary else R.color.ble_light_bg_primary
        )
        // The root gets the theme background. If the root is a ViewGroup, its first child gets the
        // same color; otherwise only the root changes.
        view.setBackgroundColor(backgroundColor)
        (view as? ViewGroup)?.getChildAt(0)?.setBackgroundColor(backgroundColor)
    }
    
    /**
     * 更新左上角"<"按钮图标（适配夜间/日间模式）
     */
    private fun updateBackButtonIcon() {
        val context = requireContext()
        val themeManager = ThemeManager.getInstance(context)
        val backIconRes = if (themeManager.isDarkMode()) {
            R.drawable.ic_wifi_back_button_dark
        } else {
            R.drawable.ic_wifi_back_button
        }
        btnBack.setImageResource(backIconRes)
    }
    
    /**
     * 更新背景（title和input，适配夜间/日间模式）
     */
    private fun updateBackgrounds() {
        val context = requireContext()
        val themeManager = ThemeManager.getInstance(context)
        // Dark mode picks the dark drawables for both the title block and the input block, and
        // light mode picks the plain ones.
        val titleDrawableRes = if (themeManager.isDarkMode()) {
            R.drawable.bg_wifi_list_title_dark
        } else {
            R.drawable.bg_wifi_list_title
        }
        layoutPasswordTitle.setBackgroundResource(titleDrawableRes)
        
        val inputDrawableRes = if (themeManager.isDarkMode()) {
            R.drawable.bg_wifi_list_item_dark
        } else {
            R.drawable.bg_wifi_list_item
        }
        layoutPasswordInput.setBackgroundResource(inputDrawableRes)
    }
    
    /**
     * 更新"加入"按钮背景（适配夜间/日间模式）
     */
    private fun updateAddButtonBackground() {
        val context = requireContext()
        val themeManager = ThemeManager.getInstance(context)
        val drawableRes = if (themeManager.isDarkMode()) {
            R.drawable.bg_wifi_add_button_dark
        } else {
            R.drawable.bg_wifi_add_button
        }
        btnJoin.setBackgroundResource(drawableRes)
    }
    
    /**
     * Re-applies the status bar and all theme styling each time the screen becomes active, so a
     * theme switched elsewhere shows here on return.
     */
    override fun onResume() {
        super.onResume()
        
        // 更新状态栏
        setupImmersiveStatusBar()
        
        // 更新背景（以防主题切换）
        val rootView = view
        // view is null only outside the onCreateView/onDestroyView window. In that case the
        // view-based updates are skipped.
        if (rootView != null) {
            updateRootBackground(rootView)
            updateBackButtonIcon()  // 更新左上角"<"按钮图标
            updateBackgrounds()
            updateTextColors(rootView)
        }
        
        // 更新"加入"按钮背景（按钮已初始化时）
        if (::btnJoin.isInitialized) {
            updateAddButtonBackground()
        }
    }
    
    /**
     * 设置状态栏颜色与图标颜色（支持日夜间模式）
     */
    private fun setupImmersiveStatusBar() {
        // Runs only while the fragment has an activity with a window. The status bar color matches
        // the root background color.
        activity?.window?.let { window ->
            val themeManager = ThemeManager.getInstance(requireContext())
            val isDarkMode = themeManager.isDarkMode()
            
            // 设置状态栏背景色（根据主题）
            val statusBarColor = ContextCompat.getColor(
                requireContext(),
                if (isDarkMode) R.color.ble_dark_bg_primary else R.color.ble_light_bg_primary
            )
            window.statusBarColor = statusBarColor
            
            // 设置状态栏图标颜色（根据主题）
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                window.insetsController?.let { controller ->
                    if (isDarkMode) {
                        // 夜间模式：状态栏图标白色（浅色）
                        controller.setSystemBarsAppearance(
                            0,  // 清除浅色状态栏标志
                            WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS
                        )
                    } else {
                        // 日间模式：状态栏图标黑色（深色）
                        controller.setSystemBarsAppearance(
                            WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS,
                            WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS
                        )
                    }
                }
            } else {
                // Below API 30, the whole systemUiVisibility value is replaced, so any other flags
                // previously set on the decor view are cleared as well.
                @Suppress("DEPRECATION")
                window.decorView.systemUiVisibility = if (!isDarkMode) {
                    // 日间模式：状态栏图标黑色（浅色背景）
                    View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
                } else {
                    // 夜间模式：状态栏图标白色（默认，不设置LIGHT_STATUS_BAR标志）
                    0
                }
            }
        }
    }
    
    private fun setupClickListeners() {
        // 返回按钮
        btnBack.setOnClickListener {
            safeBackPress()
        }
        
        // 加入按钮
        btnJoin.setOnClickListener {
            // Ignores taps while a configuration coroutine is running.
            if (isConfiguring) return@setOnClickListener
            
            val password = etPassword.text.toString()
            
            // The empty case is checked first so it gets its own hint message. For example, ""
            // shows the hint toast, "abc1234" (7 characters) shows the minimum-length toast, and
            // "abcd1234" proceeds.
            if (password.isEmpty()) {
                showToast(getString(R.string.ble_wifi_password_hint))
                return@setOnClickListener
            }
            
            // 验证密码长度（至少8位）
            if (password.length < 8) {
                showToast(getString(R.string.ble_wifi_password_min_length))
                return@setOnClickListener
            }
            
            configureWiFi(ssid, password)
        }
    }
    
    /**
     * 安全地执行返回操作
     */
    private fun safeBackPress() {
        // Returns without action once the fragment is detached. An IllegalStateException from the
        // dispatcher is logged instead of propagating out of the click handler.
        if (!isAdded || activity == null) {
            Logger.w(tag, "Fragment未附着，无法执行返回操作")
            return
        }
        
        try {
            activity?.onBackPressedDispatcher?.onBackPressed()
        } catch (e: IllegalStateException) {
            Logger.e(tag, "执行返回操作失败", e)
        }
    }
    
    private fun configureWiFi(ssid: String, password: String) {
        // Requires both protocol and uartService. Without them, nothing is sent, and isConfiguring
        // and the UI stay in the idle state.
        if (protocol == null || uartService == null) {
            showToast(getString(R.string.ble_wifi_service_not_ready))
            return
        }
        
        // The flag and the loading UI are set synchronously before the coroutine starts, so the
        // join button is disabled from this tap onward.
        isConfiguring = true
        showLoadingUI()
        
        // lifecycleScope runs on the main dispatcher and is cancelled when the fragment's
        // lifecycle is destroyed. Because of this, the UI can be touched directly between
        // suspension points, but every step after a suspension re-checks isAdded.
        lifecycleScope.launch {
            try {
                Logger.i(tag, "开始配置WiFi: SSID=$ssid")
                
                // 更新状态：正在配网设备
                updateStatus(getString(R.string.ble_wifi_configuring_status))
                
                // 1. 配置WiFi，超时30秒
                val configResult = protocol!!.configureWiFi(ssid, password, 30000)
                
                // 检查Fragment是否仍然附着
                if (!isAdded) {
                    Logger.w(tag, "Fragment已销毁，无法更新UI")
                    return@launch
                }
                
                // 根据 s 字段判断：只有 s: 0 才算成功
                if (!configResult) {
                    // s: 1 或 s: 2，配置失败
                    Logger.w(tag, "❌ WiFi配置失败 (s: 1 或 s: 2)")
                    showContentUI()
                    // With isSuccess set to false, showNetworkingResultDialog only shows the
                    // message as a toast.
                    showNetworkingResultDialog(false, getString(R.string.ble_networking_wifi_config_failed))
                    return@launch
                }
                
                Logger.i(tag, "✅ WiFi配置成功 (s: 0)")
                
                // 2. 等待设备连接WiFi
                updateStatus(getString(R.string.ble_networking_waiting_wifi))
                
                // A fixed 5000 ms pause. No status is read from the device before binding
                // continues.
                delay(5000) // 等待5秒
                
                if (!isAdded) {
                    Logger.w(tag, "Fragment已销毁，无法继续配网后流程")
                    return@launch
                }
                
                // 3. 检查是否需要绑定设备
                if (previousBindSuccess) {
                    // 之前绑定成功，配网完成后不再绑定设备
                    Logger.i(tag, "✅ 之前绑定成功，配网完成后不再绑定")
                } else {
                    // 之前绑定失败，配网完成后再次尝试绑定
                    Logger.i(tag, "⚠️ 之前绑定失败，配网完成后再次尝试绑定")
                    updateStatus(getString(R.string.ble_networking_binding_device))
                    
                    // 绑定设备
                    if (qrContent != null) {
                        // 使用二维码内容绑定
                        Logger.i(tag, "使用二维码内容重新绑定设备")
                        val bindingSuccess = bindDeviceWithQRCode(qrContent!!)
                        if (!bindingSuccess) {
                            Logger.w(tag, "⚠️ 设备绑定失败，但配网成功，继续流程")
                        } else {
                            Logger.i(tag, "✅ 设备绑定成功")
                        }
                    } else {
                        // 使用设备ID绑定
                        updateStatus(getString(R.string.ble_networking_getting_device_id))
                        val deviceId = protocol!!.getDeviceId(10000)  // 超时10秒
                        
                        if (deviceId != null && deviceId.isNotEmpty()) {
                            Logger.i(tag, "使用设备ID绑定设备: $deviceId")
                            val bindingSuccess = bindDevice(deviceId)
                            if (bindingSuccess) {
                                Logger.i(tag, "✅ 设备绑定成功")
                            } else {
                                Logger.w(tag, "⚠️ 设备绑定失败，但配网成功，继续流程")
                            }
                        } else {
                            Logger.w(tag, "⚠️ 无法获取设备ID或二维码内容，跳过绑定")
                            // 如果无法获取绑定信息，仍然继续流程（不影响配网成功）
                            Logger.w(tag, "⚠️ 设备绑定失败，但配网成功，继续流程")
                        }
                    }
                }
                
                // Binding can suspend on network calls, so attachment is checked again before
                // requireContext is used below.
                if (!isAdded) {
                    Logger.w(tag, "Fragment已销毁，无法继续配网后流程")
                    return@launch
                }
                
                // 更新状态：正在退出蓝牙，返回到主界面
                updateStatus(getString(R.string.ble_exit_bluetooth_to_main))
                
                // 设置标志：标记这是配网成功后的预期断开
                val sharedPrefs = requireContext().getSharedPreferences("ble_config", Context.MODE_PRIVATE)
                sharedPrefs.edit().putBoolean("networking_success_expected_disconnect", true).apply()
                Logger.i(tag, "✅ 已设置预期断开标志，发送指令13后立即跳转（不等待响应）")
                
                // 发送指令13（不等待设备响应）
                val exitBluetoothCommand = JSONObject()
                exitBluetoothCommand.put("e", 13)
                // A null uartService counts as not sent. The result is only logged and never stops
                // navigation.
                val commandSent = uartService?.sendData(exitBluetoothCommand.toString()) ?: false
                if (commandSent) {
                    Logger.i(tag, "✅ 指令13发送成功，立即跳转到设备使用引导页面")
                } else {
                    Logger.w(tag, "⚠️ 指令13发送失败，但配网成功，继续跳转")
                }
                
                // 恢复内容UI
                showContentUI()
                
                // 立即跳转到设备使用引导页面（不等待设备响应或断开）
                withContext(Dispatchers.Main) {
                    navigateToDeviceUsageGuide()
                }
                
                // 延迟断开连接
                delay(200)
                BleDeviceConnector(requireContext()).disconnect()
                
            } catch (e: Exception) {
                Logger.e(tag, "配置WiFi时出错", e)
                
                if (isAdded) {
                    showContentUI()
                    val errorMessage = when {
                        // Counts as a timeout when the exception class name contains "Timeout" (as
                        // in TimeoutCancellationException) or the message contains "timeout" or
                        // "超时", ignoring case. For example, an IOException with message "socket
                        // closed" falls through to the formatted error string with that message.
                        e.javaClass.simpleName.contains("Timeout", ignoreCase = true) ||
                        e.message?.contains("timeout", ignoreCase = true) == true ||
                        e.message?.contains("超时", ignoreCase = true) == true -> {
                            getString(R.string.ble_wifi_config_timeout)
                        }
                        else -> {
                            getString(R.string.ble_wifi_config_error, e.message ?: getString(R.string.ble_wifi_config_error_unknown))
                        }
                    }
                    showToast(errorMessage)
                }
            } finally {
                // Runs on every exit, including the early returns, so the join button accepts taps
                // again afterwards.
                isConfiguring = false
            }
        }
    }
    
    /**
     * Shows the status row and spinner and disables join. showContentUI undoes each of these four
     * changes.
     */
    private fun showLoadingUI() {
        layoutStatus.visibility = View.VISIBLE
        progressBar.visibility = View.VISIBLE
        btnJoin.isEnabled = false
        btnJoin.text = getString(R.string.ble_wifi_configuring)
    }
    
    private fun showContentUI() {
        layoutStatus.visibility = View.GONE
        progressBar.visibility = View.GONE
        btnJoin.isEnabled = true
        btnJoin.text = getString(R.string.ble_wifi_join)
        // Clears any leftover status text so the next run starts with an empty line.
        tvStatus.text = ""
    }
    
    private fun updateStatus(status: String) {
        // Ignored once the fragment is detached, so the coroutine can call it safely after a
        // suspension.
        if (isAdded) {
            tvStatus.text = status
            Logger.d(tag, status)
        }
    }
    
    /**
     * 使用二维码内容绑定设备
     */
    private suspend fun bindDeviceWithQRCode(qrContent: String): Boolean {
        // The early returns inside the try leave the function with false. They cover the missing
        // manager and an empty access token, which means no logged-in user.
        return try {
            val manager = authManager
            if (manager == null) {
                Logger.w(tag, "AuthManager未初始化，无法绑定设备")
                return false
            }
            
            // 处理二维码内容
            val processedQrContent = processQRContentForBinding(qrContent)
            
            if (manager.getAccessToken().isEmpty()) {
                Logger.w(tag, "未登录，无法绑定设备")
                return false
            }
            
            // 使用二维码内容绑定设备
            val deviceResult = manager.bindDevice(processedQrContent)
            
            // On success, the bound device becomes the selected device and a separate coroutine
            // starts the follow-up sync. The Boolean returned below does not wait for that sync.
            deviceResult.onSuccess { boundInfo ->
                Logger.i(tag, "✅ 配网后绑定成功: ${boundInfo.deviceId}")
                // 保存绑定的设备信息到 DeviceManager
                deviceManager?.setSelectedDevice(boundInfo)
                
                // 异步处理绑定后的同步
                lifecycleScope.launch {
                    bindDeviceQrBindingSync(manager, boundInfo, this@BleWiFiPasswordFragment)
                }
            }
            
            // Unlike bindDevice, a failed result here is not logged; the caller only logs a
            // generic binding failure.
            deviceResult.isSuccess
            
        } catch (e: Exception) {
            Logger.e(tag, "绑定设备异常", e)
            false
        }
    }
    
    /**
     * 处理二维码内容用于绑定，直接使用原始brand字段
     */
    private fun processQRContentForBinding(qrContent: String): String {
        // Text with a fixed URL prefix and a "?v=" marker is decoded from everything after the
        // first "?v=". Any other text is decoded as a whole. If decoding returns null, the text
        // itself is kept.
        return try {
            // 处理新格式的二维码URL
            val contentToParse = when {
                qrContent.startsWith("https://active.clewm.net/") && qrContent.contains("?v=") -> {
                    val encodedContent = qrContent.substringAfter("?v=", "")
                    if (encodedContent.isNotBlank()) {
                        QRCodeDecoder.parseDeviceInfo(encodedContent) ?: qrContent
                    } else {
                        qrContent
                    }
                }
                else -> {
                    QRCodeDecoder.parseDeviceInfo(qrContent) ?: qrContent
                }
            }
            
            // 直接使用解析后的内容，不修改brand字段
            try {
                // The JSON parse only checks the content. If the decoded text parses, it is
                // returned; if not, the original qrContent is returned, not the decoded text.
                val jsonObj = JSONObject(contentToParse)
                // brand is read only for the log line. The content is passed on unmodified.
                val brand = jsonObj.optString("brand", "")
                Logger.d(tag, "二维码内容处理完成，直接使用原始 brand 字段: $brand")
                contentToParse
            } catch (e: Exception) {
                // 如果不是JSON格式，直接返回原内容
                Logger.d(tag, "二维码内容不是JSON格式，直接返回: ${e.message}")
                qrContent
            }
        } catch (e: Exception) {
            Logger.e(tag, "处理二维码内容失败，使用原始内容", e)
            qrContent
        }
    }
    
    /**
     * 使用设备ID绑定设备
     */
    private suspend fun bindDevice(deviceId: String): Boolean {
        // The same AuthManager.bindDevice call as the QR path, but the payload is a
        // BindDeviceRequest serialized to JSON with Gson.
        return try {
            val manager = authManager
            if (manager == null) {
                Logger.w(tag, "AuthManager未初始化，无法绑定设备")
                return false
            }
            
            // deviceInfo may be null, in which case deviceType, brand and version are sent as null
            // and only deviceId is set.
            val bindRequest = BindDeviceRequest(
                deviceId = deviceId,
                deviceType = deviceInfo?.modelNumber,
                brand = deviceInfo?.manufacturer,
                version = deviceInfo?.firmwareVersion
            )
            
            val deviceResult = manager.bindDevice(Gson().toJson(bindRequest))
            
            // Success has the same side effects as the QR path. Failure is also logged here with
            // the error message.
            deviceResult.onSuccess { boundInfo ->
                Logger.i(tag, "✅ 设备绑定成功: ${boundInfo.deviceId}")
                // 保存绑定的设备信息到 DeviceManager
                deviceManager?.setSelectedDevice(boundInfo)
                
                // 异步处理绑定后的同步
                lifecycleScope.launch {
                    bindDeviceBindingSync(manager, boundInfo, this@BleWiFiPasswordFragment)
                }
            }.onFailure { error ->
                Logger.w(tag, "❌ 绑定失败: ${error.message}")
            }
            
            deviceResult.isSuccess
            
        } catch (e: Exception) {
            Logger.e(tag, "绑定设备异常", e)
            false
        }
    }
    
    /**
     * 显示配网结果对话框（失败时显示Toast，成功时显示弹窗）
     */
    private fun showNetworkingResultDialog(isSuccess: Boolean, message: String) {
        // Does nothing once detached. The success branch builds a custom dialog; the failure
        // branch only shows a toast with the given message.
        if (!isAdded || activity == null) {
            Logger.w(tag, "Fragment未附着，无法显示弹窗")
            return
        }
        
        if (isSuccess) {
            // 成功：显示成功弹窗
            val context = requireContext()
            val themeManager = ThemeManager.getInstance(context)
            val isDarkMode = themeManager.isDarkMode()
            
            val dialogView = LayoutInflater.from(context)
                .inflate(R.layout.dialog_ble_networking_success, null)
            
            val dialogCard = dialogView.findViewById<CardView>(R.id.dialogCard)
            val iconContainer = dialogView.findViewById<FrameLayout>(R.id.iconContainer)
            val tvIcon = dialogView.findViewById<TextView>(R.id.tvIcon)
            val tvTitle = dialogView.findViewById<TextView>(R.id.tvTitle)
            val btnConfirm = dialogView.findViewById<Button>(R.id.btnConfirm)
            
            // 根据主题设置对话框背景
            val cardBackgroundColor = if (isDarkMode) {
                ContextCompat.getColor(context, R.color.ble_dark_bg_primary)
            } else {
                ContextCompat.getColor(context, R.color.white)
            }
            dialogCard?.setCardBackgroundColor(cardBackgroundColor)
            
            // 设置图标容器背景
            iconContainer?.setBackgroundResource(R.drawable.dialog_icon_success_bg)
            
            // 设置文本颜色
            val textPrimaryColor = ContextCompat.getColor(
                context,
                if (isDarkMode) R.color.ble_dark_text_primary else R.color.ble_light_text_primary
            )
            tvTitle?.setTextColor(textPrimaryColor)
            
            // 设置按钮背景
            btnConfirm?.setBackgroundResource(R.drawable.button_dialog_success)
            
            // 设置图标和文字
            tvIcon?.text = "✓"
            tvTitle?.text = getString(R.string.ble_networking_success_title)
            
            // Not cancelable, so the dialog closes only through the confirm button, which also
            // navigates onward.
            val dialog = AlertDialog.Builder(requireContext())
                .setView(dialogView)
                .setCancelable(false)
                .create()
            
            // The window exists once create() has run. A transparent window background lets the
            // card's own background and shape show.
            dialog.window?.setBackgroundDrawableResource(android.R.color.transparent)
            dialog.window?.attributes?.windowAnimations = R.style.DialogAnimation
            
            btnConfirm?.setOnClickListener {
                dialog.dismiss()
                // 跳转到设备使用引导页面
                navigateToDeviceUsageGuide()
            }
            
            dialog.show()
            
            // 图标放大动画
            tvIcon?.apply {
                // The icon starts invisible at zero scale and grows to full size over 400 ms,
                // slowing toward the end. It starts after show() so the animation is visible.
                scaleX = 0f
                scaleY = 0f
                alpha = 0f
                animate()
                    .scaleX(1f)
                    .scaleY(1f)
                    .alpha(1f)
                    .setDuration(400)
                    .setInterpolator(DecelerateInterpolator())
                    .start()
            }
        } else {
            // 失败：显示Toast
            showToast(message)
        }
    }
    
    /**
     * 判断设备是否为XT版本
     * @return 如果固件版本以"XT"开头且名字不包含"XTOS"，返回true
     */
    private fun isXTDevice(): Boolean {
        // A null firmware version counts as not XT. For example, "xt-1.0" becomes "XT-1.0" and
        // returns true, while "XTOS-2.1" starts with XT but contains XTOS and returns false.
        val firmwareVersion = deviceInfo?.firmwareVersion
        if (firmwareVersion == null) {
            return false
        }
        val isXT = firmwareVersion.uppercase().startsWith("XT") && !firmwareVersion.uppercase().contains("XTOS")
        Logger.d(tag, "设备固件版本: $firmwareVersion, 是否为XT版本: $isXT")
        return isXT
    }
    
    /**
     * 跳转到设备使用引导页面（或MainActivity如果是XT版本）
     */
    internal fun navigateToDeviceUsageGuide() {
        // Called from configureWiFi and from the success dialog. XT firmware goes straight to
        // MainActivity; any other firmware goes to the usage guide.
        if (!isAdded || activity == null) {
            Logger.w(tag, "Fragment未附着，无法跳转")
            return
        }
        
        // 检查是否为XT版本设备
        if (isXTDevice()) {
            Logger.i(tag, "✅ XT版本设备，直接跳转到MainActivity（不显示引导页面）")
            navigateToMainActivity()
            return
        }
        
        Logger.i(tag, "✅ XTOS版本设备，跳转到设备使用引导页面")
        
        // 发送退出蓝牙指令13
        sendExitBluetoothCommand()
        
        // Popping the back stack below removes this fragment from its manager, so the manager is kept here.
        val fm = parentFragmentManager
        try {
            // 创建设备使用引导Fragment
            val guideFragment = DeviceUsageGuideFragment.newInstance(deviceInfo?.modelNumber)
            
            // 在commit之前，先同步清除backStack
            if (fm.backStackEntryCount > 0) {
                try {
                    // 同步清除backStack状态（立即生效）
                    fm.popBackStackImmediate(null, androidx.fragment.app.FragmentManager.POP_BACK_STACK_INCLUSIVE)
                    Logger.d(tag, "✅ backStack已同步清除")
                } catch (e: Exception) {
                    Logger.e(tag, "清除backStack失败", e)
                    // 即使清除失败，也继续尝试commit
                }
            }
            
            // Replaces whatever is in fragmentContainer without adding to the back stack, so Back
            // from the guide does not return here. commitAllowingStateLoss also commits after the
            // state has been saved.
            fm.beginTransaction()
                .replace(R.id.fragmentContainer, guideFragment)
                .commitAllowingStateLoss()
            
            // 立即执行待处理的事务
            fm.executePendingTransactions()
            
            Logger.i(tag, "✅ 已跳转到设备使用引导页面，清除了所有之前的Fragment")
        } catch (e: IllegalStateException) {
            // Retries with the asynchronous popBackStack. The queued pop runs before the queued
            // replace because the manager executes pending operations in order.
            Logger.e(tag, "跳转到引导页面失败（IllegalStateException），尝试使用commitAllowingStateLoss", e)
            // 失败时改用异步popBackStack后再次提交
            try {
                val guideFragment = DeviceUsageGuideFragment.newInstance(deviceInfo?.modelNumber)
                if (fm.backStackEntryCount > 0) {
                    fm.popBackStack(null, androidx.fragment.app.FragmentManager.POP_BACK_STACK_INCLUSIVE)
                }
                fm.beginTransaction()
                    .replace(R.id.fragmentContainer, guideFragment)
                    .commitAllowingStateLoss()
                Logger.i(tag, "✅ 使用commitAllowingStateLoss成功跳转到设备使用引导页面")
            } catch (e2: Exception) {
                Logger.e(tag, "跳转到引导页面失败", e2)
                showToast(getString(R.string.ble_navigation_failed))
            }
        } catch (e: Exception) {
            Logger.e(tag, "跳转到引导页面失败", e)
            showToast(getString(R.string.ble_navigation_failed))
        }
    }
    
    /**
     * 跳转到MainActivity
     */
    private fun navigateToMainActivity() {
        // Sends the e:13 command, marks binding as completed and not skipped in ble_config, then
        // starts MainActivity.
        if (!isAdded || activity == null) {
            Logger.w(tag, "Fragment未附着，无法跳转")
            return
        }
        
        // 发送退出蓝牙指令13
        sendExitBluetoothCommand()
        
        try {
            // 保存绑定成功状态
            val sharedPrefs = requireContext().getSharedPreferences("ble_config", Context.MODE_PRIVATE)
            sharedPrefs.edit()
                .putBoolean("binding_completed", true)
                .putBoolean("binding_skipped", false)
                .apply()
            
            // 跳转到MainActivity
            val intent = Intent(requireContext(), MainActivity::class.java).apply {
                // NEW_TASK with CLEAR_TASK removes the existing task's activities, so MainActivity
                // becomes the only one. finish() is called on the current activity as well.
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
            }
            startActivity(intent)
            activity?.finish()
            
            Logger.i(tag, "✅ 已跳转到MainActivity主界面")
        } catch (e: Exception) {
            Logger.e(tag, "跳转到MainActivity失败", e)
            showToast(getString(R.string.ble_navigation_failed))
        }
    }
    
    /**
     * 发送退出蓝牙指令（指令13）
     * 注意：此方法会在跳转流程中调用，如果发送失败不影响配网成功
     */
    private fun sendExitBluetoothCommand() {
        // Needs a UART service. Without one, neither the preference flag nor the command is
        // written.
        if (uartService == null) {
            Logger.w(tag, "⚠️ uartService为null，无法发送指令13")
            return
        }
        
        // 设置标志：标记这是配网成功后的预期断开
        val sharedPrefs = requireContext().getSharedPreferences("ble_config", Context.MODE_PRIVATE)
        sharedPrefs.edit().putBoolean("networking_success_expected_disconnect", true).apply()
        Logger.i(tag, "✅ 已设置预期断开标志，发送指令13后立即跳转（不等待响应）")
        
        // The send runs in lifecycleScope and its result is only logged, so callers continue
        // without waiting for it or for any reply from the device.
        lifecycleScope.launch {
            try {
                val exitBluetoothCommand = JSONObject()
                // The JSON payload carries only the e field, set to 13.
                exitBluetoothCommand.put("e", 13)  // 命令13只需要e字段
                val commandSent = uartService?.sendData(exitBluetoothCommand.toString()) ?: false
                if (commandSent) {
                    Logger.i(tag, "✅ 指令13发送成功")
                } else {
                    Logger.w(tag, "⚠️ 指令13发送失败")
                }
            } catch (e: Exception) {
                Logger.e(tag, "发送指令13时出错", e)
            }
        }
    }
}
