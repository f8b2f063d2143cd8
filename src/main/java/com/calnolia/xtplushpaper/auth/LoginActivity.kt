/*
 * Runs the sign-in screen. When a session already exists, it sends the user straight on to
 * MainActivity or NoReaderActivity. Otherwise it wires the phone or email form, checks the input
 * and runs AuthManager.login on the IO dispatcher, handing the result back on the main thread.
 * Three things can set the identifier mode: applyIdentifierPolicy, the EXTRA_OPEN_EMAIL_VIEW extra
 * and the HkmoTw region check. Each change goes through updateIdentifierModeUi, which keeps the
 * input containers, the toggle group and the HkmoTw link in step. The region check runs as a
 * chain: provider and permission checks, then a recent cached fix or one fresh request bounded by
 * locationRequestTimeoutMs, then coordinate conversion, a server call and handleHmtRegionResponse.
 */
package com.calnolia.xtplushpaper.auth

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.wifi.WifiManager
import android.os.Build
import android.os.Bundle
import android.os.CancellationSignal
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.text.Editable
import android.text.TextWatcher
import android.util.Patterns
import android.view.View
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.activity.result.contract.ActivityResultContracts
import androidx.annotation.RequiresApi
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import com.google.android.material.button.MaterialButton
import com.google.android.material.button.MaterialButtonToggleGroup
import com.calnolia.xtplushpaper.MainActivity
import com.calnolia.xtplushpaper.R
import com.calnolia.xtplushpaper.base.BaseActivity
import com.calnolia.xtplushpaper.data.CheckHmtRegionResponse
import com.calnolia.xtplushpaper.manager.AuthManager
import com.calnolia.xtplushpaper.manager.RegionSelectionManager
import com.calnolia.xtplushpaper.manager.ThemeManager
import com.calnolia.xtplushpaper.network.NetworkManager
import com.calnolia.xtplushpaper.utils.CoordinateUtils
import com.calnolia.xtplushpaper.utils.LocaleUtils
import com.calnolia.xtplushpaper.utils.Logger
import com.calnolia.xtplushpaper.utils.PasswordVisibilityHelper
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.util.concurrent.Executor
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.coroutines.resume
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import retrofit2.Response

/**
 * 登录Activity
 * 
 * 用户可以返回上一页不登录，也可以通过此页面登录
 * 
 * @see BaseActivity 继承基类获得通用功能
 */
class LoginActivity : BaseActivity() {
    
    /**
     * These view fields are assigned only in initViews. On the already-logged-in path of onCreate,
     * initViews never runs, so none of them is initialized there.
     */
    private lateinit var btnBack: ImageButton
    private lateinit var tvIdentifierLabel: TextView
    private lateinit var toggleIdentifierType: MaterialButtonToggleGroup
    private lateinit var btnIdentifierPhone: MaterialButton
    private lateinit var btnIdentifierEmail: MaterialButton
    private lateinit var phoneInputContainer: View
    private lateinit var emailInputContainer: View
    private lateinit var etPhoneNumber: EditText
    private lateinit var etEmail: EditText
    private lateinit var etPassword: EditText
    private lateinit var btnPasswordToggle: ImageView
    private lateinit var btnPasswordClear: ImageButton
    private lateinit var btnPhoneClear: ImageButton
    private lateinit var btnEmailClear: ImageButton
    private lateinit var btnLogin: MaterialButton
    private lateinit var tvHkmoTwUsers: TextView
    private lateinit var tvForgotPassword: TextView
    private lateinit var tvGoToRegister: TextView
    // 进度条
    private lateinit var progressBar: ProgressBar
    
    // 认证管理器
    internal lateinit var authManager: AuthManager

    /**
     * Accepts exactly 11 digits: a leading 1, a second digit from 3 to 9, then nine more digits. A
     * number whose second digit is 2 fails, and so does a 10-digit number. Leading and trailing
     * spaces are trimmed by performLogin before matching.
     */
    private val phoneRegex = Regex("^1[3-9]\\d{9}$")
    /**
     * This is shared state. updateIdentifierModeUi reads it to pick which container is visible,
     * performLogin reads it to pick which field and validator to use, and the back button and
     * register link read it as well.
     */
    private var identifierMode: IdentifierMode = IdentifierMode.PHONE
    /**
     * Set only by applyIdentifierPolicy, where it decides the starting identifierMode. No other
     * method reads it.
     */
    private var supportEmailAuth: Boolean = false
    /**
     * Set to true by the email-view extra and by a region response of 1, or of 2 once the user
     * confirms. While it is true and the mode is EMAIL, the back button returns to phone mode
     * instead of leaving, and the register link asks for email registration.
     */
    private var enteredFromHkmoTw: Boolean = false

    // 单次主动定位请求的超时时间
    private val locationRequestTimeoutMs = 6000L
    
    /**
     * The theme is applied before super.onCreate so that the theme is in effect before the layout
     * is inflated by setContentView.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        // 必须在super.onCreate()之前应用主题
        ThemeManager.getInstance(this).applyTheme(this)
        
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)
        
        // 初始化认证管理器
        authManager = AuthManager.getInstance(this)
        
        // 若已登录，按是否有阅读器跳转到对应页面并清空任务栈
        if (authManager.isLoggedIn()) {
            // The bound-device lookup runs on the IO dispatcher, and navigation resumes on the
            // main thread. Because lifecycleScope is used, the lookup is cancelled if the activity
            // is destroyed first.
            lifecycleScope.launch {
                val hasBoundDevice = withContext(Dispatchers.IO) {
                    this@LoginActivity.checkBoundDeviceOnCreate()
                }
                // Only a strict true goes to MainActivity. Anything else, including false or null,
                // routes to NoReaderActivity.
                if (hasBoundDevice == true) {
                    Logger.d(getActivityTag(), "已登录（有阅读器），跳转 MainActivity")
                    val intent = Intent(this@LoginActivity, MainActivity::class.java)
                    // NEW_TASK together with CLEAR_TASK replaces the whole back stack, so pressing
                    // back from the next screen cannot land on this login page again.
                    intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                    intent.putExtra(EXTRA_HAS_BOUND_DEVICE, true)
                    startActivity(intent)
                } else {
                    Logger.d(getActivityTag(), "已登录（无阅读器），跳转 NoReaderActivity")
                    val intent = Intent(this@LoginActivity, NoReaderActivity::class.java)
                    intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                    startActivity(intent)
                }
                finish()
            }
            // Returning here skips every view setup below. The screen stays blank until the
            // coroutine navigates away and finishes the activity.
            return
        }
        
        initViews()
        setupPasswordToggle()
        setupPasswordClear()
        setupPhoneEmailClear()
        // Order matters here. This registers the toggle listener and checks the phone button,
        // which sets PHONE. applyIdentifierPolicy, which runs next, then overrides that with the
        // mode the policy chooses.
        setupIdentifierToggle()
        setupClickListeners()
        applyIdentifierPolicy()

        // This runs after applyIdentifierPolicy, so the extra wins over the policy. Setting
        // enteredFromHkmoTw lets the back button fall back to phone mode instead of closing the
        // screen.
        if (intent.getBooleanExtra(EXTRA_OPEN_EMAIL_VIEW, false)) {
            enteredFromHkmoTw = true
            identifierMode = IdentifierMode.EMAIL
            updateIdentifierModeUi()
        }

        // A non-blank message passed by whoever started this screen after a forced logout is shown
        // once as a toast. Null or blank values are ignored.
        val forcedLogoutMessage = intent.getStringExtra(EXTRA_FORCED_LOGOUT_MESSAGE)
        if (!forcedLogoutMessage.isNullOrBlank()) {
            showToast(forcedLogoutMessage)
        }

    }
    
    private fun initViews() {
        btnBack = findViewById(R.id.btnBack)
        tvIdentifierLabel = findViewById(R.id.tvIdentifierLabel)
        toggleIdentifierType = findViewById(R.id.toggleIdentifierType)
        btnIdentifierPhone = findViewById(R.id.btnIdentifierPhone)
        btnIdentifierEmail = findViewById(R.id.btnIdentifierEmail)
        phoneInputContainer = findViewById(R.id.layoutPhoneInput)
        emailInputContainer = findViewById(R.id.layoutEmailInput)
        etPhoneNumber = findViewById(R.id.etPhoneNumber)
        etEmail = findViewById(R.id.etEmail)
        etPassword = findViewById(R.id.etPassword)
        btnPasswordClear = findViewById(R.id.btnPasswordClear)
        btnPhoneClear = findViewById(R.id.btnPhoneClear)
        btnEmailClear = findViewById(R.id.btnEmailClear)
        btnPasswordToggle = findViewById(R.id.btnPasswordToggle)
        btnLogin = findViewById(R.id.btnLogin)
        tvHkmoTwUsers = findViewById(R.id.tvHkmoTwUsers)
        tvForgotPassword = findViewById(R.id.tvForgotPassword)
        tvGoToRegister = findViewById(R.id.tvGoToRegister)
        progressBar = findViewById(R.id.progressBar)
    }
    
    /**
     * 使用密码显示工具进行设置
     */
    private fun setupPasswordToggle() {
        PasswordVisibilityHelper.attach(etPassword, btnPasswordToggle)
    }

    private fun updatePasswordClearVisibility() {
        // Null and empty text both hide the button, so it appears only once at least one character
        // is present.
        btnPasswordClear.visibility = if (etPassword.text.isNullOrEmpty()) View.GONE else View.VISIBLE
    }

    /**
     * 输入密码后按钮出现，可一键清空
     */
    private fun setupPasswordClear() {
        // afterTextChanged keeps the clear button in step with every edit, whether the user types,
        // pastes or clears the field.
        etPassword.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                updatePasswordClearVisibility()
            }
        })
        // The watcher fires only on later changes, so this call sets the starting visibility for
        // whatever text the field already holds.
        updatePasswordClearVisibility()
        btnPasswordClear.setOnClickListener {
            etPassword.text?.clear()
            btnPasswordClear.visibility = View.GONE
        }
    }

    private fun updatePhoneClearVisibility() {
        // Uses the same rule as the password clear button: the button is hidden when the phone
        // field is null or empty.
        btnPhoneClear.visibility = if (etPhoneNumber.text.isNullOrEmpty()) View.GONE else View.VISIBLE
    }

    private fun updateEmailClearVisibility() {
        btnEmailClear.visibility = if (etEmail.text.isNullOrEmpty()) View.GONE else View.VISIBLE
    }

    /**
     * 手机号/邮箱输入后按钮出现，可一键清空
     */
    private fun setupPhoneEmailClear() {
        // The phone and email fields each get their own watcher and an initial visibility call.
        // This mirrors setupPasswordClear, so each clear button tracks only its own field.
        etPhoneNumber.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                updatePhoneClearVisibility()
            }
        })
        updatePhoneClearVisibility()
        btnPhoneClear.setOnClickListener {
            etPhoneNumber.text?.clear()
            btnPhoneClear.visibility = View.GONE
        }

        etEmail.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                updateEmailClearVisibility()
            }
        })
        updateEmailClearVisibility()
        btnEmailClear.setOnClickListener {
            etEmail.text?.clear()
            btnEmailClear.visibility = View.GONE
        }
    }

    /**
     * 手机号/邮箱切换
     */
    private fun setupIdentifierToggle() {
        // Unchecked events are ignored, so only the newly checked button counts. Any id other than
        // the email button maps to PHONE.
        toggleIdentifierType.addOnButtonCheckedListener { _, checkedId, isChecked ->
            if (!isChecked) return@addOnButtonCheckedListener
            identifierMode = if (checkedId == R.id.btnIdentifierEmail) {
                IdentifierMode.EMAIL
            } else {
                IdentifierMode.PHONE
            }
            updateIdentifierModeUi()
        }
        // Checking the phone button fires the listener above right away, which sets the mode to
        // PHONE and refreshes the UI.
        toggleIdentifierType.check(R.id.btnIdentifierPhone)
    }
    
    /**
     * 设置点击监听器
     */
    private fun setupClickListeners() {
        // 返回按钮
        btnBack.setOnClickListener {
            // If email mode was entered through the HkmoTw flow, the first back press only reverts
            // to phone mode and clears the flag. A second press then goes through the normal exit
            // logic.
            if (enteredFromHkmoTw && identifierMode == IdentifierMode.EMAIL) {
                enteredFromHkmoTw = false
                identifierMode = IdentifierMode.PHONE
                updateIdentifierModeUi()
                return@setOnClickListener
            }
            val fromForcedLogout = intent.getBooleanExtra(EXTRA_FORCED_LOGOUT, false)
            val hasCallerActivity = callingActivity != null
            val loggedIn = AuthManager.getInstance(this).isLoggedIn()
            // Traced through the condition: when not logged in, back always finishes. When logged
            // in and not from a forced logout, it finishes if a caller exists or this is not the
            // task root. When logged in and from a forced logout, or logged in as the sole task
            // root, it opens MainActivity.
            if ((!fromForcedLogout && (hasCallerActivity || !isTaskRoot)) || !loggedIn) {
                finish()
            } else {
                Logger.d(getActivityTag(), "返回键：已登录且独立入口，跳转 MainActivity")
                val intent = Intent(this, MainActivity::class.java).apply {
                    // CLEAR_TOP together with NEW_TASK reuses an existing MainActivity instance in
                    // the task when there is one, dropping the activities above it.
                    flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK
                }
                startActivity(intent)
                finish()
            }
        }
        
        // 登录按钮
        btnLogin.setOnClickListener {
            performLogin()
        }

        tvHkmoTwUsers.setOnClickListener {
            onHkmoTwUsersClicked()
        }

        tvForgotPassword.setOnClickListener {
            startActivity(Intent(this, ForgotPasswordActivity::class.java))
            overridePendingTransition(R.anim.slide_in_bottom, R.anim.fade_out)
        }
        
        tvGoToRegister.setOnClickListener {
            val intent = Intent(this, RegisterActivity::class.java)
            // The register screen is asked to open in email registration only while both the
            // HkmoTw flag and email mode are active. This screen then finishes, so it is not kept
            // under registration.
            if (enteredFromHkmoTw && identifierMode == IdentifierMode.EMAIL) {
                intent.putExtra("extra_use_email_register", true)
            }
            startActivity(intent)
            overridePendingTransition(R.anim.slide_in_bottom, R.anim.fade_out)
            finish()
        }
    }

    /**
     * 登录方式选择：
     * 1) 已选择地区：国际版使用邮箱，否则使用手机号
     * 2) 未选择地区：非简体中文使用邮箱，简体中文使用手机号
     */
    private fun applyIdentifierPolicy() {
        // If a region was already chosen, international means email and any other region means
        // phone. If no region was chosen, any locale other than Simplified Chinese means email.
        supportEmailAuth = if (RegionSelectionManager.hasSelectedRegion(this)) {
            RegionSelectionManager.isInternational(this)
        } else {
            !LocaleUtils.isSimplifiedChinese(resources)
        }

        identifierMode = if (supportEmailAuth) {
            IdentifierMode.EMAIL
        } else {
            IdentifierMode.PHONE
        }

        // The label and the manual toggle are always hidden here. After this point, only the
        // policy, the intent extra and the region check change the mode.
        tvIdentifierLabel.visibility = View.GONE
        toggleIdentifierType.visibility = View.GONE
        updateIdentifierModeUi()
    }

    private fun updateIdentifierModeUi() {
        val phoneMode = identifierMode == IdentifierMode.PHONE
        phoneInputContainer.visibility = if (phoneMode) View.VISIBLE else View.GONE
        emailInputContainer.visibility = if (phoneMode) View.GONE else View.VISIBLE
        val targetCheckedId = if (phoneMode) R.id.btnIdentifierPhone else R.id.btnIdentifierEmail
        // This guard stops a loop. check() re-fires the toggle listener, which calls this method
        // again. On that second pass the ids already match, so it returns without checking again.
        if (toggleIdentifierType.checkedButtonId != targetCheckedId) {
            toggleIdentifierType.check(targetCheckedId)
        }

        // 仅手机号模式且未选择国际版地区时显示“港澳台用户登录”
        val showHkmoTwUsers = phoneMode &&
            RegionSelectionManager.getSelectedRegion(this) != "international"
        // Any selected region other than "international", including no selection, shows the link,
        // but only while phone mode is active.
        tvHkmoTwUsers.visibility = if (showHkmoTwUsers) View.VISIBLE else View.GONE
    }

    private fun onHkmoTwUsersClicked() {
        // Checks run in order: a missing LocationManager gives a toast, both providers off opens a
        // dialog to the settings screen, a granted permission starts the check, and otherwise a
        // rationale dialog comes first.
        val lm = getSystemService(Context.LOCATION_SERVICE) as? LocationManager
        if (lm == null) {
            showToast(getString(R.string.login_region_location_failed))
            return
        }
        val gpsEnabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER)
        val networkEnabled = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER)

        // Only when both GPS and network providers are off is the user sent to location settings.
        // One enabled provider is enough to continue.
        if (!gpsEnabled && !networkEnabled) {
            AlertDialog.Builder(this)
                .setMessage(getString(R.string.login_region_location_service_off))
                .setPositiveButton(getString(R.string.login_region_open_settings)) { _, _ ->
                    try {
                        startActivity(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS))
                    } catch (e: Exception) {
                        Logger.e(getActivityTag(), "打开定位设置失败", e)
                        showToast(getString(R.string.login_region_location_service_off))
                    }
                }
                .setNegativeButton(getString(R.string.common_cancel), null)
                .show()
            return
        }

        // Only fine location is checked. Coarse permission alone takes the rationale and request
        // path.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) ==
            PackageManager.PERMISSION_GRANTED
        ) {
            startHkmoTwRegionCheck()
        } else {
            AlertDialog.Builder(this)
                .setTitle(getString(R.string.login_region_location_permission_dialog_title))
                .setMessage(getString(R.string.login_region_location_permission_usage_toast))
                .setPositiveButton(getString(R.string.button_confirm)) { _, _ ->
                    locationPermissionLauncher.launch(Manifest.permission.ACCESS_FINE_LOCATION)
                }
                .setNegativeButton(getString(R.string.common_cancel), null)
                .show()
        }
    }

    /**
     * This is registered in a property initializer, so it exists before the activity reaches
     * STARTED, which registerForActivityResult requires. A denial shows a toast and does not ask
     * again.
     */
    private val locationPermissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { granted ->
        if (granted) {
            startHkmoTwRegionCheck()
        } else {
            showToast(getString(R.string.login_region_location_denied))
        }
    }

    private fun startHkmoTwRegionCheck() {
        // The connectivity check comes before showLoading, so an offline device never shows the
        // spinner or disables the login button.
        if (!isNetworkAvailable()) {
            showToast(getString(R.string.login_error_network_abnormal))
            return
        }
        showLoading(true)
        lifecycleScope.launch {
            try {
                val loc = withContext(Dispatchers.IO) {
                    getCurrentLocationForRegionCheck()
                }
                // A null location means there was no permission, no fresh cache and no fix within
                // the timeout. The spinner is cleared, and the server is never called.
                if (loc == null) {
                    withContext(Dispatchers.Main) {
                        showLoading(false)
                        showToast(getString(R.string.login_region_location_failed))
                    }
                    return@launch
                }
                // If the conversion returns null, the raw WGS-84 latitude and longitude are sent
                // unchanged. Otherwise index 0 is latitude and index 1 is longitude.
                val gcj = CoordinateUtils.wgs84ToGcj02(loc)
                val lat = gcj?.get(0) ?: loc.latitude
                val lng = gcj?.get(1) ?: loc.longitude

                NetworkManager.prepareNetworkForApiRequest()
                // The server call runs on IO, and its Response, which may be null, goes straight
                // to handleHmtRegionResponse on the main thread after the spinner is hidden.
                val response = withContext(Dispatchers.IO) {
                    fetchHmtRegionResponse(lat, lng)
                }
                withContext(Dispatchers.Main) {
                    showLoading(false)
                    handleHmtRegionResponse(response)
                }
            } catch (e: Exception) {
                // Any exception from location, conversion or the request ends here. The spinner is
                // always hidden and a generic network error is shown.
                Logger.e(getActivityTag(), "港澳台地区检查异常", e)
                withContext(Dispatchers.Main) {
                    showLoading(false)
                    showToast(getString(R.string.login_region_network_error))
                }
            }
        }
    }

    internal fun handleHmtRegionResponse(response: Response<CheckHmtRegionResponse>?) {
        // A null response, a non-2xx status and an empty body all end in the same network-error
        // toast, with no change to the mode.
        if (response == null || !response.isSuccessful) {
            showToast(getString(R.string.login_region_network_error))
            return
        }
        val body = response.body() ?: run {
            showToast(getString(R.string.login_region_network_error))
            return
        }
        // A null data field falls to the else branch, which shows the server message, or the
        // network-error text when that message is null.
        when (body.data?.region_type) {
            // Region type 1 switches immediately: it stores "international", sets the HkmoTw flag
            // and moves to email mode.
            1 -> {
                RegionSelectionManager.setSelectedRegion(this, "international")
                enteredFromHkmoTw = true
                identifierMode = IdentifierMode.EMAIL
                updateIdentifierModeUi()
                Logger.d(getActivityTag(), "港澳台区域，已切换邮箱登录视图")
            }
            // Region type 2 makes the same switch as 1, but only after the user confirms in the
            // dialog. Cancel leaves the region and the mode untouched.
            2 -> {
                AlertDialog.Builder(this)
                    .setTitle(getString(R.string.login_region_international_dialog_title))
                    .setMessage(getString(R.string.login_region_international_dialog_message))
                    .setPositiveButton(getString(R.string.login_region_use_international)) { _, _ ->
                        RegionSelectionManager.setSelectedRegion(this, "international")
                        enteredFromHkmoTw = true
                        identifierMode = IdentifierMode.EMAIL
                        updateIdentifierModeUi()
                        Logger.d(getActivityTag(), "国外区域，用户确认使用国际版本登录")
                    }
                    .setNegativeButton(getString(R.string.common_cancel), null)
                    .show()
            }
            // Region type 0 only shows a toast. The mode and the stored region are unchanged.
            0 -> {
                showToast(getString(R.string.login_region_not_supported_use_mainland))
            }
            else -> {
                showToast(
                    body.message ?: getString(R.string.login_region_network_error)
                )
            }
        }
    }

    /**
     * Cached fixes are tried first, GPS then network, and a fresh request is made only when
     * neither is recent enough. Every failure, including SecurityException, returns null, so
     * callers only need a null check.
     */
    internal suspend fun getCurrentLocationForRegionCheck(): Location? = withContext(Dispatchers.IO) {
        try {
            Logger.d(getActivityTag(), "[港澳台定位] 开始获取位置")
            val lm = getSystemService(Context.LOCATION_SERVICE) as? LocationManager
            if (lm == null) {
                Logger.w(getActivityTag(), "[港澳台定位] LocationManager 为空")
                return@withContext null
            }
            // Permission is checked again here because the method may run well after the click,
            // and getLastKnownLocation throws without it.
            if (ContextCompat.checkSelfPermission(
                    this@LoginActivity,
                    Manifest.permission.ACCESS_FINE_LOCATION
                ) != PackageManager.PERMISSION_GRANTED
            ) {
                Logger.w(getActivityTag(), "[港澳台定位] 无定位权限")
                return@withContext null
            }

            if (lm.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                val gpsLast = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER)
                if (gpsLast != null) {
                    val age = System.currentTimeMillis() - gpsLast.time
                    // GPS cache limit: 5 × 60 × 1000 = 300,000 ms. A fix that is 4 minutes old is
                    // used, while a 6-minute-old fix is skipped and the network provider is tried.
                    if (age < 5 * 60 * 1000L) {
                        Logger.d(
                            getActivityTag(),
                            "[港澳台定位] 使用 GPS 缓存 age=${age / 1000}s lat=${gpsLast.latitude} lng=${gpsLast.longitude}"
                        )
                        return@withContext gpsLast
                    }
                    Logger.d(getActivityTag(), "[港澳台定位] GPS 缓存过期 age=${age / 1000}s，跳过")
                } else {
                    Logger.d(getActivityTag(), "[港澳台定位] GPS 缓存为空")
                }
            }
            if (lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                val networkLast = lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER)
                if (networkLast != null) {
                    val age = System.currentTimeMillis() - networkLast.time
                    // The network cache allows twice the GPS age: 600,000 ms, or 10 minutes. A
                    // 7-minute-old network fix is accepted here even though the same age would be
                    // rejected for GPS.
                    if (age < 10 * 60 * 1000L) {
                        Logger.d(
                            getActivityTag(),
                            "[港澳台定位] 使用网络缓存 age=${age / 1000}s lat=${networkLast.latitude} lng=${networkLast.longitude}"
                        )
                        return@withContext networkLast
                    }
                    Logger.d(getActivityTag(), "[港澳台定位] 网络缓存过期 age=${age / 1000}s，跳过")
                } else {
                    Logger.d(getActivityTag(), "[港澳台定位] 网络缓存为空")
                }
            }

            // 缓存不可用时主动请求一次新定位
            Logger.d(
                getActivityTag(),
                "[港澳台定位] 缓存不可用，主动请求新定位 SDK=${Build.VERSION.SDK_INT}"
            )
            // API 30 and above use getCurrentLocation, which delivers a single fix. Lower levels
            // fall back to requestLocationUpdates with a manual timeout.
            val fresh = when {
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.R -> {
                    requestFreshLocationApi30(lm)
                }
                else -> {
                    requestFreshLocationApi29(lm)
                }
            }
            if (fresh != null) {
                Logger.d(
                    getActivityTag(),
                    "[港澳台定位] 主动请求结果 lat=${fresh.latitude} lng=${fresh.longitude}"
                )
            } else {
                Logger.w(getActivityTag(), "[港澳台定位] 主动请求无结果（超时或不可用）")
            }
            fresh
        } catch (e: SecurityException) {
            Logger.e(getActivityTag(), "定位权限异常", e)
            null
        } catch (e: Exception) {
            Logger.e(getActivityTag(), "获取定位失败", e)
            null
        }
    }

    /**
     * API 30+：使用 [LocationManager.getCurrentLocation]，先请求 NETWORK，无结果再请求 GPS。
     */
    @RequiresApi(Build.VERSION_CODES.R)
    private suspend fun requestFreshLocationApi30(locationManager: LocationManager): Location? {
        // Each request path repeats the fine-location check, so each one can be called on its own
        // without throwing SecurityException.
        if (ContextCompat.checkSelfPermission(
                this, Manifest.permission.ACCESS_FINE_LOCATION
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            return null
        }
        Logger.d(
            getActivityTag(),
            "[港澳台定位] requestFreshLocationApi30 开始 timeout=${locationRequestTimeoutMs}ms"
        )
        // A fresh main-thread handler is used for timeouts, so removeCallbacksAndMessages(null) in
        // completeFreshLocationRequest clears only this request's pending timeout.
        val handler = Handler(Looper.getMainLooper())
        val executor = applicationContext.mainExecutor
        // NETWORK is tried before GPS, one after the other. Each request is bounded by
        // locationRequestTimeoutMs, so the worst case is about 2 × 6,000 = 12,000 ms before null.
        if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
            Logger.d(getActivityTag(), "[港澳台定位] API30 请求 NETWORK")
            val net = requestFreshLocationApi30Once(
                handler,
                this,
                locationManager,
                executor,
                LocationManager.NETWORK_PROVIDER
            )
            if (net != null) {
                Logger.d(getActivityTag(), "[港澳台定位] API30 NETWORK 成功")
                return net
            }
        }
        // GPS is asked only when NETWORK was disabled or gave null. The same handler is reused
        // here, which works because the first request already cleared its own timeout.
        if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            Logger.d(getActivityTag(), "[港澳台定位] API30 请求 GPS")
            val gps = requestFreshLocationApi30Once(
                handler,
                this,
                locationManager,
                executor,
                LocationManager.GPS_PROVIDER
            )
            if (gps != null) {
                Logger.d(getActivityTag(), "[港澳台定位] API30 GPS 成功")
                return gps
            }
        }
        Logger.w(getActivityTag(), "[港澳台定位] API30 无结果")
        return null
    }

    /**
     * Suspends until the first of three events happens: a fix arrives, the timeout fires, or the
     * coroutine is cancelled. Exactly one resume follows, carrying the fix or null.
     */
    @RequiresApi(Build.VERSION_CODES.R)
    private suspend fun requestFreshLocationApi30Once(
        mainHandler: Handler,
        activity: LoginActivity,
        locationManager: LocationManager,
        executor: Executor,
        provider: String
    ): Location? = suspendCancellableCoroutine { continuation ->
        val done = AtomicBoolean(false)
        // The signal is shared so that both the timeout and coroutine cancellation can abort the
        // in-flight getCurrentLocation call.
        val cancellationSignal = CancellationSignal()
        val timeoutRunnable = Runnable {
            cancellationSignal.cancel()
            completeFreshLocationRequest(done, mainHandler, continuation, null)
        }
        // The timeout is read through the activity parameter, so a request that finds no fix
        // resumes with null after 6,000 ms.
        mainHandler.postDelayed(timeoutRunnable, activity.locationRequestTimeoutMs)
        continuation.invokeOnCancellation {
            cancellationSignal.cancel()
            completeFreshLocationRequest(done, mainHandler, continuation, null)
        }
        // The callback runs on the main executor and may pass a null location. Either way it goes
        // through the same once-only completion.
        locationManager.getCurrentLocation(
            provider,
            cancellationSignal,
            executor
        ) { location ->
            completeFreshLocationRequest(done, mainHandler, continuation, location)
        }
    }

    /**
     * All three completion paths call this. The first caller wins the compare-and-set, removes
     * pending handler work such as the timeout, and resumes. Any later caller returns at once,
     * because resuming a continuation twice throws IllegalStateException.
     */
    private fun completeFreshLocationRequest(
        done: AtomicBoolean,
        mainHandler: Handler,
        continuation: CancellableContinuation<Location?>,
        result: Location?
    ) {
        if (!done.compareAndSet(false, true)) return
        // A null token removes every callback and message posted through this Handler instance.
        // Since the handler was created per request, that means the pending timeout Runnable.
        mainHandler.removeCallbacksAndMessages(null)
        continuation.resume(result)
    }

    /**
     * API 29 及以下：requestLocationUpdates，首包回调后即取消（或超时）。
     */
    private suspend fun requestFreshLocationApi29(locationManager: LocationManager): Location? {
        // The order is NETWORK then GPS, but unlike API 30 both are registered at once with one
        // listener, so whichever provider reports first wins.
        if (ContextCompat.checkSelfPermission(
                this, Manifest.permission.ACCESS_FINE_LOCATION
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            return null
        }
        val mainHandler = Handler(Looper.getMainLooper())
        val providers = buildList {
            if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                add(LocationManager.NETWORK_PROVIDER)
            }
            if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                add(LocationManager.GPS_PROVIDER)
            }
        }
        // With no enabled provider the method returns null at once, without suspending or posting
        // a timeout.
        if (providers.isEmpty()) {
            Logger.w(getActivityTag(), "[港澳台定位] API29 无可用 provider")
            return null
        }
        Logger.d(
            getActivityTag(),
            "[港澳台定位] requestFreshLocationApi29 开始 providers=$providers timeout=${locationRequestTimeoutMs}ms"
        )
        return suspendCancellableCoroutine { continuation ->
            val done = AtomicBoolean(false)
            // The listener, the timeout Runnable and the cancellation handler all receive the same
            // done flag, continuation and LocationManager, along with the handler or the listener
            // where needed.
            val listener = RequestFreshLocationListener(done, this@LoginActivity, mainHandler, continuation, locationManager)
            // The timeout is posted before any updates are registered, so a registration that
            // never delivers still ends after locationRequestTimeoutMs.
            mainHandler.postDelayed(
                RequestFreshLocationTimeout(done, this@LoginActivity, continuation, locationManager, listener),
                locationRequestTimeoutMs
            )
            continuation.invokeOnCancellation(
                RequestFreshLocationCancelHandler(done, mainHandler, this@LoginActivity, continuation, locationManager, listener)
            )
            // Each provider registration is wrapped in runCatching, so a failure on one provider
            // does not stop the other from being registered. A zero interval and zero distance ask
            // for updates as soon as they are available.
            for (provider in providers) {
                runCatching {
                    locationManager.requestLocationUpdates(
                        provider,
                        0L,
                        0f,
                        listener,
                        Looper.getMainLooper()
                    )
                }
            }
        }
    }
    
    
    /**
     * 执行登录
     */
    private fun performLogin() {
        // The identifier is taken only from the field for the current mode. Text left in the
        // hidden field is ignored, and each branch returns early with its own toast when the value
        // is empty or invalid.
        val identifier: String = when (identifierMode) {
            IdentifierMode.PHONE -> {
                val phoneNumber = etPhoneNumber.text.toString().trim()
                if (phoneNumber.isEmpty()) {
                    showToast(getString(R.string.register_toast_enter_phone))
                    return
                }
                if (!phoneRegex.matches(phoneNumber)) {
                    showToast(getString(R.string.register_toast_invalid_phone))
                    return
                }
                phoneNumber
            }
            IdentifierMode.EMAIL -> {
                val email = etEmail.text.toString().trim()
                if (email.isEmpty()) {
                    showToast(getString(R.string.register_toast_enter_email))
                    return
                }
                // Email is checked with the platform's Patterns.EMAIL_ADDRESS, after trimming.
                if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
                    showToast(getString(R.string.register_toast_invalid_email))
                    return
                }
                email
            }
        }

        // The password is not trimmed, so surrounding spaces count toward the 6-character minimum.
        // A 5-character password such as "abc12" is rejected before any network check.
        val password = etPassword.text.toString()
        
        // 验证输入
        if (password.isEmpty()) {
            showToast(getString(R.string.login_toast_enter_password))
            return
        }
        
        // 检查密码长度（最少6位）
        if (password.length < 6) {
            showToast(getString(R.string.login_toast_password_too_short))
            return
        }
        
        // 验证网络
        if (!isNetworkAvailable()) {
            showToast(getString(R.string.login_error_network_abnormal))
            return
        }
        
        // 确认网络是否连接到了本地网络
        if (isConnectedToLocalWiFi()) {
            // An E-Paper hotspot only adds a warning toast. Login still goes ahead on whatever
            // network is active.
            Logger.w(getActivityTag(), "检测到E-Paper WiFi连接，将自动切换到互联网网络")
            showToast(getString(R.string.login_toast_switch_network))
        }
        
        // 显示进度圈
        showLoading(true)
        
        // 执行登录（无CAPTCHA验证）
        lifecycleScope.launch(Dispatchers.IO) {
            // This coroutine runs on IO and catches every exception. Both the result and the error
            // are handed to the main thread for handling.
            try {
                val result = authManager.login(identifier, password)
                
                withContext(Dispatchers.Main) {
                    handleLoginResult(result)
                }
            } catch (e: Exception) {
                withContext(Dispatchers.Main) {
                    handleLoginError(e)
                }
            }
        }
    }
    
    /**
     * 检查网络是否可用
     */
    private fun isNetworkAvailable(): Boolean {
        val cm = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // A missing active network or missing capabilities count as offline. Only the INTERNET
        // capability is required, not VALIDATED.
        val network = cm.activeNetwork ?: return false
        val capabilities = cm.getNetworkCapabilities(network) ?: return false
        return capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    }
    
    /**
     * 检查是否连接到本地网络（E-Paper WiFi热点）
     * 
     * E-Paper设备的热点网段为: 192.168.3.*
     * 同时检查WiFi连接状态和网络验证状态
     * 
     * @return 如果连接到E-Paper热点返回true，否则返回false
     */
    private fun isConnectedToLocalWiFi(): Boolean {
        // Any exception counts as not a hotspot, so a failure here never blocks login.
        return try {
            val wifiManager = applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
            val wifiInfo = wifiManager.connectionInfo
            
            if (wifiInfo != null) {
                // This is only true when the Wi-Fi IP, read from WifiManager, is in 192.168.3.x
                // and the active network is Wi-Fi with INTERNET but not VALIDATED. A missing
                // active network or missing capabilities on that subnet also count as a hotspot.
                val ipAddress = formatIpAddress(wifiInfo.ipAddress)
                
                // 检查是否是E-Paper创建的热点网段: 192.168.3.x
                if (ipAddress.startsWith("192.168.3.")) {
                    Logger.d(getActivityTag(), "检测到192.168.3.*网段IP: $ipAddress，检查网络验证状态")
                    
                    // E-Paper热点的判定条件：
                    // - 有WiFi连接
                    // - 具备INTERNET能力
                    // - 未验证（对于普通路由器，网络是已验证的）
                    val connectivityManager = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
                    val activeNetwork = connectivityManager.activeNetwork
                    if (activeNetwork == null) {
                        Logger.w(getActivityTag(), "无法获取当前网络，假定为E-Paper热点")
                        return true
                    }
                    val capabilities = connectivityManager.getNetworkCapabilities(activeNetwork)
                    if (capabilities == null) {
                        Logger.w(getActivityTag(), "无法获取网络能力，假定为E-Paper热点")
                        return true
                    }
                    val hasWifi = capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
                    val hasInternet = capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                    val isValidated = capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
                    
                    Logger.d(getActivityTag(), "网络能力检查:")
                    Logger.d(getActivityTag(), "  - hasWifi=$hasWifi")
                    Logger.d(getActivityTag(), "  - hasInternet=$hasInternet")
                    Logger.d(getActivityTag(), "  - isValidated=$isValidated")
                    
                    // A validated router on 192.168.3.x returns false here, while an unvalidated
                    // network on the same subnet with Wi-Fi and INTERNET returns true.
                    val isEpaperHotspot = hasWifi && hasInternet && !isValidated
                    
                    if (isEpaperHotspot) {
                        Logger.w(getActivityTag(), "✅ 确认为E-Paper设备热点: $ipAddress（未验证互联网）")
                    } else if (isValidated) {
                        Logger.d(getActivityTag(), "✅ 判定为家庭路由器: $ipAddress（已验证互联网）")
                    } else {
                        Logger.d(getActivityTag(), "✅ 其他情况，判定为普通WiFi")
                    }
                    
                    return isEpaperHotspot
                }
            }
            
            // 其他网络配置，不是E-Paper热点
            false
        } catch (e: Exception) {
            Logger.e(getActivityTag(), "检查WiFi连接失败", e)
            false
        }
    }
    
    /**
     * 格式化IP地址
     * 
     * @param ip 整数格式的IP地址
     * @return 字符串格式的IP地址（如：192.168.1.1）
     */
    private fun formatIpAddress(ip: Int): String {
        return String.format(
            "%d.%d.%d.%d",
            ip and 0xff,
            (ip shr 8) and 0xff,
            (ip shr 16) and 0xff,
            (ip shr 24) and 0xff
        )
    }
    
    /**
     * 判断是否为网络异常
     */
    internal fun isNetworkException(error: Throwable): Boolean {
        // Typed socket errors are checked first, then a case-insensitive match for "failed to
        // connect" or "timeout" in the message, then any dotted four-number pattern in the
        // message.
        return error is SocketTimeoutException ||
               error is ConnectException ||
               error is UnknownHostException ||
               error.message?.contains("failed to connect", ignoreCase = true) == true ||
               error.message?.contains("timeout", ignoreCase = true) == true ||
               error.message?.matches(Regex(".*\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}.*")) == true
    }
    
    /**
     * 获取错误提示文案
     */
    internal fun getErrorMessage(error: Throwable): String {
        // Branch order decides ties. Typed exceptions beat message text, and the credentials text
        // is checked before "failed to connect" and "timeout", so a message containing both maps
        // to invalid credentials.
        return when {
            error is SocketTimeoutException -> {
                getString(R.string.login_error_connection_timeout_with_hint)
            }
            error is ConnectException -> {
                getString(R.string.login_error_connect_failed)
            }
            error is UnknownHostException -> {
                getString(R.string.login_error_network_abnormal)
            }
            error.message?.contains("用户名/手机号或密码错误") == true -> {
                getString(R.string.login_error_invalid_credentials)
            }
            error.message?.contains("failed to connect", ignoreCase = true) == true -> {
                getString(R.string.login_error_connect_failed)
            }
            error.message?.contains("timeout", ignoreCase = true) == true -> {
                getString(R.string.login_error_timeout_retry)
            }
            error.message?.contains("网络") == true -> {
                getString(R.string.register_error_network)
            }
            // Checked last among the message rules, so a message holding a dotted address maps to
            // the server-failure text only when no earlier keyword matched.
            error.message?.matches(Regex(".*\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}.*")) == true -> {
                getString(R.string.login_error_server_failed)
            }
            else -> {
                getString(R.string.login_error_failed)
            }
        }
    }
    
    /**
     * 显示/隐藏进度圈
     */
    internal fun showLoading(show: Boolean) {
        // Showing the spinner also disables and dims the login button, so further taps have no
        // effect until showLoading(false) is called.
        if (show) {
            progressBar.visibility = View.VISIBLE
            btnLogin.isEnabled = false
            btnLogin.alpha = 0.5f
        } else {
            progressBar.visibility = View.GONE
            btnLogin.isEnabled = true
            btnLogin.alpha = 1.0f
        }
    }
    
    companion object {
        /**
         * Intent额外数据Key：是否直接打开邮箱登录视图
         */
        const val EXTRA_OPEN_EMAIL_VIEW = "extra_open_email_view"
        /**
         * Read by the back button. When this is true and the user is logged in, back opens
         * MainActivity instead of just finishing.
         */
        const val EXTRA_FORCED_LOGOUT = "extra_forced_logout"
        /**
         * Shown once as a toast in onCreate when it is not blank.
         */
        const val EXTRA_FORCED_LOGOUT_MESSAGE = "extra_forced_logout_message"

        /** 跳转 MainActivity 时携带，表示已绑定阅读器 */
        const val EXTRA_HAS_BOUND_DEVICE = "extra_has_bound_device"
    }

    /**
     * 登录标识类型：手机号或邮箱
     */
    private enum class IdentifierMode {
        /**
         * PHONE is the default, set before onCreate and again when the toggle first checks the
         * phone button.
         */
        PHONE,
        EMAIL
    }
}
