/*
 * Lets a logged-in user change their password on a screen styled like the registration sheet.
 * onCreate sets the theme before inflating the layout, leaves at once if no one is logged in, and
 * otherwise wires the views, visibility toggles, clear buttons and click listeners. initViews must
 * run first, because every later setup step reads the lateinit view fields it assigns. Text
 * watchers give live feedback on the new and confirm fields, and performChangePassword repeats
 * those checks on submit before calling AuthManager.changePassword on an IO coroutine and
 * returning to Main for the UI.
 */
package com.calnolia.xtplushpaper.auth

import android.os.Bundle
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
import com.calnolia.xtplushpaper.manager.ThemeManager
import com.calnolia.xtplushpaper.utils.Logger
import com.calnolia.xtplushpaper.utils.PasswordVisibilityHelper

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class ChangePasswordActivity : BaseActivity() {

    private lateinit var authManager: AuthManager
    private lateinit var btnBack: ImageView
    private lateinit var etOldPassword: EditText
    private lateinit var etNewPassword: EditText
    private lateinit var etConfirmPassword: EditText
    private lateinit var tvNewPasswordError: TextView
    private lateinit var tvConfirmPasswordError: TextView
    private lateinit var btnChangePassword: MaterialButton
    private lateinit var progressBar: ProgressBar
    /**
     * Holds the running request so onDestroy can cancel it; it stays null until a submit passes
     * validation.
     */
    private var changePasswordJob: Job? = null
    
    // 密码可见性切换按钮
    private lateinit var btnOldPasswordToggle: ImageView
    private lateinit var btnNewPasswordToggle: ImageView
    private lateinit var btnConfirmPasswordToggle: ImageView

    // 清除按钮
    private lateinit var btnOldPasswordClear: ImageButton
    private lateinit var btnNewPasswordClear: ImageButton
    private lateinit var btnConfirmPasswordClear: ImageButton

    // 强制与注册界面一致的 Sheet 主题
    override fun onCreate(savedInstanceState: Bundle?) {
        // The theme has to be applied before setContentView so the inflated layout picks up the
        // sheet theme's attributes.
        setTheme(ThemeManager.getInstance(this).getRegisterSheetThemeResId())
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_change_password)

        // 透明背景以显示半透明遮罩层
        window.setBackgroundDrawableResource(R.drawable.bg_dim)

        authManager = AuthManager.getInstance(this)

        // 检查是否已登录
        if (!authManager.isLoggedIn) {
            // Returning here skips initViews, so the view fields stay unassigned; onDestroy only
            // reads changePasswordJob, which is still null on this path.
            showToast(getString(R.string.change_password_please_login))
            // Uses the same exit animation pair as the back button and the success path.
            overridePendingTransition(R.anim.fade_in, R.anim.slide_out_bottom)
            finish()
            return
        }

        initViews()
        setupPasswordToggles()
        setupInputClears()
        setupClickListeners()
    }

    /**
     * Besides finding the views, this attaches the validation watchers, so live checks are active
     * as soon as the fields exist.
     */
    private fun initViews() {
        btnBack = findViewById(R.id.btnBack)
        etOldPassword = findViewById(R.id.etOldPassword)
        etNewPassword = findViewById(R.id.etNewPassword)
        etConfirmPassword = findViewById(R.id.etConfirmPassword)
        tvNewPasswordError = findViewById(R.id.tvNewPasswordError)
        tvConfirmPasswordError = findViewById(R.id.tvConfirmPasswordError)
        btnChangePassword = findViewById(R.id.btnChangePassword)
        progressBar = findViewById(R.id.progressBar)
        btnOldPasswordToggle = findViewById(R.id.btnOldPasswordToggle)
        btnNewPasswordToggle = findViewById(R.id.btnNewPasswordToggle)
        btnConfirmPasswordToggle = findViewById(R.id.btnConfirmPasswordToggle)
        btnOldPasswordClear = findViewById(R.id.btnOldPasswordClear)
        btnNewPasswordClear = findViewById(R.id.btnNewPasswordClear)
        btnConfirmPasswordClear = findViewById(R.id.btnConfirmPasswordClear)

        // 设置密码验证
        setupPasswordValidation()
    }

    private fun setupInputClears() {
        // Shows the clear button only when the field has text: "" gives GONE and "a" gives
        // VISIBLE. Visibility is only recomputed on text changes, so the initial state comes from
        // the layout.
        fun updateVisibility(button: android.widget.ImageButton, text: EditText) {
            button.visibility = if (!text.text.isNullOrEmpty()) View.VISIBLE else View.GONE
        }
        fun setupClearFor(et: EditText, btnClear: android.widget.ImageButton) {
            et.addTextChangedListener(object : android.text.TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
                override fun afterTextChanged(s: android.text.Editable?) {
                    updateVisibility(btnClear, et)
                }
            })
            // Clearing the text also fires the validation watchers added earlier in initViews,
            // whose empty branches hide the matching error label.
            btnClear.setOnClickListener {
                et.text?.clear()
                btnClear.visibility = View.GONE
            }
        }
        setupClearFor(etOldPassword, btnOldPasswordClear)
        setupClearFor(etNewPassword, btnNewPasswordClear)
        setupClearFor(etConfirmPassword, btnConfirmPasswordClear)
    }
    
    /**
     * Both watchers run after every edit, so the error labels track the text as it is typed rather
     * than waiting for submit.
     */
    private fun setupPasswordValidation() {
        // 监听新密码输入
        etNewPassword.addTextChangedListener(object : android.text.TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: android.text.Editable?) {
                validateNewPassword()
            }
        })
        
        // 监听确认密码输入
        etConfirmPassword.addTextChangedListener(object : android.text.TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: android.text.Editable?) {
                validateConfirmPassword()
            }
        })
    }
    
    /**
     * Accepts lengths 6 to 24 inclusive. For example, 5 characters show the minimum-length
     * message, 25 show the maximum-length message, and 10 hide the label.
     */
    private fun validateNewPassword() {
        val newPassword = etNewPassword.text.toString()
        
        when {
            newPassword.isEmpty() -> {
                tvNewPasswordError.visibility = View.GONE
            }
            newPassword.length < 6 -> {
                tvNewPasswordError.text = getString(R.string.change_password_new_min_length)
                tvNewPasswordError.visibility = View.VISIBLE
            }
            newPassword.length > 24 -> {
                tvNewPasswordError.text = getString(R.string.password_max_length)
                tvNewPasswordError.visibility = View.VISIBLE
            }
            else -> {
                tvNewPasswordError.visibility = View.GONE
                // 重新验证确认密码
                if (etConfirmPassword.text.isNotEmpty()) {
                    // The confirm result depends on the new password, so it is rechecked here.
                    // This only happens in the valid branch, so a mismatch label can stay stale
                    // while the new password is out of range.
                    validateConfirmPassword()
                }
            }
        }
    }
    
    /**
     * Does an exact, case-sensitive comparison with no length check of its own. An empty confirm
     * field hides the label instead of reporting a mismatch.
     */
    private fun validateConfirmPassword() {
        val newPassword = etNewPassword.text.toString()
        val confirmPassword = etConfirmPassword.text.toString()
        
        when {
            confirmPassword.isEmpty() -> {
                tvConfirmPasswordError.visibility = View.GONE
            }
            newPassword != confirmPassword -> {
                tvConfirmPasswordError.text = getString(R.string.change_password_new_mismatch)
                tvConfirmPasswordError.visibility = View.VISIBLE
            }
            else -> {
                tvConfirmPasswordError.visibility = View.GONE
            }
        }
    }
    
    private fun setupPasswordToggles() {
        PasswordVisibilityHelper.attach(etOldPassword, btnOldPasswordToggle)
        PasswordVisibilityHelper.attach(etNewPassword, btnNewPasswordToggle)
        PasswordVisibilityHelper.attach(etConfirmPassword, btnConfirmPasswordToggle)
    }

    private fun setupClickListeners() {
        // 返回按钮
        btnBack.setOnClickListener {
            overridePendingTransition(R.anim.fade_in, R.anim.slide_out_bottom)
            finish()
        }

        // 修改密码按钮
        btnChangePassword.setOnClickListener {
            performChangePassword()
        }
    }

    /**
     * The checks run in a fixed order and the first failure returns. An empty current password or
     * a reused password is reported by toast, and the others use the inline labels. For example,
     * old, new and confirm all set to "abc123" pass the length and match checks and stop at the
     * same-as-current toast.
     */
    private fun performChangePassword() {
        val oldPassword = etOldPassword.text.toString()
        val newPassword = etNewPassword.text.toString()
        val confirmPassword = etConfirmPassword.text.toString()

        // 验证当前密码
        if (oldPassword.isEmpty()) {
            showToast(getString(R.string.change_password_enter_current))
            return
        }

        // 验证新密码
        if (newPassword.isEmpty()) {
            tvNewPasswordError.text = getString(R.string.change_password_enter_new)
            tvNewPasswordError.visibility = View.VISIBLE
            return
        }

        if (newPassword.length < 6) {
            tvNewPasswordError.text = getString(R.string.change_password_new_min_length)
            tvNewPasswordError.visibility = View.VISIBLE
            return
        }
        
        // 检查密码长度上限
        if (newPassword.length > 24) {
            tvNewPasswordError.text = getString(R.string.password_max_length)
            tvNewPasswordError.visibility = View.VISIBLE
            return
        }

        // 验证确认密码
        if (newPassword != confirmPassword) {
            tvConfirmPasswordError.text = getString(R.string.change_password_new_mismatch)
            tvConfirmPasswordError.visibility = View.VISIBLE
            return
        }

        // 检查新密码和旧密码是否相同
        if (oldPassword == newPassword) {
            showToast(getString(R.string.change_password_same_as_current))
            return
        }

        // The button is disabled here, so further taps cannot start a second job while this one
        // runs.
        showLoading(true)

        // 在IO线程执行修改密码
        changePasswordJob = CoroutineScope(Dispatchers.IO).launch {
            try {
                // changePassword reports ordinary failures through the returned Result. Anything
                // it throws outright goes to the catch block below.
                val result = authManager.changePassword(oldPassword, newPassword)

                // The loading state is cleared and any toast or finish happens only on the main
                // thread, after the IO work is done.
                withContext(Dispatchers.Main) {
                    showLoading(false)

                    result.onSuccess {
                        Logger.d(activityTag, "密码修改成功")
                        showToast(getString(R.string.change_password_success))

                        // 关闭页面
                        overridePendingTransition(R.anim.fade_in, R.anim.slide_out_bottom)
                        finish()
                    }.onFailure { e ->
                        Logger.e(activityTag, "修改密码失败: ${e.message}", e)
                        // 安全地显示错误信息
                        val errorMessage = when {
                            // A failure message is shown as written unless it is null or looks
                            // network-related. In those cases getSafeErrorMessage supplies the
                            // text instead.
                            e.message != null && !isNetworkException(e) -> e.message!!
                            else -> getSafeErrorMessage(e)
                        }
                        showToast(errorMessage)
                    }
                }
            } catch (e: Exception) {
                // Exceptions thrown directly always get the getSafeErrorMessage text, whatever
                // their message says.
                withContext(Dispatchers.Main) {
                    showLoading(false)
                    Logger.e(activityTag, "修改密码异常: ${e.message}", e)
                    showToast(getSafeErrorMessage(e))
                }
            }
        }
    }
    
    override fun onDestroy() {
        // Cancels a request still in flight when the screen goes away; the safe call covers the
        // case where no submit ever happened.
        changePasswordJob?.cancel()
        changePasswordJob = null
        super.onDestroy()
    }

    /**
     * 判断是否是网络异常
     */
    private fun isNetworkException(error: Throwable): Boolean {
        return error is java.net.SocketTimeoutException ||
               error is java.net.ConnectException ||
               error is java.net.UnknownHostException ||
               error.message?.contains("failed to connect", ignoreCase = true) == true ||
               error.message?.contains("timeout", ignoreCase = true) == true ||
               error.message?.matches(Regex(".*\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}.*")) == true
    }

    /**
     * Every completion path calls this with false before showing its result, which re-enables the
     * button and restores full opacity after the 0.5 dimming.
     */
    private fun showLoading(show: Boolean) {
        if (show) {
            progressBar.visibility = View.VISIBLE
            btnChangePassword.isEnabled = false
            btnChangePassword.alpha = 0.5f
        } else {
            progressBar.visibility = View.GONE
            btnChangePassword.isEnabled = true
            btnChangePassword.alpha = 1.0f
        }
    }
}
