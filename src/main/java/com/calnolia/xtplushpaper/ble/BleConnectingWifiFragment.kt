package com.calnolia.xtplushpaper.ble

import android.app.AlertDialog
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.content.Context
import android.content.Intent
import android.content.res.ColorStateList
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowInsetsController
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.activity.OnBackPressedCallback
import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.calnolia.xtble.BleConfigProtocol
import com.calnolia.xtble.BleDeviceConnector
import com.calnolia.xtble.BleServiceReader
import com.calnolia.xtble.NordicUartService
import com.calnolia.xtble.BleDevice
import com.calnolia.xtble.model.DeviceInfo
import com.calnolia.xtble.model.WiFiNetwork
import com.calnolia.xtplushpaper.MainActivity
import com.calnolia.xtplushpaper.R
import com.calnolia.xtplushpaper.base.BaseFragment
import com.calnolia.xtplushpaper.manager.ThemeManager
import com.calnolia.xtplushpaper.network.NetworkManager
import com.calnolia.xtplushpaper.utils.Logger
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * 蓝牙连接并显示WiFi列表Fragment
 */
class BleConnectingWifiFragment : BaseFragment() {
    internal val TAG = "BleConnectingWifiFragment"
    /**
     * Created in onViewCreated before any view is bound; every connect, disconnect and TX callback
     * registration or removal in this class goes through this one instance.
     */
    private lateinit var bleConnector: BleDeviceConnector
    private lateinit var btnBack: ImageView
    private lateinit var tvStatus: TextView
    private lateinit var progressBar: ProgressBar
    private lateinit var recyclerView: RecyclerView
    private lateinit var layoutConnecting: View
    private lateinit var cardWiFiList: View
    private lateinit var layoutEmpty: View
    private lateinit var tvEmptyMessage: TextView
    private lateinit var btnSkip: LinearLayout
    /**
     * The first child of btnSkip, fetched by position rather than by id; updateSkipButton reads
     * its child 0 as the arrow ImageView and its child 1 as the label TextView.
     */
    private lateinit var btnSkipInner: LinearLayout
    private lateinit var swipeRefresh: SwipeRefreshLayout
    /**
     * Holds a reference to the same wifiList object, so loadWiFiList refills that list in place
     * and then calls notifyDataSetChanged instead of giving the adapter a new list.
     */
    private lateinit var wifiAdapter: WiFiListAdapter

    /**
     * Set only through newInstance; when it is null, onViewCreated shows an error toast and leaves
     * the screen before any connection attempt.
     */
    private var selectedDevice: BleDevice? = null
    /**
     * One list shared with WiFiListAdapter; it is cleared and refilled only after a non-empty scan
     * result, so an empty or failed scan leaves the previous entries in it.
     */
    private val wifiList = mutableListOf<WiFiNetwork>()

    /**
     * Published only after service.enable() succeeds, and nulled again by
     * clearUartDisconnectAndGoToMain and onDestroy; command 13 is sent only while it is non-null,
     * and the password screen receives this exact instance.
     */
    internal var uartService: NordicUartService? = null
    /**
     * Wraps uartService and is created and cleared together with it; loadWiFiList stops with a
     * toast when it is null.
     */
    private var protocol: BleConfigProtocol? = null
    /**
     * Starts true and is cleared only when the list or empty state is shown; pull-to-refresh does
     * nothing while it is true, and loadWiFiList's finally re-enables refresh only once it is
     * false.
     */
    private var isConnecting = true
    /**
     * Updated by the connect callback in startConnection and reset to DISCONNECTED in onDestroy;
     * isConnectionValid accepts only READY.
     */
    internal var connectionState: BleDeviceConnector.ConnectionState = BleDeviceConnector.ConnectionState.DISCONNECTED

    /**
     * Filled by BleServiceReader during startConnection; its firmwareVersion decides between the
     * XT route and the guide route, its modelNumber goes to the guide fragment, and
     * isConnectionValid requires it to be non-null.
     */
    internal var deviceInfo: DeviceInfo? = null
    // 连接对话框
    internal var connectingDialog: AlertDialog? = null
    /**
     * Kept so that a second disconnect notice dismisses the first dialog instead of stacking
     * another one on top of it, and so that onDestroy can close it.
     */
    private var disconnectedDialog: AlertDialog? = null
    /**
     * Message TextView of the current connecting dialog; updateStatus writes here while that
     * dialog is showing, and the reference is cleared wherever the dialog is dismissed.
     */
    private var dialogStatusTextView: TextView? = null
    // 连接协程Job（用于取消正在进行的连接）
    private var connectionJob: Job? = null
    // 是否已取消连接（用于标记用户主动取消）
    internal var isCancelling: Boolean = false
    // 是否正在加载WiFi列表（防止重复加载）
    private var isLoadingWiFiList = false
    // 是否已经连接成功
    private var hasConnected = false
    // WiFi列表加载协程Job（用于取消正在进行的加载）
    private var wifiListJob: Job? = null
    // 标记预期的BLE断开
    internal var isExpectedDisconnect: Boolean = false
    // 之前是否已绑定成功
    internal var previousBindSuccess: Boolean = false
    // 扫码内容
    internal var qrContent: String? = null
    /**
     * Set once connect returns a non-null GATT; isConnectionValid and the password screen both
     * rely on it, and it is nulled after each disconnect call in this class.
     */
    internal var currentGatt: BluetoothGatt? = null
    // 系统返回键回调（用于在Fragment销毁时移除）
    private var backPressedCallback: OnBackPressedCallback? = null
    // 指令13发送协程Job（跳转前等待其完成）
    private var exitCommandJob: Job? = null

    /**
     * Factory that writes the device, scan text and previous bind result straight into the fields
     * of a new instance.
     */
    companion object {
        /**
         * 创建Fragment实例
         * @param device 选中的BLE设备
         * @param qrContent 扫码内容
         * @param previousBindSuccess 之前是否已绑定成功
         */
        fun newInstance(device: BleDevice, qrContent: String? = null, previousBindSuccess: Boolean = false): BleConnectingWifiFragment {
            return BleConnectingWifiFragment().apply {
                selectedDevice = device
                this.qrContent = qrContent
                this.previousBindSuccess = previousBindSuccess
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflated without attaching to the container, because the fragment manager adds the
        // returned view itself.
        return inflater.inflate(R.layout.fragment_ble_connecting_wifi, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        Logger.i(TAG, "onViewCreated: 设备=${selectedDevice?.name} (${selectedDevice?.address})")

        // 安全获取 Context
        val context = safeContext() ?: run {
            Logger.e(TAG, "❌ Context不可用，无法初始化")
            return
        }
        // Created before the views are bound so that startConnection and the cleanup paths have a
        // connector; if there is no context the method returns before this line, and nothing else
        // is set up.
        bleConnector = BleDeviceConnector(context)

        // Order matters: initViews binds the lateinit views that setupRecyclerView and
        // setupClickListeners use, and setupBackPressedHandler needs the fragment to be added
        // before it can reach the activity's dispatcher.
        initViews(view)
        setupRecyclerView()
        setupClickListeners()
        setupBackPressedHandler()

        // 检查selectedDevice是否为空
        if (selectedDevice == null) {
            // With no device there is nothing to connect to, so the screen reports the error and
            // leaves through safeBackPress, which pops or returns to the main screen.
            Logger.e(TAG, "❌ selectedDevice为空，无法开始连接")
            showToast(getString(R.string.ble_device_info_error))
            safeBackPress()
            return
        }

        // 如果已经连接过，则不需要重新连接
        if (!hasConnected && (uartService == null || currentGatt == null)) {
            // A fresh instance has hasConnected false and no GATT or UART, so it takes this path;
            // the else branch covers a later onViewCreated on an instance that already holds link
            // objects.
            Logger.i(TAG, "开始连接设备: ${selectedDevice?.name} (${selectedDevice?.address})")
            startConnection()
        } else {
            Logger.d(TAG, "已经连接过或UART服务已存在，跳过重新连接")
            // 如果已经连接过，直接显示WiFi列表（如果之前已经获取过）
            if (uartService != null && currentGatt != null && protocol != null) {
                // All three link objects are present, so the list is reused as it is, or fetched
                // again over the existing UART channel when it is empty, without reconnecting.
                Logger.d(TAG, "UART服务已存在，显示WiFi列表")
                // 检查是否需要重新加载WiFi列表
                if (wifiList.isEmpty()) {
                    Logger.d(TAG, "WiFi列表为空，重新加载")
                    loadWiFiList()
                } else {
                    // 直接显示WiFi列表
                    showWiFiListUI()
                }
            } else {
                // Only part of the link state exists, so nothing is fetched and the empty card is
                // shown; pull-to-refresh stays enabled, but loadWiFiList will stop with a toast if
                // protocol is null.
                Logger.d(TAG, "UART服务不存在，显示空状态")
                showEmptyUI()
            }
        }
    }

    private fun initViews(view: View) {
        // Binds every lateinit view; the other helpers may only run after this, and the method
        // throws IllegalStateException when btnSkip's first child is not a LinearLayout.
        btnBack = view.findViewById(R.id.btnBack)
        btnSkip = view.findViewById(R.id.btnSkip)
        // 获取btnSkip内部的LinearLayout
        btnSkipInner = (btnSkip.getChildAt(0) as? LinearLayout)
            ?: throw IllegalStateException("btnSkip内部布局未找到")
        tvStatus = view.findViewById(R.id.tvStatus)
        progressBar = view.findViewById(R.id.progressBar)
        recyclerView = view.findViewById(R.id.recyclerView)
        layoutConnecting = view.findViewById(R.id.layoutConnecting)
        cardWiFiList = view.findViewById(R.id.cardWiFiList)
        layoutEmpty = view.findViewById(R.id.layoutEmpty)
        tvEmptyMessage = view.findViewById(R.id.tvEmptyMessage)
        swipeRefresh = view.findViewById(R.id.swipeRefresh)

        // 设置背景色和主题适配
        if (safeContext() != null) {
            // Applies the current theme once at creation; onResume applies the same helpers again
            // so that a theme changed on another screen is picked up on return.
            updateRootBackground(view)
            updateProgressAndRefreshColors()
            updateBackButtonIcon()
            updateTitleBackground()
            updateSkipButton()
            updateTextColors(view)
        }

        // 下拉刷新：只在连接成功后才能使用
        swipeRefresh.setOnRefreshListener {
            // Refresh is honoured only after connecting has finished and while no load is running;
            // otherwise the spinner is turned off at once so it does not keep spinning with no
            // load behind it.
            if (!isLoadingWiFiList && !isConnecting) {
                loadWiFiList()
            } else {
                swipeRefresh.isRefreshing = false
            }
        }
        // 列表未滚动到顶部时不触发下拉刷新
        swipeRefresh.setOnChildScrollUpCallback { _, _ ->
            recyclerView.canScrollVertically(-1)
        }

        // 初始状态：隐藏所有内容区域
        layoutConnecting.visibility = View.GONE
        // No content card is visible at first; the connecting dialog shows progress until
        // loadWiFiList picks the list card or the empty card.
        cardWiFiList.visibility = View.GONE
        layoutEmpty.visibility = View.GONE
        btnSkip.visibility = View.GONE
    }

    override fun onResume() {
        // Each resume sets the status bar again, makes the back controls usable again, and
        // reapplies theme colours, because any of these may have been changed while another screen
        // was in front.
        super.onResume()
        // 重新设置返回按钮状态（从其他界面返回时）
        setupImmersiveStatusBar()
        ensureBackButtonEnabled()

        val context = safeContext()
        val rootView = view

        // 更新背景色、图标和文字颜色，适配主题
        if (context != null && rootView != null) {
            updateRootBackground(rootView)
            updateBackButtonIcon()
            updateTitleBackground()
            updateProgressAndRefreshColors()
            updateTextColors(rootView)
            updateConnectingBackground()
        }
        // btnSkip is checked separately because onViewCreated can return before initViews when
        // there is no context, and then the lateinit would still be unset.
        if(this::btnSkip.isInitialized)
              updateSkipButton()
    }

    /**
     * 确保返回按钮状态正确（防止被其他组件重置）
     */
    private fun ensureBackButtonEnabled() {
        // 检查 Fragment 状态，避免在 Fragment 未附着时访问 activity
        if (!isAdded || activity == null) {
            // activity is required for the dispatcher; leaving early here keeps a detached
            // fragment from throwing in requireActivity.
            Logger.w(TAG, "Fragment未附着，跳过返回按钮设置")
            return
        }

        // 确保返回按钮始终可用
        if (::btnBack.isInitialized) {
            // Sets the button's state again in case another component disabled it; the raised
            // elevation draws it above sibling views that have a lower elevation.
            btnBack.isClickable = true
            btnBack.isFocusable = true
            btnBack.isEnabled = true
            try {
                btnBack.elevation = 10f
            } catch (e: Exception) {
                Logger.e(TAG, "设置返回按钮elevation失败", e)
            }
        }

        // 确保返回键回调已启用
        if (backPressedCallback == null) {
            // 如果回调为空，重新设置
            Logger.d(TAG, "返回键callback未设置，重新设置")
            // A null callback means setup failed or never ran while attached, so it is registered
            // again; otherwise it is simply enabled again after safeBackPress disabled it.
            setupBackPressedHandler()
        } else {
            backPressedCallback?.isEnabled = true
        }

        Logger.d(TAG, "✅ 返回按钮状态: clickable=${if (::btnBack.isInitialized) btnBack.isClickable else "N/A"}, enabled=${if (::btnBack.isInitialized) btnBack.isEnabled else "N/A"}, callback.enabled=${backPressedCallback?.isEnabled}")
    }

    /**
     * 设置沉浸式状态栏
     */
    private fun setupImmersiveStatusBar() {
        val activity = activity ?: return
        val window = activity.window ?: return

        val context = safeContext() ?: return
        val themeManager = ThemeManager.getInstance(context)

        // 设置状态栏颜色
        window.statusBarColor = ContextCompat.getColor(context,
            if (themeManager.isDarkMode) R.color.ble_dark_bg_primary else R.color.ble_light_bg_primary)

        // 设置状态栏文字颜色
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // On API 30 and later the flag APPEARANCE_LIGHT_STATUS_BARS selects dark icons;
            // passing 0 for it under the same mask clears it, which gives light icons on the dark
            // background.
            window.insetsController?.let { controller ->
                if (themeManager.isDarkMode) {
                    // 深色模式：白色文字
                    controller.setSystemBarsAppearance(0, WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS)
                } else {
                    // 浅色模式：深灰色文字
                    controller.setSystemBarsAppearance(WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS,
                        WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS)
                }
            }
        } else {
            // Older APIs use the deprecated decor flag; assigning the whole value also replaces
            // any other systemUiVisibility flags that were set on the decor view.
            @Suppress("DEPRECATION")
            window.decorView.systemUiVisibility = if (themeManager.isDarkMode) {
                0 // 深色模式：白色文字
            } else {
                View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR // 浅色模式：深灰色文字
            }
        }
    }

    /**
     * 更新文字颜色（适配主题）
     */
    private fun updateTextColors(view: View) {
        val context = safeContext() ?: return
        val themeManager = ThemeManager.getInstance(context)
        val textColor = if (themeManager.isDarkMode) {
            ContextCompat.getColor(context, R.color.ble_dark_text_primary)
        } else {
            ContextCompat.getColor(context, R.color.ble_light_text_primary)
        }

        // These two are set directly; the recursive pass below walks the whole tree, including
        // them, and applies the same colour.
        tvStatus.setTextColor(textColor)
        tvEmptyMessage.setTextColor(textColor)

        // 递归更新所有TextView和EditText颜色（排除按钮内的文字）
        val textViews = mutableListOf<TextView>()
        // Collects first and then colours, so the walk over the tree and the colour changes stay
        // separate steps.
        updateTextColorsCollectTextViews(textViews, view)
        textViews.forEach { it.setTextColor(textColor) }
    }

    /**
     * 递归收集所有TextView和EditText（排除按钮内的文字）
     */
    private fun updateTextColorsCollectTextViews(textViews: MutableList<TextView>, view: View) {
        // Button extends TextView, so a Button itself lands in the first branch and is collected;
        // only a TextView whose direct parent is a Button or btnSkip is left out, so text nested
        // deeper, for example inside btnSkipInner, is still collected.
        when (view) {
            is TextView -> {
                // 跳过按钮内的文字（因为按钮需要特殊颜色）
                val parent = view.parent
                if (parent is Button) return
                if (parent is View && parent.id == R.id.btnSkip) return
                textViews.add(view)
            }
            is EditText -> {
                textViews.add(view)
            }
            is ViewGroup -> {
                // Depth-first descent; leaves that are neither TextView nor ViewGroup are ignored.
                for (i in 0 until view.childCount) {
                    updateTextColorsCollectTextViews(textViews, view.getChildAt(i))
                }
            }
        }
    }

    /**
     * 设置RecyclerView
     */
    private fun setupRecyclerView() {
        // The adapter shares wifiList and sends row taps to onWiFiSelected, which checks the link
        // before opening the password screen.
        wifiAdapter = WiFiListAdapter(wifiList) { wifi ->
            onWiFiSelected(wifi)
        }
        recyclerView.layoutManager = LinearLayoutManager(requireContext())
        recyclerView.adapter = wifiAdapter
    }

    /**
     * 设置点击监听
     */
    private fun setupClickListeners() {
        // 确保返回按钮可见且可点击
        btnBack.isClickable = true
        btnBack.isFocusable = true
        btnBack.isEnabled = true

        // The on-screen back button and the system back key both go to cancelConnectionAndBack, so
        // both send command 13 and tear the link down in the same way.
        btnBack.setOnClickListener {
            Logger.d(TAG, "返回按钮被点击")
            cancelConnectionAndBack()
        }

        // 跳过按钮：跳转到设备使用引导页面
        btnSkipInner.setOnClickListener {
            Logger.d(TAG, "跳过按钮被点击，跳转到设备使用引导页面")
            navigateToDeviceUsageGuide()
        }

        // 点击外层布局也触发跳过
        btnSkip.setOnClickListener {
            Logger.d(TAG, "跳过按钮外层被点击，跳转到设备使用引导页面")
            navigateToDeviceUsageGuide()
        }
    }

    /**
     * 设置返回键处理
     */
    private fun setupBackPressedHandler() {
        // 检查 Fragment 状态，避免在 Fragment 未附着时访问 activity
        if (!isAdded || activity == null) {
            Logger.w(TAG, "Fragment未附着，无法设置返回键处理")
            return
        }

        // 先移除旧的callback（如果存在）
        backPressedCallback?.remove()
        backPressedCallback = null

        // 创建新的callback
        backPressedCallback = object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                Logger.i(TAG, "系统返回键被按下，开始取消连接并返回")
                cancelConnectionAndBack()  // 发送指令13并返回
            }
        }

        try {
            // Registered against the view lifecycle, so the dispatcher drops it when the view is
            // destroyed even if remove() is never called.
            requireActivity().onBackPressedDispatcher.addCallback(
                viewLifecycleOwner,  // 使用view的生命周期，销毁时自动移除
                backPressedCallback!!
            )
            Logger.d(TAG, "✅ 返回键处理已设置，enabled=${backPressedCallback?.isEnabled}")
        } catch (e: Exception) {
            Logger.e(TAG, "设置返回键处理失败", e)
            // Cleared on failure so that ensureBackButtonEnabled tries a fresh registration on the
            // next resume.
            backPressedCallback = null
        }
    }

    /**
     * 取消连接并返回（使用协程避免主线程阻塞）
     */
    private fun cancelConnectionAndBack() {
        // isCancelling is never reset here and stays true until startConnection runs again, so
        // repeated taps or back presses start only one teardown.
        if (isCancelling) {
            Logger.d(TAG, "已经在取消中，忽略重复请求")
            return
        }

        Logger.i(TAG, "用户取消连接，立即停止所有操作并返回...")
        // Setting the flag first makes the connection and WiFi coroutines stop at their next
        // isCancelling check, before the jobs themselves are cancelled in
        // clearUartDisconnectAndGoToMain.
        isCancelling = true

        lifecycleScope.launch {
            // 1. 发送指令13（停止蓝牙，设备跳转到主页）
            try {
                // Sends {"e":13} only when a UART channel exists; a send failure or exception is
                // logged and teardown still goes ahead.
                uartService?.let { service ->
                    val json = JSONObject().apply { put("e", 13) }
                    val message = json.toString()
                    val sendResult = service.sendData(message)
                    if (sendResult) {
                        Logger.i(TAG, "✅ [返回] 已发送指令13，设备将跳回主页")
                    } else {
                        Logger.w(TAG, "⚠️ [返回] 指令13发送失败")
                    }
                }
            } catch (e: Exception) {
                Logger.e(TAG, "[返回] 发送指令13时出错", e)
            }

            // Waits 80 ms before disconnecting so the write has time to leave before the link is
            // closed.
            delay(80)

            // 2. 回到主线程执行断开与返回（取消回调、取消协程、断开BLE、跳转MainActivity）
            withContext(Dispatchers.Main) {
                // Tears down and navigates on the main dispatcher, because it touches views,
                // dialogs and the activity.
                clearUartDisconnectAndGoToMain()
            }
        }
    }

    /**
     * 清除UART服务、断开BLE连接并跳转回主界面（取消/返回时使用，不显示断开弹窗）
     */
    internal fun clearUartDisconnectAndGoToMain() {
        // Resets the load flags and stops the spinner so that no refresh or load state is left
        // over if navigation is delayed.
        hasConnected = false
        isLoadingWiFiList = false
        if (::swipeRefresh.isInitialized) {
            swipeRefresh.isRefreshing = false
        }
        // Both jobs are cancelled before the disconnect, so neither coroutine resumes and works
        // with a GATT or service that has already been torn down.
        connectionJob?.cancel()
        connectionJob = null
        wifiListJob?.cancel()
        wifiListJob = null

        try {
            if (uartService != null) {
                try {
                    // The TX callback exists only if UART setup got that far, so it is removed
                    // only when a service was published.
                    bleConnector.unregisterCharacteristicChangedCallback(NordicUartService.TX_CHARACTERISTIC_UUID)
                } catch (e: Exception) {
                    Logger.e(TAG, "取消UART回调失败", e)
                }
            }
            protocol = null
            uartService = null
        } catch (e: Exception) {
            Logger.e(TAG, "清理UART服务时出错", e)
        }

        try {
            Logger.i(TAG, "断开BLE连接并关闭蓝牙...")
            // Disconnects whether or not UART was set up; a failure is logged and navigation still
            // happens.
            bleConnector.disconnect()
            currentGatt = null
            Logger.i(TAG, "✅ BLE连接已断开")
        } catch (e: Exception) {
            Logger.e(TAG, "断开连接时出错", e)
        }

        Logger.i(TAG, "✅ 所有操作已停止，立即返回到MainActivity")
        // Uses goToMainActivity directly, not safeBackPress, so the back stack is not consulted on
        // a cancel.
        goToMainActivity()
    }

    /**
     * 显示连接中UI
     * @deprecated 所有连接状态都在弹窗中显示，不再使用界面上的连接状态UI
     */
    @Deprecated("所有连接状态都在弹窗中显示，不再使用界面上的连接状态UI")
    private fun showConnectingUI() {
        isConnecting = true
        layoutConnecting.visibility = View.GONE
        cardWiFiList.visibility = View.GONE
        layoutEmpty.visibility = View.GONE
        swipeRefresh.isEnabled = false
        // 确保返回按钮可用
        ensureBackButtonEnabled()
    }

    /**
     * 更新连接中和空状态卡片背景色（适配主题）
     */
    private fun updateConnectingBackground() {
        val context = safeContext() ?: return
        val themeManager = ThemeManager.getInstance(context)
        val bgColor = if (themeManager.isDarkMode) {
            ContextCompat.getColor(context, R.color.ble_dark_bg_primary)
        } else {
            ContextCompat.getColor(context, R.color.ble_light_bg_primary)
        }
        (layoutConnecting as? CardView)?.setCardBackgroundColor(bgColor)
        (layoutEmpty as? CardView)?.setCardBackgroundColor(bgColor)
    }

    /**
     * 显示WiFi列表UI
     */
    private fun showWiFiListUI() {
        // Exactly one content area is visible at a time; clearing isConnecting here is what lets
        // pull-to-refresh and the finally block in loadWiFiList enable refresh.
        isConnecting = false
        layoutConnecting.visibility = View.GONE
        cardWiFiList.visibility = View.VISIBLE
        layoutEmpty.visibility = View.GONE
        // 显示跳过按钮
        btnSkip.visibility = View.VISIBLE
        swipeRefresh.isEnabled = true
        updateTitleBackground()
    }

    /**
     * 更新标题背景色（适配主题）
     */
    private fun updateTitleBackground() {
        val context = safeContext() ?: return
        val themeManager = ThemeManager.getInstance(context)
        val titleBackground = if (themeManager.isDarkMode) {
            R.drawable.bg_wifi_list_title_dark
        } else {
            R.drawable.bg_wifi_list_title
        }
        // The list card gets a theme-specific drawable rather than a colour, so the title shape
        // follows the theme as well.
        cardWiFiList.setBackgroundResource(titleBackground)
    }


    /**
     * 更新返回按钮图标（适配主题）
     */
    private fun updateBackButtonIcon() {
        val context = safeContext() ?: return
        val themeManager = ThemeManager.getInstance(context)
        val backButtonIcon = if (themeManager.isDarkMode) {
            R.drawable.ic_wifi_back_button_dark
        } else {
            R.drawable.ic_wifi_back_button
        }
        // The back icon is swapped as a whole drawable per theme rather than tinted.
        btnBack.setImageResource(backButtonIcon)
    }

    /**
     * 更新根布局背景色，适配主题
     */
    private fun updateRootBackground(rootView: View) {
        val context = safeContext() ?: return
        val themeManager = ThemeManager.getInstance(context)
        val bgColor = if (themeManager.isDarkMode) {
            ContextCompat.getColor(context, R.color.ble_dark_bg_primary)
        } else {
            ContextCompat.getColor(context, R.color.ble_light_bg_primary)
        }
        rootView.setBackgroundColor(bgColor)
        // 同时更新第一个子视图的背景
        (rootView as? ViewGroup)?.getChildAt(0)?.setBackgroundColor(bgColor)
    }

    /**
     * 更新进度条和刷新指示器颜色，与主题色适配
     */
    private fun updateProgressAndRefreshColors() {
        val context = safeContext() ?: return
        val accentColor = ContextCompat.getColor(context, R.color.watch_blue)
        // The refresh spinner and the progress bar both use the same accent colour in either
        // theme.
        swipeRefresh.setColorSchemeResources(R.color.watch_blue)
        progressBar.indeterminateTintList = ColorStateList.valueOf(accentColor)
    }

    /**
     * 更新跳过按钮背景和文字颜色（适配主题）
     */
    private fun updateSkipButton() {
        val context = safeContext() ?: return
        val themeManager = ThemeManager.getInstance(context)

        // 更新外层背景色
        val outerBgColor = if (themeManager.isDarkMode) {
            ContextCompat.getColor(context, R.color.ble_dark_bg_primary)
        } else {
            ContextCompat.getColor(context, R.color.ble_light_bg_primary)
        }
        btnSkip.setBackgroundColor(outerBgColor)

        // 更新内部布局背景色和图标（适配主题）
        if (::btnSkipInner.isInitialized) {
            // 更新内部布局背景
            val innerBgDrawable = if (themeManager.isDarkMode) {
                R.drawable.bg_wifi_skip_dark
            } else {
                R.drawable.bg_wifi_skip
            }
            btnSkipInner.setBackgroundResource(innerBgDrawable)

            // 更新箭头图标
            val arrowIcon = if (themeManager.isDarkMode) {
                R.drawable.ic_wifi_skip_right_dark
            } else {
                R.drawable.ic_wifi_skip_right
            }
            (btnSkipInner.getChildAt(0) as? ImageView)?.setImageResource(arrowIcon)

            // 更新文字颜色
            val greetingColor = ContextCompat.getColor(context, R.color.watch_blue)
            (btnSkipInner.getChildAt(1) as? TextView)?.setTextColor(greetingColor)
        } else {
            // Fallback: 如果 btnSkipInner 未初始化，尝试从 btnSkip 获取
            val innerLayout = btnSkip.getChildAt(0) as? LinearLayout
            val innerBgDrawable = if (themeManager.isDarkMode) {
                R.drawable.bg_wifi_skip_dark
            } else {
                R.drawable.bg_wifi_skip
            }
            // Every cast and call in the fallback is nullable, so a layout without the expected
            // children is skipped without any error.
            innerLayout?.setBackgroundResource(innerBgDrawable)

            // 更新箭头图标
            val arrowIcon = if (themeManager.isDarkMode) {
                R.drawable.ic_wifi_skip_right_dark
            } else {
                R.drawable.ic_wifi_skip_right
            }
            (innerLayout?.getChildAt(0) as? ImageView)?.setImageResource(arrowIcon)

            // 更新文字颜色
            val greetingColor = ContextCompat.getColor(context, R.color.watch_blue)
            (innerLayout?.getChildAt(1) as? TextView)?.setTextColor(greetingColor)
        }
    }

    /**
     * 显示空状态UI
     */
    private fun showEmptyUI() {
        // Refresh stays enabled on the empty card so the user can pull to scan again; skip is
        // hidden because there is no list to leave.
        isConnecting = false
        layoutConnecting.visibility = View.GONE
        cardWiFiList.visibility = View.GONE
        layoutEmpty.visibility = View.VISIBLE
        // 空状态时隐藏跳过按钮
        btnSkip.visibility = View.GONE
        swipeRefresh.isEnabled = true
    }

    /**
     * 安全返回：返回栈中有多个Fragment时先弹出，否则返回到主界面
     * 跳过按钮使用 navigateToDeviceUsageGuide()
     */
    private fun safeBackPress() {
        // 检查 Fragment 状态，避免在 Fragment 未附着时访问 activity
        if (!isAdded || activity == null) {
            Logger.w(TAG, "Fragment未附着，无法执行返回操作")
            return
        }

        val fragmentManager = parentFragmentManager
        val backStackCount = fragmentManager.backStackEntryCount
        Logger.i(TAG, "执行返回操作，backStackEntryCount=$backStackCount")

        // 先禁用callback，避免重复调用
        backPressedCallback?.isEnabled = false

        try {
            // 如果有多个Fragment，先弹出返回栈，返回到上一个Fragment
            // 只有在返回栈清空后，才返回到主界面
            if (backStackCount > 1) {
                Logger.d(TAG, "有多个Fragment，先弹出返回栈")
                val popResult = fragmentManager.popBackStackImmediate()
                if (popResult) {
                    Logger.d(TAG, "✅ 返回栈已弹出，返回到上一个Fragment")
                    // 如果返回栈已清空，则跳转到MainActivity
                    if (fragmentManager.backStackEntryCount == 0) {
                        Logger.d(TAG, "返回栈已清空，返回到主界面")
                        goToMainActivity()
                    }
                } else {
                    Logger.w(TAG, "⚠️ 返回栈弹出失败，直接返回到主界面")
                    goToMainActivity()
                }
            } else {
                // 返回栈只有1个或0个Fragment，直接跳转到主界面
                Logger.d(TAG, "返回到主界面")
                // A count of 0 or 1 means there is no earlier screen inside this activity to go
                // back to.
                goToMainActivity()
            }
        } catch (e: IllegalStateException) {
            // A FragmentManager that has already saved its state throws IllegalStateException on
            // an immediate pop, so the fallback is to leave the activity.
            Logger.e(TAG, "执行返回操作失败（IllegalStateException）", e)
            // 如果 FragmentManager 状态异常，直接跳转到主界面
            goToMainActivity()
        } catch (e: Exception) {
            Logger.e(TAG, "执行返回操作时发生未知错误", e)
            // 兜底方案：直接跳转到主界面
            goToMainActivity()
        }
    }

    /**
     * 返回主界面
     * 无阅读器流程下直接 finish 回到 CustomScanActivity，不跳转 MainActivity
     */
    private fun goToMainActivity() {
        val activity = activity ?: return
        // In the no-reader flow the activity is only finished, which returns to whatever started
        // it; no MainActivity is launched.
        if (activity is BleBindingActivity && activity.isFromNoReaderFlow()) {
            Logger.i(TAG, "来自无阅读器流程，仅 finish 回到 CustomScanActivity")
            activity.finish()
            return
        }
        try {
            Logger.i(TAG, "返回到主界面")
            val intent = Intent(activity, MainActivity::class.java).apply {
                // NEW_TASK together with CLEAR_TASK clears the existing task, so MainActivity
                // becomes its only activity; finish() then closes this one.
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
            }
            activity.startActivity(intent)
            // 关闭当前Activity
            this.activity?.finish()
        } catch (e: Exception) {
            Logger.e(TAG, "返回到主界面失败", e)
            // 兜底方案：直接关闭Activity
            this.activity?.finish()
        }
    }

    /**
     * 判断设备是否为XT版本
     * 固件版本（不区分大小写）以"XT"开头且不包含"XTOS"时为XT版本
     *
     * @return true 表示是XT版本，false 表示是XTOS版本、其他版本或无法判断
     */
    private fun isXTDevice(): Boolean {
        // 如果deviceInfo为空，无法判断，默认认为不是XT版本（使用引导页面）
        val info = deviceInfo ?: return false

        // A null deviceInfo or firmwareVersion counts as not XT, which sends the user to the guide
        // page.
        val firmwareVersion = info.firmwareVersion ?: return false

        // 不区分大小写判断，转为大写后判断
        val upperCaseVersion = firmwareVersion.uppercase()

        // For example, "xt-2.1" becomes "XT-2.1" and is XT, "XTOS 1.0" starts with XT but contains
        // XTOS and is not, and "v1-XT" does not start with XT.
        val isXT = upperCaseVersion.startsWith("XT") && !upperCaseVersion.contains("XTOS")
        Logger.d(TAG, "设备固件版本: $firmwareVersion, 是否为XT版本: $isXT")
        return isXT
    }

    /**
     * 跳过：XT版本直接跳转到MainActivity，其他版本跳转到设备使用引导页面
     * 跳转前发送指令13让设备退出蓝牙UI
     */
    private fun navigateToDeviceUsageGuide() {
        // 检查Activity状态，避免异常
        if (!isAdded || activity == null) {
            Logger.w(TAG, "Fragment未附着，无法跳转")
            // Reports the failure with a toast, since leaving silently would give no feedback for
            // the tap.
            showToast(getString(R.string.ble_ui_not_ready))
            return
        }

        // XT版本：直接跳转到MainActivity，不显示引导页面
        if (isXTDevice()) {
            Logger.i(TAG, "✅ XT版本设备，直接跳转到MainActivity（不显示引导页面）")
            // XT devices skip the guide; navigateToMainActivity sends command 13 itself and marks
            // binding as completed.
            navigateToMainActivity()
            return
        }

        // XTOS版本：显示引导页面
        Logger.i(TAG, "✅ XTOS版本设备，跳转到设备使用引导页面")

        Logger.d(TAG, "Fragment状态: isAdded=${this.isAdded}, activity=${this.activity?.javaClass?.simpleName}")

        // 发送指令13让设备退出蓝牙UI
        sendExitBluetoothCommand()

        // The coroutine waits for the send job and 80 ms more before it replaces the page, so the
        // write is not cut off by the navigation that follows.
        lifecycleScope.launch {
            // 等待指令13发送完成后再替换页面，避免断开连接时丢失
            exitCommandJob?.join()
            delay(80)
            try {
                // 创建DeviceUsageGuideFragment
                val guideFragment = DeviceUsageGuideFragment.newInstance(deviceInfo?.modelNumber)

                // Uses the activity's own manager when hosted by BleBindingActivity, so the
                // replace targets the container that activity owns.
                val fragmentManager = if (activity is BleBindingActivity) {
                    (activity as BleBindingActivity).supportFragmentManager
                } else {
                    parentFragmentManager
                }

                // 清除backStack中的所有Fragment，确保不会回到WiFi列表
                val backStackCount = fragmentManager.backStackEntryCount
                Logger.d(TAG, "当前backStackCount=$backStackCount, fragmentManager=${fragmentManager.javaClass.simpleName}")

                if (backStackCount > 0) {
                    Logger.d(TAG, "清除backStack中的所有Fragment")
                    try {
                        // A null name with POP_BACK_STACK_INCLUSIVE pops every entry, so back from
                        // the guide cannot return to the password screen or to this list.
                        fragmentManager.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE)
                        Logger.d(TAG, "✅ backStack已清除")
                    } catch (e: Exception) {
                        Logger.e(TAG, "清除backStack失败", e)
                    }
                }

                // 替换为引导页面
                val transaction = fragmentManager.beginTransaction()
                    .replace(R.id.fragmentContainer, guideFragment)
                // commitAllowingStateLoss lets the transaction go through even after the activity
                // has saved its state, where commit() would throw.
                transaction.commitAllowingStateLoss()
                Logger.i(TAG, "✅ 已提交跳转到设备使用引导页面的Transaction")

                // 延迟验证跳转是否成功
                view?.postDelayed({
                    // Checks the container 100 ms later and only logs the result; it changes
                    // nothing. view may already be null after the replace, and then the check is
                    // skipped.
                    val currentFragment = fragmentManager.findFragmentById(R.id.fragmentContainer)
                    if (currentFragment is DeviceUsageGuideFragment) {
                        Logger.i(TAG, "✅ 已成功跳转到设备使用引导页面")
                    } else {
                        Logger.w(TAG, "⚠️ 跳转后检查：当前Fragment不是DeviceUsageGuideFragment，而是${currentFragment?.javaClass?.simpleName}")
                    }
                }, 100)
            } catch (e: IllegalStateException) {
                Logger.e(TAG, "跳转到引导页面失败（IllegalStateException）", e)
                showToast(getString(R.string.ble_navigation_failed_with_error, NetworkManager.getErrorMessage(e)))
            } catch (e: Exception) {
                Logger.e(TAG, "跳转到引导页面失败", e)
                showToast(getString(R.string.ble_navigation_failed))
            }
        }
    }

    /**
     * 跳转到MainActivity（XT版本使用，跳过引导页面）
     */
    private fun navigateToMainActivity() {
        // 检查Activity状态，避免异常
        if (!isAdded || activity == null) {
            Logger.w(TAG, "Fragment未附着，无法跳转")
            return
        }

        // 发送指令13让设备退出蓝牙UI
        sendExitBluetoothCommand()

        lifecycleScope.launch {
            // 等待指令13发送完成后再跳转，避免关闭页面时丢失
            exitCommandJob?.join()
            delay(80)
            try {
                // 标记已绑定成功，跳转MainActivity
                requireContext().getSharedPreferences("ble_config", 0).edit().apply {
                    putBoolean("binding_completed", true)
                    putBoolean("binding_skipped", false)
                    apply()
                }

                // The task is cleared so MainActivity becomes the only activity, and finish()
                // closes the host.
                val intent = Intent(requireContext(), MainActivity::class.java).apply {
                    flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                }
                startActivity(intent)
                // 关闭当前Activity
                activity?.finish()
                Logger.i(TAG, "✅ 已跳转到MainActivity主界面")
            } catch (e: Exception) {
                Logger.e(TAG, "跳转到MainActivity失败", e)
                showToast(getString(R.string.ble_navigation_failed))
            }
        }
    }

    /**
     * 发送退出蓝牙UI指令（指令13）- 跳转前调用
     */
    private fun sendExitBluetoothCommand() {
        // Without UART there is nothing to send, and the expected-disconnect flag is not written
        // either.
        if (uartService == null) {
            Logger.w(TAG, "⚠️ uartService为null，无法发送指令13")
            return
        }

        // 在发送指令13之前，先设置预期断开标志
        val prefs = safeContext()?.getSharedPreferences("ble_config", Context.MODE_PRIVATE)
        prefs?.edit()?.apply {
            putBoolean("networking_success_expected_disconnect", true)
            apply()
        }
        Logger.i(TAG, "✅ 已设置预期断开标志，发送指令13后立即跳转（不等待响应）")

        // 异步发送，不等待结果；错误只记录日志
        exitCommandJob = lifecycleScope.launch {
            try {
                val json = JSONObject().apply {
                    put("e", 13) // 指令13：退出蓝牙UI
                }
                val message = json.toString()

                // uartService is read again inside the coroutine; if it was cleared in the
                // meantime, the result counts as a failed send.
                val sendResult = uartService?.sendData(message) ?: false
                if (sendResult) {
                    Logger.i(TAG, "✅ 指令13发送成功")
                } else {
                    Logger.w(TAG, "⚠️ 指令13发送失败")
                }
            } catch (e: Exception) {
                Logger.e(TAG, "发送指令13时出错", e)
            }
        }
    }

    /**
     * 开始连接
     * 使用协程作用域管理，确保在Fragment销毁时取消
     */
    private fun startConnection() {
        // A missing device here means an error toast and a safeBackPress, the same handling as in
        // onViewCreated.
        val device = selectedDevice ?: run {
            showToast(getString(R.string.ble_device_info_error))
            safeBackPress()
            return
        }

        // 重置取消标记
        isCancelling = false

        // 确保返回按钮在连接过程中可用
        ensureBackButtonEnabled()

        // The job is stored so that cancel paths can stop it. isCancelling is checked again after
        // each suspending step, because a step may finish after the user cancelled, and then no UI
        // or device work should follow.
        connectionJob = lifecycleScope.launch {
            try {
                // 检查是否已取消
                if (isCancelling) {
                    Logger.d(TAG, "连接已取消，退出")
                    return@launch
                }

                // 显示连接对话框
                showConnectingDialog()
                updateStatus(getString(R.string.ble_connecting_device_status))

                // 连接设备，并跟踪连接状态变化
                val gatt = bleConnector.connect(device.device!!) { state ->
                    connectionState = state
                    // READY marks the link as established. A later DISCONNECTED shows the notice
                    // only if the link had been READY and the drop was neither a user cancel nor
                    // flagged as expected. runOnUiThread moves dialog creation onto the main
                    // thread, whichever thread reports the state.
                    if (state == BleDeviceConnector.ConnectionState.READY) {
                        hasConnected = true
                    } else if (state == BleDeviceConnector.ConnectionState.DISCONNECTED &&
                        hasConnected && !isCancelling && !isExpectedDisconnect) {
                        activity?.runOnUiThread { showDisconnectedDialog() }
                    }
                }

                // 再次检查是否已取消
                if (isCancelling) {
                    Logger.d(TAG, "连接已取消，退出")
                    return@launch
                }

                // A null GATT means the connect failed; outside a cancel this gives a toast and a
                // return through safeBackPress.
                if (gatt == null) {
                    if (!isCancelling) {
                        showToast(getString(R.string.ble_connection_failed))
                        safeBackPress()
                    }
                    return@launch
                }
                // Stored right away so that every later failure path and isConnectionValid can see
                // the live GATT.
                currentGatt = gatt

                if (isCancelling) {
                    Logger.d(TAG, "连接已取消，退出")
                    return@launch
                }

                updateStatus(getString(R.string.ble_reading_info))

                // 读取设备信息
                val context = safeContext()
                if (context == null) {
                    Logger.w(TAG, "Context不可用，停止连接流程")
                    return@launch
                }

                // Reads the device information characteristics over the same GATT and connector;
                // the result may be null.
                val dis = BleServiceReader(context, gatt, bleConnector)
                deviceInfo = dis.readDeviceInformation()

                // 检查是否已取消
                if (isCancelling) {
                    Logger.d(TAG, "连接已取消，退出")
                    return@launch
                }

                // 打印设备信息
                Logger.i(TAG, "设备信息: 制造商=${deviceInfo?.manufacturer}, 固件=${deviceInfo?.firmwareVersion}, 型号=${deviceInfo?.modelNumber}")

                // 检查设备型号（如果不符合要求，提示用户）
                if (!isDeviceSupported(deviceInfo)) {
                    if (!isCancelling) {
                        showToast(getString(R.string.ble_device_not_supported))
                        bleConnector.disconnect()
                        safeBackPress()
                    }
                    return@launch
                }

                // 检查是否已取消
                if (isCancelling) {
                    Logger.d(TAG, "连接已取消，退出")
                    return@launch
                }

                updateStatus(getString(R.string.ble_enabling_communication))

                // No MTU change is requested here, so UART writes use the link's default payload
                // size.
                Logger.d(TAG, "服务发现完成，使用默认MTU: 23字节")

                // 再次检查是否已取消
                if (isCancelling) {
                    Logger.d(TAG, "连接已取消，退出")
                    return@launch
                }

                val contextForService = safeContext()
                if (contextForService == null) {
                    Logger.w(TAG, "Context不可用，停止启用UART服务")
                    bleConnector.disconnect()
                    return@launch
                }

                // 启用UART服务
                val service = NordicUartService(contextForService, gatt, bleConnector)
                // The device must expose the UART service; otherwise the link is closed and the
                // screen leaves with a toast.
                if (!service.isSupported()) {
                    if (!isCancelling) {
                        showToast(getString(R.string.ble_error_device_not_support))
                        bleConnector.disconnect()
                        safeBackPress()
                    }
                    return@launch
                }

                // 检查是否已取消
                if (isCancelling) {
                    Logger.d(TAG, "连接已取消，退出")
                    return@launch
                }

                // 注册TX特征回调（接收数据），收到的数据交给UART服务处理
                bleConnector.registerCharacteristicChangedCallback(NordicUartService.TX_CHARACTERISTIC_UUID) { value ->
                    service.onDataReceived(value)
                }

                // 启用服务
                if (!service.enable()) {
                    // The TX callback is registered before enable(), so any data that arrives once
                    // the service is enabled already has a handler; if enable fails, the callback
                    // is removed before the disconnect.
                    if (!isCancelling) {
                        showToast(getString(R.string.ble_enable_service_failed))
                        // 清理回调
                        bleConnector.unregisterCharacteristicChangedCallback(NordicUartService.TX_CHARACTERISTIC_UUID)
                        bleConnector.disconnect()
                        safeBackPress()
                    }
                    return@launch
                }

                // 再次检查是否已取消
                if (isCancelling) {
                    Logger.d(TAG, "连接已取消，退出")
                    return@launch
                }

                // The service and protocol are published only after enable succeeds, so the other
                // methods never see a half-set-up channel.
                uartService = service
                protocol = BleConfigProtocol(service)

                Logger.i(TAG, "✅ UART服务已启用")

                // 检查Fragment是否仍然有效
                if (isAdded && !isCancelling) {
                    // Loading goes on only while the fragment is still attached; the connecting
                    // dialog stays open and shows the loading text.
                    updateStatus(getString(R.string.ble_wifi_loading))
                    loadWiFiList()
                } else {
                    Logger.w(TAG, "Fragment已销毁或已取消，无法显示WiFi列表")
                }

            } catch (e: CancellationException) {
                // Reached when connectionJob is cancelled; the dialog is closed without an error,
                // because cancellation comes from a user cancel or from teardown.
                Logger.d(TAG, "连接协程被取消")
                connectingDialog?.dismiss()
                connectingDialog = null
                dialogStatusTextView = null
                // 不显示错误提示，因为是用户主动取消
            } catch (e: Exception) {
                // 如果是用户主动取消，不显示错误提示
                if (!isCancelling) {
                    // Any other failure, including a null device.device, closes the connecting
                    // dialog and shows the disconnected notice, unless a cancel is already under
                    // way.
                    Logger.e(TAG, "连接过程出错", e)
                    connectingDialog?.dismiss()
                    connectingDialog = null
                    dialogStatusTextView = null
                    // 显示连接断开弹窗
                    showDisconnectedDialog()
                }
            }
        }
    }

    /**
     * 显示连接对话框
     */
    private fun showConnectingDialog() {
        // 检查Activity是否可用，避免异常
        if (!isAdded || activity == null) {
            // The dialog needs an attached activity for requireContext; when detached, nothing is
            // shown and updateStatus falls back to tvStatus.
            Logger.w(TAG, "Fragment未附着，无法显示弹窗")
            return
        }

        // 如果已经有弹窗在显示，先关闭
        connectingDialog?.dismiss()

        // 隐藏界面上的加载UI（转圈和状态文本）
        layoutConnecting.visibility = View.GONE

        // layoutConnecting stays hidden; the dialog is the only place where progress is shown.
        val context = requireContext()
        val themeManager = ThemeManager.getInstance(context)

        val dialogView = LayoutInflater.from(context).inflate(R.layout.dialog_ble_connecting, null)

        // 初始化视图
        val dialogCard = dialogView.findViewById<CardView>(R.id.dialogCard)
        val iconContainer = dialogView.findViewById<FrameLayout>(R.id.iconContainer)
        val tvTitle = dialogView.findViewById<TextView>(R.id.tvTitle)
        val tvMessage = dialogView.findViewById<TextView>(R.id.tvMessage)
        val btnCancel = dialogView.findViewById<Button>(R.id.btnCancel)

        // 保存状态文本引用，用于更新
        dialogStatusTextView = tvMessage

        // 设置适配主题的颜色
        val cardBackgroundRes = if (themeManager.isDarkMode) {
            // The card is white in the light theme, while the dark theme uses the dark primary
            // background.
            R.color.ble_dark_bg_primary
        } else {
            R.color.white
        }
        dialogCard?.setCardBackgroundColor(ContextCompat.getColor(requireContext(), cardBackgroundRes))

        // 设置图标容器背景
        iconContainer?.setBackgroundResource(R.drawable.dialog_icon_loading_bg)

        // 设置标题颜色
        val titleColor = if (themeManager.isDarkMode) {
            ContextCompat.getColor(requireContext(), R.color.ble_dark_text_primary)
        } else {
            ContextCompat.getColor(requireContext(), R.color.ble_light_text_primary)
        }
        tvTitle?.setTextColor(titleColor)

        // 设置其他文字颜色
        val messageColor = ContextCompat.getColor(requireContext(), R.color.text_secondary)
        tvMessage?.setTextColor(messageColor)

        // 设置取消按钮背景
        btnCancel?.setBackgroundResource(R.drawable.button_dialog_primary)

        // 设置文案
        tvTitle?.text = getString(R.string.ble_connecting_dialog_title)
        tvMessage?.text = getString(R.string.ble_connecting_dialog_message)

        // 创建对话框
        val dialog = AlertDialog.Builder(requireContext())
            .setView(dialogView)
            .setCancelable(false)
            .create()

        // The transparent window background lets the card's own shape show instead of the default
        // dialog frame.
        dialog.window?.setBackgroundDrawableResource(android.R.color.transparent)
        dialog.window?.attributes?.windowAnimations = R.style.DialogAnimation

        // 设置取消按钮点击事件
        btnCancel?.setOnClickListener {
            // Cancel dismisses the dialog first and then runs the same teardown as the back key,
            // sending command 13, disconnecting and leaving.
            dialog.dismiss()
            connectingDialog = null
            dialogStatusTextView = null
            // 调用取消连接的逻辑（发送指令13、取消协程、重置状态等）
            cancelConnectionAndBack()
        }

        // Clears both references whenever the dialog goes away, so updateStatus does not write
        // into a dismissed dialog.
        dialog.setOnDismissListener {
            connectingDialog = null
            dialogStatusTextView = null
        }

        dialog.show()
        // Stored after show() so that updateStatus and later dismiss calls refer to this dialog.
        connectingDialog = dialog
    }

    /**
     * 显示连接断开弹窗
     */
    internal fun showDisconnectedDialog() {
        // 检查Activity是否可用，避免异常
        if (!isAdded || activity == null) {
            // Skipped when detached, because the state callback can fire after the fragment has
            // left its activity.
            Logger.w(TAG, "Fragment未附着，无法显示弹窗")
            return
        }

        // 如果已经有弹窗在显示，先关闭
        disconnectedDialog?.dismiss()

        val context = requireContext()
        val themeManager = ThemeManager.getInstance(context)

        val dialogView = LayoutInflater.from(context).inflate(R.layout.dialog_ble_disconnected, null)

        // 初始化视图
        val dialogCard = dialogView.findViewById<CardView>(R.id.dialogCard)
        val iconContainer = dialogView.findViewById<FrameLayout>(R.id.iconContainer)
        val tvIcon = dialogView.findViewById<TextView>(R.id.tvIcon)
        val tvTitle = dialogView.findViewById<TextView>(R.id.tvTitle)
        val tvMessage = dialogView.findViewById<TextView>(R.id.tvMessage)
        val btnConfirm = dialogView.findViewById<Button>(R.id.btnConfirm)

        // 设置适配主题的颜色
        val cardBackgroundRes = if (themeManager.isDarkMode) {
            R.color.ble_dark_bg_primary
        } else {
            R.color.white
        }
        dialogCard?.setCardBackgroundColor(ContextCompat.getColor(requireContext(), cardBackgroundRes))

        // 设置图标容器背景
        iconContainer?.setBackgroundResource(R.drawable.dialog_icon_error_bg)

        // 设置标题颜色（蓝色）
        tvTitle?.setTextColor(ContextCompat.getColor(requireContext(), R.color.primary_blue))

        // 设置其他文字颜色（适配不同主题）
        val textColor = if (themeManager.isDarkMode) {
            ContextCompat.getColor(requireContext(), R.color.ble_dark_text_primary)
        } else {
            ContextCompat.getColor(requireContext(), R.color.ble_light_text_primary)
        }
        tvMessage?.setTextColor(textColor)

        // 设置确定按钮背景
        btnConfirm?.setBackgroundResource(R.drawable.button_dialog_primary)

        // 设置文案
        tvIcon?.text = "✕"
        tvTitle?.text = getString(R.string.ble_disconnected_title)
        tvMessage?.text = getString(R.string.ble_disconnected_message)

        // 创建对话框
        val dialog = AlertDialog.Builder(requireContext())
            .setView(dialogView)
            .setCancelable(false)
            .create()

        dialog.window?.setBackgroundDrawableResource(android.R.color.transparent)
        dialog.window?.attributes?.windowAnimations = R.style.DialogAnimation

        // 设置确定按钮点击事件
        btnConfirm?.setOnClickListener {
            // The dialog is not cancelable, so this button is the only way out, and it leaves
            // through safeBackPress.
            dialog.dismiss()
            disconnectedDialog = null
            // 返回上一界面
            safeBackPress()
        }

        dialog.show()
        disconnectedDialog = dialog
    }

    /**
     * 加载WiFi列表
     */
    private fun loadWiFiList() {
        // 检查是否已经在加载中，避免重复加载
        if (isLoadingWiFiList) {
            // Pull-to-refresh and startConnection can both call this method; the flag lets only
            // one scan run at a time.
            Logger.w(TAG, "正在加载WiFi列表，忽略重复请求")
            return
        }

        // 检查是否已取消
        if (isCancelling) {
            Logger.d(TAG, "已取消，不加载WiFi列表")
            return
        }

        // Refresh is disabled while a scan runs; the finally block or a cancel path enables it
        // again.
        isLoadingWiFiList = true
        swipeRefresh.isEnabled = false

        // 如果连接对话框未显示，先显示它
        if (connectingDialog?.isShowing != true) {
            // A pull-to-refresh happens after the dialog has closed, so the dialog is shown again
            // to carry the loading status.
            showConnectingDialog()
        }

        // 更新状态（在弹窗中显示）
        updateStatus(getString(R.string.ble_wifi_loading))
        // 确保界面上的加载UI保持隐藏
        layoutConnecting.visibility = View.GONE
        // Both cards are hidden while the scan runs, so a stale list cannot be tapped during the
        // reload.
        cardWiFiList.visibility = View.GONE
        layoutEmpty.visibility = View.GONE

        // 取消之前的加载任务
        wifiListJob?.cancel()
        // Any earlier job is cancelled before the new one is stored in wifiListJob, which
        // clearUartDisconnectAndGoToMain and onDestroy can cancel.
        wifiListJob = lifecycleScope.launch {
            // 检查是否已取消
            if (isCancelling) {
                Logger.d(TAG, "已取消，停止加载WiFi列表")
                isLoadingWiFiList = false
                swipeRefresh.isRefreshing = false
                return@launch
            }

            try {
                // A null protocol means UART was never enabled or has been cleared; the flags are
                // reset here because no scan will run.
                val p = protocol ?: run {
                    if (!isCancelling) {
                        showToast(getString(R.string.ble_wifi_service_not_ready))
                    }
                    isLoadingWiFiList = false  // 确保在protocol为null时也重置标志
                    swipeRefresh.isRefreshing = false
                    return@launch
                }

                // getWiFiList is given a 40000 ms timeout; a thrown exception lands in the catch
                // below, where the class name and message choose the error text.
                Logger.i(TAG, "开始获取WiFi列表...")
                // 检查是否已取消
                if (isCancelling) {
                    Logger.d(TAG, "已取消，停止获取WiFi列表")
                    isLoadingWiFiList = false
                    swipeRefresh.isRefreshing = false
                    return@launch
                }

                // 超时时间40秒
                val result = p.getWiFiList(40000L)

                // 检查是否已取消
                if (isCancelling) {
                    // The reply may arrive after a cancel; then it is dropped, and no dialog or
                    // list change follows.
                    Logger.d(TAG, "已取消，停止处理WiFi列表结果")
                    isLoadingWiFiList = false
                    swipeRefresh.isRefreshing = false
                    return@launch
                }

                // If the fragment has been detached the result is thrown away; the finally block
                // still resets the refresh state unless a cancel is under way.
                if (!isAdded) {
                    Logger.w(TAG, "Fragment已销毁，无法更新UI")
                    isLoadingWiFiList = false
                    return@launch
                }

                if (result.isEmpty()) {
                    // 搜索结果为空，显示空状态UI
                    connectingDialog?.dismiss()
                    connectingDialog = null
                    dialogStatusTextView = null
                    // An empty result dismisses the dialog and shows the empty card with a
                    // message; wifiList keeps its old contents but is not displayed.
                    showEmptyUI()
                    tvEmptyMessage.text = getString(R.string.ble_wifi_empty)
                    Logger.w(TAG, "WiFi列表为空")
                } else {
                    // 搜索到WiFi，关闭弹窗并显示列表UI
                    connectingDialog?.dismiss()
                    connectingDialog = null
                    dialogStatusTextView = null
                    // The shared list is cleared and refilled in place and the adapter redraws
                    // everything, so list entries from an earlier scan do not survive.
                    wifiList.clear()
                    wifiList.addAll(result)
                    wifiAdapter.notifyDataSetChanged()
                    showWiFiListUI()
                    Logger.i(TAG, "✅ 获取到 ${wifiList.size} 个WiFi")
                }
            } catch (e: CancellationException) {
                // 用户主动取消，不显示错误
                Logger.d(TAG, "WiFi列表加载协程被取消")
                // Cancellation comes from a new load, from clearUartDisconnectAndGoToMain or from
                // onDestroy; the dialog and flags are reset without an error.
                connectingDialog?.dismiss()
                connectingDialog = null
                dialogStatusTextView = null
                isLoadingWiFiList = false
                swipeRefresh.isRefreshing = false
            } catch (e: Exception) {
                // 如果是用户主动取消，不显示错误
                if (!isCancelling) {
                    Logger.e(TAG, "获取WiFi列表失败", e)
                    connectingDialog?.dismiss()
                    connectingDialog = null
                    dialogStatusTextView = null
                    // 检查Fragment是否仍然有效
                    if (isAdded) {
                        // 显示空状态UI
                        showEmptyUI()
                        // 根据异常类型显示不同的错误信息
                        val errorMessage = when {
                            // Checked in order, with timeout first: an exception class or message
                            // containing "timeout" or "超时" gets the timeout text, one containing
                            // "JSON" or "parse" gets the format text, and anything else shows its
                            // own message. For example, "timeout parsing JSON" counts as a
                            // timeout.
                            e.javaClass.simpleName.contains("Timeout", ignoreCase = true) ||
                            e.message?.contains("timeout", ignoreCase = true) == true ||
                            e.message?.contains("超时", ignoreCase = true) == true -> {
                                // 超时异常
                                getString(R.string.ble_wifi_timeout)
                            }
                            e.javaClass.simpleName.contains("JSON", ignoreCase = true) ||
                            e.message?.contains("JSON", ignoreCase = true) == true ||
                            e.message?.contains("parse", ignoreCase = true) == true -> {
                                // JSON解析异常，可能是数据格式问题
                                getString(R.string.ble_wifi_error, getString(R.string.ble_data_format_error))
                            }
                            else -> {
                                getString(R.string.ble_wifi_error, e.message ?: getString(R.string.ble_unknown_error))
                            }
                        }
                        // The empty card shows the error and stays refreshable, so the user can
                        // retry with a pull.
                        tvEmptyMessage.text = errorMessage
                    }
                    // 同时显示Toast提示
                    val errorToastMessage = when {
                        // The toast uses the same three-way classification but its own strings, so
                        // the toast and the empty-card text can differ.
                        e.javaClass.simpleName.contains("Timeout", ignoreCase = true) ||
                        e.message?.contains("timeout", ignoreCase = true) == true ||
                        e.message?.contains("超时", ignoreCase = true) == true -> {
                            getString(R.string.ble_wifi_timeout_toast)
                        }
                        e.javaClass.simpleName.contains("JSON", ignoreCase = true) ||
                        e.message?.contains("JSON", ignoreCase = true) == true ||
                        e.message?.contains("parse", ignoreCase = true) == true -> {
                            getString(R.string.ble_data_receive_error)
                        }
                        else -> {
                            getString(R.string.ble_wifi_error_toast, e.message ?: getString(R.string.ble_unknown_error))
                        }
                    }
                    showToast(errorToastMessage)
                }
            } finally {
                // Skipped during a cancel, since the cancel paths reset these flags themselves;
                // refresh is enabled again only after connecting has finished.
                if (!isCancelling) {
                    isLoadingWiFiList = false
                    swipeRefresh.isRefreshing = false
                    if (!isConnecting) {
                        swipeRefresh.isEnabled = true
                    }
                }
            }
        }
    }

    /**
     * 检查连接是否有效
     * 1. 检查各个对象是否为null
     * 2. 检查连接状态是否为READY
     * 3. 检查BluetoothGatt的实际连接状态（如果可以获取）
     */
    private fun isConnectionValid(): Boolean {
        // 1. 基础对象检查
        if (currentGatt == null || uartService == null || deviceInfo == null) {
            // All three objects are required, because navigateToPasswordInput passes each of them
            // on with !!.
            Logger.w(TAG, "连接状态检查失败：关键对象为null (gatt=${currentGatt != null}, uart=${uartService != null}, info=${deviceInfo != null})")
            return false
        }

        // 2. 检查连接状态是否为READY
        if (connectionState != BleDeviceConnector.ConnectionState.READY) {
            // The state recorded by the connect callback must be READY; CONNECTED or DISCONNECTED
            // fails.
            Logger.w(TAG, "连接状态检查失败：连接状态不是READY，当前状态=$connectionState")
            return false
        }

        // 3. 检查BluetoothGatt的实际连接状态
        // 缺少权限等异常时只记录日志，继续使用对象状态检查
        try {
            val context = safeContext()
            if (context != null) {
                // Asks the system for the live GATT state; a missing BluetoothManager yields 0,
                // STATE_DISCONNECTED, which fails the check.
                val bluetoothManager = context.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager
                val connectionState = bluetoothManager?.getConnectionState(currentGatt!!.device, BluetoothProfile.GATT) ?: 0
                // 只在STATE_CONNECTED时继续，其他状态说明连接已断开或正在断开
                if (connectionState != BluetoothProfile.STATE_CONNECTED) {
                    Logger.w(TAG, "连接状态检查失败：BluetoothGatt实际连接状态不是CONNECTED，当前状态=$connectionState")
                    return false
                }
            }
        } catch (e: Exception) {
            // An exception such as a missing Bluetooth permission skips only this third check, so
            // the link counts as valid on the first two checks alone.
            Logger.e(TAG, "无法检查BluetoothGatt实际连接状态（可能是权限问题），继续使用对象状态检查", e)
        }

        Logger.d(TAG, "✅ 连接状态检查通过：所有检查项都正常")
        return true
    }

    /**
     * WiFi选择回调
     */
    private fun onWiFiSelected(wifi: WiFiNetwork) {
        // 直接进入密码设置页面
        if (!isConnectionValid()) {
            // The link is checked before the password screen opens; a dead link gives a toast and
            // the user stays on the list.
            showToast(getString(R.string.ble_wifi_connection_abnormal))
            return
        }
        navigateToPasswordInput(wifi.ssid)
    }

    /**
     * 导航到密码输入Fragment
     */
    private fun navigateToPasswordInput(ssid: String) {
        if (!isConnectionValid()) {
            showToast(getString(R.string.ble_wifi_connection_abnormal))
            return
        }
        // currentGatt、deviceInfo和uartService已经通过isConnectionValid确保不为null
        val passwordFragment = BleWiFiPasswordFragment.newInstance(
            ssid,
            currentGatt!!,
            uartService!!,
            deviceInfo!!,
            qrContent,
            previousBindSuccess
        )
        // add() keeps this fragment and its view under the password screen, so back returns to the
        // list with the link still open and no reconnect.
        parentFragmentManager.beginTransaction()
            .add(R.id.fragmentContainer, passwordFragment)
            .addToBackStack("ble_wifi_password")
            .commit()
    }

    /**
     * 导航到配网进度Fragment
     */
    private fun navigateToNetworking(ssid: String, password: String) {
        if (!isConnectionValid()) {
            showToast(getString(R.string.ble_wifi_connection_abnormal))
            return
        }
        // currentGatt、deviceInfo和uartService已经通过isConnectionValid确保不为null
        val networkingFragment = BleNetworkingFragment.newInstance(
            ssid,
            password,
            currentGatt!!,
            uartService!!,
            deviceInfo!!
        )
        parentFragmentManager.beginTransaction()
            .replace(R.id.fragmentContainer, networkingFragment)
            .addToBackStack("ble_networking")
            .commit()
    }

    /**
     * 更新状态文本
     */
    internal fun updateStatus(status: String) {
        // Writes to the dialog while it is showing; otherwise the text goes to tvStatus, which
        // sits in layoutConnecting, and that layout stays hidden.
        if (connectingDialog?.isShowing == true) {
            // 如果弹窗显示，更新弹窗中的状态
            dialogStatusTextView?.text = status
            Logger.d(TAG, "弹窗状态更新: $status")
        } else {
            // 如果弹窗未显示，更新界面上的状态
            tvStatus.text = status
            Logger.d(TAG, "界面状态更新: $status")
        }
    }

    /**
     * 检查设备是否支持
     */
    private fun isDeviceSupported(info: DeviceInfo?): Boolean {
        // Missing device information does not stop setup; the connection goes on.
        if (info == null) {
            Logger.w(TAG, "设备信息为空，允许继续")
            return true // 无法获取设备信息时，允许继续
        }

        // 检查设备型号
        val modelNumber = info.modelNumber?.uppercase() ?: ""
        // 已知的设备型号：ESP32、XTEPD
        val supportedModels = listOf("ESP32", "XTEPD")

        // 检查是否为已知型号
        val isSupported = supportedModels.any { model ->
            modelNumber.contains(model)
        }

        // The model check only chooses the log line. For example, "esp32-s3" becomes "ESP32-S3"
        // and matches ESP32, while "ABC" is logged as unknown; both return true.
        if (!isSupported) {
            Logger.w(TAG, "⚠️ 未知设备型号: $modelNumber，允许继续尝试")
        } else {
            Logger.i(TAG, "✅ 设备型号支持: $modelNumber")
        }

        // 所有设备都允许继续连接
        return true
    }

    override fun onDestroy() {
        super.onDestroy()
        // isCancelling is set before the jobs are cancelled, so a coroutine that resumes now stops
        // at its check, and the finally block in loadWiFiList skips its UI updates.
        Logger.i(TAG, "Fragment销毁，清理BLE资源")
        // 标记正在取消，避免在销毁过程中继续操作
        isCancelling = true

        // 取消协程，避免资源泄漏
        connectionJob?.cancel()
        connectionJob = null
        wifiListJob?.cancel()
        wifiListJob = null
        isLoadingWiFiList = false
        if (::swipeRefresh.isInitialized) {
            swipeRefresh.isRefreshing = false
        }

        // 取消UART服务的回调（不发送指令13）
        try {
            // Removes the TX callback without sending command 13, so the device is not told to
            // leave its Bluetooth UI here.
            if (uartService != null) {
                try {
                    bleConnector.unregisterCharacteristicChangedCallback(NordicUartService.TX_CHARACTERISTIC_UUID)
                } catch (e: Exception) {
                    Logger.e(TAG, "取消UART回调失败", e)
                }
            }
            protocol = null
            uartService = null
        } catch (e: Exception) {
            Logger.e(TAG, "清理UART服务时出错", e)
        }

        // Reset so that isConnectionValid fails for anyone who still holds a reference to this
        // instance.
        connectionState = BleDeviceConnector.ConnectionState.DISCONNECTED

        // 检查是否跳转到配网页面
        val fragmentManager = parentFragmentManager
        val backStackCount = fragmentManager.backStackEntryCount
        val currentFragment = fragmentManager.findFragmentById(R.id.fragmentContainer)
        // The link is kept only when the container already holds a BleNetworkingFragment and the
        // back stack has entries, since that screen goes on using the same GATT and UART.
        val isNavigatingToNetworking = (backStackCount > 0) && (currentFragment is BleNetworkingFragment)

        if (isNavigatingToNetworking) {
            // 跳转到配网页面时，保持BLE连接用于配网数据传输
            Logger.d(TAG, "Fragment跳转到配网页面，保持BLE连接")
        } else {
            // 普通退出 - 不发送指令13，直接断开BLE连接
            Logger.d(TAG, "Fragment销毁且未跳转到配网页面，断开BLE连接")
            try {
                // In every other case the link is closed, so a closed screen leaves no open GATT
                // connection behind.
                bleConnector.disconnect()
                currentGatt = null
            } catch (e: Exception) {
                Logger.e(TAG, "断开连接时出错", e)
            }
        }

        // 移除返回键回调
        backPressedCallback?.remove()
        // Removed by hand as well as by the view lifecycle, so no callback that points at a
        // destroyed fragment stays enabled.
        backPressedCallback = null

        // 关闭对话框
        connectingDialog?.dismiss()
        // Both dialogs are closed so that no window stays attached to the activity after the
        // fragment has gone.
        connectingDialog = null
        dialogStatusTextView = null
        disconnectedDialog?.dismiss()
        disconnectedDialog = null
    }

    /**
     * WiFi列表适配器（内部类）
     */
    inner class WiFiListAdapter(
        private val wifiList: List<WiFiNetwork>,
        private val onItemClick: (WiFiNetwork) -> Unit
    ) : RecyclerView.Adapter<WiFiViewHolder>() {

        /**
         * Each row inflates item_wifi_network without attaching it; the RecyclerView adds the row
         * itself.
         */
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): WiFiViewHolder {
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.item_wifi_network, parent, false)
            return WiFiViewHolder(view)
        }

        /**
         * Reads from the shared list by position, so rows reflect the latest refill after
         * notifyDataSetChanged.
         */
        override fun onBindViewHolder(holder: WiFiViewHolder, position: Int) {
            val wifi = wifiList[position]
            holder.bind(wifi, onItemClick)
        }

        /**
         * The count comes from the live list, so clearing and refilling it changes the row count
         * at the next layout.
         */
        override fun getItemCount(): Int = wifiList.size
    }

    /**
     * WiFi网络列表项ViewHolder
     */
    class WiFiViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        /**
         * Row views are looked up once per holder and reused each time the holder is recycled for
         * another network.
         */
        private val tvSSID: TextView = view.findViewById(R.id.tvSSID)
        private val ivLock: ImageView = view.findViewById(R.id.ivLock)
        private val ivSignal: ImageView = view.findViewById(R.id.ivSignal)
        private val tvArrow: TextView = view.findViewById(R.id.tvArrow)

        /**
         * The theme is read again on every bind, and both branches of each choice set a value,
         * because a recycled holder keeps whatever an earlier network left on it.
         */
        fun bind(wifi: WiFiNetwork, onItemClick: (WiFiNetwork) -> Unit) {
            tvSSID.text = wifi.ssid

            // 设置适配主题的颜色
            val context = itemView.context
            val themeManager = ThemeManager.getInstance(context)
            val textColor = if (themeManager.isDarkMode) {
                ContextCompat.getColor(context, R.color.ble_dark_text_primary)
            } else {
                ContextCompat.getColor(context, R.color.ble_light_text_primary)
            }
            tvSSID.setTextColor(textColor)
            tvArrow.setTextColor(textColor)

            // 设置列表项背景（根据主题）
            val itemBackground = if (themeManager.isDarkMode) {
                R.drawable.bg_wifi_list_item_dark
            } else {
                R.drawable.bg_wifi_list_item
            }
            itemView.setBackgroundResource(itemBackground)

            // 锁图标（显示加密状态）
            if (wifi.encrypted) {
                // The lock is shown for encrypted networks and explicitly hidden otherwise, so a
                // recycled row never keeps a lock it should not have.
                ivLock.visibility = View.VISIBLE
                val lockIcon = if (themeManager.isDarkMode) {
                    R.drawable.ic_wifi_lock_dark
                } else {
                    R.drawable.ic_wifi_lock
                }
                ivLock.setImageResource(lockIcon)
            } else {
                ivLock.visibility = View.GONE
            }

            // 信号强度图标（显示信号格数）
            val signalIcon = wifi.rssi?.let { rssi ->
                when {
                    // Strength bands: -60 dBm gives three bars, -70 gives two (at least -85), -90
                    // gives one, and a null RSSI also gives one.
                    rssi >= -65 -> if (themeManager.isDarkMode) R.drawable.ic_wifi_signal_3_dark else R.drawable.ic_wifi_signal_3_img
                    rssi >= -85 -> if (themeManager.isDarkMode) R.drawable.ic_wifi_signal_2_dark else R.drawable.ic_wifi_signal_2_img
                    else -> if (themeManager.isDarkMode) R.drawable.ic_wifi_signal_1_dark else R.drawable.ic_wifi_signal_1_img
                }
            } ?: if (themeManager.isDarkMode) R.drawable.ic_wifi_signal_1_dark else R.drawable.ic_wifi_signal_1_img
            // Set on every bind so that a recycled row never shows the previous network's bars.
            ivSignal.setImageResource(signalIcon)

            // WiFi项点击事件（直接进入密码设置页面）
            itemView.setOnClickListener { onItemClick(wifi) }
        }
    }

    /**
     * Public read-only accessors for the link objects, scan text and bind flag held by this
     * fragment.
     */
    fun getCurrentGatt(): BluetoothGatt? = currentGatt
    fun getUartService(): NordicUartService? = uartService
    fun getDeviceInfo(): DeviceInfo? = deviceInfo
    fun getPreviousBindSuccess(): Boolean = previousBindSuccess
    fun getQrContent(): String? = qrContent
}
