/*
 * Shows the privacy policy web page, loaded from a URL in a string resource, and switches among
 * the loading, content and error views as the WebView client reports progress. The launch extras
 * set the mode. When the page is opened from a dialog or the register page, the bottom buttons are
 * hidden and closing goes through finishAndReturnToCaller. In normal navigation, back first steps
 * through the WebView history, and users who have not agreed yet get agree and disagree buttons.
 * Those buttons save consent through PrivacyPolicyManager and report RESULT_OK or RESULT_CANCELED.
 * onCreate must bind the views before configureWebView and loadPrivacyPolicy use the lateinit
 * fields.
 */
package com.calnolia.xtplushpaper.privacy

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle
import android.view.View
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.ImageButton
import androidx.activity.OnBackPressedCallback
import com.calnolia.xtplushpaper.R
import com.calnolia.xtplushpaper.SplashActivity
import com.calnolia.xtplushpaper.base.BaseActivity
import com.calnolia.xtplushpaper.manager.PrivacyPolicyManager
import com.calnolia.xtplushpaper.utils.Logger

/**
 * 隐私政策页面
 * 显示隐私政策内容，包含加载状态和错误处理
 */
class PrivacyPolicyActivity : BaseActivity() {

    companion object {
        private const val TAG = "PrivacyPolicyActivity"
        private const val EXTRA_FROM_DIALOG = "from_dialog"
        const val EXTRA_FROM_REGISTER = "from_register"

        /**
         * 启动隐私政策页面
         * @param fromDialog 是否从弹窗进入
         * @param fromRegister 是否从注册页面进入，true表示从注册页面进入
         */
        fun start(context: Context, fromDialog: Boolean = false, fromRegister: Boolean = false) {
            // This launches without asking for a result, so the result codes set later only matter
            // to callers that launch through createIntent with an activity-result mechanism.
            val intent = Intent(context, PrivacyPolicyActivity::class.java).apply {
                putExtra(EXTRA_FROM_DIALOG, fromDialog)
                putExtra(EXTRA_FROM_REGISTER, fromRegister)
            }
            context.startActivity(intent)
        }

        /**
         * 创建启动隐私政策页面的 Intent
         * @param fromDialog 是否从弹窗进入
         * @param fromRegister 是否从注册页面进入，true表示从注册页面进入
         */
        fun createIntent(context: Context, fromDialog: Boolean = false, fromRegister: Boolean = false): Intent {
            // Builds the same intent as start but leaves launching to the caller, so the caller
            // can receive RESULT_OK or RESULT_CANCELED.
            return Intent(context, PrivacyPolicyActivity::class.java).apply {
                putExtra(EXTRA_FROM_DIALOG, fromDialog)
                putExtra(EXTRA_FROM_REGISTER, fromRegister)
            }
        }
    }

    /**
     * Read once in onCreate from the launch extras and never changed afterwards; it decides button
     * visibility and how back behaves.
     */
    private var fromDialog: Boolean = false

    private var fromRegister: Boolean = false

    // UI 组件
    private lateinit var backButton: ImageButton
    private lateinit var webView: WebView
    private lateinit var loadingView: View
    private lateinit var errorView: View
    private lateinit var btnAgree: Button
    private lateinit var btnDisagree: Button
    private lateinit var buttonContainer: View

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_privacy_policy)

        // 获取 Intent 参数：是否从弹窗进入或从注册页面进入
        fromDialog = intent.getBooleanExtra(EXTRA_FROM_DIALOG, false)
        // A missing extra defaults to false, so a plain launch with no extras gives normal
        // navigation mode.
        fromRegister = intent.getBooleanExtra(EXTRA_FROM_REGISTER, false)

        // 设置返回键回调（替代已废弃的 onBackPressed()）
        setupBackPressedHandler()

        // The back callback is registered before the views are bound, which is why the back paths
        // check webView.isInitialized. configureWebView and loadPrivacyPolicy dereference webView,
        // so they must come after initViews.
        initViews()
        configureWebView()
        loadPrivacyPolicy()
    }

    /**
     * 设置返回键回调，替代已废弃的 onBackPressed()
     */
    private fun setupBackPressedHandler() {
        // The callback is tied to this activity's lifecycle and enabled from the start. It makes
        // the same three-way choice as the back button and onBackPressed: return to the caller, go
        // back in the WebView, or finish.
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                // 如果从弹窗或注册页面进入，直接关闭页面并返回调用者
                if (fromDialog || fromRegister) {
                    Logger.d(TAG, "从弹窗或注册页进入，直接返回")
                    finishAndReturnToCaller()
                } else if (this@PrivacyPolicyActivity::webView.isInitialized && webView.canGoBack()) {
                    // WebView 可以返回，执行 WebView 返回
                    webView.goBack()
                } else {
                    // WebView 无法返回，关闭 Activity
                    finish()
                }
            }
        })
    }

    /**
     * 关闭页面并返回调用者
     * 使用 setResult(RESULT_OK) 通知调用者隐私政策页面已操作
     * 如果 SplashActivity 已被销毁，重新启动整个启动流程
     */
    private fun finishAndReturnToCaller() {
        // 设置结果为 RESULT_OK，通知调用者隐私政策页面已关闭
        setResult(Activity.RESULT_OK)

        // isTaskRoot is true when no activity sits below this one in its task. For example, if the
        // task holds only this page, SplashActivity is started with NEW_TASK and CLEAR_TOP before
        // this page finishes, so the startup flow runs again instead of leaving an empty task.
        if (fromDialog) {
            // 从弹窗进入：检查 SplashActivity 是否还在栈中
            if (isTaskRoot) {
                // 当前任务根是 PrivacyPolicyActivity，说明 SplashActivity 已被销毁
                // 重新启动整个启动流程
                Logger.d(TAG, "SplashActivity已被销毁，重新启动")
                val intent = Intent(this, SplashActivity::class.java).apply {
                    flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK
                }
                startActivity(intent)
                finish()
            } else {
                // SplashActivity 还在栈中，直接关闭 PrivacyPolicyActivity
                finish()
            }
        } else if (fromRegister) {
            // 从注册页面进入：直接关闭
            finish()
        } else {
            // In normal mode this just finishes, but RESULT_OK has already been set above in every
            // branch.
            finish()
        }
    }

    /**
     * 初始化 UI 组件
     */
    private fun initViews() {
        // Each ID must exist in activity_privacy_policy. A missing view would fail when it is
        // assigned to a non-null lateinit field.
        backButton = findViewById(R.id.btnBack)
        webView = findViewById(R.id.webViewPrivacyPolicy)
        loadingView = findViewById(R.id.loadingContainer)
        errorView = findViewById(R.id.errorContainer)
        btnAgree = findViewById(R.id.btnAgree)
        btnDisagree = findViewById(R.id.btnDisagree)
        buttonContainer = findViewById(R.id.buttonContainer)

        // The on-screen back button follows the same rules as the system back key.
        backButton.setOnClickListener {
            if (fromDialog || fromRegister) {
                Logger.d(TAG, "从弹窗或注册页进入，点击返回按钮")
                finishAndReturnToCaller()
            } else {
                if (::webView.isInitialized && webView.canGoBack()) {
                    webView.goBack()
                } else {
                    finish()
                }
            }
        }

        // 重试按钮
        findViewById<View>(R.id.btnRetry).setOnClickListener {
            // Retry reuses the normal load path, which shows the loading view before calling
            // loadUrl, so the WebView client callbacks then settle the final state.
            loadPrivacyPolicy()
        }

        // 正常导航时，根据隐私政策同意状态决定是否显示底部按钮
        // 已同意：隐藏按钮
        // 未同意：显示按钮，用户可以做出选择
        if (!fromDialog && !fromRegister) {
            // Once consent is stored, the container is hidden and no click listeners are attached.
            // Otherwise the container keeps its layout visibility and the buttons become active.
            if (PrivacyPolicyManager.hasAgreedPrivacy(this)) {
                Logger.d(TAG, "用户已同意隐私政策，隐藏底部按钮")
                buttonContainer.visibility = View.GONE
            } else {
                btnAgree.setOnClickListener { handleAgree() }
                btnDisagree.setOnClickListener { handleDisagree() }
            }
        } else {
            // 从弹窗或注册页面进入，隐藏底部按钮
            Logger.d(TAG, "从弹窗或注册页进入，隐藏底部按钮")
            buttonContainer.visibility = View.GONE
        }
    }

    /**
     * 处理同意按钮点击
     */
    private fun handleAgree() {
        // Consent is saved before setResult and finish, so a caller reacting to RESULT_OK can
        // already read the agreed state.
        Logger.d(TAG, "用户同意隐私政策")
        // 标记隐私政策已同意
        PrivacyPolicyManager.setPrivacyAgreed(this)
        Logger.d(TAG, "✅ 隐私政策已同意，SDK将在用户登录后初始化")
        // 设置结果为 RESULT_OK，通知调用者用户已同意
        setResult(Activity.RESULT_OK)
        finish()
    }

    /**
     * 处理拒绝按钮点击
     */
    private fun handleDisagree() {
        // Declining leaves the stored consent unchanged; only the result code tells the caller
        // about the refusal.
        Logger.d(TAG, "用户拒绝隐私政策")
        // 设置结果为 Activity.RESULT_CANCELED，通知调用者用户拒绝隐私政策
        setResult(Activity.RESULT_CANCELED)
        finish()
    }

    /**
     * 配置 WebView
     */
    private fun configureWebView() {
        // JavaScript and DOM storage are enabled so that scripted policy pages render.
        // Compatibility mode lets an HTTPS page load some HTTP sub-content.
        webView.settings.apply {
            // 支持 JavaScript
            javaScriptEnabled = true
            // 支持 DOM Storage
            domStorageEnabled = true
            // 缓存模式
            cacheMode = WebSettings.LOAD_DEFAULT
            // 混合内容（HTTP/HTTPS）
            mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
        }

        webView.webViewClient = object : WebViewClient() {
            // This flag stops onPageFinished from replacing the error view. In a failed load,
            // onPageStarted resets it to false and shows loading, onReceivedError sets it to true
            // and shows the error, and onPageFinished then skips showContent.
            private var mainFrameError = false

            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                super.onPageStarted(view, url, favicon)
                mainFrameError = false
                // 显示加载状态
                showLoading()
            }

            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                // 显示内容，隐藏加载状态
                if (!mainFrameError) {
                    showContent()
                }
            }

            override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
                super.onReceivedError(view, request, error)
                // Errors on sub-resources such as images or scripts are ignored. A null request
                // counts as the main frame, because null == false is false.
                if (request?.isForMainFrame == false) return
                mainFrameError = true
                Logger.e(TAG, "隐私政策加载失败: ${error?.description}")
                // The toast comes from BaseActivity's showToast, and the error view with its retry
                // button is shown next.
                showToast(getString(R.string.privacy_policy_load_failed))
                showError()
            }

            // Returning false lets the WebView load every link itself, so followed links join its
            // history and the back paths can step through them.
            override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
                // 所有链接都在 WebView 内加载
                return false
            }
        }
    }

    /**
     * 加载隐私政策
     */
    private fun loadPrivacyPolicy() {
        // The URL comes from resources, so each locale can point to a different policy page.
        val url = getString(R.string.privacy_policy_url)
        Logger.d(TAG, "加载隐私政策 URL: $url")
        showLoading()
        webView.loadUrl(url)
    }

    /**
     * 显示加载状态
     */
    override fun showLoading() {
        loadingView.visibility = View.VISIBLE
        // INVISIBLE rather than GONE keeps the WebView's layout space while the loading view
        // covers it.
        webView.visibility = View.INVISIBLE
        errorView.visibility = View.GONE
    }

    /**
     * 显示内容
     */
    private fun showContent() {
        loadingView.visibility = View.GONE
        webView.visibility = View.VISIBLE
        errorView.visibility = View.GONE
    }

    /**
     * 显示错误状态
     */
    private fun showError() {
        loadingView.visibility = View.GONE
        webView.visibility = View.INVISIBLE
        errorView.visibility = View.VISIBLE
    }

    /**
     * 返回键处理
     * 
     * 注意：此方法已被 OnBackPressedDispatcher 替代。
     * 
     * 如果从弹窗或注册页进入，点击系统返回键直接关闭页面并返回调用者
     * 如果正常导航：
     * - 优先让 WebView 执行返回操作
     * - WebView 无法返回时才关闭 Activity
     */
    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        // This repeats the back callback's decision. In the final case, super.onBackPressed
        // finishes the activity through the default handling.
        if (fromDialog || fromRegister) {
            // 从弹窗或注册页进入，直接返回
            Logger.d(TAG, "从弹窗或注册页进入，直接返回（onBackPressed）")
            finishAndReturnToCaller()
        } else if (::webView.isInitialized && webView.canGoBack()) {
            // WebView 可以返回，执行 WebView 返回
            webView.goBack()
        } else {
            // WebView 无法返回，关闭 Activity
            super.onBackPressed()
        }
    }

    override fun onDestroy() {
        // Releases the WebView's resources before the activity itself is torn down. No WebView
        // calls may follow this point.
        webView.destroy()
        super.onDestroy()
    }
}
