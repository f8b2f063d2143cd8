/*
 * Runs the forgot-password flow: the user enters a phone number or an email address, requests a
 * verification code, then submits the code with a new password. In onCreate, applyIdentifierPolicy
 * picks the identifier mode from the saved region choice or the device locale, and the matching
 * input is shown. sendVerificationCode and performResetPassword each check the inputs, call
 * AuthManager on an IO coroutine, then switch to the main thread to update the UI. After a
 * successful send, a 60-second countdown keeps the send button disabled. identifierMode,
 * supportEmailAuth and countDownTimer carry state between these calls.
 */
package com.calnolia.xtplushpaper.auth

import android.os.Bundle
import android.os.CountDownTimer
import android.view.View
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import com.google.android.material.button.MaterialButton
import com.calnolia.xtplushpaper.R
import com.calnolia.xtplushpaper.base.BaseActivity
import com.calnolia.xtplushpaper.manager.AuthManager
import com.calnolia.xtplushpaper.manager.RegionSelectionManager
import com.calnolia.xtplushpaper.manager.ThemeManager
import com.calnolia.xtplushpaper.utils.Logger
import com.calnolia.xtplushpaper.utils.PasswordVisibilityHelper
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The two requests are locked separately: sending a code disables only btnSendCode, while a reset
 * disables only btnResetPassword through showLoading. Either request can therefore be running
 * while the other button still works.
 */
class ForgotPasswordActivity : BaseActivity() {

    private lateinit var authManager: AuthManager

    // View references
    private lateinit var btnBack: ImageButton
    private lateinit var etPhoneNumber: EditText
    private lateinit var etEmail: EditText
    private lateinit var etVerificationCode: EditText
    private lateinit var btnSendCode: TextView
    private lateinit var etNewPassword: EditText
    private lateinit var etConfirmPassword: EditText
    private lateinit var tvNewPasswordError: TextView
    private lateinit var tvConfirmPasswordError: TextView
    private lateinit var btnNewPasswordToggle: ImageView
    private lateinit var btnConfirmPasswordToggle: ImageView
    private lateinit var btnResetPassword: MaterialButton
    private lateinit var tvBackToLogin: TextView
    private lateinit var progressBar: ProgressBar
    private lateinit var phoneInputContainer: View
    private lateinit var emailInputContainer: View

    // Clear buttons
    private lateinit var btnPhoneClear: ImageButton
    private lateinit var btnEmailClear: ImageButton
    private lateinit var btnCodeClear: ImageButton
    private lateinit var btnNewPasswordClear: ImageButton
    private lateinit var btnConfirmPasswordClear: ImageButton

    /**
     * Stays null until the first successful code send. Each later success replaces it, and
     * onDestroy cancels it.
     */
    private var countDownTimer: CountDownTimer? = null
    /**
     * Accepts exactly 11 digits: a leading 1, then a digit from 3 to 9, then nine more. For
     * example, 13812345678 matches, 12812345678 fails on its second digit, and a 10-digit number
     * fails on length.
     */
    private val phoneRegex = Regex("^1[3-9]\\d{9}$")
    private enum class IdentifierMode { PHONE, EMAIL }
    /**
     * PHONE is only the starting value, because applyIdentifierPolicy replaces it during onCreate.
     */
    private var identifierMode: IdentifierMode = IdentifierMode.PHONE
    /**
     * Set only in applyIdentifierPolicy. Email mode is chosen exactly when this is true.
     */
    private var supportEmailAuth: Boolean = false

    /**
     * setTheme runs before super.onCreate and setContentView so the sheet theme applies to the
     * inflated layout. initViews must run first because every later setup step reads its lateinit
     * views. applyIdentifierPolicy runs last because it writes to those views.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        // 使用注册主题（sheet风格）
        setTheme(ThemeManager.getInstance(this).getRegisterSheetThemeResId())

        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_forgot_password)

        // 设置窗口背景为dim效果
        window.setBackgroundDrawableResource(R.drawable.bg_dim)

        authManager = AuthManager.getInstance(this)

        initViews()
        setupPasswordToggles()
        setupInputClears()
        setupClickListeners()
        applyIdentifierPolicy()
    }

    private fun initViews() {
        btnBack = findViewById(R.id.btnBack)
        etPhoneNumber = findViewById(R.id.etPhoneNumber)
        etEmail = findViewById(R.id.etEmail)
        etVerificationCode = findViewById(R.id.etVerificationCode)
        btnSendCode = findViewById(R.id.btnSendCode)
        etNewPassword = findViewById(R.id.etNewPassword)
        etConfirmPassword = findViewById(R.id.etConfirmPassword)
        tvNewPasswordError = findViewById(R.id.tvNewPasswordError)
        tvConfirmPasswordError = findViewById(R.id.tvConfirmPasswordError)
        btnNewPasswordToggle = findViewById(R.id.btnNewPasswordToggle)
        btnConfirmPasswordToggle = findViewById(R.id.btnConfirmPasswordToggle)
        btnResetPassword = findViewById(R.id.btnResetPassword)
        tvBackToLogin = findViewById(R.id.tvBackToLogin)
        progressBar = findViewById(R.id.progressBar)
        phoneInputContainer = findViewById(R.id.layoutPhoneInput)
        emailInputContainer = findViewById(R.id.layoutEmailInput)

        // Clear buttons
        btnPhoneClear = findViewById(R.id.btnPhoneClear)
        btnEmailClear = findViewById(R.id.btnEmailClear)
        btnCodeClear = findViewById(R.id.btnCodeClear)
        btnNewPasswordClear = findViewById(R.id.btnNewPasswordClear)
        btnConfirmPasswordClear = findViewById(R.id.btnConfirmPasswordClear)

        // 监听密码输入框，实时验证
        setupPasswordValidation()
    }

    private fun updateClearVisibility(button: ImageButton, text: EditText) {
        button.visibility = if (text.text.isNullOrEmpty()) View.GONE else View.VISIBLE
    }

    /**
     * The watcher keeps the clear button in step with the text after typing, pasting or clearing.
     * The click handler also hides the button directly, so it disappears even before the watcher
     * runs.
     */
    private fun setupClearFor(et: EditText, btnClear: ImageButton) {
        et.addTextChangedListener(object : android.text.TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: android.text.Editable?) {
                updateClearVisibility(btnClear, et)
            }
        })
        btnClear.setOnClickListener {
            et.text?.clear()
            btnClear.visibility = View.GONE
        }
    }

    private fun setupInputClears() {
        setupClearFor(etPhoneNumber, btnPhoneClear)
        setupClearFor(etEmail, btnEmailClear)
        setupClearFor(etVerificationCode, btnCodeClear)
        setupClearFor(etNewPassword, btnNewPasswordClear)
        setupClearFor(etConfirmPassword, btnConfirmPasswordClear)
    }

    private fun setupPasswordValidation() {
        // 监听新密码输入框，实时验证
        etNewPassword.addTextChangedListener(object : android.text.TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: android.text.Editable?) {
                validateNewPassword()
            }
        })

        // 监听确认密码输入框，实时验证
        etConfirmPassword.addTextChangedListener(object : android.text.TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: android.text.Editable?) {
                validateConfirmPassword()
            }
        })
    }
    
    /**
     * Gives inline feedback on every keystroke. An empty field hides the error, so nothing is
     * flagged before the user types. The allowed length is 6 to 24 characters inclusive: 5
     * characters shows the minimum-length message, 25 shows the maximum message, and 6 or 24
     * clears the error.
     */
    private fun validateNewPassword() {
        val newPassword = etNewPassword.text.toString()
        
        when {
            newPassword.isEmpty() -> {
                tvNewPasswordError.visibility = View.GONE
            }
            newPassword.length < 6 -> {
                tvNewPasswordError.text = getString(R.string.forgot_password_password_min_length)
                tvNewPasswordError.visibility = View.VISIBLE
            }
            newPassword.length > 24 -> {
                tvNewPasswordError.text = getString(R.string.password_max_length)
                tvNewPasswordError.visibility = View.VISIBLE
            }
            else -> {
                tvNewPasswordError.visibility = View.GONE
                // 如果确认密码也已输入，重新验证确认密码
                if (etConfirmPassword.text.isNotEmpty()) {
                    validateConfirmPassword()
                }
            }
        }
    }
    
    /**
     * Compares the two untrimmed strings exactly, so a trailing space counts as a mismatch. An
     * empty confirm field hides the error and does not report a mismatch.
     */
    private fun validateConfirmPassword() {
        val newPassword = etNewPassword.text.toString()
        val confirmPassword = etConfirmPassword.text.toString()
        
        when {
            confirmPassword.isEmpty() -> {
                tvConfirmPasswordError.visibility = View.GONE
            }
            newPassword != confirmPassword -> {
                tvConfirmPasswordError.text = getString(R.string.forgot_password_password_mismatch)
                tvConfirmPasswordError.visibility = View.VISIBLE
            }
            else -> {
                tvConfirmPasswordError.visibility = View.GONE
            }
        }
    }

    private fun setupPasswordToggles() {
        // 新密码显示/隐藏
        PasswordVisibilityHelper.attach(etNewPassword, btnNewPasswordToggle)
        
        // 确认密码显示/隐藏
        PasswordVisibilityHelper.attach(etConfirmPassword, btnConfirmPasswordToggle)
    }

    /**
     * The back button and the back-to-login link behave the same way: they close this screen with
     * the same fade and slide-out animation pair that the reset success path uses.
     */
    private fun setupClickListeners() {
        // 返回按钮
        btnBack.setOnClickListener {
            overridePendingTransition(R.anim.fade_in, R.anim.slide_out_bottom)
            finish()
        }

        // 发送验证码
        btnSendCode.setOnClickListener {
            sendVerificationCode()
        }

        // 重置密码
        btnResetPassword.setOnClickListener {
            performResetPassword()
        }

        // 返回登录
        tvBackToLogin.setOnClickListener {
            overridePendingTransition(R.anim.fade_in, R.anim.slide_out_bottom)
            finish()
        }
    }

    /**
     * Only one identifier container is shown at a time, and the code hint names SMS or email to
     * match the mode. The send button label is reset to its idle text here.
     */
    private fun updateIdentifierModeUi() {
        val showPhone = identifierMode == IdentifierMode.PHONE
        phoneInputContainer.visibility = if (showPhone) View.VISIBLE else View.GONE
        emailInputContainer.visibility = if (showPhone) View.GONE else View.VISIBLE
        btnSendCode.text = getString(R.string.register_get_code)
        etVerificationCode.hint = if (showPhone)
            getString(R.string.forgot_password_code_hint_detail)
        else
            getString(R.string.forgot_password_email_code_hint_detail)
    }

    /**
     * A region the user picked explicitly takes priority. Otherwise, any locale other than
     * Simplified Chinese counts as international and selects email mode. For example, with no
     * saved region, en-US and zh-TW give EMAIL, while zh-CN gives PHONE.
     */
    private fun applyIdentifierPolicy() {
        val isInternational = if (RegionSelectionManager.hasSelectedRegion(this)) {
            RegionSelectionManager.isInternational(this)
        } else {
            !isSimplifiedChineseLocale()
        }
        supportEmailAuth = isInternational
        identifierMode = if (supportEmailAuth) IdentifierMode.EMAIL else IdentifierMode.PHONE
        updateIdentifierModeUi()
    }

    /**
     * Reads only the first configured locale. The language must be zh. The Hans script alone is
     * enough, so zh-Hans-HK returns true. Without that script, only country CN or SG qualifies, so
     * zh-SG is true and zh-TW is false.
     */
    private fun isSimplifiedChineseLocale(): Boolean {
        val locale = resources.configuration.locales[0]
        if (!locale.language.equals("zh", true)) return false
        if (locale.script.equals("Hans", true)) return true
        val country = locale.country.uppercase(Locale.US)
        return country == "CN" || country == "SG"
    }

    /**
     * Re-derives the mode from supportEmailAuth before a send. This keeps the mode and the visible
     * input consistent even if identifierMode was changed somewhere else.
     */
    private fun enforceIdentifierModeForLocale() {
        val expected = if (supportEmailAuth) IdentifierMode.EMAIL else IdentifierMode.PHONE
        if (identifierMode != expected) {
            identifierMode = expected
            updateIdentifierModeUi()
        }
    }

    /**
     * Checks only the identifier for the active mode and stops at the first problem with a toast.
     * The value of the inactive field is ignored.
     */
    private fun sendVerificationCode() {
        enforceIdentifierModeForLocale()

        val phoneNumber = etPhoneNumber.text.toString().trim()
        val email = etEmail.text.toString().trim()

        when (identifierMode) {
            IdentifierMode.PHONE -> {
                if (phoneNumber.isEmpty()) {
                    showToast(getString(R.string.forgot_password_toast_enter_phone))
                    return
                }
                if (!phoneRegex.matches(phoneNumber)) {
                    showToast(getString(R.string.forgot_password_toast_invalid_phone))
                    return
                }
            }
            IdentifierMode.EMAIL -> {
                if (!supportEmailAuth) {
                    showToast(getString(R.string.forgot_password_toast_enter_phone))
                    return
                }
                if (email.isEmpty()) {
                    showToast(getString(R.string.forgot_password_toast_enter_email))
                    return
                }
                // Uses the platform's EMAIL_ADDRESS pattern, which checks format only and does not
                // check whether the address can receive mail.
                if (!android.util.Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
                    showToast(getString(R.string.forgot_password_toast_invalid_email))
                    return
                }
            }
        }

        // 禁用按钮
        btnSendCode.isEnabled = false

        // Disabling the button before launching blocks duplicate sends. It is enabled again in the
        // failure and exception paths, and after a success only when the countdown finishes.
        CoroutineScope(Dispatchers.IO).launch {
            try {
                // Exactly one of the two arguments is non-null, chosen by the current mode.
                val result = authManager.forgotPassword(
                    if (identifierMode == IdentifierMode.PHONE) phoneNumber else null,
                    if (identifierMode == IdentifierMode.EMAIL) email else null
                )

                withContext(Dispatchers.Main) {
                    // Skips all view updates once the activity is destroyed, because the coroutine
                    // scope here is not tied to the activity's lifecycle.
                    if (isDestroyed) return@withContext
                    result.onSuccess { response ->
                        Logger.d(activityTag, "验证码发送成功: ${response.message}")
                        showToast(response.message)
                        
                        // 开始倒计时
                        startCountDown()
                    }.onFailure { error ->
                        Logger.e(activityTag, "发送验证码失败: ${error.message}", error)
                        // Shows the error's own message unless the error looks network-related, in
                        // which case getSafeErrorMessage supplies the text. For example, an error
                        // reading "Read timeout" counts as a network error, so its raw message is
                        // not shown.
                        val detailMessage = if (error.message != null && !isNetworkException(error)) {
                            error.message!!
                        } else {
                            getSafeErrorMessage(error)
                        }
                        showToast(detailMessage)
                        btnSendCode.isEnabled = true
                    }
                }
            } catch (e: Exception) {
                withContext(Dispatchers.Main) {
                    Logger.e(activityTag, "发送验证码异常: ${e.message}", e)
                    showToast(getSafeErrorMessage(e))
                    btnSendCode.isEnabled = true
                }
            }
        }
    }

    /**
     * Cancels any earlier timer first, so two countdowns never write to the button at once. The
     * timer runs 60 seconds with 1-second ticks. Integer division truncates, so a tick at 59999 ms
     * shows 59. The button stays disabled until onFinish.
     */
    private fun startCountDown() {
        countDownTimer?.cancel()

        countDownTimer = object : CountDownTimer(60000, 1000) {
            override fun onTick(millisUntilFinished: Long) {
                val seconds = millisUntilFinished / 1000
                btnSendCode.text = getString(R.string.register_countdown, seconds.toInt())
            }

            override fun onFinish() {
                btnSendCode.text = getString(R.string.register_get_code)
                btnSendCode.isEnabled = true
            }
        }.start()
    }

    /**
     * Validates in a fixed order and stops at the first failure: identifier, then code, then
     * password length, then confirmation. Identifier and code problems appear as toasts, while
     * password problems appear inline. The code is checked only for being non-empty.
     */
    private fun performResetPassword() {
        val phoneNumber = etPhoneNumber.text.toString().trim()
        val email = etEmail.text.toString().trim()
        val verificationCode = etVerificationCode.text.toString().trim()
        val newPassword = etNewPassword.text.toString()
        val confirmPassword = etConfirmPassword.text.toString()

        // Validate identifier
        when (identifierMode) {
            IdentifierMode.PHONE -> {
                if (phoneNumber.isEmpty()) {
                    showToast(getString(R.string.forgot_password_enter_phone))
                    return
                }
                if (!phoneRegex.matches(phoneNumber)) {
                    showToast(getString(R.string.forgot_password_phone_format_invalid))
                    return
                }
            }
            IdentifierMode.EMAIL -> {
                if (email.isEmpty()) {
                    showToast(getString(R.string.forgot_password_enter_email))
                    return
                }
                if (!android.util.Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
                    showToast(getString(R.string.forgot_password_email_format_invalid))
                    return
                }
            }
        }

        if (verificationCode.isEmpty()) {
            showToast(getString(R.string.forgot_password_enter_code))
            return
        }

        if (newPassword.isEmpty()) {
            tvNewPasswordError.text = getString(R.string.forgot_password_enter_new_password)
            tvNewPasswordError.visibility = View.VISIBLE
            return
        }

        // Repeats the live 6-to-24 rule, because the watchers only show messages and do not block
        // submission.
        if (newPassword.length < 6) {
            tvNewPasswordError.text = getString(R.string.forgot_password_password_min_length)
            tvNewPasswordError.visibility = View.VISIBLE
            return
        }

        if (newPassword.length > 24) {
            tvNewPasswordError.text = getString(R.string.password_max_length)
            tvNewPasswordError.visibility = View.VISIBLE
            return
        }

        // The mismatch is checked last, so a too-short password is reported before any mismatch.
        if (newPassword != confirmPassword) {
            tvConfirmPasswordError.text = getString(R.string.forgot_password_password_mismatch)
            tvConfirmPasswordError.visibility = View.VISIBLE
            return
        }

        // 显示加载状态
        showLoading(true)

        // showLoading(true) has already disabled the reset button, which blocks repeat submissions
        // until a result arrives.
        CoroutineScope(Dispatchers.IO).launch {
            try {
                val result = authManager.resetPassword(
                    if (identifierMode == IdentifierMode.PHONE) phoneNumber else null,
                    if (identifierMode == IdentifierMode.EMAIL) email else null,
                    verificationCode,
                    newPassword
                )

                withContext(Dispatchers.Main) {
                    if (isDestroyed) return@withContext
                    // Loading ends before the result is inspected, so on failure the button is
                    // usable again for another try.
                    showLoading(false)
                    result.onSuccess {
                        Logger.d(activityTag, "密码重置成功")
                        showToast(getString(R.string.forgot_password_reset_success))
                        
                        // 返回登录页面
                        overridePendingTransition(R.anim.fade_in, R.anim.slide_out_bottom)
                        // On success the screen closes and the user returns to the screen that
                        // opened it.
                        finish()
                    }.onFailure { error ->
                        Logger.e(activityTag, "重置密码失败: ${error.message}", error)
                        val detailMessage = if (error.message != null && !isNetworkException(error)) {
                            error.message!!
                        } else {
                            getSafeErrorMessage(error)
                        }
                        showToast(detailMessage)
                    }
                }
            } catch (e: Exception) {
                withContext(Dispatchers.Main) {
                    showLoading(false)
                    Logger.e(activityTag, "重置密码异常: ${e.message}", e)
                    showToast(getSafeErrorMessage(e))
                }
            }
        }
    }

    /**
     * Besides toggling the spinner, the button is disabled and dimmed to half opacity while a
     * request is running.
     */
    private fun showLoading(show: Boolean) {
        if (show) {
            progressBar.visibility = View.VISIBLE
            btnResetPassword.isEnabled = false
            btnResetPassword.alpha = 0.5f
        } else {
            progressBar.visibility = View.GONE
            btnResetPassword.isEnabled = true
            btnResetPassword.alpha = 1.0f
        }
    }

    /**
     * Matches by exception type and also by message text. Any message containing "failed to
     * connect" or "timeout", ignoring case, counts as a network error. So does any message
     * containing four dot-separated groups of one to three digits, which keeps such host details
     * out of the toast.
     */
    private fun isNetworkException(error: Throwable): Boolean {
        return error is SocketTimeoutException ||
               error is ConnectException ||
               error is UnknownHostException ||
               error.message?.contains("failed to connect", ignoreCase = true) == true ||
               error.message?.contains("timeout", ignoreCase = true) == true ||
               error.message?.matches(Regex(".*\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}.*")) == true
    }

    /**
     * Cancelling the timer stops onTick and onFinish from writing to the views after the activity
     * is destroyed.
     */
    override fun onDestroy() {
        super.onDestroy()
        countDownTimer?.cancel()
    }
}
