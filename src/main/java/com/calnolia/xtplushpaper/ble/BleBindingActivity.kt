/*
 * Drives device provisioning inside a single fragment container. It picks a starting point from
 * the launch extras and gathers Bluetooth, location or camera permissions and a powered adapter.
 * Then it scans or receives a QR code, pulls a device id and BLE MAC out of it, may bind the
 * device through AuthManager, and finally replaces the container with BleConnectingWifiFragment.
 * The three result launchers feed back into startQRCodeScan, handleQRCodeResult or
 * connectToDeviceByMacAddress, and pendingConnection carries the arguments of an interrupted
 * connection across a permission request. Most failures and cancellations end in the skip dialog,
 * and fromNoReader decides whether leaving is a plain finish or a fresh MainActivity task.
 */
package com.calnolia.xtplushpaper.ble

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.WindowInsetsController
import androidx.activity.OnBackPressedCallback
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import com.calnolia.xtble.BleDevice
import com.calnolia.xtplushpaper.MainActivity
import com.calnolia.xtplushpaper.R
import com.calnolia.xtplushpaper.base.BaseActivity
import com.calnolia.xtplushpaper.manager.AuthManager
import com.calnolia.xtplushpaper.manager.DeviceManager
import com.calnolia.xtplushpaper.manager.ThemeManager
import com.calnolia.xtplushpaper.scan.CustomScanActivity
import com.calnolia.xtplushpaper.utils.Logger
import com.calnolia.xtplushpaper.utils.PermissionHelper
import com.calnolia.xtplushpaper.utils.QRCodeDecoder
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * BLE配网流程Activity
 * 包含扫码、设备绑定和WiFi配置等流程
 */
class BleBindingActivity : BaseActivity() {

    private val tag = "BleBindingActivity"
    /**
     * Kept after registration; addCallback with this activity as lifecycle owner removes it
     * automatically when the activity is destroyed.
     */
    private var backPressedCallback: OnBackPressedCallback? = null

    // 蓝牙相关
    private val bluetoothManager: BluetoothManager by lazy {
        // Lazy so getSystemService runs on first use, after the activity has its base context; a
        // plain field initializer would run during construction, before the context is attached.
        getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
    }

    /**
     * Null on hardware without Bluetooth. isBluetoothEnabled treats that as off, and
     * connectToDeviceByMacAddress treats it as device not found.
     */
    private val bluetoothAdapter: BluetoothAdapter? by lazy {
        bluetoothManager.adapter
    }

    // 认证管理器
    private val authManager: AuthManager by lazy {
        AuthManager.getInstance(this)
    }

    // 待处理的连接参数（用于权限请求后继续连接）
    // Triple<macAddress, qrContent, previousBindSuccess>
    private var pendingConnection: Triple<String, String?, Boolean>? = null

    companion object {
        /**
         * Keys shared by start, which writes them, and by loadInitialFragment and the fromNoReader
         * getter, which read them back from the launching intent each time they are needed.
         */
        private const val EXTRA_BLE_MAC = "extra_ble_mac"
        private const val EXTRA_QR_CONTENT = "extra_qr_content"
        private const val EXTRA_PREVIOUS_BIND_SUCCESS = "extra_previous_bind_success"
        private const val EXTRA_FROM_NO_READER = "extra_from_no_reader"

        /**
         * 启动BLE配网流程
         * @param context 上下文
         * @param clearTask 是否清空任务栈
         * @param bleMac 可选的BLE MAC地址，如果提供则跳过扫码直接连接
         * @param qrContent 可选的二维码内容，如果提供则从二维码中提取BLE MAC地址
         * @param previousBindSuccess 是否已经绑定成功
         * @param fromNoReader 是否从「无电纸书」流程进入（仅 finish 回到扫码页）
         */
        fun start(
            context: Context,
            clearTask: Boolean = true,
            bleMac: String? = null,
            qrContent: String? = null,
            previousBindSuccess: Boolean = false,
            fromNoReader: Boolean = false
        ) {
            val intent = Intent(context, BleBindingActivity::class.java).apply {
                // With the default clearTask=true the activity becomes the root of a fresh task
                // and the old task's activities are removed, so finishing here ends the task
                // instead of returning to the caller.
                if (clearTask) {
                    // 清空任务栈并在新任务中启动
                    flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
                }
                // Null MAC or QR values are still put; getStringExtra in loadInitialFragment
                // yields null both for an absent key and for an explicit null, so both mean not
                // supplied.
                putExtra(EXTRA_BLE_MAC, bleMac)
                putExtra(EXTRA_QR_CONTENT, qrContent)
                putExtra(EXTRA_PREVIOUS_BIND_SUCCESS, previousBindSuccess)
                putExtra(EXTRA_FROM_NO_READER, fromNoReader)
            }
            context.startActivity(intent)
        }
    }

    /** 是否从「无电纸书」流程进入，是则返回或跳过时仅 finish 回到扫码页 */
    private val fromNoReader: Boolean
        get() = intent.getBooleanExtra(EXTRA_FROM_NO_READER, false)
    
    /** 是否从「无电纸书」流程进入 */
    fun isFromNoReaderFlow(): Boolean = fromNoReader

    // 权限请求launcher
    private val requestPermissionsLauncher: ActivityResultLauncher<Array<String>> =
        registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { permissions ->
            val allGranted = permissions.values.all { it }
            // Granted only when every permission in this batch came back true. An empty result
            // map, as when the request is dismissed, also passes because all() on no entries is
            // true; startQRCodeScan then rechecks the real state.
            if (allGranted) {
                Logger.d(tag, "✅ 所有权限已授予")
                
                // 检查是否有待处理的连接操作（用于直接连接设备的场景）
                val pending = pendingConnection
                if (pending != null) {
                    // A blank MAC is the marker loadInitialFragment stores when only QR content
                    // was supplied: Triple("", qr, false) reparses the QR through
                    // handleQRCodeResult instead of connecting.
                    val (macAddress, qrContent, previousBindSuccess) = pending
                    Logger.d(tag, "继续待处理的连接: macAddress=$macAddress, qrContent=${qrContent != null}")
                    // Cleared before resuming so a later grant on the same launcher, such as the
                    // camera request from startQRCodeScan, does not replay this connection.
                    pendingConnection = null
                    if (macAddress.isNotBlank()) {
                        connectToDeviceByMacAddress(macAddress, qrContent, previousBindSuccess)
                    } else if (qrContent != null) {
                        handleQRCodeResult(qrContent)
                    } else {
                        startQRCodeScan()
                    }
                } else {
                    // 没有待处理的连接，继续扫码流程
                    startQRCodeScan()
                }
            } else {
                Logger.w(tag, "⚠️ 部分权限被拒绝")
                // Dropping the pending arguments on denial means the skip dialog's continue path
                // starts a fresh scan rather than retrying the stored connection.
                pendingConnection = null
                showToast(getString(R.string.ble_error_no_permission))
                showSkipBindingDialog()
            }
        }

    // 蓝牙启用请求launcher
    private val enableBluetoothLauncher: ActivityResultLauncher<Intent> =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
            // The result code is ignored and the adapter state is read again, so the flow moves on
            // only if Bluetooth is actually on when the user returns.
            if (isBluetoothEnabled()) {
                Logger.d(tag, "✅ 蓝牙已开启")
                startQRCodeScan()
            } else {
                Logger.w(tag, "⚠️ 用户未开启蓝牙")
                showToast(getString(R.string.ble_error_bluetooth_off))
                showSkipBindingDialog()
            }
        }

    // 二维码扫描launcher
    private val qrCodeScanLauncher: ActivityResultLauncher<Intent> =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            if (result.resultCode == RESULT_OK) {
                // The decoded text comes from the scan_result extra; RESULT_OK without that extra
                // is handled the same way as a cancel.
                val qrContent = result.data?.getStringExtra("scan_result")
                if (qrContent != null) {
                    Logger.d(tag, "扫描到二维码: $qrContent")
                    handleQRCodeResult(qrContent)
                } else {
                    Logger.w(tag, "扫码返回但内容为空")
                    showSkipBindingDialog()
                }
            } else {
                Logger.d(tag, "用户取消扫码")
                showSkipBindingDialog()
            }
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_ble_binding)

        // 设置沉浸式状态栏
        setupImmersiveStatusBar()
        
        // 设置返回键处理
        setupBackPressedHandler()

        Logger.d(tag, "BLE配网流程Activity启动")

        // 根据启动参数开始流程
        if (savedInstanceState == null) {
            // Only a fresh start runs the flow. After recreation the fragment manager restores the
            // container and its back stack, and rerunning would stack a second scan or connection
            // on top.
            loadInitialFragment()
        }
    }
    
    /**
     * 设置返回键处理
     * 使用dispatcher统一管理拦截
     */
    private fun setupBackPressedHandler() {
        // 创建返回键回调，使用dispatcher统一管理
        backPressedCallback = object : OnBackPressedCallback(true) {
            // The dispatcher tries the most recently added enabled callback first, so this one
            // runs only when no callback added later, such as one from a fragment, handled the
            // press.
            override fun handleOnBackPressed() {
                val fragmentManager = supportFragmentManager
                val currentFragment = fragmentManager.findFragmentById(R.id.fragmentContainer)
                // navigateToConnectingWifi adds its transaction to the back stack, so a count of 1
                // means the connecting page is showing and popping it leaves an empty container.
                val backStackCount = fragmentManager.backStackEntryCount
                
                // The guide page is checked before the back-stack count, so back on it always
                // leaves the flow whatever the stack holds.
                Logger.d(tag, "Activity返回键被按下，backStackEntryCount=$backStackCount, currentFragment=${currentFragment?.javaClass?.simpleName}")
                
                // 优先检查当前 Fragment 是否为引导页
                if (currentFragment is DeviceUsageGuideFragment) {
                    // 引导页按返回键时直接返回主界面（无阅读器流程仅 finish）
                    if (fromNoReader) {
                        // In the no-reader flow the caller's scan page is still underneath, so
                        // finishing is enough. Otherwise MainActivity is started as the root of a
                        // new task.
                        Logger.d(tag, "来自无阅读器流程，引导页返回仅 finish 回到扫码页")
                        finish()
                    } else {
                        Logger.d(tag, "当前是引导页面，直接返回主界面")
                        val intent = Intent(this@BleBindingActivity, com.calnolia.xtplushpaper.MainActivity::class.java)
                        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
                        startActivity(intent)
                        finish()
                    }
                    return
                }
                
                // 如果栈为空（当前在第一个页面：如列表页），直接 finish 回到 CustomScanActivity
                if (backStackCount == 0) {
                    Logger.d(tag, "在第一个页面（列表页），finish 回到 CustomScanActivity，fromNoReader=$fromNoReader")
                    finish()
                } else {
                    // 如果 Fragment 没有处理，直接执行 popBackStack
                    Logger.d(tag, "有返回栈，但Activity的callback被调用，说明Fragment没有处理，直接弹出返回栈")
                    // popBackStack throws IllegalStateException when called after the state is
                    // saved; any exception here finishes the activity instead of leaving back
                    // without effect.
                    try {
                        fragmentManager.popBackStack()
                    } catch (e: Exception) {
                        Logger.e(tag, "弹出返回栈失败", e)
                        // 如果弹出返回栈失败，直接 finish
                        finish()
                    }
                }
            }
        }
        
        // 注册到 dispatcher，统一管理拦截
        onBackPressedDispatcher.addCallback(this, backPressedCallback!!)
        
        Logger.d(tag, "✅ 返回键处理已设置")
    }

    /**
     * 设置沉浸式状态栏
     * 支持状态栏文字颜色自适应
     */
    private fun setupImmersiveStatusBar() {
        // Paints the status bar with the BLE page background for the current ThemeManager mode and
        // picks icon contrast to match. On Android 11+ the mask argument limits the change to the
        // light-status-bar bit, so passing 0 clears it and passing the flag sets it.
        window?.let { window ->
            val themeManager = ThemeManager.getInstance(this)
            val isDark = themeManager.isDarkMode()
            
            // 设置状态栏颜色
            window.statusBarColor = ContextCompat.getColor(this, 
                if (isDark) R.color.ble_dark_bg_primary else R.color.ble_light_bg_primary)
            
            // 设置状态栏文字颜色
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                // Android 11+ 使用新API
                window.insetsController?.let { controller ->
                    if (isDark) {
                        // 暗黑模式：使用浅色图标（白色）
                        controller.setSystemBarsAppearance(
                            0,
                            WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS
                        )
                    } else {
                        // 浅色模式：使用深色图标（黑色）
                        controller.setSystemBarsAppearance(
                            WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS,
                            WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS
                        )
                    }
                }
            } else {
                // Android 10及以下使用旧API
                @Suppress("DEPRECATION")
                val decorView = window.decorView
                // Below Android 11 the whole systemUiVisibility word is replaced, so any other
                // flags on the decor view are cleared; in dark mode the value stays 0.
                var systemUiVisibility = 0
                if (!isDark) {
                    // 浅色模式：设置 SYSTEM_UI_FLAG_LIGHT_STATUS_BAR（深色图标）
                    systemUiVisibility = systemUiVisibility or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
                }
                // 暗黑模式：不设置该标志，使用默认的浅色图标（白色）
                decorView.systemUiVisibility = systemUiVisibility
            }
        }
    }

    /**
     * 根据启动参数开始流程：
     * - 无参数：启动扫码
     * - 有 BLE MAC 地址：跳过扫码直接连接
     * - 有二维码内容：从二维码中提取 BLE MAC 地址
     */
    private fun loadInitialFragment() {
        // 获取启动 Activity 的 Intent 参数
        val bleMacAddress = intent.getStringExtra(EXTRA_BLE_MAC)
        val qrContent = intent.getStringExtra(EXTRA_QR_CONTENT)
        val previousBindSuccess = intent.getBooleanExtra(EXTRA_PREVIOUS_BIND_SUCCESS, false)
        
        // 如果没有直接参数，直接启动扫码流程
        if (bleMacAddress == null && qrContent == null) {
            // With neither extra present no check is done here, because startQRCodeScan performs
            // its own permission and adapter checks.
            Logger.d(tag, "没有参数，启动扫码")
            startQRCodeScan()
            return
        }
        
        // 检查权限，如果缺少权限则先请求权限
        if (!hasBluetoothPermissions()) {
            // Both branches store the arguments in pendingConnection before launching the request,
            // so the permission callback can resume the same step. The MAC takes precedence, as in
            // the when below.
            Logger.w(tag, "缺少蓝牙权限，请求权限")
            if (bleMacAddress != null) {
                // 保存待处理的连接参数，权限授予后继续
                requestBluetoothPermissionsForConnection(bleMacAddress, qrContent, previousBindSuccess)
            } else if (qrContent != null) {
                // 保存待处理的二维码内容，权限授予后继续
                pendingConnection = Triple("", qrContent, previousBindSuccess)
                // The plain request is used here; the blank MAC in the stored Triple is what tells
                // the callback to parse the QR content again.
                requestBluetoothPermissions()
            }
            return
        }
        
        // 根据参数类型处理
        when {
            // When both extras exist the MAC wins, and the QR content is only forwarded to the
            // connecting page without being parsed or bound here.
            bleMacAddress != null -> {
                // 已有BLE MAC地址，直接连接
                Logger.d(tag, "已有BLE MAC地址，跳过扫码直接连接: $bleMacAddress")
                connectToDeviceByMacAddress(bleMacAddress, qrContent, previousBindSuccess)
            }
            qrContent != null -> {
                // 已有二维码内容，从二维码中提取BLE MAC地址
                Logger.d(tag, "已有二维码内容，从二维码中提取BLE MAC地址，跳过扫码")
                handleQRCodeResult(qrContent)
            }
        }
    }
    
    /**
     * 请求蓝牙权限用于连接设备
     * @param macAddress BLE MAC地址
     * @param qrContent 二维码内容（可选）
     * @param previousBindSuccess 是否已绑定成功
     */
    private fun requestBluetoothPermissionsForConnection(
        macAddress: String,
        qrContent: String?,
        previousBindSuccess: Boolean
    ) {
        // 保存待处理的连接参数，权限授予后自动继续
        pendingConnection = Triple(macAddress, qrContent, previousBindSuccess)
        // Same permission set as hasBluetoothPermissions checks: scan and connect on Android 12+,
        // fine location before it. A grant reaches the pending-connection branch of the permission
        // callback.
        val permissions = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            arrayOf(
                Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_CONNECT
            )
        } else {
            arrayOf(
                Manifest.permission.ACCESS_FINE_LOCATION
            )
        }
        requestPermissionsLauncher.launch(permissions)
    }
    
    
    /**
     * 通过MAC地址直接连接设备并跳转
     * @param macAddress BLE MAC地址
     * @param qrContent 二维码内容（可选）
     * @param previousBindSuccess 是否已绑定成功
     */
    private fun connectToDeviceByMacAddress(macAddress: String, qrContent: String?, previousBindSuccess: Boolean) {
        // 检查权限，如果缺少权限则先请求权限
        if (!hasBluetoothPermissions()) {
            Logger.w(tag, "缺少蓝牙权限，请求权限")
            requestBluetoothPermissionsForConnection(macAddress, qrContent, previousBindSuccess)
            return
        }
        
        // lifecycleScope runs on the main thread, so the fragment transaction and dialogs below
        // run directly, and the job is cancelled if the activity is destroyed.
        lifecycleScope.launch {
            try {
                // 规范化MAC地址（统一转为大写）
                val normalizedMacAddress = macAddress.uppercase()
                // getRemoteDevice accepts only colon-separated upper-case hex, so
                // aa:bb:cc:dd:ee:ff becomes AA:BB:CC:DD:EE:FF. An address with dashes still throws
                // IllegalArgumentException and ends in the generic catch below.
                Logger.d(tag, "规范化MAC地址: $normalizedMacAddress")
                
                // 通过MAC地址获取BluetoothDevice对象
                val bluetoothDevice = bluetoothAdapter?.getRemoteDevice(normalizedMacAddress)
                // Null only when bluetoothAdapter is null, since getRemoteDevice returns an object
                // for any well-formed address without contacting the device.
                if (bluetoothDevice == null) {
                    Logger.e(tag, "无法获取蓝牙设备: $macAddress")
                    showToast(getString(R.string.ble_scan_device_not_found))
                    showSkipBindingDialog()
                    return@launch
                }
                
                // 获取设备名称（可选，连接时不需要名称）
                val deviceName = try {
                    // Reading the name needs BLUETOOTH_CONNECT on Android 12+, so it is checked
                    // again here. A missing permission, a null name or any exception all give
                    // Unknown instead of stopping the connection.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                        if (ContextCompat.checkSelfPermission(
                                this@BleBindingActivity,
                                Manifest.permission.BLUETOOTH_CONNECT
                            ) == PackageManager.PERMISSION_GRANTED
                        ) {
                            bluetoothDevice.name ?: "Unknown"
                        } else {
                            Logger.w(tag, "缺少 BLUETOOTH_CONNECT 权限，使用默认名称")
                            "Unknown"
                        }
                    } else {
                        bluetoothDevice.name ?: "Unknown"
                    }
                } catch (e: SecurityException) {
                    Logger.e(tag, "获取设备名称失败（权限不足），使用默认名称", e)
                    "Unknown"
                } catch (e: Exception) {
                    Logger.e(tag, "获取设备名称失败，使用默认名称", e)
                    "Unknown"
                }
                
                // 创建 BleDevice 对象
                val device = BleDevice(
                    name = deviceName,
                    address = normalizedMacAddress,  // 使用规范化后的MAC地址
                    rssi = 0, // 未知信号强度
                    device = bluetoothDevice
                )
                
                Logger.i(tag, "找到设备: ${device.name} ($normalizedMacAddress)")
                
                // 导航到连接+WiFi列表页面
                navigateToConnectingWifi(device, qrContent, previousBindSuccess)
            } catch (e: SecurityException) {
                // A SecurityException re-enters the permission request with the same arguments
                // stored in pendingConnection, so a grant retries this exact connection.
                Logger.e(tag, "通过MAC地址连接设备失败（权限不足）", e)
                showToast(getString(R.string.ble_error_no_permission))
                // 可能是权限问题，请求权限
                requestBluetoothPermissionsForConnection(macAddress, qrContent, previousBindSuccess)
            } catch (e: Exception) {
                Logger.e(tag, "通过MAC地址连接设备失败", e)
                showToast(getString(R.string.ble_scan_connect_error))
                showSkipBindingDialog()
            }
        }
    }

    /**
     * 启动二维码扫描（直接启动，不经过引导页）
     */
    private fun startQRCodeScan() {
        // 检查权限
        if (!hasBluetoothPermissions()) {
            // The checks run in a fixed order: Bluetooth permissions, adapter on, then camera
            // permission, and each stops here. Every grant or enable result calls startQRCodeScan
            // again, so the chain is re-evaluated until all pass.
            requestBluetoothPermissions()
            return
        }

        // 检查蓝牙是否开启
        if (!isBluetoothEnabled()) {
            showBluetoothEnableDialog()
            return
        }

        // 检查相机权限
        if (!PermissionHelper.hasCameraPermission(this)) {
            requestCameraPermission()
            return
        }

        // 启动二维码扫描
        val intent = Intent(this, CustomScanActivity::class.java).apply {
            // Both extras are read by CustomScanActivity, not here; the scanned text comes back
            // through qrCodeScanLauncher.
            putExtra("scan_mode", "ble_networking")  // 自定义参数，标识扫码模式和来源
            putExtra("extra_return_to_main", true)   // 标识扫描完成后应返回主Activity
        }
        qrCodeScanLauncher.launch(intent)
    }

    /**
     * 处理二维码扫描结果
     */
    private fun handleQRCodeResult(qrContent: String) {
        // Turns raw QR text into device info. For an http(s) URL containing ?v=, only the v value
        // goes to QRCodeDecoder.parseDeviceInfo; any other text goes whole. A null decoder result
        // keeps the raw text, which is then read as JSON for device_id and a MAC, with a regex
        // search as fallback.
        lifecycleScope.launch {
            try {
                Logger.d(tag, "开始解析BLE配网二维码内容: $qrContent")
                
                // 检测是否是URL格式（包含?v=参数）
                val deviceInfo = if (
                    (qrContent.startsWith("http://", ignoreCase = true) || qrContent.startsWith("https://", ignoreCase = true)) &&
                    qrContent.contains("?v=")
                ) {
                    Logger.d(tag, "检测到URL格式（包含?v=），提取配网蓝牙信息")
                    Logger.d(tag, "🔍 原始URL: $qrContent")
                    
                    // 提取v=后的内容
                    val vParameter = try {
                        // 尝试使用 Android Uri API 提取查询参数
                        val uri = Uri.parse(qrContent)
                        // getQueryParameter decodes escapes and returns null when v is absent. The
                        // regex fallback, also used if Uri throws, takes the first v value up to
                        // &, ? or #, so ?v=ab%2Bc&t=1 gives ab%2Bc, which decodes to ab+c.
                        uri.getQueryParameter("v") ?: run {
                            // 如果 getQueryParameter 返回 null，尝试手动提取
                            val vPattern = "[?&]v=([^&?#]*)".toRegex()
                            vPattern.find(qrContent)?.groupValues?.get(1)?.takeIf { it.isNotBlank() }?.let {
                                java.net.URLDecoder.decode(it, "UTF-8")
                            }
                        }
                    } catch (e: Exception) {
                        // 如果使用 Uri API 失败，回退到手动提取
                        val vPattern = "[?&]v=([^&?#]*)".toRegex()
                        vPattern.find(qrContent)?.groupValues?.get(1)?.takeIf { it.isNotBlank() }?.let {
                            java.net.URLDecoder.decode(it, "UTF-8")
                        }
                    }
                    
                    Logger.d(tag, "🔍 提取的v=参数值: $vParameter")
                    
                    // A missing or blank v leaves deviceInfo as the whole URL, which will not
                    // parse as JSON, so only a MAC-shaped run inside the URL text can continue the
                    // flow.
                    if (vParameter != null && vParameter.isNotBlank()) {
                        // 尝试对v=后的内容进行解密
                        val decrypted = QRCodeDecoder.parseDeviceInfo(vParameter)
                        
                        if (decrypted != null) {
                            Logger.d(tag, "🔍 URL格式二维码解密成功，完整JSON内容:")
                            Logger.d(tag, "═══════════════════════════════════════════════════════")
                            Logger.d(tag, decrypted)
                            Logger.d(tag, "═══════════════════════════════════════════════════════")
                        }
                        
                        decrypted ?: qrContent // 如果解密失败，使用原始内容
                    } else {
                        Logger.w(tag, "URL格式二维码中v=后内容为空")
                        qrContent
                    }
                } else {
                    // 不是URL格式，直接解析（可能是加密的 JSON 或直接的 JSON）
                    val parsed = QRCodeDecoder.parseDeviceInfo(qrContent)
                    if (parsed != null) {
                        Logger.d(tag, "🔍 非URL格式二维码解密成功，完整JSON内容:")
                        Logger.d(tag, "═══════════════════════════════════════════════════════")
                        Logger.d(tag, parsed)
                        Logger.d(tag, "═══════════════════════════════════════════════════════")
                    }
                    parsed ?: qrContent // 如果解密失败，使用原始内容
                }
                
                // 解析 JSON 获取设备信息
                // 提取 device_id 和 ble_mac（字段名可能是 ble_mac, mac, mac_address 等）
                var deviceId: String? = null
                var bleMacFromJson: String? = null
                
                // Both values stay null when deviceInfo is not a JSON object; JSONObject throws
                // for plain text, and the catch turns that into the MAC-only path.
                try {
                    val jsonObject = JSONObject(deviceInfo)
                    Logger.d(tag, "成功解析JSON，开始提取设备信息")
                    
                    // 提取 device_id（设备唯一标识）
                    deviceId = jsonObject.optString("device_id", "").takeIf { it.isNotBlank() }
                    
                    // 尝试多个可能的字段名提取蓝牙MAC地址
                    bleMacFromJson = jsonObject.optString("ble_mac", "").takeIf { it.isNotBlank() }
                        ?: jsonObject.optString("mac", "").takeIf { it.isNotBlank() }
                        ?: jsonObject.optString("mac_address", "").takeIf { it.isNotBlank() }
                        ?: jsonObject.optString("address", "").takeIf { it.isNotBlank() }
                } catch (e: Exception) {
                    Logger.d(tag, "二维码内容不是JSON格式，尝试作为MAC地址解析: ${e.message}")
                }
                
                // 如果提取到BLE MAC地址（验证格式），先尝试绑定设备
                val macValid = bleMacFromJson?.takeIf { isValidMacAddress(it) }
                    ?: parseMacAddressFromString(deviceInfo)
                
                // Only the first non-blank MAC field is validated. If ble_mac holds malformed
                // text, later keys are skipped and parseMacAddressFromString searches the whole
                // text, so {"ble_mac":"xx","mac":"AA:BB:CC:DD:EE:FF"} still yields
                // AA:BB:CC:DD:EE:FF.
                if (macValid != null) {
                    val bleMac = macValid.uppercase()
                    Logger.i(tag, "✅ 从二维码解析到BLE MAC地址: $bleMac")
                    
                    // 先绑定设备（如果有 device_id）
                    var previousBindSuccess = false
                    // Binding needs both a usable MAC and a device_id. Without a MAC nothing is
                    // bound and the QR is rejected below.
                    if (deviceId != null) {
                        Logger.i(tag, "开始绑定设备: deviceId=$deviceId")
                        
                        // 使用 AuthManager 的 bindDevice 方法绑定设备
                        // 发送处理后的 qrContent（URL 格式时为解析出的设备信息）
                        val processedQrContent = processQRContentForBinding(qrContent)
                        
                        // The processed text is sent, produced by processQRContentForBinding under
                        // its own narrower URL rule, while the raw qrContent is what goes on to
                        // the connecting page.
                        val result = authManager.bindDevice(processedQrContent)
                        
                        // previousBindSuccess becomes true only on a successful Result; a failed
                        // bind is logged and the Wi-Fi flow continues with false.
                        if (result.isSuccess) {
                            previousBindSuccess = true
                            Logger.i(tag, "✅ 设备绑定成功")
                            val boundDevice = result.getOrNull()
                            if (boundDevice != null) {
                                // 设置为当前设备
                                val deviceManager = DeviceManager.getInstance(this@BleBindingActivity)
                                deviceManager.setSelectedDevice(boundDevice)
                                
                                // The local selection is set first. The server-side selection
                                // update and the cache clear share one try that catches Throwable,
                                // so a failure there is only logged and never blocks the
                                // connection step.
                                try {
                                    // 使用 updateDeviceBinding 来设置选中状态
                                    authManager.updateDeviceBinding(
                                        boundDevice.deviceId, 
                                        null, 
                                        true
                                    )
                                    // 绑定列表数据已变更，清除缓存
                                    authManager.clearBoundDevicesCache()
                                } catch (e: Throwable) {
                                    Logger.w(tag, "同步选中状态到服务端失败: ${e.message}")
                                }
                            }
                        } else {
                            Logger.w(tag, "⚠️ 设备绑定失败，但继续配网流程")
                        }
                    } else {
                        Logger.w(tag, "⚠️ 二维码中没有 device_id，跳过绑定步骤")
                    }
                    
                    // 直接进入连接+WiFi页面
                    connectToDeviceByMacAddress(bleMac, qrContent, previousBindSuccess)
                } else {
                    Logger.e(tag, "❌ 无法从二维码中解析BLE MAC地址")
                    showToast(getString(R.string.ble_scan_qr_code_invalid))
                    showSkipBindingDialog()
                }
            } catch (e: Exception) {
                Logger.e(tag, "处理BLE配网二维码结果失败", e)
                showToast(getString(R.string.ble_scan_qr_code_parse_error))
                showSkipBindingDialog()
            }
        }
    }
    
    /**
     * 检查是否是有效的MAC地址格式
     */
    private fun isValidMacAddress(mac: String): Boolean {
        // Requires six two-digit hex groups with a colon or dash after each of the first five.
        // Separators may mix, so AA:BB-CC:DD:EE:FF passes, and surrounding whitespace is trimmed
        // first.
        val pattern = "^([0-9A-Fa-f]{2}[:-]){5}([0-9A-Fa-f]{2})$".toRegex()
        return pattern.matches(mac.trim())
    }
    
    /**
     * 从字符串中解析MAC地址
     */
    private fun parseMacAddressFromString(text: String): String? {
        // Unanchored form of the same pattern, so it finds the first MAC-shaped run anywhere in
        // the text. For example, id=1 mac 0a-1b-2c-3d-4e-5f yields 0A-1B-2C-3D-4E-5F with its
        // dashes kept.
        val macPattern = "([0-9A-Fa-f]{2}[:-]){5}([0-9A-Fa-f]{2})".toRegex()
        val match = macPattern.find(text.trim())
        return match?.value?.takeIf { isValidMacAddress(it) }?.uppercase()
    }
    
    /**
     * 处理二维码内容以便绑定设备
     * 如果是 URL 格式，提取v=参数并解析，而不是发送 URL
     */
    private fun processQRContentForBinding(qrContent: String): String {
        // Only URLs with one fixed prefix get special handling. Their v value is everything after
        // the first ?v=, taken without URL decoding, so any later &key=value pairs stay attached.
        // All other text goes to parseDeviceInfo whole, and any exception returns the raw
        // qrContent.
        return try {
            // 检测是否是URL格式（包含?v=参数）
            val processedContent = if (qrContent.startsWith("https://active.clewm.net/") && qrContent.contains("?v=")) {
                // URL格式：提取v=参数的数据并解析为结构化数据
                val vParameter = qrContent.substringAfter("?v=", "")
                if (vParameter.isNotBlank()) {
                    QRCodeDecoder.parseDeviceInfo(vParameter) ?: qrContent
                } else {
                    qrContent
                }
            } else {
                // 尝试解析二维码内容
                QRCodeDecoder.parseDeviceInfo(qrContent) ?: qrContent
            }
            Logger.d(tag, "二维码内容处理完成")
            processedContent
        } catch (e: Exception) {
            Logger.e(tag, "处理二维码内容失败，使用原始内容", e)
            qrContent
        }
    }
    
    /**
     * 导航到连接+WiFi列表页面
     */
    private fun navigateToConnectingWifi(device: BleDevice, qrContent: String?, previousBindSuccess: Boolean) {
        Logger.i(tag, "准备跳转到连接+WiFi列表页面，设备: ${device.name} (${device.address})")
        
        // The fragment receives the raw QR text and the bind flag. Adding to the back stack makes
        // back pop to an empty container instead of finishing at once.
        val fragment = BleConnectingWifiFragment.newInstance(device, qrContent, previousBindSuccess)
        supportFragmentManager.beginTransaction()
            .replace(R.id.fragmentContainer, fragment)
            .addToBackStack("ble_connecting_wifi")
            .commit()
        
        Logger.i(tag, "✅ 已跳转到BleConnectingWifiFragment")
    }

    /**
     * 检查蓝牙是否已开启
     */
    private fun isBluetoothEnabled(): Boolean {
        // A null adapter counts as off, sending startQRCodeScan to the enable dialog.
        return bluetoothAdapter?.isEnabled == true
    }

    /**
     * 检查蓝牙权限是否已授予
     */
    private fun hasBluetoothPermissions(): Boolean {
        // Every listed permission must be granted; BLE scanning requires fine location below
        // Android 12 and the dedicated scan and connect permissions from Android 12 on.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.BLUETOOTH_SCAN
            ) == PackageManager.PERMISSION_GRANTED &&
            ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.BLUETOOTH_CONNECT
            ) == PackageManager.PERMISSION_GRANTED
        } else {
            ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.ACCESS_FINE_LOCATION
            ) == PackageManager.PERMISSION_GRANTED
        }
    }

    /**
     * 请求蓝牙权限
     */
    private fun requestBluetoothPermissions() {
        val permissions = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            arrayOf(
                Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_CONNECT
            )
        } else {
            arrayOf(
                Manifest.permission.ACCESS_FINE_LOCATION
            )
        }
        requestPermissionsLauncher.launch(permissions)
    }

    /**
     * 请求相机权限
     */
    private fun requestCameraPermission() {
        // requestPermissionsLauncher会处理相机权限
        val permissions = arrayOf(Manifest.permission.CAMERA)
        // Shares the Bluetooth launcher, so with no pending connection a grant reruns
        // startQRCodeScan and a denial shows the skip dialog.
        requestPermissionsLauncher.launch(permissions)
    }

    /**
     * 显示蓝牙启用对话框
     */
    private fun showBluetoothEnableDialog() {
        // The negative button only dismisses, leaving the container empty with no scan and no skip
        // dialog. The positive button asks the system to enable Bluetooth and reports back through
        // enableBluetoothLauncher.
        AlertDialog.Builder(this)
            .setTitle(getString(R.string.ble_binding_guide_title))
            .setMessage(getString(R.string.ble_error_bluetooth_off))
            .setPositiveButton(getString(R.string.common_settings)) { _, _ ->
                val enableBtIntent = Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE)
                enableBluetoothLauncher.launch(enableBtIntent)
            }
            .setNegativeButton(getString(R.string.common_cancel), null)
            .show()
    }

    /**
     * 处理返回键指令
     * - Android 11 及以上交给默认处理
     * - 否则栈为空时显示跳过配网对话框，栈不为空时正常返回
     */
    @Deprecated("Deprecated in Java")
    @Suppress("DEPRECATION")
    override fun onBackPressed() {
        // Below Android 11, an empty back stack shows the skip dialog without reaching the
        // dispatcher. There, the guide-page and finish rules in backPressedCallback apply only
        // while the back stack is not empty.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            super.onBackPressed()
            return
        }
        
        val fragmentManager = supportFragmentManager
        fragmentManager.findFragmentById(R.id.fragmentContainer)
        
        // 检查返回栈
        if (fragmentManager.backStackEntryCount == 0) {
            // 栈为空，显示跳过配网对话框
            showSkipBindingDialog()
        } else {
            // 栈不为空，正常返回
            super.onBackPressed()
        }
    }

    /**
     * 显示跳过配网确认对话框
     */
    private fun showSkipBindingDialog() {
        AlertDialog.Builder(this)
            .setTitle(getString(R.string.ble_binding_skip_dialog_title))
            .setMessage(getString(R.string.ble_binding_skip_dialog_message))
            .setPositiveButton(getString(R.string.ble_binding_skip)) { _, _ ->
                Logger.d(tag, "用户选择跳过配网，进入主界面")
                // 标记配网未完成并标记跳过状态，然后跳转到主界面
                skipBindingAndGoToMain()
            }
            .setNegativeButton(getString(R.string.ble_binding_continue)) { _, _ ->
                if (supportFragmentManager.findFragmentById(R.id.fragmentContainer) == null) {
                    // Continuing restarts scanning only when the container is empty; with a
                    // fragment showing, the dialog just closes and that page stays.
                    startQRCodeScan()
                }
            }
            .show()
    }
    
    /**
     * 跳过配网并进入主界面
     * 无电书版：仅 finish 回到扫码页；其他：记录跳过状态并进入主界面
     */
    private fun skipBindingAndGoToMain() {
        // In the no-reader flow nothing is recorded, so the ble_config preferences keep their
        // previous values.
        if (fromNoReader) {
            Logger.d(tag, "来自无阅读器流程，跳过配网仅 finish 回到扫码页")
            finish()
        } else {
            // Records the skip as binding_completed=false and binding_skipped=true. apply writes
            // asynchronously, and nothing in this activity reads these keys back.
            getSharedPreferences("ble_config", MODE_PRIVATE)
                .edit()
                .putBoolean("binding_completed", false)
                .putBoolean("binding_skipped", true)
                .apply()
            val intent = Intent(this, com.calnolia.xtplushpaper.MainActivity::class.java)
            // Clearing the task leaves MainActivity as the only activity, so back from it cannot
            // return into this flow.
            intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
            startActivity(intent)
            finish()
        }
    }
}
