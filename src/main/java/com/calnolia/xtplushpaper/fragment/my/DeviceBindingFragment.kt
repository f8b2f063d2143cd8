/*
 * Shows the signed-in user's bound devices in a list, lets the user select, rename or unbind one,
 * and adds devices by scanning a QR code. Each list refresh goes through loadDeviceList, which
 * fetches from AuthManager, mirrors the selection into DeviceManager and rewrites deviceList in
 * place; the nested adapter renders that same list. Adding a device runs three stages in order:
 * permission requests, then a Bluetooth on/off check, then the scan activity. The scan result is
 * routed by the QR brand either to BLE provisioning in BleBindingActivity or to a bind-or-activate
 * flow. The QR helpers share one decoding pattern: unwrap a URL's v parameter, try
 * QRCodeDecoder.parseDeviceInfo, then read fields from JSON.
 */
package com.calnolia.xtplushpaper.fragment.my

import android.Manifest
import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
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
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.calnolia.xtplushpaper.MainActivity
import com.calnolia.xtplushpaper.R
import com.calnolia.xtplushpaper.auth.LoginActivity
import com.calnolia.xtplushpaper.base.BaseFragment
import com.calnolia.xtplushpaper.ble.BleBindingActivity
import com.calnolia.xtplushpaper.data.BoundDevice
import com.calnolia.xtplushpaper.manager.AuthManager
import com.calnolia.xtplushpaper.manager.DeviceManager
import com.calnolia.xtplushpaper.manager.SensitiveWordManager
import com.calnolia.xtplushpaper.scan.CustomScanActivity
import com.calnolia.xtplushpaper.utils.Logger
import com.calnolia.xtplushpaper.utils.PermissionHelper
import com.calnolia.xtplushpaper.utils.QRCodeDecoder
import java.net.URLDecoder
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * 设备绑定管理页面
 */
class DeviceBindingFragment : BaseFragment() {

    /**
     * Backing list for the adapter, which receives this same instance in initViews. Refreshes must
     * clear and refill it rather than assign a new list, because the adapter would otherwise keep
     * rendering the old instance.
     */
    private var deviceList: MutableList<BoundDevice> = mutableListOf()

    private lateinit var btnBack: ImageButton
    private lateinit var btnAddDevice: LinearLayout
    private lateinit var recyclerViewDevices: RecyclerView
    private lateinit var tvEmptyState: TextView
    
    /**
     * authManager and deviceManager are assigned in onViewCreated, so loadDeviceList, the click
     * handlers and the scan flows may only run after that point; lateinit throws
     * UninitializedPropertyAccessException if either is read earlier.
     */
    internal lateinit var authManager: AuthManager
    private lateinit var deviceManager: DeviceManager
    /**
     * Fragment-side copy of the current selection, pushed to the adapter through
     * updateSelectedDevice. The list load, select, activate, bind and unbind paths change it
     * together with DeviceManager, so the two should stay in step whenever a new selection path is
     * added.
     */
    internal var selectedDeviceId: String? = null
    /**
     * Epoch milliseconds of the last load started from onResume. It starts at 0 and onViewCreated
     * does not set it, so on first display both onViewCreated and onResume load the list.
     */
    private var lastLoadTime: Long = 0
    // 防抖动：500ms内不重复加载
    private val LOAD_DEBOUNCE_DURATION = 500L
    
    /**
     * Action to run once the single CAMERA request succeeds. requestCameraPermissionIfNeeded sets
     * it, and it is cleared on grant, on denial, on the cancel button and on dialog cancellation,
     * so no action is left waiting for a later request.
     */
    private var cameraPermissionCallback: (() -> Unit)? = null
    
    // 設備綁定掃描結果回調
    private val deviceBindScanLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        if (result.resultCode == Activity.RESULT_OK) {
            // Only the scan_result extra is read; a RESULT_OK without it is dropped without a
            // message. The launchers are property initializers because AndroidX requires
            // registerForActivityResult to be called before the fragment reaches CREATED.
            val scanResult = result.data?.getStringExtra("scan_result")
            if (scanResult != null) {
                Logger.d(fragmentTag, "设备绑定扫描结果: $scanResult")
                handleDeviceBindScanResult(scanResult)
            }
        } else {
            Logger.d(fragmentTag, "用户取消设备绑定扫描")
        }
    }
    
    // 相機權限請求
    private val cameraPermissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { isGranted: Boolean ->
        if (isGranted) {
            Logger.d(fragmentTag, "相机权限已授予，继续检查蓝牙与启动扫码")
            // The stored action is startDeviceBindScan's call to checkBluetoothAndStartBindScan,
            // so a grant here continues straight into the Bluetooth check without the user tapping
            // again.
            cameraPermissionCallback?.invoke()
            cameraPermissionCallback = null
        } else {
            Logger.w(fragmentTag, "相机权限被拒绝")
            cameraPermissionCallback = null
            // A denial only shows a toast and the flow stops; the next tap on add device starts
            // again from startDeviceBindScan and shows the explanation dialog again.
            showToast(getString(R.string.main_camera_permission_required))
        }
    }
    
    // 添加设备时一次性请求：相机 + 蓝牙
    private val addDevicePermissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { permissions: Map<String, Boolean> ->
        val allGranted = permissions.values.all { it }
        // One denied entry fails the whole batch. For example, camera granted but any Bluetooth
        // permission denied shows the scan-start failure toast, and nothing is re-requested
        // automatically.
        if (!allGranted) {
            Logger.w(fragmentTag, "部分权限被拒绝")
            showToast(getString(R.string.device_bind_scan_start_failed))
            return@registerForActivityResult
        }
        Logger.d(fragmentTag, "添加设备所需权限已全部授予，检查蓝牙是否开启")
        // checkBluetoothAndStartBindScan checks Bluetooth permissions again before the adapter
        // state, so the chain behaves the same whether this request came from startDeviceBindScan
        // or from that method itself.
        checkBluetoothAndStartBindScan()
    }
    
    // 开启蓝牙
    private val enableBluetoothLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        if (isBluetoothEnabled()) {
            // The activity result code is ignored and the adapter state is read again, so
            // Bluetooth turned on by any means before returning also continues to the scan page;
            // still off shows the off toast.
            Logger.d(fragmentTag, "蓝牙已开启，打开扫码页")
            startDeviceBindScanInternal()
        } else {
            showToast(getString(R.string.ble_error_bluetooth_off))
        }
    }
    
    /**
     * Resolved on first access through the application context's BluetoothManager. lazy keeps that
     * first result, so a null obtained while the fragment has no context remains null for this
     * fragment instance.
     */
    private val bluetoothAdapter: BluetoothAdapter? by lazy {
        val app = context?.applicationContext ?: return@lazy null
        val manager = app.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager
        manager?.adapter
    }
    
    /**
     * False both when Bluetooth is off and when there is no adapter at all, so a device without
     * Bluetooth is sent to the turn-on dialog like one with Bluetooth switched off.
     */
    private fun isBluetoothEnabled(): Boolean = bluetoothAdapter?.isEnabled == true
    
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_device_binding, container, false)
    }
    
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        
        val context = safeContext() ?: return
        authManager = AuthManager.getInstance(context)
        deviceManager = DeviceManager.getInstance(context)
        
        // 读取当前选中的设备
        selectedDeviceId = deviceManager.getSelectedDeviceId()
        
        // initViews must run after selectedDeviceId is read, because the adapter is built with the
        // value it holds at that moment; loadDeviceList below may then replace it with the
        // server's choice.
        initViews(view)
        setupClickListeners()
        
        // 加载设备列表
        loadDeviceList()
    }
    
    override fun onResume() {
        super.onResume()
        // 每次页面恢复时重新加载设备列表（添加防抖动）
        val currentTime = System.currentTimeMillis()
        // Debounce example: a load at 10 000 ms and a resume at 10 300 ms gives 300 < 500, so the
        // resume skips; a resume at 10 600 ms gives 600 and loads again, stamping the new time.
        if (currentTime - lastLoadTime >= LOAD_DEBOUNCE_DURATION) {
            lastLoadTime = currentTime
            loadDeviceList()
        } else {
            Logger.d(fragmentTag, "防抖：距离上次加载不到 ${LOAD_DEBOUNCE_DURATION}ms，跳过本次加载")
        }
    }
    
    /**
     * Created in initViews over deviceList. It never notifies itself, so every change to the list
     * or to the selection must be followed by notifyDataSetChanged from the fragment.
     */
    private lateinit var deviceAdapter: DeviceBindingAdapter
    
    private fun initViews(view: View) {
        btnBack = view.findViewById(R.id.btnBack)
        btnAddDevice = view.findViewById(R.id.btnAddDevice)
        recyclerViewDevices = view.findViewById(R.id.recyclerViewDevices)
        tvEmptyState = view.findViewById(R.id.tvEmptyState)
        
        // 设置绑定提示文字
        view.findViewById<TextView>(R.id.tvBindHint)?.text = getStringSafe(R.string.bind_hint_version_upgrade)
        
        // 初始化适配器
        deviceAdapter = DeviceBindingAdapter(
            devices = deviceList,
            selectedDeviceId = selectedDeviceId,
            getDisplayNameForUi = { getDisplayNameForUi(it) },
            onDeviceSelected = { device -> selectDevice(device) },
            onRenameClick = { device -> showRenameDialog(device) },
            onUnbindClick = { device -> showUnbindDialog(device) }
        )
        
        // Vertical linear layout: rows appear in deviceList order, which loadDeviceList arranges
        // as selected device first, then newest first.
        recyclerViewDevices.layoutManager = LinearLayoutManager(requireContext())
        recyclerViewDevices.adapter = deviceAdapter
    }
    
    private fun setupClickListeners() {
        btnBack.setOnClickListener {
            safePopBackStack()
        }
        
        btnAddDevice.setOnClickListener {
            // Logged-out taps stop here with the login prompt, so none of the permission requests
            // or the scanner are started for them.
            if (!authManager.isLoggedIn()) {
                showLoginRequiredDialog()
                return@setOnClickListener
            }
            startDeviceBindScan()
        }
    }
    
    /**
     * Refreshes the list from the server and re-establishes the selection in a fixed order. First
     * the selection is chosen (the server's selected flag, else DeviceManager.autoSelectDevice).
     * Next the devices are sorted by createdAt, newest first, and finally the selected device
     * moves to index 0. Example: A newest, B middle and selected, C oldest gives B, A, C. Rename,
     * bind, activation and unbind call it again to redraw.
     */
    internal fun loadDeviceList() {
        // Stops calls that arrive while the fragment is not attached, since the code below reads
        // views and resources.
        if (!isAdded) return
        
        // 检查是否登录，未登录时直接返回空数据，不调用接口
        if (!authManager.isLoggedIn()) {
            Logger.d(fragmentTag, "未登录，不加载设备列表，显示空状态")
            // 清空数据并显示空状态
            deviceList.clear()
            // Clearing in place keeps the adapter pointed at the same, now empty, list before the
            // change is announced.
            deviceAdapter.notifyDataSetChanged()
            tvEmptyState.visibility = View.VISIBLE
            recyclerViewDevices.visibility = View.GONE
            return
        }
        
        // Runs in the fragment's lifecycleScope, so the request is cancelled when the fragment is
        // destroyed; isAdded is checked again after the suspension before any view is touched.
        lifecycleScope.launch {
            try {
                // Passes forceRefresh = true, whereas the scan and bind flows call getBoundDevices
                // with the default argument.
                val result = authManager.getBoundDevices(forceRefresh = true)
                if (result.isSuccess) {
                    val devices = result.getOrThrow()
                    if (isAdded) {
                        // 优先使用 selected = true 的设备
                        val selectedDeviceFromList = devices.firstOrNull { it.selected == true }
                        if (selectedDeviceFromList != null) {
                            // 找到选中的设备，更新 deviceId
                            selectedDeviceId = selectedDeviceFromList.deviceId
                            deviceManager.setSelectedDevice(selectedDeviceFromList)
                        } else {
                            // 未找到选中的设备，使用自动选择逻辑
                            deviceManager.autoSelectDevice(devices)
                            // Reads back what autoSelectDevice stored; when this is null no state
                            // sync is started and no device is moved to the top.
                            selectedDeviceId = deviceManager.getSelectedDeviceId()
                            // 如果选中了设备，刷新其状态
                            if (selectedDeviceId != null) {
                                // A separate child coroutine, so the list below is drawn without
                                // waiting for syncSelectedState to finish.
                                lifecycleScope.launch {
                                    syncSelectedState()
                                }
                            }
                        }
                        
                        // 按 createdAt 降序排列（最新的在前）
                        val sortedDevices = devices.sortedByDescending { parseCreatedAtTimestamp(it.createdAt) }
                        
                        // 将选中的设备置顶显示
                        val finalList = sortedDevices.toMutableList()
                        // sortedDevices is newest-first here. Missing or unparseable createdAt
                        // values become timestamp 0 and come last, and because the sort is stable
                        // they keep their server order among themselves. If the selected id is not
                        // in this list, the sorted order is kept unchanged.
                        if (selectedDeviceId != null) {
                            val selectedDevice = finalList.find { it.deviceId == selectedDeviceId }
                            if (selectedDevice != null) {
                                // 将选中的设备移到列表顶部
                                finalList.remove(selectedDevice)
                                finalList.add(0, selectedDevice)
                            }
                        }
                        
                        // The shared list is refilled in place, and the adapter's selection is
                        // updated before the notify, so every rebound row compares against the new
                        // selected id.
                        deviceList.clear()
                        deviceList.addAll(finalList)
                        // 更新适配器的选中设备ID
                        deviceAdapter.updateSelectedDevice(selectedDeviceId)
                        deviceAdapter.notifyDataSetChanged()
                        
                        // The empty-state text and the list are shown alternately, never both,
                        // based on the final list size.
                        if (finalList.isEmpty()) {
                            tvEmptyState.visibility = View.VISIBLE
                            recyclerViewDevices.visibility = View.GONE
                        } else {
                            tvEmptyState.visibility = View.GONE
                            recyclerViewDevices.visibility = View.VISIBLE
                        }
                    }
                } else {
                    // A failure whose message contains the not-logged-in text, in any letter case,
                    // is handled like the logged-out branch above: empty state, no toast. Any
                    // other failure keeps the current rows and shows the load-failed toast.
                    val exception = result.exceptionOrNull()
                    // 如果是未登录异常，不显示加载失败提示
                    if (exception?.message == "未登录" || exception?.message?.contains("未登录", true) == true) {
                        Logger.d(fragmentTag, "未登录，不显示加载失败提示")
                        // 清空数据并显示空状态
                        if (isAdded) {
                            deviceList.clear()
                            deviceAdapter.notifyDataSetChanged()
                            tvEmptyState.visibility = View.VISIBLE
                            recyclerViewDevices.visibility = View.GONE
                        }
                    } else {
                        Logger.e(fragmentTag, "加载设备列表失败: ${exception?.message}", exception)
                        if (isAdded) {
                            showToast(getString(R.string.device_bind_load_failed))
                        }
                    }
                }
            } catch (e: Exception) {
                // Thrown exceptions, unlike failed Results, are only logged; the list, the
                // selection and the view visibility are left as they were.
                Logger.e(fragmentTag, "加载设备列表异常: ${e.message}", e)
                // 异常情况不显示提示
            }
        }
    }
    
    /**
     * 开始设备绑定扫描
     * 流程：1. 权限已授予 → 2. 检查蓝牙是否开启 → 开启则打开扫码页，未开启则提示
     */
    private fun startDeviceBindScan() {
        // Chooses one of three routes based on what is missing. With nothing missing it goes
        // straight to the Bluetooth check. When only CAMERA is missing, the explanation dialog
        // comes first. When Bluetooth permissions are missing, with or without CAMERA, everything
        // needed is requested at once with no explanation dialog.
        val context = safeContext() ?: return
        val needed = mutableListOf<String>()
        if (!PermissionHelper.hasCameraPermission(context)) {
            needed.add(Manifest.permission.CAMERA)
        }
        if (!PermissionHelper.hasBluetoothPermissions(context)) {
            needed.addAll(PermissionHelper.getBluetoothPermissions().toList())
        }
        if (needed.isEmpty()) {
            checkBluetoothAndStartBindScan()
        } else if (needed.size == 1 && needed[0] == Manifest.permission.CAMERA) {
            requestCameraPermissionIfNeeded { checkBluetoothAndStartBindScan() }
        } else {
            addDevicePermissionLauncher.launch(needed.toTypedArray())
        }
    }
    
    /**
     * 在蓝牙权限已授予的前提下：若未开启则提示去开启，已开启则直接打开扫码页
     */
    private fun checkBluetoothAndStartBindScan() {
        // Reached after the permission stages or directly from startDeviceBindScan. When Bluetooth
        // permissions are still missing it requests them, and the multi-permission callback calls
        // this method again after a full grant.
        val context = safeContext() ?: return
        if (!PermissionHelper.hasBluetoothPermissions(context)) {
            addDevicePermissionLauncher.launch(PermissionHelper.getBluetoothPermissions())
            return
        }
        if (!isBluetoothEnabled()) {
            // Bluetooth off or no adapter: the settings button fires ACTION_REQUEST_ENABLE and
            // enableBluetoothLauncher continues to the scan page if Bluetooth is on when it
            // returns; cancel ends the flow without a message.
            AlertDialog.Builder(context)
                .setTitle(getString(R.string.ble_binding_guide_title))
                .setMessage(getString(R.string.ble_error_bluetooth_off))
                .setPositiveButton(getString(R.string.common_settings)) { _, _ ->
                    enableBluetoothLauncher.launch(Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE))
                }
                .setNegativeButton(getString(R.string.common_cancel), null)
                .show()
            return
        }
        startDeviceBindScanInternal()
    }
    
    /**
     * 直接启动设备绑定扫描（内部方法，不检查权限）
     */
    private fun startDeviceBindScanInternal() {
        try {
            // Opens the scanner in device_binding mode; its result returns through
            // deviceBindScanLauncher, which hands the scan_result extra to
            // handleDeviceBindScanResult.
            val intent = Intent(requireContext(), CustomScanActivity::class.java).apply {
                putExtra("scan_mode", "device_binding")
                putExtra("extra_return_to_scan", true)
                putExtra("extra_from_no_reader", false)
            }
            deviceBindScanLauncher.launch(intent)
        } catch (e: Exception) {
            // A launch failure, for example an activity that cannot be resolved, is logged and
            // reported with the scan-start failure toast; no retry follows.
            Logger.e(fragmentTag, "启动设备绑定扫描失败: ${e.message}", e)
            showToast(getString(R.string.device_bind_scan_start_failed))
        }
    }
    
    /**
     * 请求相机权限（如果需要）
     */
    private fun requestCameraPermissionIfNeeded(onPermissionGranted: () -> Unit) {
        // Without a context the callback is not stored and no dialog appears, so the add-device
        // flow ends here without a message.
        val context = safeContext() ?: return
        
        // 保存回调，权限授予后执行
        cameraPermissionCallback = onPermissionGranted
        
        // The dialog body joins the detail text and the consequence of refusal with a blank line
        // between them.
        val permissionDetail = getString(R.string.permission_explanation_camera_bind_detail)
        val denialConsequence = getString(R.string.permission_explanation_camera_bind_denied)
        val messageText = "$permissionDetail\n\n$denialConsequence"
        
        // 使用对话框显示权限说明
        AlertDialog.Builder(context)
            .setTitle(getString(R.string.permission_explanation_camera_bind_title))
            .setMessage(messageText)
            .setPositiveButton(getString(R.string.permission_explanation_continue)) { dialog, _ ->
                dialog.dismiss()
                // The system request is only made after the user continues; the stored callback
                // waits until cameraPermissionLauncher reports grant or denial.
                cameraPermissionLauncher.launch(Manifest.permission.CAMERA)
            }
            .setNegativeButton(getString(R.string.common_cancel)) { dialog, _ ->
                cameraPermissionCallback = null
                dialog.dismiss()
            }
            .setCancelable(true)
            .setOnCancelListener {
                // Back press or an outside tap drops the callback, the same as the cancel button.
                cameraPermissionCallback = null
            }
            .show()
    }
    
    /**
     * 显示未登录提示
     */
    private fun showLoginRequiredDialog() {
        if (!isAdded) return
        val context = safeContext() ?: return
        AlertDialog.Builder(context)
            .setTitle(getString(R.string.main_need_login_title))
            .setMessage(getString(R.string.main_need_login_message))
            .setPositiveButton(getString(R.string.common_go_login)) { _, _ ->
                startActivity(Intent(context, LoginActivity::class.java))
            }
            .setNegativeButton(getString(R.string.common_cancel), null)
            .show()
    }
    
    
    /**
     * 打开应用设置页面
     */
    private fun openAppSettings() {
        // Opens this app's system details page in a new task; a failure to start it is only logged
        // and nothing is shown to the user.
        val context = safeContext() ?: return
        try {
            val intent = Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS).apply {
                data = Uri.fromParts("package", context.packageName, null)
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            startActivity(intent)
        } catch (e: Exception) {
            Logger.e(fragmentTag, "跳转应用设置失败", e)
        }
    }
    
    /**
     * 隐藏设备ID的部分内容
     */
    private fun maskDeviceId(deviceId: String): String {
        // Keeps only the ends of the id visible. For example, "abcd" (4 chars) gives "***";
        // "abcdef" (6) gives "ab***ef"; "abcdefghij" (10) gives "abcd***ghij". The length checks
        // come first, so substring is never given a negative start.
        if (deviceId.length <= 4) {
            return "***"
        }
        if (deviceId.length <= 8) {
            return deviceId.substring(0, 2) + "***" + deviceId.substring(deviceId.length - 2)
        }
        return deviceId.substring(0, 4) + "***" + deviceId.substring(deviceId.length - 4)
    }
    
    /**
     * 处理设备绑定扫描结果
     */
    private fun handleDeviceBindScanResult(qrContent: String) {
        // 从二维码中提取 brand，检查是否为 calnolia_ble
        Logger.e(fragmentTag, "🔥🔥🔥 DeviceBindingFragment.handleDeviceBindScanResult 被调用，二维码内容: ${qrContent.take(200)}...")
        // qrContent is the raw scanned text; the brand, MAC and device id helpers each decode it
        // again on their own from this same string.
        Logger.e(fragmentTag, "🔍 开始提取 brand 字段...")
        // The brand decides the route. calnolia_ble, compared case-insensitively, goes to BLE
        // provisioning. Anything else, including a brand that cannot be extracted, goes to the
        // normal binding further down.
        val brand = extractBrandFromQRCode(qrContent)
        Logger.e(fragmentTag, "🔍 提取到的 brand: $brand")
        
        // brand 为 calnolia_ble 时：
        // 1. 先绑定设备到用户
        // 2. 然后跳转到 BLE 配网流程
        if (brand != null && brand.equals("calnolia_ble", ignoreCase = true)) {
            // BLE route: bind first, then open BleBindingActivity while a context remains, even
            // when binding fails or throws. Only the MAC and previousBindSuccess passed along
            // change between these cases.
            Logger.i(fragmentTag, "✅ 识别为 calnolia_ble 码，brand=$brand，先绑定，然后跳转到BLE配网流程")
            
            lifecycleScope.launch {
                try {
                    // 1. 提取 ble_mac（用于后续跳转）
                    val extractedBleMac = extractBleMacFromQRCode(qrContent)
                    // The MAC is taken from the scanned text before binding, so it does not depend
                    // on anything the bind call returns.
                    Logger.i(fragmentTag, "从二维码中提取的 ble_mac: $extractedBleMac")
                    
                    // 2. 先绑定设备到用户
                    val deviceBound = performCalnoliaBleBinding(qrContent)
                    
                    // Binding failure does not stop provisioning; its outcome only decides
                    // previousBindSuccess.
                    if (deviceBound) {
                        Logger.i(fragmentTag, "✅ calnolia_ble 码绑定成功，跳转到BLE配网流程")
                    } else {
                        Logger.w(fragmentTag, "⚠️ calnolia_ble 码绑定失败，但仍继续配网流程")
                    }
                    
                    // 3. 检查是否有BLE MAC地址，并跳转到配网流程
                    val context = safeContext()
                    // If the fragment lost its context while binding, nothing is opened and the
                    // route ends without a message.
                    if (context != null) {
                        if (extractedBleMac != null) {
                            // 如果有ble_mac，直接跳转
                            Logger.i(fragmentTag, "✅ 已有BLE MAC地址，跳过扫码直接连接: $extractedBleMac")
                            BleBindingActivity.start(
                                context = context,
                                clearTask = false,
                                bleMac = extractedBleMac,
                                qrContent = qrContent,
                                previousBindSuccess = deviceBound
                            )
                        } else {
                            // 如果没有ble_mac，传递完整的二维码字符串给BleBindingActivity
                            Logger.w(fragmentTag, "⚠️ 未找到BLE MAC地址，传递二维码内容给BleBindingActivity，从二维码中提取而不是再次扫码")
                            BleBindingActivity.start(
                                context = context,
                                clearTask = false,
                                bleMac = null,  // 不传递MAC地址
                                qrContent = qrContent,  // 传递二维码内容
                                previousBindSuccess = deviceBound
                            )
                        }
                    }
                } catch (e: Exception) {
                    Logger.e(fragmentTag, "处理 calnolia_ble 码绑定异常，但仍继续配网流程", e)
                    // 即使绑定失败，也继续跳转到配网流程，传递原始二维码内容
                    val context = safeContext()
                    if (context != null) {
                        // On an exception the scan content is still handed over, but without a MAC
                        // and with previousBindSuccess false.
                        BleBindingActivity.start(
                            context = context,
                            clearTask = false,
                            bleMac = null,
                            qrContent = qrContent,  // 传递二维码内容，让BleBindingActivity从二维码中提取ble_mac
                            previousBindSuccess = false
                        )
                    }
                }
            }
            // Returning here keeps the BLE route from also running the normal binding below.
            return
        }
        
        // 非 calnolia_ble 时：获取已绑定列表 → 已绑定则直接激活 → 否则调用绑定接口
        Logger.i(fragmentTag, "✅ 识别到 calnolia 码，执行普通绑定流程")
        // Normal route: the device is looked up among the user's bindings first. An already bound
        // device is only made current through DeviceManager and selectedDeviceId, with no bind
        // request and no updateDeviceBinding call.
        lifecycleScope.launch {
            try {
                Logger.e(fragmentTag, "开始获取已绑定设备列表...")
                val bindingsResult = authManager.getBoundDevices()
                if (bindingsResult.isSuccess) {
                    val boundDevices = bindingsResult.getOrThrow()
                    Logger.e(fragmentTag, "✅ 获取到已绑定设备列表，共 ${boundDevices.size} 个设备")
                    boundDevices.forEachIndexed { index, device ->
                        Logger.e(fragmentTag, "  设备${index + 1}: ${device.deviceId} (${device.deviceType})")
                    }
                    
                    val deviceId = extractDeviceIdFromQRCode(qrContent)
                    Logger.e(fragmentTag, "提取的 deviceId: $deviceId")
                    // Matching uses exact deviceId equality. When no id can be extracted, the
                    // device counts as not bound and the bind API decides.
                    val boundDevice = if (deviceId != null) {
                        Logger.e(fragmentTag, "通过 deviceId 匹配已绑定设备: $deviceId")
                        val matched = boundDevices.find { it.deviceId == deviceId }
                        if (matched != null) {
                            Logger.e(fragmentTag, "✅ 匹配成功: ${matched.deviceId}")
                        } else {
                            Logger.e(fragmentTag, "❌ 匹配失败: deviceId=$deviceId 不在已绑定列表中")
                        }
                        matched
                    } else {
                        Logger.e(fragmentTag, "❌ 无法提取 deviceId，将调用绑定接口")
                        null
                    }
                    
                    if (boundDevice != null) {
                        Logger.e(fragmentTag, "✅✅✅ 设备已绑定，跳过绑定流程，直接设置为激活设备")
                        Logger.e(fragmentTag, "匹配到的设备: ${boundDevice.deviceId} (${boundDevice.deviceType})")
                        deviceManager.setSelectedDevice(boundDevice)
                        selectedDeviceId = boundDevice.deviceId
                        Logger.e(fragmentTag, "✅ 扫描到已绑定设备，已设置为当前激活设备: ${boundDevice.deviceId} (${boundDevice.deviceType})")
                        if (isAdded) {
                            val deviceName = getDisplayNameForUi(boundDevice)
                            Logger.e(fragmentTag, "显示 scan_device_activated: $deviceName")
                            showToast(getString(R.string.scan_device_activated, deviceName))
                            // loadDeviceList starts its own coroutine, then safePopBackStack
                            // leaves this page; the refreshed list is applied only if the fragment
                            // is still added when the fetch returns.
                            loadDeviceList()
                            Logger.i(fragmentTag, "✅ 设备已激活，返回主界面")
                            safePopBackStack()
                        }
                    } else {
                        Logger.e(fragmentTag, "❌ 设备未绑定（deviceId=$deviceId，未在已绑定列表中找到），开始绑定流程")
                        // existingDevices is passed so performDeviceBinding can tell an old
                        // binding from a new one after bindDevice returns.
                        performDeviceBinding(qrContent, boundDevices)
                    }
                } else {
                    val exception = bindingsResult.exceptionOrNull()
                    if (exception != null) {
                        // Even when the list cannot be fetched, the bind is attempted, with an
                        // empty list. That makes performDeviceBinding treat any successful result
                        // as a new binding.
                        Logger.e(fragmentTag, "❌ 获取绑定设备列表失败，尝试绑定: ${exception.message}")
                        performDeviceBinding(qrContent, emptyList())
                    }
                }
            } catch (e: Exception) {
                // Exceptions thrown anywhere in this route, including inside performDeviceBinding,
                // which has no catch of its own, end here with the bind-failed toast.
                Logger.e(fragmentTag, "处理设备绑定异常: ${e.message}", e)
                if (isAdded) {
                    showToast(getString(R.string.device_bind_failed, e.message ?: ""))
                }
            }
        }
    }
    
    /**
     * 处理 calnolia_ble 码的绑定流程
     * @param qrContent 二维码内容（可以是URL格式或直接JSON格式）
     * @return 绑定是否成功
     */
    private suspend fun performCalnoliaBleBinding(qrContent: String): Boolean {
        // Binds the processed payload rather than the raw scan: processQRContentForBinding unwraps
        // a URL's v parameter and decrypts when it can. Returns false on a failed Result or any
        // thrown exception, and the caller continues to provisioning either way.
        try {
            Logger.i(fragmentTag, "开始执行 calnolia_ble 码绑定（第一次绑定）")
            // 处理二维码内容：如果包含?v=参数，提取v=后的内容并解密
            val processedContent = processQRContentForBinding(qrContent)
            if (isAdded) {
                // Shown before bindDevice suspends, so the user sees progress during the network
                // call.
                showToast(getString(R.string.device_bind_processing))
            }
            val bindResult = authManager.bindDevice(processedContent)
            if (bindResult.isSuccess) {
                val device = bindResult.getOrThrow()
                Logger.i(fragmentTag, "✅ calnolia_ble 码绑定成功: ${device.deviceId}")
                deviceManager.setSelectedDevice(device)
                selectedDeviceId = device.deviceId
                // setSelectedDevice runs before this launch, so performBleBindingRefresh starts
                // with the new device already selected; it runs in its own coroutine, so true is
                // returned without waiting for it.
                lifecycleScope.launch {
                    performBleBindingRefresh(device)
                }
                if (isAdded) {
                    showToast(getString(R.string.device_bind_success, getDisplayNameForUi(device)))
                }
                return true
            } else {
                val exception = bindResult.exceptionOrNull()
                if (exception != null) {
                    Logger.w(fragmentTag, "⚠️ calnolia_ble 码绑定失败: ${exception.message}，但仍继续配网流程")
                    if (isAdded) {
                        // Error text: an exact REGION_NOT_SUPPORTED message gets its own string; a
                        // message containing validation_error, in any case, gets the invalid-code
                        // string; everything else goes through getSafeErrorMessage.
                        // performDeviceBinding uses the same mapping.
                        val errorMessage = when {
                            exception.message == "REGION_NOT_SUPPORTED" -> {
                                getString(R.string.device_bind_region_not_supported)
                            }
                            exception.message?.contains("validation_error", ignoreCase = true) == true -> {
                                getString(R.string.device_bind_qr_code_invalid)
                            }
                            else -> {
                                getSafeErrorMessage(exception)
                            }
                        }
                        showToast(getString(R.string.device_bind_failed, errorMessage))
                    }
                }
                return false
            }
        } catch (e: Exception) {
            Logger.e(fragmentTag, "执行 xtein_ble 码绑定异常", e)
            return false
        }
    }
    
    /**
     * 从URL中提取v=参数的值（如果URL包含?v=）
     * 优先使用Uri解析，未取到值或解析失败时使用正则提取
     */
    private fun extractVParameterFromUrl(url: String): String? {
        try {
            val uri = Uri.parse(url)
            val vValue = uri.getQueryParameter("v")
            if (!vValue.isNullOrBlank()) {
                Logger.d(fragmentTag, "从URL中提取v=参数（Uri方式）: ${vValue.take(50)}...")
                return vValue
            }
        } catch (e: Exception) {
            Logger.d(fragmentTag, "Uri解析失败，尝试正则提取: ${e.message}")
        }
        // 尝试正则提取（作为备选方案）
        return try {
            val vMatch = Regex("[?&]v=([^&?#]*)").find(url)
            val vValue = vMatch?.groupValues?.get(1) ?: ""
            if (vValue.isNotBlank()) {
                val decodedValue = URLDecoder.decode(vValue, "UTF-8")
                Logger.d(fragmentTag, "从URL中提取v=参数（正则方式）: ${decodedValue.take(50)}...")
                decodedValue
            } else {
                null
            }
        } catch (e: Exception) {
            Logger.w(fragmentTag, "正则提取v=参数失败: ${e.message}")
            null
        }
    }
    
    /**
     * 检查URL是否包含?v=参数
     */
    private fun isUrlWithVParameter(content: String): Boolean {
        return (content.startsWith("http://", ignoreCase = true) || 
                content.startsWith("https://", ignoreCase = true)) &&
               content.contains("?v=")
    }
    
    /**
     * 处理二维码内容：
     * 1. 如果包含?v=参数，先提取v=后的内容
     * 2. 解密二维码内容，解密失败时使用原始内容
     */
    private fun processQRContentForBinding(qrContent: String): String {
        // Returns the first readable form: the decrypted v value for URL codes, the decrypted raw
        // text otherwise, and the raw qrContent as the fallback. In the URL branch a null decrypt
        // falls back to the whole qrContent, not to the v value, and any thrown exception also
        // yields qrContent.
        return try {
            val decryptedContent = when {
                // 如果包含?v=参数，先提取v=后的内容
                isUrlWithVParameter(qrContent) -> {
                    Logger.d(fragmentTag, "识别到URL格式二维码（包含?v=），提取v=后的内容")
                    Logger.d(fragmentTag, "🔍 原始URL: $qrContent")
                    val vContent = extractVParameterFromUrl(qrContent)
                    Logger.d(fragmentTag, "🔍 提取的v=参数值: $vContent")
                    if (!vContent.isNullOrBlank()) {
                        // 解密提取的内容
                        QRCodeDecoder.parseDeviceInfo(vContent)?.also { decrypted ->
                            Logger.d(fragmentTag, "🔍 URL格式二维码解密成功，完整JSON内容:")
                            Logger.d(fragmentTag, "\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550")
                            Logger.d(fragmentTag, decrypted)
                            Logger.d(fragmentTag, "\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550")
                        } ?: qrContent
                    } else {
                        Logger.w(fragmentTag, "URL格式二维码中v=后内容为空")
                        qrContent
                    }
                }
                // 非URL格式，尝试解密原始内容
                else -> {
                    QRCodeDecoder.parseDeviceInfo(qrContent)?.also { decrypted ->
                        Logger.d(fragmentTag, "🔍 非URL格式二维码解密成功，完整JSON内容:")
                        Logger.d(fragmentTag, "\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550")
                        Logger.d(fragmentTag, decrypted)
                        Logger.d(fragmentTag, "\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550")
                    } ?: qrContent
                }
            }
            // 保持二维码中的原始 brand 字段
            Logger.d(fragmentTag, "二维码内容处理完成，直接使用原始 brand 字段")
            decryptedContent
        } catch (e: Exception) {
            Logger.e(fragmentTag, "处理二维码内容失败，使用原始内容", e)
            qrContent
        }
    }
    
    /**
     * 从二维码中解密并提取 brand 字段
     * 处理流程：
     * 情况1：如果二维码直接就是 JSON → 直接提取 brand 字段
     * 情况2：如果二维码是 URL 格式（包含 ?v=）→ 解密 URL 参数 → 提取 brand 字段
     * 情况3：如果二维码是不带 ?v= 的直接字符串格式 → 用固定密钥解码 → 提取 brand 字段
     * @param qrContent 二维码内容
     * @return brand 字段值，如果提取失败则返回 null
     */
    private fun extractBrandFromQRCode(qrContent: String): String? {
        // Tries three times. Step 1 picks actualContent: for URL codes the decrypted v value, or
        // the undecrypted v value if decryption gives null, or the whole URL if v is blank; for
        // other codes the decrypted or raw text. Step 2 reads brand from actualContent as JSON.
        // Step 3 decodes actualContent once more and reads brand from that. A missing or blank
        // brand at every step returns null, which sends the scan down the normal route.
        try {
            Logger.e(fragmentTag, "🔍 extractBrandFromQRCode 开始提取 brand，二维码内容: ${qrContent.take(100)}...")
            
            // 步骤1：判断二维码格式并提取解码后的内容
            val actualContent = when {
            // 情况2：URL 格式（包含 ?v=）→ 先提取 v= 后的编码内容，然后解密
            isUrlWithVParameter(qrContent) -> {
                Logger.e(fragmentTag, "🔍 识别到URL格式二维码（包含?v=），提取v=后的内容")
                Logger.e(fragmentTag, "🔍 原始URL: $qrContent")
                val vContent = extractVParameterFromUrl(qrContent)
                Logger.e(fragmentTag, "🔍 提取的v=参数值: $vContent")
                if (!vContent.isNullOrBlank()) {
                    // 解密 v= 后的编码内容
                    val decryptedContent = QRCodeDecoder.parseDeviceInfo(vContent)
                    if (decryptedContent != null) {
                        Logger.e(fragmentTag, "🔍 URL格式二维码解密成功，完整JSON内容:")
                        Logger.e(fragmentTag, "\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550")
                        Logger.e(fragmentTag, decryptedContent)
                        Logger.e(fragmentTag, "\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550")
                        decryptedContent
                    } else {
                        Logger.w(fragmentTag, "🔍 URL格式二维码解密失败，尝试直接解析: $vContent")
                        vContent
                    }
                } else {
                    Logger.w(fragmentTag, "🔍 URL格式二维码中v=后内容为空")
                    qrContent // 如果 v= 后为空，使用原始内容
                }
            }
            // 情况3：不带 ?v= 的直接字符串格式 → 尝试用固定密钥解码
            else -> {
                Logger.e(fragmentTag, "🔍 不是URL格式，直接使用原始内容")
                val decryptedContent = QRCodeDecoder.parseDeviceInfo(qrContent)
                if (decryptedContent != null) {
                    Logger.e(fragmentTag, "🔍 非URL格式二维码解密成功，完整JSON内容:")
                    Logger.e(fragmentTag, "\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550")
                    Logger.e(fragmentTag, decryptedContent)
                    Logger.e(fragmentTag, "\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550")
                    decryptedContent
                } else {
                    qrContent
                }
            }
        }
        
        Logger.e(fragmentTag, "🔍 actualContent: ${actualContent.take(200)}...")
        
        // 步骤2：檢查內容是否是有效的 JSON
        try {
            val json = JSONObject(actualContent)
            // optString with a null fallback returns null for a missing key, so this check treats
            // a missing brand and a blank brand alike.
            val brand = json.optString("brand", null)
            if (!brand.isNullOrBlank()) {
                Logger.e(fragmentTag, "✅✅✅ 从直接JSON中提取 brand: $brand")
                return brand
            } else {
                Logger.w(fragmentTag, "❌ JSON中没有brand字段或brand为空，actualContent: ${actualContent.take(200)}...")
            }
        } catch (e: Exception) {
            Logger.w(fragmentTag, "❌ actualContent不是JSON格式，尝试解密: ${e.message}, actualContent: ${actualContent.take(100)}...")
        }
        
        // 步骤3：如果 actualContent 是密文，尝试用固定密钥解码
        Logger.e(fragmentTag, "🔍 步骤2：尝试通过 parseDeviceInfo 解密 actualContent...")
        // A second parseDeviceInfo pass over actualContent, so text that is still encoded after
        // step 1 gets one more decoding attempt before giving up.
        val decryptedContent = QRCodeDecoder.parseDeviceInfo(actualContent)
        Logger.e(fragmentTag, "🔍 parseDeviceInfo 返回: ${decryptedContent?.take(200)}...")
        if (decryptedContent != null) {
            // 如果解密后的内容与原始内容不同，说明解密了
            if (decryptedContent != actualContent) {
                // 解密成功，尝试解析 JSON 提取 brand
                try {
                    val json = JSONObject(decryptedContent)
                    val brand = json.optString("brand", null)
                    if (!brand.isNullOrBlank()) {
                        Logger.e(fragmentTag, "✅✅✅ 从解密后的JSON中提取 brand: $brand")
                        return brand
                    }
                } catch (e: Exception) {
                    Logger.w(fragmentTag, "❌ 解密后的内容不是JSON: ${e.message}")
                }
            } else {
                // 如果解密后仍然是同一个字符串，也尝试再次解析为 JSON
                Logger.e(fragmentTag, "🔍 parseDeviceInfo返回的内容与actualContent相同，再次尝试解析JSON...")
                try {
                    val json = JSONObject(decryptedContent)
                    val brand = json.optString("brand", null)
                    if (!brand.isNullOrBlank()) {
                        Logger.e(fragmentTag, "✅✅✅ 从parseDeviceInfo返回的JSON中提取 brand: $brand")
                        return brand
                    } else {
                        Logger.w(fragmentTag, "❌ parseDeviceInfo返回的JSON中没有brand字段")
                    }
                } catch (e: Exception) {
                    Logger.w(fragmentTag, "❌ parseDeviceInfo返回的内容不是JSON: ${e.message}")
                }
            }
        }
        
            Logger.w(fragmentTag, "❌ 无法从二维码中提取 brand，二维码内容: ${qrContent.take(200)}...")
        } catch (e: Exception) {
            Logger.e(fragmentTag, "提取 brand 异常: ${e.message}", e)
        }
        // Any exception in the steps above, including one from parseDeviceInfo, lands in the catch
        // and ends here with null.
        return null
    }
    
    /**
     * 从二维码内容中提取 ble_mac 字段
     * 处理流程：
     * 1. 先检查是否是URL格式（包含?v=），提取v=后的内容
     * 2. 解密二维码内容（如果需要）
     * 3. 解析JSON，提取ble_mac字段
     * @param qrContent 二维码内容
     * @return ble_mac 字段值（BLE MAC地址），如果提取失败则返回 null
     */
    private fun extractBleMacFromQRCode(qrContent: String): String? {
        // Decodes the way extractBrandFromQRCode's step 1 does, then returns the first non-blank
        // of ble_mac, mac, mac_address and address. Example: {"mac":"ab:cd","address":"x"} has no
        // ble_mac, so mac wins and "AB:CD" is returned. Content that is not JSON, or has no
        // matching key, gives null.
        return try {
            Logger.d(fragmentTag, "开始提取 ble_mac，二维码内容: ${qrContent.take(100)}...")
            
            // 步骤1：处理URL格式，提取v=后的内容
            val contentToDecrypt = when {
                isUrlWithVParameter(qrContent) -> {
                    Logger.d(fragmentTag, "识别到URL格式二维码（包含?v=），提取v=后的内容")
                    val vContent = extractVParameterFromUrl(qrContent)
                    if (!vContent.isNullOrBlank()) {
                        // 解密提取的内容
                        val decrypted = QRCodeDecoder.parseDeviceInfo(vContent)
                        if (decrypted != null) {
                            Logger.d(fragmentTag, "URL格式二维码解密成功，得到JSON: ${decrypted.take(200)}...")
                            decrypted
                        } else {
                            // 如果解密失败，直接使用提取的内容
                            vContent
                        }
                    } else {
                        Logger.w(fragmentTag, "URL格式二维码中v=后内容为空")
                        qrContent
                    }
                }
                else -> {
                    // 非URL格式，直接尝试解密
                    val decrypted = QRCodeDecoder.parseDeviceInfo(qrContent)
                    if (decrypted != null) {
                        decrypted
                    } else {
                        qrContent
                    }
                }
            }
            
            // 步骤2：尝试解析JSON，提取ble_mac字段
            try {
                // Only one JSON attempt is made here, unlike extractBrandFromQRCode, which tries a
                // further decoding pass when this parse fails.
                val json = JSONObject(contentToDecrypt)
                
                // 从JSON中依次提取 ble_mac、mac、mac_address、address 字段
                val bleMac = json.optString("ble_mac", "").takeIf { it.isNotBlank() }
                    ?: json.optString("mac", "").takeIf { it.isNotBlank() }
                    ?: json.optString("mac_address", "").takeIf { it.isNotBlank() }
                    ?: json.optString("address", "").takeIf { it.isNotBlank() }
                
                if (!bleMac.isNullOrBlank()) {
                    Logger.d(fragmentTag, "✅ 从JSON中提取 ble_mac: $bleMac")
                    // Uppercased so the MAC handed to BleBindingActivity has one letter case
                    // whatever the QR code used.
                    return bleMac.uppercase() // 统一转换为大写
                }
            } catch (e: Exception) {
                Logger.d(fragmentTag, "actualContent不是JSON格式: ${e.message}")
            }
            
            Logger.w(fragmentTag, "无法从二维码中提取 ble_mac")
            null
        } catch (e: Exception) {
            Logger.e(fragmentTag, "提取 ble_mac 异常: ${e.message}", e)
            null
        }
    }
    
    /**
     * 执行设备绑定流程（包括获取列表和绑定）
     */
    private suspend fun performDeviceBinding(qrContent: String, existingDevices: List<BoundDevice>) {
        // Binds with the raw qrContent, unlike performCalnoliaBleBinding, which sends processed
        // content. On success it marks the device selected on the server, clears AuthManager's
        // bound-device cache and refetches the list. It then shows the activated or bind-success
        // toast and leaves the page. Failures show a mapped error toast and the page stays open.
        Logger.e(fragmentTag, "========== 执行设备绑定流程 ==========")
        Logger.e(fragmentTag, "传入的已绑定设备列表: ${existingDevices.size} 个设备")
        
        // 显示处理中提示
        if (isAdded) {
            showToast(getString(R.string.device_bind_processing))
        }
        
        // 调用绑定接口（传递原始二维码内容）
        val bindResult = authManager.bindDevice(qrContent)
        if (bindResult.isSuccess) {
            val device = bindResult.getOrThrow()
            Logger.e(fragmentTag, "✅ 绑定接口返回设备: ${device.deviceId} (${device.deviceType})")
            // 绑定完成后同步选中状态到服务端，再清除缓存
            val syncResult = runCatching {
                val updateResult = authManager.updateDeviceBinding(
                    deviceId = device.deviceId,
                    nickname = null,
                    selected = true
                )
                authManager.clearBoundDevicesCache()
                updateResult.getOrThrow()
            }
            // A thrown exception from either call, or a failed Result returned by
            // updateDeviceBinding, is only logged and the flow continues.
            syncResult.exceptionOrNull()?.let { e ->
                Logger.w(fragmentTag, "同步选中状态到服务端失败: ${e.message}")
            }
            
            // 重新获取已绑定设备列表，检查返回的设备是否在列表中：已绑定则显示"激活xx"，否则显示绑定成功
            Logger.e(fragmentTag, "重新获取已绑定设备列表，检查返回的设备是否已存在...")
            // This refetch only decides the path: its list is logged by size, while the toast
            // choice compares against existingDevices. Example: existingDevices [A, B] and bind
            // returns B gives the activated toast; bind returns C gives the success toast. If the
            // refetch fails, the success path is taken.
            val updatedListResult = authManager.getBoundDevices()
            if (updatedListResult.isSuccess) {
                val updatedDevices = updatedListResult.getOrThrow()
                Logger.e(fragmentTag, "当前已绑定设备列表: ${updatedDevices.size} 个设备")
                
                // 检查返回的设备是否在绑定前的列表中
                val isDeviceAlreadyBound = existingDevices.any { it.deviceId == device.deviceId }
                
                Logger.e(fragmentTag, "🔥 设备 ${device.deviceId} 是否已在已绑定列表中: $isDeviceAlreadyBound")
                
                // Both branches update DeviceManager and selectedDeviceId in the same way and then
                // leave the page; they differ only in which toast is shown.
                if (isDeviceAlreadyBound) {
                    // 设备已在列表中，只显示"激活xx"通知
                    Logger.e(fragmentTag, "✅✅✅ 设备之前已绑定，只显示激活消息，不显示绑定成功消息")
                    // 设置为激活设备
                    deviceManager.setSelectedDevice(device)
                    selectedDeviceId = device.deviceId
                    if (isAdded) {
                        val deviceName = getDisplayNameForUi(device)
                        Logger.e(fragmentTag, "显示 scan_device_activated: $deviceName")
                        showToast(getString(R.string.scan_device_activated, deviceName))
                        loadDeviceList()
                        // 设备已激活，返回主界面
                        Logger.i(fragmentTag, "✅ 设备已激活，返回主界面")
                        safePopBackStack()
                    }
                } else {
                    // 设备是新绑定的，显示绑定成功通知
                    Logger.e(fragmentTag, "设备绑定成功（新绑定）: ${device.deviceId}")
                    deviceManager.setSelectedDevice(device)
                    selectedDeviceId = device.deviceId
                    if (isAdded) {
                        showToast(getString(R.string.device_bind_success, getDisplayNameForUi(device)))
                        loadDeviceList()
                        // 绑定成功后，返回主界面
                        Logger.i(fragmentTag, "✅ 绑定成功，返回主界面")
                        safePopBackStack()
                    }
                }
            } else {
                // 获取列表失败，默认显示绑定成功通知
                Logger.e(fragmentTag, "❌ 获取已绑定设备列表失败，默认显示绑定成功消息: ${updatedListResult.exceptionOrNull()?.message}")
                // Same state change and exit as a new binding, since bindDevice has already
                // succeeded even though the list check could not run.
                deviceManager.setSelectedDevice(device)
                selectedDeviceId = device.deviceId
                if (isAdded) {
                    showToast(getString(R.string.device_bind_success, getDisplayNameForUi(device)))
                    loadDeviceList()
                    // 绑定成功后，返回主界面
                    Logger.i(fragmentTag, "✅ 绑定成功，返回主界面")
                    safePopBackStack()
                }
            }
        } else {
            val exception = bindResult.exceptionOrNull()
            if (exception != null) {
                Logger.e(fragmentTag, "设备绑定失败: ${exception.message}", exception)
                if (isAdded) {
                    // 检查是否是区域不支持错误
                    val userFriendlyMessage = when {
                        exception.message == "REGION_NOT_SUPPORTED" -> {
                            getString(R.string.device_bind_region_not_supported)
                        }
                        exception.message?.contains("validation_error", ignoreCase = true) == true -> {
                            // 如果是二维码内容验证错误，显示友好提示
                            getString(R.string.device_bind_qr_code_invalid)
                        }
                        else -> {
                            // 其他错误使用安全的错误信息
                            getSafeErrorMessage(exception)
                        }
                    }
                    showToast(getString(R.string.device_bind_failed, userFriendlyMessage))
                }
            }
        }
        Logger.e(fragmentTag, "==========================================")
    }
    
    /**
     * 从二维码中提取 deviceId（用于判断设备是否已绑定）
     * 处理流程：
     * 情况1：如果二维码直接就是包含 device_id 的 JSON → 直接提取 device_id
     * 情况2：如果二维码是 URL 格式（包含 ?v=）→ 解密 URL 参数 → 提取 device_id
     * 情况3：如果二维码是不带 ?v= 的直接字符串格式 → 用固定密钥解码 → 提取 device_id
     */
    private fun extractDeviceIdFromQRCode(qrContent: String): String? {
        // Tries three sources in order. First, device_id from parseDeviceInfo of the v-unwrapped
        // content. Second, device_id from the raw qrContent read as JSON. Third, the raw text
        // itself if it looks like an id. For URL codes the text can pass through parseDeviceInfo
        // twice, once while unwrapping v and again below.
        return try {
            // 先处理二维码内容：如果包含?v=参数，先提取v=后的内容
            val contentToDecrypt = when {
                isUrlWithVParameter(qrContent) -> {
                    Logger.d(fragmentTag, "识别到URL格式二维码（包含?v=），提取v=后的内容")
                    val vContent = extractVParameterFromUrl(qrContent)
                    if (!vContent.isNullOrBlank()) {
                        // 解密提取的内容
                        QRCodeDecoder.parseDeviceInfo(vContent) ?: vContent
                    } else {
                        qrContent
                    }
                }
                else -> qrContent
            }
            
            // 情况2和3：尝试使用固定密钥解码二维码
            val decryptedContent = QRCodeDecoder.parseDeviceInfo(contentToDecrypt)
            if (decryptedContent != null) {
                // 解析 JSON 获取 device_id
                val json = JSONObject(decryptedContent)
                // optString with a null fallback gives null for a missing device_id, so missing
                // and blank ids both fall through to the next source.
                val deviceId = json.optString("device_id", null)
                if (!deviceId.isNullOrBlank()) {
                    Logger.d(fragmentTag, "从JSON中提取 deviceId: $deviceId")
                    return deviceId
                }
            }
            
            // 情况1：直接JSON格式，尝试直接解析
            try {
                val json = JSONObject(qrContent)
                val deviceId = json.optString("device_id", null)
                if (!deviceId.isNullOrBlank()) {
                    Logger.d(fragmentTag, "从直接JSON中提取 deviceId: $deviceId")
                    return deviceId
                }
            } catch (e: Exception) {
                // 不是JSON，继续尝试其他方式
            }
            
            // 如果内容看起来像设备ID，直接返回
            if (qrContent.length in 10..50 && qrContent.matches(Regex("^[a-zA-Z0-9_-]+$"))) {
                Logger.d(fragmentTag, "将二维码内容作为 deviceId: $qrContent")
                return qrContent
            }
            
            Logger.w(fragmentTag, "无法从二维码中提取 deviceId: $qrContent")
            null
        } catch (e: Exception) {
            Logger.e(fragmentTag, "提取 deviceId 异常: ${e.message}", e)
            null
        }
    }
    
    /**
     * 显示解绑确认对话框
     */
    private fun showUnbindDialog(device: BoundDevice) {
        if (!isAdded) return
        val context = safeContext() ?: return
        
        // The confirmation names the device by its UI display name, and only the positive button
        // starts unbindDevice.
        val deviceName = getDisplayNameForUi(device)
        AlertDialog.Builder(context)
            .setTitle(getString(R.string.device_bind_unbind_title))
            .setMessage(getString(R.string.device_bind_unbind_message, deviceName))
            .setPositiveButton(getString(R.string.common_ok)) { _, _ ->
                unbindDevice(device)
            }
            .setNegativeButton(getString(R.string.common_cancel), null)
            .show()
    }
    
    /**
     * 获取设备的用户友好显示名称（仅用于 UI 显示列表/弹窗标题等）
     * 上传服务端、日志时仍应使用原始 brand，不要调用此方法
     * @param device 设备对象
     * @return 用户友好的设备名称
     */
    private fun getDisplayNameForUi(device: BoundDevice): String {
        // 优先使用用户自定义的 nickname
        val nickname = device.nickname
        // Example: the nickname "  Desk  " shows as "Desk"; a null, empty or whitespace-only
        // nickname falls through to the brand-and-model name. The adapter gets its row titles
        // through this method via its getDisplayNameForUi lambda.
        if (!nickname.isNullOrBlank()) {
            return nickname.trim()
        }
        // 使用默认的设备显示名称（包含 brand 和 displayName）
        return getDeviceDisplayName(device)
    }
    
    /**
     * 获取设备的显示名称
     * @param device 设备对象
     * @return 设备显示名称，例如 "CALNOLIA X4" 或 "CALNOLIA"
     */
    private fun getDeviceDisplayName(device: BoundDevice): String {
        // Example: brand "CALNOLIA" with displayName and deviceType both "X4" gives "CALNOLIA X4",
        // with the brand localised under Chinese. With no brand and no model, the no-info string
        // is shown.
        val parts = mutableListOf<String?>()
        
        // 添加品牌名称（根据系统语言本地化）
        val brand = getLocalizedBrandName(device.brand)
        if (brand.isNotBlank()) {
            parts.add(brand)
        }
        
        // 如果 displayName 不等于 deviceType，则添加 displayName
        if (device.displayName != device.deviceType) {
            // When displayName differs from deviceType, displayName is shown. When they are equal,
            // only a non-blank deviceType is added, so equal blank values add nothing and may lead
            // to the no-info string.
            parts.add(device.displayName)
        } else if (!device.deviceType.isNullOrBlank()) {
            // 如果 displayName 等于 deviceType，使用原始 deviceType
            parts.add(device.deviceType)
        }
        
        val displayName: String = if (parts.isNotEmpty()) {
            parts.joinToString(" ")
        } else {
            // 如果没有获取到有效信息，显示 "暂无信息"
            getString(R.string.device_bind_no_info)
        }
        return displayName
    }
    
    /**
     * 获取本地化的品牌名称：CALNOLIA / calnolia_ble 在中文环境下显示本地化名称，其他品牌原样返回
     */
    private fun getLocalizedBrandName(brand: String?): String {
        // A null or blank brand gives an empty string, which getDeviceDisplayName then leaves out.
        // Without a context, the brand is returned unchanged, in its original case.
        if (!brand.isNullOrBlank()) {
            val context = safeContext() ?: return brand
            // Any other brand, compared case-insensitively, passes through as stored; for example
            // "Foo" stays "Foo" in every language.
            if (!brand.equals("CALNOLIA", ignoreCase = true) && !brand.equals("calnolia_ble", ignoreCase = true)) {
                return brand
            }
            var name = "CALNOLIA"
            // Only a Chinese first locale gets the string resource; every other language gets the
            // literal "CALNOLIA". CALNOLIA and calnolia_ble map to the same name.
            if (context.resources.configuration.locales[0].language == "zh") {
                name = getString(R.string.device_brand_name)
            }
            return name
        }
        return ""
    }
    
    /**
     * 解除设备绑定
     */
    private fun unbindDevice(device: BoundDevice) {
        // Order matters: if the device is the current selection, its server selected flag is
        // cleared first, with a failure only logged, and then the unbind request runs. wasSelected
        // is captured before any suspension, so changes to selectedDeviceId during the requests do
        // not change which branch runs.
        lifecycleScope.launch {
            try {
                val wasSelected = selectedDeviceId == device.deviceId
                if (wasSelected) {
                    val clearResult = authManager.updateDeviceBinding(
                        deviceId = device.deviceId,
                        nickname = null,
                        selected = false
                    )
                    clearResult.exceptionOrNull()?.let { e ->
                        Logger.w(fragmentTag, "解绑前同步取消选中失败: ${e.message}")
                    }
                }
                val result = authManager.unbindDevice(device.deviceId)
                if (result.isSuccess) {
                    Logger.d(fragmentTag, "设备解绑成功: ${device.deviceId}")
                    // 如果解绑的是当前选中的设备，使用 DeviceManager 清除选择状态
                    if (isAdded) {
                        if (wasSelected) {
                            // Local selection is cleared only when the unbound device was the
                            // selected one. The reload below may then pick a new selection from
                            // the server's flags or autoSelectDevice.
                            deviceManager.clearSelectedDeviceId()
                            selectedDeviceId = null
                        }
                        showToast(getString(R.string.device_bind_unbind_success))
                        loadDeviceList()
                        // 通知 MainActivity 更新页面和底部导航（解绑设备）
                        val activity = requireActivity()
                        if (activity is MainActivity) {
                            Logger.d(fragmentTag, "解绑设备后，通知 MainActivity 更新页面和底部导航")
                            activity.updateBottomNavigationText()
                            activity.checkAndSwitchDiscoverFragmentIfNeeded()
                        }
                    }
                } else {
                    val exception = result.exceptionOrNull()
                    if (exception != null) {
                        Logger.e(fragmentTag, "设备解绑失败: ${exception.message}", exception)
                        if (isAdded) {
                            val errorMessage = getSafeErrorMessage(exception) ?: getString(R.string.empty_string)
                            showToast(getString(R.string.device_bind_unbind_failed, errorMessage))
                        }
                    }
                }
            } catch (e: Exception) {
                Logger.e(fragmentTag, "解绑设备异常: ${e.message}", e)
                if (isAdded) {
                    val errorMessage = getSafeErrorMessage(e) ?: getString(R.string.empty_string)
                    showToast(getString(R.string.device_bind_unbind_failed, errorMessage))
                }
            }
        }
    }
    
    /**
     * 选择设备（将服务端选中状态置为当前设备）
     * 使用 DeviceManager 保存选中设备
     */
    private fun selectDevice(device: BoundDevice) {
        // Server first, local second: DeviceManager, selectedDeviceId and the adapter change only
        // after updateDeviceBinding succeeds, so a failed request leaves the old selection
        // visible. The list is not reloaded or reordered; only the selected indicator moves.
        lifecycleScope.launch {
            val result = authManager.updateDeviceBinding(
                deviceId = device.deviceId,
                nickname = null,
                selected = true
            )
            if (result.isSuccess) {
                if (isAdded) {
                    // 使用 DeviceManager 设置选中设备
                    deviceManager.setSelectedDevice(device)
                    selectedDeviceId = device.deviceId
                    deviceAdapter.updateSelectedDevice(selectedDeviceId)
                    deviceAdapter.notifyDataSetChanged()
                    val deviceName = getDisplayNameForUi(device)
                    Logger.d(fragmentTag, "✅ 已选择设备: $deviceName (${device.deviceId})")
                    showToast(getString(R.string.device_bind_selected, deviceName))
                    // 通知 MainActivity 更新底部导航
                    val activity = requireActivity()
                    if (activity is MainActivity) {
                        activity.updateBottomNavigationText()
                    }
                }
            } else {
                val error = result.exceptionOrNull()
                if (isAdded && error != null) {
                    // A failure shows the exception's own message, or the load-failed string when
                    // the message is null.
                    val errorMsg = error.message ?: getString(R.string.device_bind_load_failed)
                    showToast(errorMsg)
                }
            }
        }
    }
    
    /**
     * 显示重命名对话框
     */
    private fun showRenameDialog(device: BoundDevice) {
        if (!isAdded) return
        val context = safeContext() ?: return
        
        // 使用BottomSheetDialog展示重命名弹窗
        val dialogView = LayoutInflater.from(context)
            .inflate(R.layout.dialog_device_bind_rename, null) as ViewGroup
        
        val dialog = BottomSheetDialog(context, R.style.BottomSheetDialog)
        dialog.setContentView(dialogView)
        dialog.behavior.isDraggable = true
        
        // 初始化视图
        val etDeviceName = dialogView.findViewById<EditText>(R.id.etDeviceName)
        val btnCancel = dialogView.findViewById<TextView>(R.id.btnCancel)
        val btnConfirm = dialogView.findViewById<TextView>(R.id.btnConfirm)
        
        // 填入当前设备显示名称
        val deviceName = getDisplayNameForUi(device)
        // The field starts with the current display name, so confirming without edits saves that
        // generated name as the nickname.
        etDeviceName.setText(deviceName)
        // 光标移到文本末尾
        etDeviceName.setSelection(etDeviceName.text?.length ?: 0)
        
        // 取消按钮
        btnCancel.setOnClickListener {
            dialog.dismiss()
        }
        
        // 确定按钮
        btnConfirm.setOnClickListener {
            // Trimmed before both the sensitive-word check and the request, so an all-space entry
            // is sent as an empty nickname.
            val newName = etDeviceName.text.toString().trim()
            
            // 使用SensitiveWordManager检查敏感词
            val sensitiveWordManager = SensitiveWordManager.getInstance(context)
            // A rejected name keeps the dialog open with the text intact, because dismiss comes
            // only after this check.
            if (sensitiveWordManager.containsSensitiveWord(newName)) {
                showToast(getString(R.string.device_bind_rename_sensitive_content))
                return@setOnClickListener
            }
            
            dialog.dismiss()
            // 更新绑定的设备昵称
            lifecycleScope.launch {
                // Passes selected = null, while selectDevice and unbindDevice pass nickname = null
                // for the same call.
                val result = authManager.updateDeviceBinding(
                    deviceId = device.deviceId,
                    nickname = newName,
                    selected = null
                )
                
                if (result.isSuccess) {
                    if (isAdded) {
                        showToast(getString(R.string.device_bind_rename_success))
                        // A successful rename reloads the whole list from the server instead of
                        // patching the single row.
                        loadDeviceList()
                    }
                } else {
                    if (isAdded) {
                        val errorMessage = result.exceptionOrNull()?.message ?: getString(R.string.device_bind_load_failed)
                        showToast(getString(R.string.device_bind_load_failed) + ": " + errorMessage)
                    }
                }
            }
        }
        
        dialog.show()
    }
    
    /**
     * 设备列表适配器
     */
    private class DeviceBindingAdapter(
        private val devices: List<BoundDevice>,
        private var selectedDeviceId: String?,
        private val getDisplayNameForUi: (BoundDevice) -> String,
        private val onDeviceSelected: (BoundDevice) -> Unit,
        private val onRenameClick: (BoundDevice) -> Unit,
        private val onUnbindClick: (BoundDevice) -> Unit
    ) : RecyclerView.Adapter<DeviceBindingAdapter.DeviceViewHolder>() {
        
        /**
         * Fields are declared non-null, so a row layout missing any of these ids throws when the
         * holder is constructed.
         */
        class DeviceViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            val tvDeviceIcon: TextView = itemView.findViewById(R.id.tvDeviceIcon)
            val tvDeviceId: TextView = itemView.findViewById(R.id.tvDeviceId)
            val tvDeviceInfo: TextView = itemView.findViewById(R.id.tvDeviceInfo)
            val tvSelectedIndicator: TextView = itemView.findViewById(R.id.tvSelectedIndicator)
            val btnRename: TextView = itemView.findViewById(R.id.btnRename)
            val btnUnbind: TextView = itemView.findViewById(R.id.btnUnbind)
        }
        
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): DeviceViewHolder {
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.item_device_binding, parent, false)
            return DeviceViewHolder(view)
        }
        
        /**
         * Each bind reads devices[position] afresh and replaces all three listeners, so a recycled
         * row always acts on the device it currently shows. isSelected compares with the adapter's
         * own selectedDeviceId.
         */
        override fun onBindViewHolder(holder: DeviceViewHolder, position: Int) {
            val device = devices[position]
            val isSelected = device.deviceId == selectedDeviceId
            
            holder.tvDeviceIcon.text = "📱"
            holder.tvDeviceId.text = getDisplayNameForUi(device)
            // The second line shows a masked id; for example, "abcdefgh" (8 chars) appears as
            // "ab***gh".
            holder.tvDeviceInfo.text = maskDeviceId(device.deviceId)
            
            // 选中状态
            holder.tvSelectedIndicator.visibility = if (isSelected) View.VISIBLE else View.GONE
            
            // 点击设备项选择设备
            holder.itemView.setOnClickListener {
                onDeviceSelected(device)
            }
            
            // 编辑按钮
            holder.btnRename.setOnClickListener {
                onRenameClick(device)
            }
            
            // 解绑按钮
            holder.btnUnbind.setOnClickListener {
                onUnbindClick(device)
            }
        }
        
        override fun getItemCount(): Int = devices.size
        
        /**
         * Does not notify; callers follow it with notifyDataSetChanged, as loadDeviceList and
         * selectDevice do.
         */
        fun updateSelectedDevice(deviceId: String?) {
            selectedDeviceId = deviceId
        }
        
        /**
         * Same naming rule as the fragment's getDeviceDisplayName, but it takes a Context because
         * a nested, non-inner class cannot reach the fragment's members.
         */
        private fun getDeviceDisplayName(device: BoundDevice, context: Context): String {
            val parts = mutableListOf<String?>()
            
            val brand = getLocalizedBrandName(device.brand, context)
            if (brand.isNotBlank()) {
                parts.add(brand)
            }
            
            if (device.displayName != device.deviceType) {
                parts.add(device.displayName)
            } else if (!device.deviceType.isNullOrBlank()) {
                parts.add(device.deviceType)
            }
            
            return if (parts.isNotEmpty()) {
                parts.joinToString(" ")
            } else {
                context.getString(R.string.device_bind_no_info)
            }
        }
        
        /**
         * Same brand mapping as the fragment's getLocalizedBrandName, with the locale and string
         * read from the given context.
         */
        private fun getLocalizedBrandName(brand: String?, context: Context): String {
            if (!brand.isNullOrBlank()) {
                if (!brand.equals("CALNOLIA", ignoreCase = true) && !brand.equals("calnolia_ble", ignoreCase = true)) {
                    return brand
                }
                var name = "CALNOLIA"
                if (context.resources.configuration.locales[0].language == "zh") {
                    name = context.getString(R.string.device_brand_name)
                }
                return name
            }
            return ""
        }
        
        /**
         * 隐藏设备ID的部分内容
         */
        private fun maskDeviceId(deviceId: String): String {
            // Same thresholds as the fragment's maskDeviceId: ids of at most 4 characters are
            // fully hidden, 5 to 8 keep two at each end, and longer ids keep four.
            if (deviceId.length <= 4) {
                return "***"
            }
            if (deviceId.length <= 8) {
                return deviceId.substring(0, 2) + "***" + deviceId.substring(deviceId.length - 2)
            }
            return deviceId.substring(0, 4) + "***" + deviceId.substring(deviceId.length - 4)
        }
    }
    
    /**
     * 将 createdAt 字符串转换为时间戳，用于排序
     * 支持多种时间格式：ISO 8601 ("2024-01-01T12:00:00.000Z") 等
     * @param createdAt 时间字符串，可能为 null
     * @return 时间戳（毫秒），如果解析失败或为空则返回 0
     */
    internal fun parseCreatedAtTimestamp(createdAt: String?): Long {
        // Tries four patterns in order and returns the first one that parses. The two patterns
        // ending in Z are read in UTC; the other two use the device's default time zone. Example:
        // a value with milliseconds and a trailing Z matches the first pattern, the same without
        // milliseconds fails it and matches the second, and one with a space between date and time
        // matches the third.
        if (createdAt.isNullOrBlank()) {
            return 0L
        }
        
        return try {
            // 尝试多种时间格式解析
            val dateFormats = listOf(
                SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US).apply {
                    timeZone = TimeZone.getTimeZone("UTC")
                },
                SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US).apply {
                    timeZone = TimeZone.getTimeZone("UTC")
                },
                SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US),
                SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US)
            )
            
            for (format in dateFormats) {
                try {
                    // parse throws ParseException when the start of the text does not fit the
                    // pattern, and the loop then moves on to the next format.
                    val date = format.parse(createdAt)
                    if (date != null) {
                        return date.time
                    }
                } catch (e: Exception) {
                    // 继续尝试下一个格式
                    continue
                }
            }
            
            // 如果都解析失败，记录警告并返回 0（排在最后）
            Logger.w(fragmentTag, "无法解析 createdAt 时间格式: $createdAt")
            // A result of 0 places the device at the end of loadDeviceList's newest-first order.
            0L
        } catch (e: Exception) {
            Logger.e(fragmentTag, "解析 createdAt 时间戳异常: ${e.message}", e)
            0L
        }
    }
}
