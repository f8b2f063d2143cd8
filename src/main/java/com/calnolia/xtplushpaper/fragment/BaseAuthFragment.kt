/*
 * Gates a fragment's content behind login. Each time the view is created or resumed, it asks
 * AuthManager whether the user is logged in, then shows either the subclass's content view or the
 * included login-required container. The container's button launches LoginActivity through an
 * activity-result launcher, and an OK result rechecks the state through onLoginSuccess. Service
 * connection from the base class is also filtered, passing the service to onWiFiServiceReady only
 * for a logged-in user.
 */
package com.calnolia.xtplushpaper.fragment

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import com.google.android.material.button.MaterialButton
import com.calnolia.xtplushpaper.R
import com.calnolia.xtplushpaper.auth.LoginActivity
import com.calnolia.xtplushpaper.base.BaseServiceFragment
import com.calnolia.xtplushpaper.manager.AuthManager
import com.calnolia.xtplushpaper.service.UnifiedBackgroundService
import com.calnolia.xtplushpaper.utils.Logger

/**
 * 需要认证才能访问的Fragment基类
 * 自动检查登录状态并显示登录提示
 */
abstract class BaseAuthFragment : BaseServiceFragment() {

    /**
     * Set in onViewCreated and read by the login check, onServiceConnected and canUseWiFiService;
     * lateinit access before that assignment throws.
     */
    protected lateinit var authManager: AuthManager

    // 登录结果处理
    private val loginLauncher: ActivityResultLauncher<Intent> = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        if (result.resultCode == android.app.Activity.RESULT_OK) {
            // Only RESULT_OK counts as success; any other result code, including a cancelled
            // screen, just logs and changes nothing.
            Logger.d(getFragmentTag(), "登录成功，刷新Fragment")
            onLoginSuccess()
        } else {
            Logger.d(getFragmentTag(), "用户取消登录")
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // 安全地获取Context
        val ctx = safeContext() ?: return
        authManager = AuthManager.getInstance(ctx)

        super.onViewCreated(view, savedInstanceState)  // 在初始化authManager后再调用super
        checkLoginStatus(view)
    }

    override fun onResume() {
        // Rechecking here picks up a login or logout that happened while the fragment was not in
        // front.
        super.onResume()
        // 每次回到Fragment时都重新检查登录状态
        view?.let { checkLoginStatus(it) }
    }

    /**
     * 检查登录状态并显示/隐藏相应内容
     */
    private fun checkLoginStatus(view: View) {
        if (authManager.isLoggedIn()) {
            // 已登录，显示主要内容
            showContent(view)
            // Runs on every check that finds the user logged in: after onViewCreated, on each
            // onResume and after each successful login. Overrides must therefore tolerate repeated
            // calls.
            onUserLoggedIn()
        } else {
            // 未登录，显示登录提示
            showLoginRequired(view)
        }
    }

    /**
     * 显示主要内容区域
     */
    private fun showContent(view: View) {
        // 尝试隐藏未登录提示容器
        view.findViewById<LinearLayout>(R.id.layoutLoginRequired)?.let { container ->
            container.visibility = View.GONE
        }

        // 显示主要内容（由getContentView()指定）
        getContentView(view)?.let { contentView ->
            contentView.visibility = View.VISIBLE
        }
    }

    /**
     * 显示需要登录的提示
     */
    private fun showLoginRequired(view: View) {
        // 尝试显示未登录提示容器
        val container = view.findViewById<LinearLayout>(R.id.layoutLoginRequired)
        val mainContent = getContentView(view)

        // Without the container nothing is hidden, and the content view keeps its current
        // visibility.
        if (container != null) {
            container.visibility = View.VISIBLE
            mainContent?.visibility = View.GONE

            // 设置登录按钮点击事件
            container.findViewById<MaterialButton>(R.id.btnGoToLogin)?.setOnClickListener {
                // The listener is reattached on every check, replacing the previous one; a click
                // while the fragment has no context does nothing.
                val ctx = safeContext() ?: return@setOnClickListener
                val intent = Intent(ctx, LoginActivity::class.java)
                loginLauncher.launch(intent)
            }
        } else {
            // 如果找不到容器，提醒开发者在XML中添加 include layout_login_required.xml
            Logger.e(getFragmentTag(), "未找到layoutLoginRequired，请在布局文件中包含layout_login_required")
        }
    }

    /**
     * 子类返回需要控制显示/隐藏的主要内容View
     * 返回null时不切换主要内容的显示状态
     */
    protected abstract fun getContentView(view: View): View?

    /**
     * 登录成功后的回调，子类可以override来执行其他逻辑
     */
    protected open fun onLoginSuccess() {
        // 默认重新检查登录状态
        view?.let { checkLoginStatus(it) }
    }

    /**
     * 用户已登录时的回调，子类可以override来执行一些初始化逻辑
     */
    protected open fun onUserLoggedIn() {
        // 子类可以override
    }

    /**
     * 重写服务连接回调，添加登录状态检查
     */
    override fun onServiceConnected(service: UnifiedBackgroundService) {
        super.onServiceConnected(service)
        // Login is judged only at connection time, so a later login does not invoke
        // onWiFiServiceReady through this path.
        if (!authManager.isLoggedIn()) {
            Logger.w(getFragmentTag(), "未登录，WiFi服务功能受限")
        } else {
            Logger.d(getFragmentTag(), "已登录，WiFi服务已启用")
            // 已登录，可以初始化需要认证的服务功能
            onWiFiServiceReady(service)
        }
    }

    /**
     * WiFi服务准备就绪的回调（仅在用户已登录时调用）
     */
    protected open fun onWiFiServiceReady(service: UnifiedBackgroundService) {
        // 子类可以override来执行需要认证的WiFi功能
    }

    /**
     * 检查是否可以使用WiFi服务（需要登录 + 服务已连接）
     * @return true如果可以使用WiFi服务，false如果需要显示相应提示
     */
    protected fun canUseWiFiService(): Boolean {
        // Login is checked before the service, so a logged-out user with no bound service sees
        // only the please-login message.
        if (!authManager.isLoggedIn()) {
            showToast(R.string.base_auth_please_login)
            return false
        }

        if (getBackgroundService() == null) {
            showToast(R.string.base_auth_service_not_ready)
            return false
        }

        return true
    }
}
