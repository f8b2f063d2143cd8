/*
 * A full-screen dialog that lets the user pick one of the phone's saved Wi-Fi networks, enter its
 * password and send those credentials to the e-paper device. onViewCreated binds the views, wires
 * the listeners and fills the spinner; the spinner's selection is stored in selectedWiFi, which
 * the send button reads. Sending runs in a coroutine on the IO dispatcher: it joins the device
 * hotspot if needed, calls deviceAPI, then returns to the main thread to leave the device network
 * and report the outcome. Callers must supply deviceAPI and wifiManager through the chained
 * setters before the view is created, because both lateinit fields are read from onViewCreated
 * onward.
 */
package com.calnolia.xtplushpaper.dialog

import android.os.Bundle
import android.text.InputType
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.Spinner
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import com.calnolia.xtplushpaper.R
import com.calnolia.xtplushpaper.api.DeviceAPI
import com.calnolia.xtplushpaper.network.NetworkManager
import com.calnolia.xtplushpaper.utils.Logger
import com.calnolia.xtplushpaper.utils.ToastUtils
import com.calnolia.xtplushpaper.wifi.WiFiConfig
import com.calnolia.xtplushpaper.wifi.WiFiConnectionResult
import com.calnolia.xtplushpaper.wifi.WiFiManager
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class WiFiConfigDialog : DialogFragment() {
    private val tag = "WiFiConfigDialog"

    private lateinit var spinnerWiFi: Spinner
    private lateinit var etPassword: EditText
    private lateinit var cbShowPassword: CheckBox
    private lateinit var tvHint: TextView
    private lateinit var btnSend: Button
    private lateinit var btnClose: ImageView
    private lateinit var progressBar: ProgressBar

    private lateinit var deviceAPI: DeviceAPI
    private lateinit var wifiManager: WiFiManager
    /**
     * Optional; it is invoked only after a successful send, just before the dialog dismisses
     * itself.
     */
    private var onConfigSuccess: (() -> Unit)? = null

    /**
     * Its order matches the spinner positions, because the adapter's labels are mapped from this
     * list in the same order.
     */
    private var wifiList: List<WiFiConfig> = emptyList()
    private var selectedWiFi: WiFiConfig? = null
    /**
     * Kept so that onDestroyView can cancel a send that is still running.
     */
    private var sendJob: Job? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Set in onCreate so the style is in place before the dialog is built.
        setStyle(STYLE_NORMAL, R.style.FullScreenDialogStyle)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.dialog_wifi_config, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        initViews(view)
        setupClickListeners()
        // initViews must run first, because the listeners and loadWiFiList both use the lateinit
        // views; loadWiFiList also needs wifiManager to have been set.
        loadWiFiList()
    }

    override fun onDestroyView() {
        // Cancelling here makes the coroutine take its CancellationException branch, which still
        // disconnects from the device network.
        sendJob?.cancel()
        sendJob = null
        super.onDestroyView()
    }

    private fun initViews(view: View) {
        spinnerWiFi = view.findViewById(R.id.spinnerWiFi)
        etPassword = view.findViewById(R.id.etPassword)
        cbShowPassword = view.findViewById(R.id.cbShowPassword)
        tvHint = view.findViewById(R.id.tvHint)
        btnSend = view.findViewById(R.id.btnSend)
        btnClose = view.findViewById(R.id.btnClose)
        progressBar = view.findViewById(R.id.progressBar)
    }

    private fun setupClickListeners() {
        btnClose.setOnClickListener {
            dismiss()
        }

        cbShowPassword.setOnCheckedChangeListener { _, isChecked ->
            etPassword.inputType = if (isChecked) {
                InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
            } else {
                InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
            }
            // Changing inputType moves the cursor, so it is put back at the end of the typed
            // password.
            etPassword.setSelection(etPassword.text.length)
        }

        spinnerWiFi.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                // Ignores any position that has no matching entry in wifiList.
                if (position < wifiList.size) {
                    selectedWiFi = wifiList[position]
                    Logger.d(tag, "选择WiFi: ${selectedWiFi?.ssid}")

                    // Only the network the phone is currently on gets the wifi_config_connecting
                    // hint; any other selection hides the hint.
                    if (selectedWiFi?.isCurrentConnection == true) {
                        tvHint.text = getString(R.string.wifi_config_connecting)
                        tvHint.visibility = View.VISIBLE
                    } else {
                        tvHint.visibility = View.GONE
                    }
                }
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {
                selectedWiFi = null
            }
        }

        btnSend.setOnClickListener {
            sendWiFiConfig()
        }
    }

    private fun loadWiFiList() {
        try {
            wifiList = wifiManager.getSavedWiFiList()

            // An empty list still gets an empty adapter below, so nothing can be selected and a
            // later send stops at the select-wifi toast.
            if (wifiList.isEmpty()) {
                ToastUtils.showToast(requireContext(), R.string.wifi_config_no_wifi)
                tvHint.text = getString(R.string.wifi_config_android10_hint)
                tvHint.visibility = View.VISIBLE
            }

            // For example, saved networks Home (current) and Office give the labels
            // wifi_config_current_wifi formatted with Home, then the plain text Office.
            val wifiNames = wifiList.map { wifi ->
                if (wifi.isCurrentConnection) {
                    getString(R.string.wifi_config_current_wifi, wifi.ssid)
                } else {
                    wifi.ssid
                }
            }

            val adapter = ArrayAdapter(
                requireContext(),
                android.R.layout.simple_spinner_item,
                wifiNames
            )
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
            spinnerWiFi.adapter = adapter

            Logger.d(tag, "加载了${wifiList.size}个WiFi")
        } catch (e: Exception) {
            // If loading fails, the spinner gets no adapter, selectedWiFi stays null and sending
            // is refused.
            Logger.e(tag, "加载WiFi列表失败", e)
            ToastUtils.showToast(
                requireContext(),
                getString(R.string.wifi_config_load_failed, NetworkManager.getErrorMessage(e))
            )
        }
    }

    private fun sendWiFiConfig() {
        // A local copy, so the coroutine keeps using the network that was selected when the button
        // was pressed.
        val wifi = selectedWiFi
        if (wifi == null) {
            ToastUtils.showToast(requireContext(), R.string.wifi_config_select_wifi)
            return
        }

        val password = etPassword.text.toString()

        // The rules for a valid SSID and password are those of WiFiManager.isValidWiFiConfig.
        if (!wifiManager.isValidWiFiConfig(wifi.ssid, password)) {
            ToastUtils.showToast(requireContext(), R.string.wifi_config_invalid)
            return
        }

        // Disables the send and close buttons and every input while the send is in progress; each
        // exit path below calls showLoading(false) except cancellation.
        showLoading(true)
        tvHint.text = getString(R.string.wifi_config_connecting)
        tvHint.visibility = View.VISIBLE

        // The scope is not bound to the fragment's lifecycle; here it is cancelled only through
        // sendJob in onDestroyView.
        sendJob = CoroutineScope(Dispatchers.IO).launch {
            try {
                val isConnected = wifiManager.isConnectedToPushNetwork()

                // Join the device hotspot first if the phone is not on it yet
                if (!isConnected) {
                    withContext(Dispatchers.Main) {
                        tvHint.text = getString(R.string.wifi_config_connecting_epaper, "E-Paper")
                    }

                    val connectResult = wifiManager.connectToWiFiHotspotWithRetry()

                    // Only an Error result aborts the send; Success, or any other result, goes on
                    // to send the configuration.
                    if (connectResult is WiFiConnectionResult.Error) {
                        withContext(Dispatchers.Main) {
                            showLoading(false)
                            tvHint.text = getString(R.string.wifi_config_failed_connect, "E-Paper")
                            tvHint.visibility = View.VISIBLE
                            ToastUtils.showToast(
                                requireContext(),
                                getString(R.string.wifi_config_connect_first, "E-Paper")
                            )
                        }
                        return@launch
                    } else if (connectResult is WiFiConnectionResult.Success) {
                        Logger.d(tag, "成功连接到E-Paper WiFi")
                    }
                }

                withContext(Dispatchers.Main) {
                    tvHint.text = getString(R.string.wifi_config_sending)
                }

                // Runs on the IO dispatcher and returns a Result, so a failure may come back as a
                // failed Result or as a thrown exception caught below.
                val result = deviceAPI.sendWiFiConfig(wifi.ssid, password)

                withContext(Dispatchers.Main) {
                    showLoading(false)
                    tvHint.visibility = View.GONE

                    // Called before the result is checked, so the phone leaves the device network
                    // whether or not the send succeeded.
                    disconnectWiFi()

                    if (result.isSuccess) {
                        Logger.d(tag, "WiFi配置发送成功")
                        ToastUtils.showToast(requireContext(), R.string.wifi_config_success)
                        onConfigSuccess?.invoke()
                        dismiss()
                    } else {
                        val exception = result.exceptionOrNull()
                        // With no exception, or one without a message, the text falls back to
                        // wifi_config_error_unknown.
                        val errorMsg = exception?.message ?: getString(R.string.wifi_config_error_unknown)
                        Logger.e(tag, "WiFi配置发送失败: $errorMsg")
                        // When there is no exception, the fallback message is wrapped in a new
                        // Exception so that getErrorMessage can format it the same way.
                        val errorMessage = NetworkManager.getErrorMessage(exception ?: Exception(errorMsg))
                        tvHint.text = getString(R.string.wifi_config_failed_send, errorMessage)
                        tvHint.visibility = View.VISIBLE
                        ToastUtils.showToast(
                            requireContext(),
                            getString(R.string.wifi_config_failed_send, errorMessage)
                        )
                    }
                }
            } catch (e: CancellationException) {
                // Dialog closed mid-send: still leave the device network as the other paths do.
                withContext(NonCancellable + Dispatchers.Main) { disconnectWiFi() }
                // Rethrown so the coroutine ends as cancelled instead of going on to the generic
                // error handler.
                throw e
            } catch (e: Exception) {
                // Any other failure, including one from the hotspot join or from the send call,
                // restores the controls, disconnects and shows the error both in the hint and as a
                // toast.
                withContext(Dispatchers.Main) {
                    showLoading(false)
                    Logger.e(tag, "发送WiFi配置异常", e)

                    disconnectWiFi()

                    val errorMessage = NetworkManager.getErrorMessage(e)
                    tvHint.text = getString(R.string.wifi_config_error, errorMessage)
                    tvHint.visibility = View.VISIBLE
                    ToastUtils.showToast(
                        requireContext(),
                        getString(R.string.wifi_config_error, errorMessage)
                    )
                }
            }
        }
    }

    /**
     * Errors are logged and swallowed, so a failed disconnect cannot stop the success or error
     * report that follows it.
     */
    private fun disconnectWiFi() {
        try {
            Logger.d(tag, "配网完成，断开E-Paper WiFi连接")
            wifiManager.disconnectWiFi()
        } catch (e: Exception) {
            Logger.e(tag, "断开WiFi连接失败", e)
        }
    }

    /**
     * Toggles the progress bar and all five interactive views together, so they are never left
     * partly enabled.
     */
    private fun showLoading(show: Boolean) {
        if (show) {
            progressBar.visibility = View.VISIBLE
            btnSend.isEnabled = false
            btnClose.isEnabled = false
            spinnerWiFi.isEnabled = false
            etPassword.isEnabled = false
            cbShowPassword.isEnabled = false
        } else {
            progressBar.visibility = View.GONE
            btnSend.isEnabled = true
            btnClose.isEnabled = true
            spinnerWiFi.isEnabled = true
            etPassword.isEnabled = true
            cbShowPassword.isEnabled = true
        }
    }

    /**
     * Returns this, so the setters can be chained after newInstance(); the value is held only in a
     * field of this instance.
     */
    fun setDeviceAPI(api: DeviceAPI): WiFiConfigDialog {
        this.deviceAPI = api
        return this
    }

    fun setWiFiManager(manager: WiFiManager): WiFiConfigDialog {
        this.wifiManager = manager
        return this
    }

    fun setOnConfigSuccess(callback: () -> Unit): WiFiConfigDialog {
        this.onConfigSuccess = callback
        return this
    }

    companion object {
        /**
         * Takes no arguments; every dependency and the callback are supplied through the setters
         * above.
         */
        fun newInstance(): WiFiConfigDialog {
            return WiFiConfigDialog()
        }
    }
}
