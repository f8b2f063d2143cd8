/*
 * Runs a sign-up screen that collects a phone number or an email address, a verification code, a
 * password with its confirmation and an optional nickname. onCreate applies the sheet theme and
 * binds the views, then wires the agreement links, the agreement marker, the password toggles, the
 * clear buttons, the live password checks and the click handlers. Last, it picks phone or email
 * mode from an intent extra, a stored region or the device locale. Sending a code and registering
 * both validate on the main thread, run the AuthManager call on an IO coroutine in activityScope,
 * and pass the outcome back on the main thread to separate result and exception handler objects.
 * Registration starts only after the agreement marker is toggled on, and onDestroy cancels both
 * the countdown and the scope.
 */
package com.calnolia.xtplushpaper.auth

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.os.CountDownTimer
import android.text.Editable
import android.text.Spannable
import android.text.SpannableString
import android.text.TextPaint
import android.text.TextWatcher
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.ForegroundColorSpan
import android.util.Patterns
import android.util.TypedValue
import android.view.View
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import com.google.android.material.button.MaterialButton
import com.calnolia.xtplushpaper.R
import com.calnolia.xtplushpaper.base.BaseActivity
import com.calnolia.xtplushpaper.manager.AuthManager
import com.calnolia.xtplushpaper.manager.RegionSelectionManager
import com.calnolia.xtplushpaper.manager.ThemeManager
import com.calnolia.xtplushpaper.privacy.PrivacyPolicyActivity
import com.calnolia.xtplushpaper.utils.Logger
import com.calnolia.xtplushpaper.utils.PasswordVisibilityHelper
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 注册页面
 */
class RegisterActivity : BaseActivity() {

    // UI Components
    private lateinit var btnBack: ImageView
    private lateinit var etPhoneNumber: EditText
    private lateinit var etEmail: EditText
    private lateinit var etVerificationCode: EditText
    /**
     * Declared internal rather than private, so other classes in the module can reach it.
     * sendVerificationCode disables it before each request, and the countdown's onFinish enables
     * it again.
     */
    internal lateinit var btnSendCode: TextView
    private lateinit var etPassword: EditText
    private lateinit var etConfirmPassword: EditText
    private lateinit var tvPasswordError: TextView
    private lateinit var tvConfirmPasswordError: TextView
    private lateinit var btnPasswordToggle: ImageView
    private lateinit var btnConfirmPasswordToggle: ImageView
    private lateinit var etNickname: EditText
    private lateinit var tvAgreementText: TextView
    private lateinit var ivAgreementMarker: ImageView
    private lateinit var layoutAgreementRow: View
    private lateinit var btnRegister: MaterialButton
    private lateinit var progressBar: ProgressBar
    /**
     * Only one of these two containers is visible at a time; updateIdentifierModeUi picks it from
     * identifierMode.
     */
    private lateinit var phoneInputContainer: View
    private lateinit var emailInputContainer: View

    // Clear buttons for inputs
    private lateinit var btnNicknameClear: ImageButton
    private lateinit var btnPhoneClear: ImageButton
    private lateinit var btnEmailClear: ImageButton
    private lateinit var btnCodeClear: ImageButton
    private lateinit var btnPasswordClear: ImageButton
    private lateinit var btnConfirmPasswordClear: ImageButton

    // Agreement checkbox state
    private var agreementChecked = false

    // Managers
    private lateinit var authManager: AuthManager

    // Countdown timer for verification code
    private var countDownTimer: CountDownTimer? = null

    // Scope for background requests, cancelled when the activity is destroyed
    private val activityScope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    // 正则表达式：验证手机号 (中国大陆手机号)
    private val phoneRegex = Regex("^1[3-9]\\d{9}$")

    // 是否使用邮箱注册
    private var supportEmailAuth: Boolean = false

    /**
     * Chooses which identifier field is shown, checked and sent. PHONE uses etPhoneNumber with
     * phoneRegex, and EMAIL uses etEmail with the platform email pattern.
     */
    private enum class IdentifierMode {
        PHONE,
        EMAIL
    }

    /**
     * Starts as PHONE, but applyIdentifierPolicy overwrites it during onCreate from
     * supportEmailAuth, and both network paths branch on it.
     */
    private var identifierMode: IdentifierMode = IdentifierMode.PHONE

    companion object {
        /**
         * Boolean extra read by applyIdentifierPolicy. When it is true, the screen uses email mode
         * whatever the region or locale. When it is missing, it counts as false.
         */
        const val EXTRA_USE_EMAIL_REGISTER = "extra_use_email_register"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // The theme is set before super.onCreate and setContentView, so the layout inflates with
        // the register sheet styling rather than the manifest theme.
        val themeManager = ThemeManager.getInstance(this)
        setTheme(themeManager.registerSheetThemeResId)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_register)

        // 设置窗口背景为半透明暗色
        window.setBackgroundDrawableResource(R.drawable.bg_dim)

        // Initialize managers
        authManager = AuthManager.getInstance(this)

        // initViews must run first because every later step reads the lateinit views.
        // applyIdentifierPolicy runs last and sets the visible identifier container, the send-code
        // label and the code hint.
        initViews()
        setupAgreementText()
        setupAgreementCheck()
        setupPasswordToggles()
        setupInputClears()
        setupPasswordValidation()
        setupClickListeners()
        applyIdentifierPolicy()
    }

    /**
     * Binds every lateinit view field by id from activity_register. Any method that reads one of
     * these fields before this call throws UninitializedPropertyAccessException.
     */
    private fun initViews() {
        // 获取 UI 组件引用
        btnBack = findViewById<ImageView>(R.id.btnBack)
        etPhoneNumber = findViewById<EditText>(R.id.etPhoneNumber)
        etEmail = findViewById<EditText>(R.id.etEmail)
        etVerificationCode = findViewById<EditText>(R.id.etVerificationCode)
        btnSendCode = findViewById<TextView>(R.id.btnSendCode)
        etPassword = findViewById<EditText>(R.id.etPassword)
        etConfirmPassword = findViewById<EditText>(R.id.etConfirmPassword)
        tvPasswordError = findViewById<TextView>(R.id.tvPasswordError)
        tvConfirmPasswordError = findViewById<TextView>(R.id.tvConfirmPasswordError)
        btnPasswordToggle = findViewById<ImageView>(R.id.btnPasswordToggle)
        btnConfirmPasswordToggle = findViewById<ImageView>(R.id.btnConfirmPasswordToggle)
        etNickname = findViewById<EditText>(R.id.etNickname)
        tvAgreementText = findViewById<TextView>(R.id.tvAgreementText)
        ivAgreementMarker = findViewById<ImageView>(R.id.ivAgreementMarker)
        btnRegister = findViewById<MaterialButton>(R.id.btnRegister)
        progressBar = findViewById<ProgressBar>(R.id.progressBar)
        phoneInputContainer = findViewById<View>(R.id.layoutPhoneInput)
        emailInputContainer = findViewById<View>(R.id.layoutEmailInput)

        // 获取清除按钮引用
        btnNicknameClear = findViewById<ImageButton>(R.id.btnNicknameClear)
        btnPhoneClear = findViewById<ImageButton>(R.id.btnPhoneClear)
        btnEmailClear = findViewById<ImageButton>(R.id.btnEmailClear)
        btnCodeClear = findViewById<ImageButton>(R.id.btnCodeClear)
        btnPasswordClear = findViewById<ImageButton>(R.id.btnPasswordClear)
        btnConfirmPasswordClear = findViewById<ImageButton>(R.id.btnConfirmPasswordClear)
        layoutAgreementRow = findViewById<View>(R.id.layoutAgreementRow)
    }

    /**
     * 设置清除按钮功能
     */
    private fun updateVisibility(button: ImageButton, editText: EditText) {
        // isNullOrEmpty treats a null Editable and empty text alike, so the button is GONE in both
        // cases and VISIBLE as soon as one character is present.
        val hasText = !editText.text.isNullOrEmpty()
        button.visibility = if (hasText) View.VISIBLE else View.GONE
    }

    /**
     * Pairs one field with its clear button. The watcher shows the button only while the field has
     * text, and a tap empties the field and also hides the button directly.
     */
    private fun setupClearFor(et: EditText, btnClear: ImageButton) {
        et.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                updateVisibility(btnClear, et)
            }
        })
        btnClear.setOnClickListener {
            et.text?.clear()
            btnClear.visibility = View.GONE
        }
    }

    /**
     * Each of the six inputs gets its own watcher and clear button. Clearing a password field also
     * fires the validation watchers added in setupPasswordValidation, because every watcher on an
     * EditText sees the change.
     */
    private fun setupInputClears() {
        setupClearFor(etNickname, btnNicknameClear)
        setupClearFor(etPhoneNumber, btnPhoneClear)
        setupClearFor(etEmail, btnEmailClear)
        setupClearFor(etVerificationCode, btnCodeClear)
        setupClearFor(etPassword, btnPasswordClear)
        setupClearFor(etConfirmPassword, btnConfirmPasswordClear)
    }

    /**
     * 设置密码可见性切换
     */
    private fun setupPasswordToggles() {
        PasswordVisibilityHelper.attach(etPassword, btnPasswordToggle)
        PasswordVisibilityHelper.attach(etConfirmPassword, btnConfirmPasswordToggle)
    }

    /**
     * 设置密码验证监听器
     */
    private fun setupPasswordValidation() {
        // 监听密码输入，实时验证
        etPassword.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                // Runs after every edit, including a clear from the clear button, so the error
                // line follows the text as it changes.
                validatePassword()
            }
        })

        // 监听确认密码输入，实时验证
        etConfirmPassword.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                validateConfirmPassword()
            }
        })
    }

    /**
     * 验证密码
     */
    private fun validatePassword() {
        // Uses the same 6 to 24 character rule as performRegisterInternal, but hides the error
        // when the field is empty, so an untouched field shows nothing. For example, "abc12" (5
        // characters) shows the too-short text, 25 characters show the max-length text, and 6 to
        // 24 characters hide it.
        val password = etPassword.text.toString()
        if (password.isEmpty()) {
            tvPasswordError.visibility = View.GONE
        } else if (password.length < 6) {
            tvPasswordError.text = getString(R.string.register_toast_password_too_short)
            tvPasswordError.visibility = View.VISIBLE
        } else if (password.length > 24) {
            tvPasswordError.text = getString(R.string.password_max_length)
            tvPasswordError.visibility = View.VISIBLE
        } else {
            tvPasswordError.visibility = View.GONE
            // 如果确认密码已输入，也更新确认密码的验证
            if (etConfirmPassword.text.isNotEmpty()) {
                validateConfirmPassword()
            }
        }
    }

    /**
     * 验证确认密码
     */
    private fun validateConfirmPassword() {
        // Compares the two strings exactly, with no trimming, so a trailing space in only one
        // field counts as a mismatch. An empty confirmation hides the error instead of reporting
        // one.
        val password = etPassword.text.toString()
        val confirmPassword = etConfirmPassword.text.toString()

        if (confirmPassword.isEmpty()) {
            tvConfirmPasswordError.visibility = View.GONE
        } else if (password != confirmPassword) {
            tvConfirmPasswordError.text = getString(R.string.register_toast_password_mismatch)
            tvConfirmPasswordError.visibility = View.VISIBLE
        } else {
            tvConfirmPasswordError.visibility = View.GONE
        }
    }

    private fun setupClickListeners() {
        // 返回按钮
        btnBack.setOnClickListener {
            // Opens LoginActivity explicitly and then finishes, so this screen is removed instead
            // of staying underneath. The fade-in and slide-out pair animates the sheet away.
            val intent = Intent(this, LoginActivity::class.java)
            startActivity(intent)
            overridePendingTransition(R.anim.fade_in, R.anim.slide_out_bottom)
            finish()
        }

        // 获取验证码按钮
        btnSendCode.setOnClickListener {
            sendVerificationCode()
        }

        // 注册按钮
        btnRegister.setOnClickListener {
            // The register button always goes through the agreement check, which stops with a
            // toast while the marker is unchecked.
            checkAgreementAndRegister()
        }
    }

    /**
     * 设置协议文字，支持点击
     */
    private fun setupAgreementText() {
        // The short labels are put into the template and then found again with indexOf, so each
        // one can be wrapped in a ClickableSpan. If a translated template does not contain a label
        // word for word, indexOf returns -1 and that link is skipped without an error.
        val userAgreement = getString(R.string.register_user_agreement_short)
        val privacyPolicy = getString(R.string.register_privacy_policy_short)
        val agreementText = getString(R.string.register_agreement_text_template, userAgreement, privacyPolicy)

        val spannableString = SpannableString(agreementText)

        // 用户协议链接的橙色
        val linkColor = getColor(R.color.login_link_register)

        // 用户协议 - 跳转到用户注册协议弹窗
        val userAgreementClick = object : ClickableSpan() {
            // Shows the agreement text from the user_agreement_content string resource in a plain
            // dialog; it does not leave the screen.
            override fun onClick(widget: View) {
                val title = getString(R.string.user_agreement_title)
                val content = getString(R.string.user_agreement_content)
                showAgreementDialog(title, content)
            }

            // Applied after super, so the link keeps the login_link_register colour and loses the
            // default underline that ClickableSpan would draw.
            override fun updateDrawState(ds: TextPaint) {
                super.updateDrawState(ds)
                ds.color = linkColor
                ds.isUnderlineText = false
            }
        }

        // 隐私政策 - 跳转到详细页
        val privacyPolicyClick = object : ClickableSpan() {
            override fun onClick(widget: View) {
                // Opens the privacy page directly with fromRegister set to true. Its result is not
                // observed here, unlike launches made through privacyPolicyLauncher.
                PrivacyPolicyActivity.start(this@RegisterActivity, fromRegister = true)
            }

            override fun updateDrawState(ds: TextPaint) {
                super.updateDrawState(ds)
                ds.color = linkColor
                ds.isUnderlineText = false
            }
        }

        // 设置用户协议链接
        val userAgreementStart = agreementText.indexOf(userAgreement)
        // Only the first occurrence of the label is linked. The span covers start to start plus
        // the label length, with the end index exclusive.
        if (userAgreementStart >= 0) {
            spannableString.setSpan(
                userAgreementClick,
                userAgreementStart,
                userAgreementStart + userAgreement.length,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            )
        }

        // 设置隐私政策链接
        val privacyPolicyStart = agreementText.indexOf(privacyPolicy)
        if (privacyPolicyStart >= 0) {
            spannableString.setSpan(
                privacyPolicyClick,
                privacyPolicyStart,
                privacyPolicyStart + privacyPolicy.length,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            )
        }

        tvAgreementText.text = spannableString
        // LinkMovementMethod is needed for ClickableSpan.onClick to receive taps. The transparent
        // highlight stops a pressed link from flashing a background colour.
        tvAgreementText.movementMethod = LinkMovementMethod.getInstance()
        tvAgreementText.highlightColor = Color.TRANSPARENT
    }

    /**
     * 设置协议点击事件
     */
    private fun setupAgreementCheck() {
        // Draws the unchecked marker at start-up, because agreementChecked starts as false and
        // nothing else sets the image before the first tap.
        updateAgreementMarkerDrawable()

        ivAgreementMarker.setOnClickListener {
            toggleAgreementChecked()
        }

        // The marker and the whole row flip the same flag, so a tap on either one toggles the
        // agreement.
        layoutAgreementRow.setOnClickListener {
            toggleAgreementChecked()
        }
    }

    private fun toggleAgreementChecked() {
        agreementChecked = !agreementChecked
        updateAgreementMarkerDrawable()
    }

    private fun updateAgreementMarkerDrawable() {
        // Dark mode is read from ThemeManager on every redraw, not cached. Only the checked state
        // has a dark variant; the unchecked drawable is the same in both themes.
        val isDarkMode = ThemeManager.getInstance(this).isDarkMode
        val drawableRes = when {
            agreementChecked && isDarkMode -> R.drawable.ic_region_selection_marker_selected_dark
            agreementChecked -> R.drawable.ic_region_selection_marker_selected
            else -> R.drawable.ic_region_selection_marker_unselected
        }
        ivAgreementMarker.setImageResource(drawableRes)
    }

    /**
     * Shows exactly one identifier container, resets the send-code label to its idle text, and
     * picks the code hint that matches the mode.
     */
    private fun updateIdentifierModeUi() {
        val showPhone = identifierMode == IdentifierMode.PHONE
        phoneInputContainer.visibility = if (showPhone) View.VISIBLE else View.GONE
        emailInputContainer.visibility = if (showPhone) View.GONE else View.VISIBLE
        btnSendCode.text = getString(R.string.register_get_code)
        etVerificationCode.hint = if (showPhone) {
            getString(R.string.register_code_hint)
        } else {
            getString(R.string.register_email_code_hint)
        }
    }

    private fun applyIdentifierPolicy() {
        // The intent extra takes priority; `== true` also turns a null intent into false. Without
        // the extra, a stored region decides, where international means email. With no stored
        // region, any locale other than Simplified Chinese means email. For example, with no extra
        // and no region, zh-TW gives email and zh-CN gives phone.
        val forceEmail = intent?.getBooleanExtra(EXTRA_USE_EMAIL_REGISTER, false) == true
        supportEmailAuth = forceEmail ||
            if (RegionSelectionManager.hasSelectedRegion(this)) {
                RegionSelectionManager.isInternational(this)
            } else {
                !isSimplifiedChineseLocale()
            }
        identifierMode = if (supportEmailAuth) IdentifierMode.EMAIL else IdentifierMode.PHONE
        updateIdentifierModeUi()
    }

    private fun isSimplifiedChineseLocale(): Boolean {
        // Reads only the first configured locale. It returns true when the language is zh and
        // either the script is Hans or the country is CN or SG, so zh-Hant-CN still returns true
        // through the country check. Uppercasing with Locale.US avoids case rules that depend on
        // the device locale.
        val locale = resources.configuration.getLocales()[0]
        if (!locale.language.equals("zh", ignoreCase = true)) return false
        if (locale.script.equals("Hans", ignoreCase = true)) return true
        val country = locale.country.uppercase(Locale.US)
        return country == "CN" || country == "SG"
    }

    /**
     * Recomputes the mode from supportEmailAuth, which only applyIdentifierPolicy writes, and
     * redraws the mode UI only when the mode actually differs.
     */
    private fun enforceIdentifierModeForLocale() {
        val desiredMode = if (supportEmailAuth) IdentifierMode.EMAIL else IdentifierMode.PHONE
        if (identifierMode != desiredMode) {
            identifierMode = desiredMode
            updateIdentifierModeUi()
        }
    }

    /**
     * 发送验证码（手机号或邮箱）
     */
    private fun sendVerificationCode() {
        enforceIdentifierModeForLocale()
        // Both values are trimmed before they are checked and sent. A phone number must be 11
        // digits, with 1 first and 3 to 9 second: 13812345678 passes and 12812345678 fails.
        val phone = etPhoneNumber.text.toString().trim()
        val email = etEmail.text.toString().trim()

        // 校验手机号或邮箱
        if (identifierMode == IdentifierMode.PHONE) {
            when {
                phone.isEmpty() -> {
                    showToast(getString(R.string.register_toast_enter_phone))
                    return
                }
                !phoneRegex.matches(phone) -> {
                    showToast(getString(R.string.register_toast_invalid_phone))
                    return
                }
            }
        } else {
            when {
                email.isEmpty() -> {
                    showToast(getString(R.string.register_toast_enter_email))
                    return
                }
                !Patterns.EMAIL_ADDRESS.matcher(email).matches() -> {
                    showToast(getString(R.string.register_toast_invalid_email))
                    return
                }
            }
        }

        // Disabled before the request so repeated taps cannot start parallel sends. Nothing in
        // this method enables it again; the result or exception handler decides when it becomes
        // clickable.
        btnSendCode.isEnabled = false

        // The phone and email values were captured before the launch, so edits made during the
        // request do not change what is sent. onDestroy cancels the scope; the cancellation is
        // caught as an Exception, but the withContext call inside the catch is cancelled too, so
        // neither handler runs after destruction.
        activityScope.launch(Dispatchers.IO) {
            try {
                // Phone sending passes null as its second argument, and both calls use the purpose
                // string "register".
                val result = when (identifierMode) {
                    IdentifierMode.PHONE -> authManager.sendVerificationCode(phone, null, "register")
                    IdentifierMode.EMAIL -> authManager.sendEmailVerificationCode(email, "register")
                }

                withContext(Dispatchers.Main) {
                    // The handler object is built and called at once through its invoke operator
                    // on the main thread, where it may touch views.
                    SendCodeResultHandler(result, this@RegisterActivity)()
                }
            } catch (e: Exception) {
                withContext(Dispatchers.Main) {
                    // Any exception from either send call, network or otherwise, goes to this
                    // handler on the main thread.
                    SendCodeExceptionHandler(this@RegisterActivity, e)()
                }
            }
        }
    }

    /**
     * 开始倒计时
     */
    internal fun startCountDown() {
        // Any earlier timer is cancelled first, so two timers never write the label at once. The
        // timer runs 60000 ms with a tick every 1000 ms, and integer division gives whole seconds:
        // 59999 ms shows 59. onFinish restores the idle label and enables the button again.
        countDownTimer?.cancel()

        countDownTimer = object : CountDownTimer(60000, 1000) {
            override fun onTick(millisUntilFinished: Long) {
                val seconds = millisUntilFinished / 1000
                btnSendCode.text = getString(R.string.register_countdown, seconds)
            }

            override fun onFinish() {
                btnSendCode.text = getString(R.string.register_get_code)
                btnSendCode.isEnabled = true
            }
        }

        countDownTimer?.start()
    }

    /**
     * 检查协议并注册
     */
    private fun checkAgreementAndRegister() {
        // Agreement is the only gate here; all field validation happens later in
        // performRegisterInternal.
        if (!agreementChecked) {
            showToast(getString(R.string.register_agreement_check_required))
            return
        }

        // 直接执行注册
        performRegister()
    }

    /**
     * 显示协议确认弹窗
     */
    private fun showAgreementConfirmDialog() {
        // Builds a three-button dialog: agree dismisses it and registers, read opens the full
        // agreement text, and cancel only closes it. Both labels are coloured with the platform
        // holo_blue_light through ForegroundColorSpan, which changes the colour but adds no click
        // handling.
        val message = getString(R.string.agreement_dialog_message)
        val spannableMessage = SpannableString(message)

        // 获取协议链接位置
        val userAgreementText = getString(R.string.register_user_agreement)
        val privacyPolicyText = getString(R.string.register_privacy_policy)

        val userAgreementStart = message.indexOf(userAgreementText)
        val userAgreementEnd = userAgreementStart + userAgreementText.length
        val privacyPolicyStart = message.indexOf(privacyPolicyText)
        val privacyPolicyEnd = privacyPolicyStart + privacyPolicyText.length

        // 设置链接样式
        val linkColor = getColor(android.R.color.holo_blue_light)

        // 用户协议高亮
        spannableMessage.setSpan(
            ForegroundColorSpan(linkColor),
            userAgreementStart,
            userAgreementEnd,
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )

        // 隐私政策高亮
        spannableMessage.setSpan(
            ForegroundColorSpan(linkColor),
            privacyPolicyStart,
            privacyPolicyEnd,
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )

        AlertDialog.Builder(this)
            .setTitle(R.string.agreement_dialog_title)
            .setMessage(spannableMessage)
            .setPositiveButton(R.string.agreement_dialog_agree) { dialog, _ ->
                Logger.d(activityTag, "用户同意协议")
                // The dialog is dismissed before registering, so validation toasts or the loading
                // state appear on the screen itself.
                dialog.dismiss()
                // 同意后直接注册
                performRegister()
            }
            .setNegativeButton(R.string.agreement_dialog_read) { dialog, _ ->
                dialog.dismiss()
                // 显示详细协议内容
                val title = getString(R.string.user_agreement_title)
                val content = getString(R.string.user_agreement_content)
                showAgreementDialog(title, content)
            }
            .setNeutralButton(R.string.agreement_dialog_cancel, null)
            .setCancelable(true)
            .show()
    }

    /**
     * 显示协议详情弹窗
     */
    private fun showAgreementDialog(title: String, content: String) {
        // Plain message dialog shared by the agreement link and the "read" button; OK only
        // dismisses it.
        AlertDialog.Builder(this)
            .setTitle(title)
            .setMessage(content)
            .setPositiveButton(R.string.agreement_dialog_ok) { dialog, _ ->
                dialog.dismiss()
            }
            .setCancelable(true)
            .show()
    }

    /**
     * 解析主题颜色属性，解析失败返回 -1
     */
    private fun resolveColorAttr(attrRes: Int): Int {
        // resolveAttribute with resolveRefs set to true follows references. When the result points
        // to a resource id, the colour is loaded through getColor; otherwise the raw data is used
        // as the colour value.
        val typedValue = TypedValue()
        if (!theme.resolveAttribute(attrRes, typedValue, true)) {
            return -1
        }
        return if (typedValue.resourceId != 0) getColor(typedValue.resourceId) else typedValue.data
    }

    /**
     * 执行注册
     */
    private fun performRegister() {
        // Single entry point used by the agreement check and the confirm dialog. The
        // privacy-result callback calls performRegisterInternal directly instead.
        performRegisterInternal()
    }

    /**
     * 显示隐私政策弹窗（注册页面版本）
     */
    private fun showPrivacyPolicyDialog() {
        // Offers three choices: the user agreement opens the reminder chain, the privacy policy
        // launches the page through privacyPolicyLauncher so its result is handled, and cancel
        // closes the dialog.
        AlertDialog.Builder(this)
            .setTitle(getString(R.string.register_privacy_policy_title))
            .setMessage(getString(R.string.register_privacy_policy_message))
            .setPositiveButton(getString(R.string.register_user_agreement)) { _, _ ->
                // 显示用户注册协议（内置弹窗）
                val title = getString(R.string.user_agreement_title)
                val content = getString(R.string.user_agreement_content)
                showAgreementDialogWithPrivacyReminder(title, content)
            }
            .setNeutralButton(getString(R.string.register_privacy_policy)) { _, _ ->
                // 跳转到隐私政策页
                val intent = PrivacyPolicyActivity.createIntent(
                    context = this,
                    fromRegister = true
                )
                privacyPolicyLauncher.launch(intent)
            }
            .setNegativeButton(getString(R.string.common_cancel), null)
            .setCancelable(true)
            .show()
    }

    /**
     * 显示协议详情弹窗（带隐私政策提醒）
     */
    private fun showAgreementDialogWithPrivacyReminder(title: String, content: String) {
        // After OK, the agreement dialog closes and a second dialog asks the user to open the
        // privacy page, again through privacyPolicyLauncher.
        AlertDialog.Builder(this)
            .setTitle(title)
            .setMessage(content)
            .setPositiveButton(R.string.agreement_dialog_ok) { dialog, _ ->
                dialog.dismiss()
                // 阅读完用户协议后提醒用户查看隐私政策
                AlertDialog.Builder(this)
                    .setMessage(getString(R.string.register_privacy_policy_required))
                    .setPositiveButton(getString(R.string.register_privacy_policy)) { _, _ ->
                        val intent = PrivacyPolicyActivity.createIntent(
                            context = this,
                            fromRegister = true
                        )
                        privacyPolicyLauncher.launch(intent)
                    }
                    .setNegativeButton(getString(R.string.common_cancel), null)
                    .setCancelable(true)
                    .show()
            }
            .setCancelable(true)
            .show()
    }

    /**
     * 隐私政策 Activity 返回结果处理
     */
    private val privacyPolicyLauncher: ActivityResultLauncher<Intent> = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        if (result.resultCode == android.app.Activity.RESULT_OK) {
            // The launcher is registered in a property initializer, which runs while the activity
            // is constructed, before it starts, as the Activity Result API requires. On RESULT_OK,
            // registration runs again with the current field values and repeats all validation.
            Logger.d(activityTag, "用户已同意隐私政策，继续注册")
            // 用户同意了隐私政策，重新执行注册
            performRegisterInternal()
        } else {
            // Any other result code, including returning with back, cancels the attempt and shows
            // the required-policy toast.
            Logger.d(activityTag, "用户未同意隐私政策，取消注册")
            showToast(getString(R.string.register_privacy_policy_required))
        }
    }

    /**
     * 内部注册方法（实际执行注册）
     */
    private fun performRegisterInternal() {
        // Reads every field fresh on each call. The identifier, code and nickname are trimmed, but
        // the passwords are not, so spaces count toward the 6 to 24 length.
        val phone = etPhoneNumber.text.toString().trim()
        val email = etEmail.text.toString().trim()
        val code = etVerificationCode.text.toString().trim()
        val password = etPassword.text.toString()
        val confirmPassword = etConfirmPassword.text.toString()
        val nickname = etNickname.text.toString().trim()

        // 校验手机号或邮箱
        if (identifierMode == IdentifierMode.PHONE) {
            when {
                phone.isEmpty() -> {
                    showToast(getString(R.string.register_toast_enter_phone))
                    return
                }
                !phoneRegex.matches(phone) -> {
                    showToast(getString(R.string.register_toast_invalid_phone))
                    return
                }
            }
        } else {
            when {
                email.isEmpty() -> {
                    showToast(getString(R.string.register_toast_enter_email))
                    return
                }
                !Patterns.EMAIL_ADDRESS.matcher(email).matches() -> {
                    showToast(getString(R.string.register_toast_invalid_email))
                    return
                }
            }
        }

        // 校验验证码
        if (code.isEmpty()) {
            // Only an empty code is rejected here; the code's length and format are not checked on
            // this screen.
            showToast(getString(R.string.register_toast_enter_code))
            return
        }

        // 校验密码
        when {
            // Unlike validatePassword, an empty password shows an error here. Each password
            // failure writes to the inline error view instead of a toast and stops before any
            // request.
            password.isEmpty() -> {
                tvPasswordError.text = getString(R.string.register_toast_enter_password)
                tvPasswordError.visibility = View.VISIBLE
                return
            }
            password.length < 6 -> {
                tvPasswordError.text = getString(R.string.register_toast_password_too_short)
                tvPasswordError.visibility = View.VISIBLE
                return
            }
            password.length > 24 -> {
                tvPasswordError.text = getString(R.string.password_max_length)
                tvPasswordError.visibility = View.VISIBLE
                return
            }
        }

        // 校验确认密码
        if (password != confirmPassword) {
            // Reports the mismatch even when the confirmation is empty, which the live check
            // leaves silent.
            tvConfirmPasswordError.text = getString(R.string.register_toast_password_mismatch)
            tvConfirmPasswordError.visibility = View.VISIBLE
            return
        }

        // Disables and dims the register button so a second tap cannot start a parallel
        // registration while this request runs.
        showLoading(true)

        activityScope.launch(Dispatchers.IO) {
            try {
                // A nickname that is blank after trimming is sent as null rather than as an empty
                // string.
                val nicknameOrNull = if (nickname.isEmpty()) null else nickname
                val result = when (identifierMode) {
                    // Phone registration passes a null region, and email registration passes a
                    // null invite code; both send the untrimmed password.
                    IdentifierMode.PHONE -> authManager.register(
                        phone = phone,
                        password = password,
                        code = code,
                        region = null,
                        nickname = nicknameOrNull
                    )
                    IdentifierMode.EMAIL -> authManager.registerByEmail(
                        email = email,
                        password = password,
                        code = code,
                        inviteCode = null,
                        nickname = nicknameOrNull
                    )
                }

                withContext(Dispatchers.Main) {
                    // The handler clears loading first, so the button is usable again after a
                    // failure; on success it goes to the login page.
                    RegisterPerformResultHandler(this@RegisterActivity, result)()
                }
            } catch (e: Exception) {
                withContext(Dispatchers.Main) {
                    // Any exception from either registration call reaches this handler on the main
                    // thread, unless the scope was cancelled first.
                    RegisterPerformExceptionHandler(this@RegisterActivity, e)()
                }
            }
        }
    }

    /**
     * Switches the progress bar and the register button together. Alpha 0.5 dims the button while
     * it is disabled, and 1.0 restores it.
     */
    internal fun showLoading(show: Boolean) {
        if (show) {
            progressBar.visibility = android.view.View.VISIBLE
            btnRegister.isEnabled = false
            btnRegister.alpha = 0.5f
        } else {
            progressBar.visibility = android.view.View.GONE
            btnRegister.isEnabled = true
            btnRegister.alpha = 1.0f
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancelling the timer stops its ticks from writing to views after destruction. Cancelling
        // the scope stops pending requests from reaching the handlers.
        countDownTimer?.cancel()
        activityScope.cancel()
    }

    /**
     * 判断异常是否由网络问题引起
     */
    internal fun isNetworkException(error: Throwable): Boolean {
        return error is SocketTimeoutException ||
            error is ConnectException ||
            error is UnknownHostException ||
            error.message?.contains("failed to connect", ignoreCase = true) == true ||
            error.message?.contains("timeout", ignoreCase = true) == true ||
            error.message?.matches(Regex(".*\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}.*")) == true
    }

    /**
     * 获取用户协议内容
     */
    private fun getUserAgreementContent(): String {
        // Returns a fixed Chinese agreement text written into the code as a raw string, while the
        // dialogs in this class read user_agreement_content from resources.
        return """【用户注册协议】

欢迎使用示例墨水屏助手！

1. 服务条款
本协议是您与示例墨水屏助手之间关于使用本应用服务所订立的协议。

2. 账号注册
2.1 您需要使用手机号码注册账号。
2.2 您应当对您的账号和密码负责，因您的账号产生的一切后果由您自行承担。
2.3 禁止使用他人手机号码注册账号。

3. 用户行为规范
3.1 您应遵守中华人民共和国相关法律法规。
3.2 不得利用本服务从事违法违规活动。
3.3 不得干扰或破坏本服务的正常运行。

4. 服务内容
4.1 提供墨水屏设备管理功能。
4.2 提供文件传输和管理服务。
4.3 提供AI助手等增值服务。

5. 隐私保护
我们重视您的隐私保护，具体内容请参见《隐私政策》。

6. 免责声明
6.1 本服务按"现状"提供，不做任何明示或暗示的保证。
6.2 因不可抗力导致的服务中断，我们不承担责任。

7. 协议修改
我们有权随时修改本协议，修改后的协议将在应用内公布。

8. 其他
本协议的解释权归Sample墨水屏助手所有。

如有疑问，请联系我们：support@mail.example"""
    }

}
