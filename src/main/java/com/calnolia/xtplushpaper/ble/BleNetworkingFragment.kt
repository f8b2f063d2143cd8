/*
 * Runs a BLE Wi-Fi provisioning sequence against one device and then shows either a success card
 * or a failure card. newInstance puts the credentials, GATT handle, UART service and device info
 * straight into fields, with no arguments Bundle. onViewCreated wraps the UART service in a
 * BleConfigProtocol, binds the views and starts a lifecycleScope coroutine. That coroutine sends
 * the Wi-Fi config, waits a fixed time, asks for the device ID and disconnects. It reports through
 * showResult, which stores the outcome in fields that showResultUI reads. The Next button sends XT
 * firmware to MainActivity and other firmware to a usage guide; Retry restarts BleBindingActivity.
 */
package com.calnolia.xtplushpaper.ble

import android.bluetooth.BluetoothGatt
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import com.calnolia.xtble.BleConfigProtocol
import com.calnolia.xtble.BleDeviceConnector
import com.calnolia.xtble.NordicUartService
import com.calnolia.xtble.model.DeviceInfo
import com.calnolia.xtplushpaper.MainActivity
import com.calnolia.xtplushpaper.R
import com.calnolia.xtplushpaper.base.BaseFragment
import com.calnolia.xtplushpaper.utils.Logger
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * BLE 配网Fragment
 *
 * 功能：
 * 1. 显示配网进度（步骤1-4）
 * 2. 使用BLE配网协议发送WiFi凭证（通过BleConfigProtocol）
 * 3. 等待设备连接WiFi
 * 4. 获取设备ID
 * 5. 显示配网结果
 */
class BleNetworkingFragment : BaseFragment() {

    /**
     * Log tag passed to every Logger call in this fragment.
     */
    private val tag = "BleNetworkingFragment"

    // 配网参数
    private var ssid: String = ""
    private var password: String = ""

    // 蓝牙相关组件
    private var currentGatt: BluetoothGatt? = null
    /**
     * When uartService is null at view creation, protocol stays null and startNetworking backs out
     * with a toast.
     */
    private var uartService: NordicUartService? = null
    private var protocol: BleConfigProtocol? = null
    private var deviceInfo:DeviceInfo? = null
    
    // 配网结果
    private var isSuccess = false
    /**
     * Written only by showResult and read by showResultUI, so the result card always reflects the
     * last showResult call.
     */
    private var errorMessage: String? = null
    private var deviceId: String? = null
    private var deviceName: String? = null

    // UI组件
    private lateinit var tvSSID: TextView
    private lateinit var tvStep1: TextView
    private lateinit var tvStep2: TextView
    private lateinit var tvStep3: TextView
    private lateinit var tvStep4: TextView
    private lateinit var progressBar: ProgressBar
    private lateinit var cardNetworking: View
    
    private lateinit var tvIcon: TextView
    private lateinit var tvTitle: TextView
    private lateinit var tvMessage: TextView
    private lateinit var tvDeviceInfo: TextView
    private lateinit var btnNext: Button
    private lateinit var btnRetry: Button
    private lateinit var cardResult: View

    companion object {
        /**
         * 创建Fragment实例
         */
        fun newInstance(
            ssid: String,
            password: String,
            gatt: BluetoothGatt,
            uart: NordicUartService,
            deviceInfo: DeviceInfo
        ): BleNetworkingFragment {
            // The values are assigned directly to fields, so an instance built any other way
            // starts with empty credentials and null BLE objects.
            return BleNetworkingFragment().apply {
                this.ssid = ssid
                this.password = password
                this.currentGatt = gatt
                this.uartService = uart
                this.deviceInfo = deviceInfo
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.fragment_ble_networking, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        
        // 初始化协议类
        uartService?.let {
            // protocol must exist before startNetworking runs, because the coroutine captures it
            // once at launch.
            protocol = BleConfigProtocol(it)
        }
        
        initViews(view)
        // This call comes after initViews because updateStep and showResultUI write to lateinit
        // views that initViews assigns.
        startNetworking()
    }

    /**
     * 初始化视图
     */
    private fun initViews(view: View) {
        // 配网进度UI
        tvSSID = view.findViewById(R.id.tvSSID)
        tvStep1 = view.findViewById(R.id.tvStep1)
        tvStep2 = view.findViewById(R.id.tvStep2)
        tvStep3 = view.findViewById(R.id.tvStep3)
        tvStep4 = view.findViewById(R.id.tvStep4)
        progressBar = view.findViewById(R.id.progressBar)
        cardNetworking = view.findViewById(R.id.cardNetworking)
        
        // 结果显示UI
        tvIcon = view.findViewById(R.id.tvIcon)
        tvTitle = view.findViewById(R.id.tvTitle)
        tvMessage = view.findViewById(R.id.tvMessage)
        tvDeviceInfo = view.findViewById(R.id.tvDeviceInfo)
        btnNext = view.findViewById(R.id.btnNext)
        btnRetry = view.findViewById(R.id.btnRetry)
        cardResult = view.findViewById(R.id.cardResult)

        // 显示配网参数
        tvSSID.text = ssid

        // 初始状态显示配网进度
        showNetworkingUI()
        setupClickListeners()
    }

    /**
     * 判断设备是否为XT版本
     * 
     * 根据固件版本号判断：XT开头且不包含"XTOS"
     * 例如：XT4.1.6 或 XT4.0.2 为XT版本；XTOS1.0.6 为XTOS版本
     */
    private fun isXTDevice(): Boolean {
        // A missing deviceInfo or firmware version counts as non-XT, which sends Next to the guide
        // screen.
        val firmwareVersion = deviceInfo?.firmwareVersion ?: return false
        // The check is case-insensitive. "xt4.1.6" becomes "XT4.1.6", which is XT. "XTOS1.0.6"
        // also starts with "XT" but contains "XTOS", so it returns false.
        val isXT = firmwareVersion.uppercase().let { version ->
            version.startsWith("XT") && !version.contains("XTOS")
        }
        
        Logger.d(tag, "设备固件版本: $firmwareVersion, 是否为XT版本: $isXT")
        return isXT
    }

    /**
     * 设置点击事件
     */
    private fun setupClickListeners() {
        // BLE is torn down before either navigation path, so neither MainActivity nor the guide
        // fragment inherits the connection.
        btnNext.setOnClickListener {
            // 断开BLE连接
            disconnectBLE()
            
            if (isXTDevice()) {
                // XT版本：直接跳转到MainActivity，不显示引导页面
                Logger.i(tag, "✅ XT版本设备，直接跳转到MainActivity（不显示引导页面）")
                navigateToMainActivity()
            } else {
                // 非XT版本（XTOS等）：显示设备使用引导页面
                Logger.i(tag, "✅ XTOS版本设备，跳转到设备使用引导页面")
                
                // 传递设备型号给引导页面
                val modelNumber = deviceInfo?.modelNumber
                // modelNumber may be null here and is passed on as-is.
                val guideFragment = DeviceUsageGuideFragment.newInstance(modelNumber)
                
                parentFragmentManager.beginTransaction()
                    .replace(R.id.fragmentContainer, guideFragment)
                    .commit()
            }
        }

        // Passes false to BleBindingActivity.start and finishes the current activity, so the new
        // binding screen replaces it.
        btnRetry.setOnClickListener {
            // 断开BLE连接
            disconnectBLE()
            // 返回配网界面
            BleBindingActivity.start(requireContext(), false)
            requireActivity().finish()
        }
    }

    /**
     * 跳转到MainActivity主页
     * 
     * 在跳转前保存配网状态
     */
    private fun navigateToMainActivity() {
        // Both requireContext and finish need an attached fragment, so a detached one only logs
        // and returns.
        if (!isAdded || activity == null) {
            Logger.w(tag, "Fragment未附着，无法跳转")
            return
        }
        
        try {
            // 在跳转到MainActivity前，设置配网完成状态
            val prefs = requireContext().getSharedPreferences("ble_config", Context.MODE_PRIVATE)
            prefs.edit()
                .putBoolean("binding_completed", true)
                .putBoolean("binding_skipped", false)
                .apply()
            
            val intent = Intent(requireContext(), MainActivity::class.java)
            // CLEAR_TASK together with NEW_TASK drops the whole provisioning task, so Back from
            // MainActivity cannot return here.
            intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or 
                          Intent.FLAG_ACTIVITY_NEW_TASK
            startActivity(intent)
            
            // 关闭配网流程Activity
            activity?.finish()
            
            Logger.i(tag, "✅ 已跳转到MainActivity主界面")
        } catch (e: Exception) {
            // On failure the user stays on the result card and only sees a toast.
            Logger.e(tag, "跳转到MainActivity失败", e)
            showToast(getString(R.string.ble_navigation_failed))
        }
    }

    /**
     * 断开BLE连接
     */
    private fun disconnectBLE() {
        try {
            Logger.i(tag, "断开BLE连接...")

            // The UART service is disabled first. Any exception in either step is logged and
            // swallowed, so the callers always go on to navigate.
            uartService?.disable()
            // 断开GATT连接
            if (currentGatt != null) {
                // currentGatt only decides whether to disconnect. The disconnect itself goes
                // through a newly built BleDeviceConnector, and is skipped when safeContext
                // returns null.
                safeContext()?.let { context ->
                    BleDeviceConnector(context).disconnect()
                }
            }
            Logger.i(tag, "✅ BLE连接已断开")
        } catch (e: Exception) {
            Logger.e(tag, "断开BLE连接失败", e)
        }
    }

    /**
     * 显示配网进度UI
     */
    private fun showNetworkingUI() {
        cardNetworking.visibility = View.VISIBLE
        cardResult.visibility = View.GONE
    }

    /**
     * 显示配网结果UI
     */
    private fun showResultUI() {
        cardNetworking.visibility = View.GONE
        cardResult.visibility = View.VISIBLE

        if (isSuccess) {
            // 成功
            tvIcon.text = "✅"
            tvTitle.text = getString(R.string.ble_binding_success_title)
            tvMessage.text = getString(R.string.ble_binding_success_message)
            // deviceName and deviceId fill the format string, and both come from the last
            // showResult call.
            tvDeviceInfo.text = getString(R.string.ble_device_info_display, deviceName, deviceId)
            tvDeviceInfo.visibility = View.VISIBLE
            btnNext.visibility = View.VISIBLE
            btnRetry.visibility = View.GONE
        } else {
            // 失败
            tvIcon.text = "❌"
            tvTitle.text = getString(R.string.ble_binding_failed_title)
            // With no error text stored, the generic retry message is shown.
            tvMessage.text = errorMessage ?: getString(R.string.ble_binding_failed_retry)
            tvDeviceInfo.visibility = View.GONE
            btnNext.visibility = View.GONE
            btnRetry.visibility = View.VISIBLE
        }
    }

    /**
     * 开始配网流程
     */
    private fun startNetworking() {
        // Without a protocol, the fragment pops back at once; run { return } exits
        // startNetworking, not just the lambda.
        val protocolInstance = protocol ?: run {
            showToast(getString(R.string.ble_wifi_service_not_ready))
            requireActivity().onBackPressedDispatcher.onBackPressed()
            return
        }

        // lifecycleScope cancels this coroutine when the fragment is destroyed, which also stops
        // the pending delay calls.
        lifecycleScope.launch {
            try {
                // 步骤1：发送WiFi配置（通过BLE配网协议）
                updateStep(tvStep1, getString(R.string.ble_networking_step_sending_wifi_config))
                Logger.i(tag, "开始配置WiFi: ssid=$ssid")
                
                // configureWiFi gets a 30000 ms timeout. A false result marks step 1 as failed,
                // pauses 1 s so the text stays readable, and ends the coroutine with a failure
                // result.
                val configSuccess = protocolInstance.configureWiFi(ssid, password, 30000L)
                
                if (!configSuccess) {
                    updateStep(tvStep1, getString(R.string.ble_networking_step_wifi_config_failed))
                    delay(1000)
                    showResult(false, error = getString(R.string.ble_networking_wifi_config_failed))
                    return@launch
                }
                
                updateStep(tvStep1, getString(R.string.ble_networking_step_wifi_config_sent))
                Logger.i(tag, "✅ WiFi配置成功")
                
                // 步骤2：等待设备连接WiFi（固定等待5秒）
                updateStep(tvStep2, getString(R.string.ble_networking_step_device_connecting_wifi))
                Logger.i(tag, "等待设备连接WiFi...")
                // A fixed 5 s wait with no status query; step 2 always reports connected
                // afterwards.
                delay(5000)
                updateStep(tvStep2, getString(R.string.ble_networking_step_device_connected_wifi))
                
                // 步骤3：获取设备ID
                updateStep(tvStep3, getString(R.string.ble_networking_step_getting_device_id))
                Logger.i(tag, "开始获取设备ID...")
                
                // Waits up to 10000 ms. This local deviceId shadows the field of the same name,
                // which only showResult sets.
                val deviceId = protocolInstance.getDeviceId(10000L)
                
                // Null and an empty string are both treated as failure.
                if (deviceId.isNullOrEmpty()) {
                    updateStep(tvStep3, getString(R.string.ble_networking_step_device_id_failed))
                    delay(1000)
                    showResult(false, error = getString(R.string.ble_networking_get_device_id_failed))
                    return@launch
                }
                
                updateStep(tvStep3, getString(R.string.ble_networking_step_device_id_success, deviceId))
                Logger.i(tag, "✅ 设备ID: $deviceId")

                // 步骤4：完成配网
                // 设备ID已在配网过程中通过蓝牙获取到
                // 这里只需要确认配网完成即可
                updateStep(tvStep4, getString(R.string.ble_networking_step_binding_device))
                Logger.i(tag, "开始绑定设备: deviceId=$deviceId")

                // Step 4 makes no device or network call; it waits 2 s and then reports success.
                // On a fully successful run the fixed waits add up to 8 s, on top of the two
                // protocol timeouts.
                delay(2000)
                updateStep(tvStep4, getString(R.string.ble_networking_step_binding_success))
                Logger.i(tag, "✅ 设备绑定成功")
                
                // The device is disconnected here already, and Next calls disconnectBLE again
                // later.
                BleDeviceConnector(requireContext()).disconnect()

                delay(1000)
                
                // 成功
                val deviceName = deviceInfo?.modelNumber ?: getString(R.string.ble_device_default_name)
                showResult(true, deviceId, deviceName, null)

            } catch (e: Exception) {
                // Every exception marks step 4 as failed, whichever step actually threw. A null
                // e.message falls back to the unknown-error string.
                Logger.e(tag, "配网流程出错", e)
                updateStep(tvStep4, getString(R.string.ble_networking_step_networking_failed))
                delay(1000)
                showResult(false, error = e.message ?: getString(R.string.ble_error_unknown))
            }
        }
    }

    /**
     * 更新步骤文本
     */
    private fun updateStep(textView: TextView, text: String) {
        // Sets the text and logs the same string at debug level.
        textView.text = text
        Logger.d(tag, text)
    }

    /**
     * 显示配网结果
     */
    private fun showResult(success: Boolean, deviceId: String? = null, deviceName: String? = null, error: String? = null) {
        // All four result fields are overwritten on every call, so a failure call clears deviceId
        // and deviceName to null.
        this.isSuccess = success
        this.deviceId = deviceId
        this.deviceName = deviceName
        this.errorMessage = error
        
        showResultUI()
    }

}
