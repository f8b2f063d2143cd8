/*
 * Opens one guide URL passed through start() in a WebView and moves between three states, loading,
 * content and error, by toggling three views. onCreate sets up back handling and the views before
 * checking the URL, so an invalid link shows a toast and finishes only after the UI exists. For a
 * valid link, the WebViewClient drives the states: page start shows loading, a main-frame error
 * shows the error view, and page finish shows content unless the error view is already up. Links
 * with other schemes leave the WebView for another app.
 */
package com.calnolia.xtplushpaper.ble

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ImageButton
import android.widget.TextView
import androidx.activity.OnBackPressedCallback
import com.calnolia.xtplushpaper.R
import com.calnolia.xtplushpaper.base.BaseActivity
import com.calnolia.xtplushpaper.utils.Logger

/**
 * 设备使用指南页面
 * 在 WebView 中显示指南文档，包含加载状态和错误处理
 */
class GuideWebViewActivity : BaseActivity() {

    companion object {
        private const val TAG = "GuideWebViewActivity"
        private const val EXTRA_URL = "extra_url"
        private const val EXTRA_TITLE = "extra_title"
        private const val EXTRA_DEVICE_MODEL = "extra_device_model"

        /**
         * 启动指南页面
         * @param url 指南文档地址
         * @param title 标题栏显示的文档标题
         * @param deviceModel 设备型号
         */
        fun start(context: Context, url: String, title: String, deviceModel: String?) {
            val intent = Intent(context, GuideWebViewActivity::class.java).apply {
                putExtra(EXTRA_URL, url)
                putExtra(EXTRA_TITLE, title)
                // The model may be null; it is only ever logged.
                putExtra(EXTRA_DEVICE_MODEL, deviceModel)
            }
            context.startActivity(intent)
        }
    }

    private var url: String = ""

    // UI 组件
    private lateinit var btnBack: ImageButton
    private lateinit var tvNavTitle: TextView
    private lateinit var webView: WebView
    private lateinit var loadingView: View
    private lateinit var errorView: View

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_guide_webview)

        // A missing extra becomes "", which fails the scheme check below and closes the page.
        url = intent.getStringExtra(EXTRA_URL) ?: ""
        Logger.d(TAG, "打开指南: $url, 设备型号: ${intent.getStringExtra(EXTRA_DEVICE_MODEL)}")

        // 返回键：WebView 能后退则后退，否则关闭页面
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                goBackOrFinish()
            }
        })

        // Must run before any showLoading, showContent or showError call, since those read the
        // lateinit views.
        initViews()
        tvNavTitle.text = intent.getStringExtra(EXTRA_TITLE) ?: ""

        // 只有 http/https 链接在页面内打开
        if (!url.startsWith("http://") && !url.startsWith("https://")) {
            Logger.w(TAG, "指南链接无效: $url")
            showToast(R.string.guide_link_invalid)
            finish()
            return
        }
        configureWebView()
        loadGuide()
    }

    /**
     * 初始化 UI 组件
     */
    private fun initViews() {
        btnBack = findViewById(R.id.btnBack)
        tvNavTitle = findViewById(R.id.tvNavTitle)
        webView = findViewById(R.id.webView)
        loadingView = findViewById(R.id.loadingContainer)
        errorView = findViewById(R.id.errorContainer)

        btnBack.setOnClickListener { goBackOrFinish() }

        // 重试按钮
        findViewById<View>(R.id.btnRetry).setOnClickListener { loadGuide() }
    }

    private fun goBackOrFinish() {
        // The isInitialized check covers back handling that is reached before the webView field is
        // bound.
        if (::webView.isInitialized && webView.canGoBack()) {
            webView.goBack()
        } else {
            finish()
        }
    }

    /**
     * 配置 WebView
     */
    private fun configureWebView() {
        webView.settings.apply {
            // JavaScript and DOM storage are switched on for the guide pages, and LOAD_DEFAULT
            // follows the HTTP cache headers.
            javaScriptEnabled = true
            domStorageEnabled = true
            cacheMode = WebSettings.LOAD_DEFAULT
            // In compatibility mode, the WebView decides by content type whether http resources
            // may load inside an https page.
            mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
        }

        webView.webViewClient = object : WebViewClient() {
            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                super.onPageStarted(view, url, favicon)
                showLoading()
            }

            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                // onPageFinished also fires after a failed load, so this check stops a blank page
                // from replacing the error view.
                if (errorView.visibility != View.VISIBLE) showContent()
            }

            // Only a failure of the page itself shows the error view; failed subresources do not.
            override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
                super.onReceivedError(view, request, error)
                if (request?.isForMainFrame != true) return
                Logger.e(TAG, "指南加载失败: ${error?.description}")
                // Host lookup and connect failures mean the phone has no usable network.
                val offline = error?.errorCode == ERROR_HOST_LOOKUP || error?.errorCode == ERROR_CONNECT
                // The toast text depends on the error code, but both cases end in the same error
                // view.
                showToast(if (offline) R.string.guide_network_unavailable else R.string.guide_load_failed)
                showError()
            }

            // http/https links load in the WebView; other schemes go to the app that handles them.
            override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
                // With no request URL, false lets the WebView handle the load itself.
                val uri = request?.url ?: return false
                if (uri.scheme == "http" || uri.scheme == "https") return false
                openExternally(uri)
                return true
            }
        }
    }

    private fun openExternally(uri: Uri) {
        try {
            // For example a mailto: or tel: link opens the mail or dialer app; if no app can take
            // it, a toast appears instead.
            startActivity(Intent(Intent.ACTION_VIEW, uri))
        } catch (e: ActivityNotFoundException) {
            Logger.w(TAG, "无法打开链接: $uri")
            showToast(R.string.guide_open_browser_failed)
        }
    }

    /**
     * 加载指南
     */
    private fun loadGuide() {
        // Also the retry path: showLoading hides the error view before the reload, and
        // onPageStarted shows loading again.
        showLoading()
        webView.loadUrl(url)
    }

    override fun showLoading() {
        loadingView.visibility = View.VISIBLE
        // INVISIBLE, not GONE, keeps the WebView's space in the layout while the spinner shows.
        webView.visibility = View.INVISIBLE
        errorView.visibility = View.GONE
    }

    private fun showContent() {
        loadingView.visibility = View.GONE
        webView.visibility = View.VISIBLE
        errorView.visibility = View.GONE
    }

    private fun showError() {
        loadingView.visibility = View.GONE
        webView.visibility = View.INVISIBLE
        errorView.visibility = View.VISIBLE
    }

    override fun onDestroy() {
        // Also reached after an invalid link's finish(), when the view is bound but has never
        // loaded anything.
        if (::webView.isInitialized) webView.destroy()
        super.onDestroy()
    }
}
