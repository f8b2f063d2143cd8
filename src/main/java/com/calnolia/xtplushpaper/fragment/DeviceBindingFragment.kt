/*
 * Lists the signed-in user's bound devices, binds new ones from a scanned code, unbinds them and
 * records which one is selected. Loading, binding and unbinding all run as coroutines in
 * lifecycleScope, call AuthManager, and after a success reload the list through loadDeviceList.
 * The fragment and its adapter share one mutable deviceList, and each holds its own copy of the
 * selected id, which must be pushed to the adapter before every redraw. Scanning goes from a
 * camera-permission dialog to the permission launcher, then to the scan activity and finally to
 * handleDeviceBindScanResult.
 */
package com.calnolia.xtplushpaper.fragment

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.calnolia.xtplushpaper.R
import com.calnolia.xtplushpaper.base.BaseFragment
import com.calnolia.xtplushpaper.config.DeviceDisplayConfig
import com.calnolia.xtplushpaper.data.BoundDevice
import com.calnolia.xtplushpaper.manager.AuthManager
import com.calnolia.xtplushpaper.manager.DeviceManager
import com.calnolia.xtplushpaper.scan.CustomScanActivity
import com.calnolia.xtplushpaper.utils.Logger
import com.calnolia.xtplushpaper.utils.PermissionHelper
import kotlinx.coroutines.launch

/**
 * 设备管理 Fragment
 * 管理阅星曈设备的绑定和解绑
 */
class DeviceBindingFragment : BaseFragment() {

    /**
     * The view fields are lateinit and set by initViews, so any handler that uses them must run
     * after onViewCreated.
     */
    private lateinit var btnBack: ImageButton
    private lateinit var btnAddDevice: LinearLayout
    private lateinit var recyclerViewDevices: RecyclerView
    private lateinit var tvEmptyState: TextView

    /**
     * Built in initViews around the same deviceList instance, so clearing or filling that list
     * changes what the adapter shows once it is notified.
     */
    private lateinit var deviceAdapter: DeviceBindingAdapter
    /**
     * Shared with the adapter by reference; it is refilled in place and never replaced, which
     * keeps the adapter pointing at current data.
     */
    private val deviceList = mutableListOf<BoundDevice>()

    // 用于存储相机权限回调的临时变量
    private var cameraPermissionCallback: (() -> Unit)? = null

    // 选中状态管理
    private var selectedDeviceId: String? = null

    /**
     * Assigned in onViewCreated from the singleton getters; reading either one earlier throws
     * UninitializedPropertyAccessException.
     */
    lateinit var authManager: AuthManager
    lateinit var deviceManager: DeviceManager

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_device_binding, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Without a context nothing is set up, so managers, views and listeners all stay
        // uninitialised.
        val ctx = safeContext() ?: return

        // The managers must exist before initViews, because the adapter is built with the selected
        // id read from deviceManager on the next lines.
        authManager = AuthManager.getInstance(ctx)
        deviceManager = DeviceManager.getInstance(ctx)

        // 初始化选中状态
        selectedDeviceId = deviceManager.getSelectedDeviceId()

        // The order matters: views and the adapter must exist before listeners are attached and
        // before loadDeviceList writes to deviceAdapter and the views.
        initViews(view)
        setupClickListeners()
        loadDeviceList()
    }

    /**
     * 每次页面显示时刷新设备列表
     */
    override fun onResume() {
        // onResume follows onViewCreated on first display, so the list is requested twice then and
        // once more on each return to this screen.
        super.onResume()
        // 每次页面显示时都刷新设备列表,确保状态是最新的
        loadDeviceList()
    }

    private fun initViews(view: View) {
        btnBack = view.findViewById(R.id.btnBack)
        btnAddDevice = view.findViewById(R.id.btnAddDevice)
        recyclerViewDevices = view.findViewById(R.id.recyclerViewDevices)
        tvEmptyState = view.findViewById(R.id.tvEmptyState)

        // 设置版本升级提示
        val bindHint = view.findViewById<TextView>(R.id.tvBindHint)
        // The hint view is looked up as nullable and assigned with a safe call, so a layout
        // without it is simply skipped.
        bindHint?.text = getStringSafe(R.string.bind_hint_version_upgrade)

        // The adapter gets a snapshot of selectedDeviceId; later changes reach it only through
        // updateSelectedDevice.
        deviceAdapter =
            DeviceBindingAdapter(
                deviceList,
                selectedDeviceId,
                onDeviceSelected = { device ->
                    // 选择设备（高亮显示）
                    selectDevice(device)
                },
                onUnbindClick = { device ->
                    // 解绑设备
                    showUnbindDialog(device)
                }
            )
        // requireContext is safe here, since safeContext already returned non-null in
        // onViewCreated.
        recyclerViewDevices.layoutManager = LinearLayoutManager(requireContext())
        recyclerViewDevices.adapter = deviceAdapter
    }

    private fun setupClickListeners() {
        btnBack.setOnClickListener {
            // 返回上一页
            parentFragmentManager.popBackStack()
        }

        btnAddDevice.setOnClickListener {
            // 扫码添加新设备
            startDeviceBindScan()
        }
    }

    /**
     * 加载绑定设备列表
     */
    private fun loadDeviceList() {
        // Guards the coroutine start; isAdded is checked again after the suspend call, because the
        // fragment may be detached by the time the result arrives.
        if (!isAdded) return

        // lifecycleScope belongs to the fragment, so the request is cancelled when the fragment is
        // destroyed, not when only its view is.
        lifecycleScope.launch {
            try {
                val result = authManager.getBoundDevices()

                // The list is cleared and refilled in place, never reassigned, so the adapter's
                // reference stays valid.
                result.onSuccess { devices ->
                    if (isAdded) {
                        deviceList.clear()
                        deviceList.addAll(devices)

                        // 自动选择设备
                        deviceManager.autoSelectDevice(devices)
                        // autoSelectDevice may change the stored selection, so the id is read back
                        // afterwards rather than kept from before.
                        selectedDeviceId = deviceManager.getSelectedDeviceId()

                        // 更新 adapter 的选中状态
                        deviceAdapter.updateSelectedDevice(selectedDeviceId)
                        // A full refresh is used because both the items and the highlighted row
                        // can change at once.
                        deviceAdapter.notifyDataSetChanged()

                        // An empty result hides the RecyclerView and shows the empty-state text;
                        // any other size does the reverse.
                        if (devices.isEmpty()) {
                            // 显示空状态
                            tvEmptyState.visibility = View.VISIBLE
                            recyclerViewDevices.visibility = View.GONE
                        } else {
                            // 显示列表
                            tvEmptyState.visibility = View.GONE
                            recyclerViewDevices.visibility = View.VISIBLE
                        }
                    }
                }.onFailure { exception ->
                    Logger.e(fragmentTag, "加载设备列表失败: ${exception.message}", exception)
                    // A failed Result shows a toast only while attached; the old list stays on
                    // screen.
                    if (isAdded) {
                        val errorMsg = getStringSafe(R.string.device_bind_load_failed)
                        showToast(errorMsg ?: "加载设备列表失败")
                    }
                }
            } catch (e: Exception) {
                // Exceptions thrown outside the Result, such as from the suspend call itself, are
                // only logged, with no toast.
                Logger.e(fragmentTag, "加载设备列表异常: ${e.message}", e)
            }
        }
    }

    /**
     * 启动扫码绑定新设备
     */
    private fun startDeviceBindScan() {
        // When the camera permission is missing, the scan starts later from the permission
        // launcher through the stored callback, not from here.
        val ctx = safeContext() ?: return
        if (!PermissionHelper.hasCameraPermission(ctx)) {
            requestCameraPermissionIfNeeded { startDeviceBindScanInternal() }
            return
        }
        startDeviceBindScanInternal()
    }

    private fun startDeviceBindScanInternal() {
        try {
            // The launch is wrapped because starting the activity can throw; failure is logged and
            // reported with a toast.
            val intent = Intent(requireContext(), CustomScanActivity::class.java)
            deviceBindScanLauncher.launch(intent)
        } catch (e: Exception) {
            Logger.e(fragmentTag, "启动设备绑定扫描失败: ${e.message}", e)
            val errorMsg = getStringSafe(R.string.device_bind_scan_start_failed)
            showToast(errorMsg ?: "启动扫描失败")
        }
    }

    /**
     * 请求相机权限（如果需要）
     * @param onGranted 权限授予成功后的回调
     */
    private fun requestCameraPermissionIfNeeded(onGranted: () -> Unit) {
        val ctx = safeContext() ?: return
        // The callback is stored before the dialog appears and cleared on either permission
        // result; cancelling the dialog launches no request and leaves it stored.
        cameraPermissionCallback = onGranted
        val baseExplanation = getStringSafe(R.string.permission_explanation_camera_bind_detail)
            ?: "相机权限应用用扫码绑定，关联阅曈星设备使用"
        val rejectTip = getStringSafe(R.string.permission_explanation_camera_bind_denied)
            ?: "如果您拒绝授权，相关功能将无法使用，你可以在系统设置中开启权限"
        // Each string falls back to a built-in literal when getStringSafe returns null, and the
        // explanation and denial tip are joined with a blank line.
        val message = "$baseExplanation\n\n$rejectTip"
        val dialogTitle = getStringSafe(R.string.permission_explanation_camera_bind_title) ?: "相机权限"
        val continueText = getStringSafe(R.string.permission_explanation_continue) ?: "继续"
        val cancelText = getStringSafe(R.string.common_cancel) ?: "取消"
        AlertDialog.Builder(ctx)
            .setTitle(dialogTitle)
            .setMessage(message)
            .setPositiveButton(continueText) { dialog, _ ->
                dialog.dismiss()
                // The permission request only starts from the dialog's continue button, so the
                // user sees the explanation first.
                cameraPermissionLauncher.launch(Manifest.permission.CAMERA)
            }
            .setNegativeButton(cancelText, null)
            .setCancelable(true)
            .show()
    }



    /**
     * 跳转到应用设置页面
     */
    private fun openAppSettings() {
        // Opens this app's system details page; the package Uri scheme selects the app, and
        // failures are only logged.
        val ctx = safeContext() ?: return
        try {
            val intent =
                Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS).apply {
                    data = Uri.fromParts("package", ctx.packageName, null)
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                }
            startActivity(intent)
        } catch (e: Exception) {
            Logger.e(fragmentTag, "跳转应用设置失败", e)
        }
    }

    /**
     * 相机权限请求 Launcher
     */
    private val cameraPermissionLauncher = registerForActivityResult(ActivityResultContracts.RequestPermission()) { isGranted ->
        if (isGranted) {
            // On grant, the stored callback runs once and is then cleared, so a later grant cannot
            // replay an old scan request.
            Logger.d(fragmentTag, "相机权限已授予，继续启动扫描")
            // 使用之前保存的回调
            cameraPermissionCallback?.invoke()
            cameraPermissionCallback = null
        } else {
            Logger.w(fragmentTag, "相机权限被拒绝")
            // On denial the callback is dropped, so the user has to tap add again after granting
            // the permission elsewhere.
            cameraPermissionCallback = null
            val errorMessage = getStringSafe(R.string.main_camera_permission_required)
            showToast(errorMessage ?: "需要相机权限来扫描二维码")
        }
    }

    /**
     * 脱敏处理设备 ID
     */
    private fun maskDeviceId(deviceId: String): String {
        // Masking by length: "ABCD" gives "***"; "ABCDEFG" (7) gives "AB***FG"; "ABCDEFGHIJKL"
        // (12) gives "ABCD***IJKL". Length 5 gives two prefix and two suffix characters around the
        // stars.
        if (deviceId.length <= 4) {
            return "***"
        }

        // 显示前两位和后两位，中间用 *** 替代
        if (deviceId.length <= 8) {
            val prefix = deviceId.substring(0, 2)
            val suffix = deviceId.substring(deviceId.length - 2)
            return "$prefix***$suffix"
        }

        // 显示前 4 位和后 4 位，中间用 *** 替代
        val prefix = deviceId.substring(0, 4)
        val suffix = deviceId.substring(deviceId.length - 4)
        return "$prefix***$suffix"
    }

    /**
     * 设备绑定扫描 Activity Result Launcher
     */
    private val deviceBindScanLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            if (result.resultCode == Activity.RESULT_OK) {
                // Only RESULT_OK with a non-null "scan_result" extra leads to binding; a
                // successful result without that extra is ignored without any log.
                val qrContent = result.data?.getStringExtra("scan_result")
                if (qrContent != null) {
                    Logger.d(fragmentTag, "设备绑定扫描结果: $qrContent")
                    handleDeviceBindScanResult(qrContent)
                }
            } else {
                Logger.d(fragmentTag, "用户取消设备绑定扫描")
            }
        }

    /**
     * 处理设备绑定扫描结果
     * 调用后台接口进行设备绑定
     */
    private fun handleDeviceBindScanResult(qrContent: String) {
        // The processing toast is shown before the suspend bind call, so the user gets feedback
        // while the request is running.
        lifecycleScope.launch {
            try {
                // 显示处理中提示
                showToast(getStringSafe(R.string.device_bind_processing) ?: "正在绑定...")

                // 调用后台绑定接口
                val result = authManager.bindDevice(qrContent)

                // 处理绑定成功
                result.onSuccess { device ->
                    val deviceDisplayName = getDeviceDisplayName(device)
                    // The display name is computed before the isAdded check, so it is also logged
                    // when the fragment has already been detached.
                    Logger.d(
                        fragmentTag,
                        "设备绑定成功: $deviceDisplayName (${device.deviceId})"
                    )

                    // UI work and the follow-up selection run only while attached; the bind itself
                    // has already succeeded on the server side either way.
                    if (isAdded) {
                        // 格式化国际化消息
                        val successMessage = getStringSafe(
                            R.string.device_bind_success,
                            deviceDisplayName
                        )
                        showToast(successMessage ?: "已经绑定您的 $deviceDisplayName")

                        // 检查是否是首次绑定设备、如果是的话自动选中
                        lifecycleScope.launch {
                            // A second fetch of bound devices: when exactly one is returned, the
                            // new device becomes the stored selection. It runs in its own
                            // coroutine, alongside loadDeviceList on the following line.
                            val devicesResult = authManager.getBoundDevices()
                            devicesResult.onSuccess { devices ->
                                // 如果当前只有1个设备，说明是第一次绑定
                                if (devices.size == 1) {
                                    // Stores only the id here, unlike selectDevice, which passes
                                    // the whole device to setSelectedDevice.
                                    deviceManager.setSelectedDeviceId(device.deviceId)
                                    selectedDeviceId = device.deviceId
                                }
                            }
                        }

                        // 重新加载设备列表
                        loadDeviceList()
                    }
                }.onFailure { exception ->
                    Logger.e(fragmentTag, "设备绑定失败: ${exception.message}", exception)

                    if (isAdded) {
                        // A null exception message becomes an empty string, so the format argument
                        // is never null.
                        val errorMessage = exception.message ?: ""
                        showToast(
                            getStringSafe(R.string.device_bind_failed, errorMessage)
                                ?: "绑定失败"
                        )
                    }
                }
            } catch (e: Exception) {
                Logger.e(fragmentTag, "处理设备绑定异常: ${e.message}", e)
                if (isAdded) {
                    val errorMessage = e.message ?: ""
                    showToast(
                        getStringSafe(R.string.device_bind_failed, errorMessage)
                            ?: "绑定失败"
                    )
                }
            }
        }
    }

    /**
     * 显示解绑确认对话框
     */
    private fun showUnbindDialog(device: BoundDevice) {
        // Both checks are needed: isAdded guards a detached fragment, and safeContext yields the
        // context the dialog builder requires.
        if (!isAdded) return

        val ctx = safeContext() ?: return
        val deviceDisplayName = getDeviceDisplayName(device)
        AlertDialog.Builder(ctx)
            .setTitle(getStringSafe(R.string.device_bind_unbind_title) ?: "解绑设备")
            .setMessage(
                getStringSafe(R.string.device_bind_unbind_message, deviceDisplayName)
                    ?: "确定要解绑设备 $deviceDisplayName 吗？"
            )
            .setPositiveButton(getStringSafe(R.string.common_ok) ?: "确定") { _, _ ->
                // 执行解绑操作
                unbindDevice(device)
            }
            .setNegativeButton(getStringSafe(R.string.common_cancel) ?: "取消", null)
            .show()
    }

    /**
     * 获取设备显示名称（国际化）
     *
     * 处理逻辑：
     * 1. 品牌名：从 brand 字段获取，如果是 CALNOLIA 且为中文环境，转换为"阅星曈"
     * 2. 版本号：从 deviceType 字段获取（通过版本映射转换）
     * 3. 如果组合结果有内容，直接返回；否则返回"未知设备"提示
     *
     * @param device 绑定设备对象
     * @return 设备显示名称
     */
    private fun getDeviceDisplayName(device: BoundDevice): String {
        // Parts are joined with a space, e.g. a brand of "Acme" and an unmapped deviceType of "X1"
        // give "Acme X1".
        val parts = mutableListOf<String>()

        // 1. 品牌名（国际化处理）
        val brand = getLocalizedBrandName(device.brand)
        // A blank brand adds nothing, so the name can consist of the device type alone.
        if (brand.isNotBlank()) {
            parts.add(brand)
        }

        // 2. 版本号（使用 getDisplayName 获取包含版本号的显示名称）
        val displayName = DeviceDisplayConfig.getProfileFor(device.deviceType)?.displayName
        // A profile's displayName takes precedence; the raw deviceType is used only when no
        // profile or no name is found for it.
        if (displayName != null) {
            parts.add(displayName)
        } else {
            // 兜底：直接使用设备类型
            val deviceType = device.deviceType
            // A null or blank deviceType without a profile adds nothing.
            if (!deviceType.isNullOrBlank()) {
                parts.add(deviceType)
            }
        }

        // 3. 检查是否为空（返回"未知设备"提示）
        return if (parts.isNotEmpty()) {
            // With no brand and no type, the result is the no-info string, or a literal when that
            // lookup fails.
            parts.joinToString(" ")
        } else {
            // 如果既没有品牌名也没有设备类型，返回“未知设备”提示
            getStringSafe(R.string.device_bind_no_info) ?: "未知设备"
        }
    }

    /**
     * 获取国际化的品牌名
     *
     * @param brand 原始品牌名
     * @return 国际化后的品牌名
     */
    private fun getLocalizedBrandName(brand: String?): String {
        // A null or blank brand yields an empty string, which getDeviceDisplayName then leaves
        // out.
        if (brand.isNullOrBlank()) return ""

        // Without a context the raw brand is returned unchanged, so "calnolia" keeps its original
        // case.
        val ctx = safeContext() ?: return brand

        // Only the single brand constant is translated; any other brand text is returned exactly
        // as given.
        return when {
            // CALNOLIA 品牌名转换：中文环境返回"阅星曈"
            brand.equals("CALNOLIA", ignoreCase = true) -> {
                // Only the language of the first locale is compared, so any "zh" region counts as
                // Chinese. Outside Chinese, any case of "calnolia" comes back as "CALNOLIA".
                val isChinese = ctx.resources.configuration.locales[0].language == "zh"
                // In Chinese, the localized resource replaces the brand, with a literal fallback
                // when the lookup fails.
                if (isChinese) {
                    getStringSafe(R.string.device_brand_name) ?: "阅星曈"
                } else {
                    // 非中文环境保持 CALNOLIA
                    "CALNOLIA"
                }
            }

            // 其他品牌：直接返回原始值
            else -> brand
        }
    }

    /**
     * 执行解绑操作
     */
    private fun unbindDevice(device: BoundDevice) {
        // The stored selection is cleared only after the server confirms the unbind, so a failed
        // unbind leaves it as it was.
        lifecycleScope.launch {
            try {
                // The call is keyed only by deviceId; the rest of the device is used for logging
                // and for the comparison with the selection.
                val result = authManager.unbindDevice(device.deviceId)

                result.onSuccess {
                    Logger.d(fragmentTag, "设备解绑成功: ${device.deviceId}")

                    if (isAdded) {
                        // 如果解绑的是当前选中的设备，清除选中状态
                        if (selectedDeviceId == device.deviceId) {
                            // Clearing both the manager and the local id before reloading lets
                            // autoSelectDevice in loadDeviceList pick a new device from the
                            // remaining list.
                            deviceManager.clearSelectedDeviceId()
                            selectedDeviceId = null
                        }

                        // Toast 提示解绑成功
                        val successMessage = getStringSafe(R.string.device_bind_unbind_success)
                        showToast(successMessage ?: "解绑成功")

                        // 重新加载设备列表
                        loadDeviceList()
                    }
                }.onFailure { exception ->
                    Logger.e(fragmentTag, "设备解绑失败: ${exception.message}", exception)

                    if (isAdded) {
                        val errorMessage = exception.message ?: ""
                        showToast(
                            getStringSafe(R.string.device_bind_unbind_failed, errorMessage)
                                ?: "解绑失败"
                        )
                    }
                }
            } catch (e: Exception) {
                Logger.e(fragmentTag, "解绑设备异常: ${e.message}", e)
                if (isAdded) {
                    val errorMessage = e.message ?: ""
                    showToast(
                        getStringSafe(R.string.device_bind_unbind_failed, errorMessage)
                            ?: "解绑失败"
                    )
                }
            }
        }
    }

    /**
     * 选择设备（高亮显示并保存状态）
     */
    private fun selectDevice(device: BoundDevice) {
        // 保存选中设备到 DeviceManager
        deviceManager.setSelectedDevice(device)
        // The manager is updated first, then the local copy, and then the adapter, so all three
        // hold the same id before the redraw.
        selectedDeviceId = device.deviceId

        // 更新 Adapter 中的选中状态
        deviceAdapter.updateSelectedDevice(selectedDeviceId)
        // A full refresh is needed because both the previously selected row and the new one have
        // to redraw.
        deviceAdapter.notifyDataSetChanged()

        // 显示选中提示
        val deviceDisplayName = getDeviceDisplayName(device)
        Logger.d(fragmentTag, "✅ 已选择设备: $deviceDisplayName (${device.deviceId})")

        // 显示提示
        val selectMessage = getStringSafe(R.string.device_bind_selected, deviceDisplayName)
        showToast(selectMessage ?: "已选择设备: $deviceDisplayName")
    }

    /**
     * 设备绑定列表适配器
     */
    private class DeviceBindingAdapter(
        private val devices: List<BoundDevice>,
        private var selectedDeviceId: String?,
        private val onDeviceSelected: (BoundDevice) -> Unit,
        private val onUnbindClick: (BoundDevice) -> Unit
    ) : RecyclerView.Adapter<DeviceBindingAdapter.DeviceViewHolder>() {

        /**
         * Looks up each child view once when the holder is created, so rebinding does not search
         * the view tree again.
         */
        class DeviceViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            val tvDeviceIcon: TextView = itemView.findViewById(R.id.tvDeviceIcon)
            val tvDeviceId: TextView = itemView.findViewById(R.id.tvDeviceId)
            val tvDeviceInfo: TextView = itemView.findViewById(R.id.tvDeviceInfo)
            val tvSelectedIndicator: TextView = itemView.findViewById(R.id.tvSelectedIndicator)
            val btnUnbind: TextView = itemView.findViewById(R.id.btnUnbind)
        }

        /**
         * attachToRoot is false because the RecyclerView adds the item view itself.
         */
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): DeviceViewHolder {
            val view =
                LayoutInflater.from(parent.context)
                    .inflate(R.layout.item_device_binding, parent, false)
            return DeviceViewHolder(view)
        }

        /**
         * Listeners are set on every bind, so a recycled holder always refers to the device at its
         * current position.
         */
        override fun onBindViewHolder(holder: DeviceViewHolder, position: Int) {
            val device = devices[position]
            // Selection is a plain id comparison; a null selectedDeviceId matches no row.
            val isSelected = device.deviceId == selectedDeviceId

            // 设置设备图标
            holder.tvDeviceIcon.text = "📱"

            // 设置设备名称（品牌 + 版本号，国际化）
            val deviceDisplayName = getDeviceDisplayName(device, holder.itemView.context)
            // Takes the context from the item view, since this nested class has no access to the
            // fragment's helpers.
            holder.tvDeviceId.text = deviceDisplayName

            // 设置设备 ID（脱敏处理）
            val maskedDeviceId = maskDeviceId(device.deviceId)
            // deviceId is shown only in masked form; see maskDeviceId below for the length cases.
            holder.tvDeviceInfo.text = maskedDeviceId

            // 显示/隐藏选中标识
            holder.tvSelectedIndicator.visibility = if (isSelected) View.VISIBLE else View.GONE

            // 点击整个卡片选择设备
            holder.itemView.setOnClickListener { onDeviceSelected(device) }

            // 点击解绑按钮
            holder.btnUnbind.setOnClickListener { onUnbindClick(device) }
        }

        /**
         * 获取设备显示名称（国际化）
         *
         * 处理逻辑：
         * 1. 品牌名：从 brand 字段获取，如果是 CALNOLIA 且为中文环境，转换为"阅星曈"
         * 2. 版本号：从 deviceType 字段获取（通过版本映射转换）
         * 3. 如果组合结果有内容，直接返回；否则返回"未知设备"提示
         *
         * @param device 绑定设备对象
         * @param context 上下文
         * @return 设备显示名称或未知设备提示
         */
        private fun getDeviceDisplayName(device: BoundDevice, context: Context): String {
            // Builds the same name as the fragment's version, but the no-info case reads the
            // resource directly, with no literal fallback.
            val parts = mutableListOf<String>()

            // 1. 品牌名（国际化处理）
            val brand = getLocalizedBrandName(device.brand, context)
            if (brand.isNotBlank()) {
                parts.add(brand)
            }

            // 2. 版本号（使用 getDisplayName 获取包含版本号的显示名称）
            val displayName = DeviceDisplayConfig.getProfileFor(device.deviceType)?.displayName
            if (displayName != null) {
                parts.add(displayName)
            } else {
                // 兜底：直接使用设备类型
                val deviceType = device.deviceType
                if (!deviceType.isNullOrBlank()) {
                    parts.add(deviceType)
                }
            }

            // 3. 检查是否为空（返回"未知设备"提示）
            return if (parts.isNotEmpty()) {
                // Same single-space join as the fragment, e.g. "Acme X1".
                parts.joinToString(" ")
            } else {
                // 如果既没有品牌名也没有设备类型，返回“未知设备”提示
                context.getString(R.string.device_bind_no_info)
            }
        }

        /**
         * 获取国际化的品牌名
         *
         * @param brand 原始品牌名
         * @param context 上下文
         * @return 国际化后的品牌名
         */
        private fun getLocalizedBrandName(brand: String?, context: Context): String {
            // Same rules as the fragment's version, but without a safeContext check, since the
            // caller passes a context.
            if (brand.isNullOrBlank()) return ""

            return when {
                // CALNOLIA 品牌名转换：中文环境返回"阅星曈"
                brand.equals("CALNOLIA", ignoreCase = true) -> {
                    // Only the first locale's language is compared, so any "zh" region gets the
                    // localized brand.
                    val isChinese = context.resources.configuration.locales[0].language == "zh"
                    if (isChinese) {
                        context.getString(R.string.device_brand_name)
                    } else {
                        // 非中文环境保持 CALNOLIA
                        "CALNOLIA"
                    }
                }

                // 其他品牌：直接返回原始值
                else -> brand
            }
        }

        /**
         * 脱敏处理设备 ID
         */
        private fun maskDeviceId(deviceId: String): String {
            // Same thresholds as the fragment's copy: up to 4 characters gives "***", up to 8
            // keeps two at each end, longer keeps four at each end.
            if (deviceId.length <= 4) {
                return "***"
            }

            // 显示前两位和后两位，中间用 *** 替代
            if (deviceId.length <= 8) {
                val prefix = deviceId.substring(0, 2)
                val suffix = deviceId.substring(deviceId.length - 2)
                return "$prefix***$suffix"
            }

            // 显示前 4 位和后 4 位，中间用 *** 替代
            val prefix = deviceId.substring(0, 4)
            val suffix = deviceId.substring(deviceId.length - 4)
            return "$prefix***$suffix"
        }

        /**
         * Reads the shared list's size at call time, so it tracks the fragment's in-place clear
         * and addAll.
         */
        override fun getItemCount() = devices.size

        /**
         * 更新选中的设备 ID
         */
        fun updateSelectedDevice(deviceId: String?) {
            // Sets only the id; the caller must call notifyDataSetChanged afterwards for rows to
            // redraw.
            this.selectedDeviceId = deviceId
        }
    }
}
