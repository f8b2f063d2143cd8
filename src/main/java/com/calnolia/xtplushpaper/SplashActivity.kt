/*
 * Runs the launch screen. It blocks on privacy-policy consent, then picks the first real screen
 * from cached login state, region choice and bound devices. onCreate applies the theme, prepares
 * networking and registers the result launcher and back handler. It then either shows the consent
 * dialog or calls initializeApp at once. Agreeing stores consent, initializes the SDKs and starts
 * initializeApp, while disagreeing sets hasUserDisagreed and kills the process after one second.
 * privacyPolicyDialog is the single tracked dialog; it is set back to null on every dismissal so
 * the re-show checks can test it for null.
 */
package com.calnolia.xtplushpaper

import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.text.Spannable
import android.text.SpannableString
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.View
import android.widget.Button
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

import androidx.activity.OnBackPressedCallback
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat

import com.calnolia.xtplushpaper.auth.LoginActivity
import com.calnolia.xtplushpaper.auth.NoReaderActivity
import com.calnolia.xtplushpaper.auth.RegionSelectionActivity
import com.calnolia.xtplushpaper.base.BaseActivity
import com.calnolia.xtplushpaper.manager.AuthManager
import com.calnolia.xtplushpaper.manager.PrivacyPolicyManager
import com.calnolia.xtplushpaper.manager.ThemeManager
import com.calnolia.xtplushpaper.manager.VersionCheckManager
import com.calnolia.xtplushpaper.network.NetworkManager
import com.calnolia.xtplushpaper.privacy.PrivacyPolicyActivity
import com.calnolia.xtplushpaper.utils.Logger

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 启动页Activity
 *
 * 核心原则：
 * 1. 任何涉及用户信息收集的操作必须在获得用户同意后执行
 * 2. 用户拒绝隐私政策后，必须关闭应用
 * 3. 用户同意前仅可访问隐私政策相关页面
 *
 * 流程：
 * 1. 判断用户是否已同意隐私政策
 * 2. 未同意 → 弹出合规弹窗（用户同意/拒绝）
 *    - 同意 → 继续流程
 *    - 拒绝 → 提示后1秒关闭应用
 * 3. 已同意 → 继续流程
 * 4. 已登录用户：判断是否已选择区域，未选择则尝试自动判断，失败则进入区域选择
 * 5. 首次安装需要选择区域 → 进入区域选择
 * 6. 根据登录和绑定设备状态跳转到登录页、无设备页或主页
 */
class SplashActivity : BaseActivity() {

    // 加载提示文本
    private lateinit var tvLoadingText: TextView

    // 登录管理器
    private lateinit var authManager: AuthManager

    // Activity创建时间戳
    private val startTime = SystemClock.elapsedRealtime()

    // 隐私政策弹窗引用
    private var privacyPolicyDialog: AlertDialog? = null

    // 标记用户是否拒绝了隐私政策
    private var hasUserDisagreed = false

    // 初始化流程协程
    private var initJob: Job? = null

    // 隐私政策Activity Result启动器
    private lateinit var privacyPolicyLauncher: ActivityResultLauncher<Intent>

    override fun onCreate(savedInstanceState: Bundle?) {
        // startTime is set when the instance is constructed, so this first timing log shows the
        // gap between construction and onCreate.
        val createStartTime = SystemClock.elapsedRealtime()
        Logger.d(activityTag, "========== SplashActivity启动 ==========")
        Logger.d(activityTag, "onCreate开始: ${createStartTime - startTime}ms")

        // 在super.onCreate之前应用主题，确保状态栏背景色在Activity创建时就设置好
        val applyThemeStartTime = SystemClock.elapsedRealtime()
        // Must stay before super.onCreate so the theme, and its status bar colour, is in effect
        // when the window is created; applied after it, the theme would come too late for this
        // launch.
        ThemeManager.getInstance(this).applyTheme(this)
        val applyThemeEndTime = SystemClock.elapsedRealtime()
        Logger.d(activityTag, "主题应用耗时: ${applyThemeEndTime - applyThemeStartTime}ms")

        super.onCreate(savedInstanceState)
        val afterSuperOnCreate = SystemClock.elapsedRealtime()
        Logger.d(activityTag, "super.onCreate耗时: ${afterSuperOnCreate - createStartTime}ms")

        val beforeSetContentView = SystemClock.elapsedRealtime()
        setContentView(R.layout.activity_splash)
        val afterSetContentView = SystemClock.elapsedRealtime()
        Logger.d(activityTag, "setContentView耗时: ${afterSetContentView - beforeSetContentView}ms")

        // Looked up once here; initializeApp later writes to this view from the main dispatcher,
        // so this must run before initializeApp.
        tvLoadingText = findViewById(R.id.tvLoadingText)

        // 初始化管理器
        authManager = AuthManager.getInstance(this)

        // 提前初始化 NetworkManager
        val networkInitStartTime = SystemClock.elapsedRealtime()
        val networkManager = NetworkManager
        // Runs on every launch, before the consent branch below, so it happens whether or not
        // consent has been given yet.
        networkManager.initialize(this)
        val networkInitEndTime = SystemClock.elapsedRealtime()
        Logger.d(activityTag, "NetworkManager初始化耗时: ${networkInitEndTime - networkInitStartTime}ms")
        val createEndTime = SystemClock.elapsedRealtime()
        Logger.d(activityTag, "onCreate总耗时: ${createEndTime - createStartTime}ms")

        // 注册隐私政策Activity Result启动器
        privacyPolicyLauncher = registerForActivityResult(
            ActivityResultContracts.StartActivityForResult()
        ) { result ->
            Logger.d(activityTag, "隐私政策Activity返回，结果码: ${result.resultCode}")

            // 如果用户从隐私政策页面返回且没有同意，重新显示弹窗
            if (!PrivacyPolicyManager.hasAgreedPrivacy(this)) {
                // 延迟一下再显示弹窗，确保Activity完全恢复
                Handler(Looper.getMainLooper()).postDelayed({
                    // Activity results arrive before onResume, so onResume's 100 ms post usually
                    // shows the dialog before this 200 ms post runs. Example: the user returns
                    // without consent, the dialog appears at +100 ms, and at +200 ms this check
                    // finds privacyPolicyDialog non-null and does nothing, so no second dialog is
                    // stacked.
                    if (!isFinishing && !isDestroyed && privacyPolicyDialog == null) {
                        Logger.d(activityTag, "从隐私政策返回，重新显示弹窗")
                        showPrivacyPolicyComplianceDialog()
                    }
                }, 200)
            }
        }

        // 注册返回键处理：忽略返回键
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            // The callback is enabled from the start and consumes every back press, so the back
            // key can neither leave the splash screen nor skip the consent choice.
            override fun handleOnBackPressed() {
                Logger.d(activityTag, "忽略返回键：仍停留在启动页")
                // 不做任何操作，阻止返回
            }
        })

        // 检查隐私政策是否已同意
        if (!PrivacyPolicyManager.hasAgreedPrivacy(this)) {
            // 未同意隐私政策，显示合规弹窗
            Logger.d(activityTag, "用户未同意隐私政策，显示合规弹窗")
            // Returning here leaves initializeApp to the Agree button; without this return, the
            // app flow would start before consent.
            showPrivacyPolicyComplianceDialog()
            // 不继续执行后续流程，等待用户操作
            return
        }

        // 已同意隐私政策 → 继续执行完整流程
        initializeApp()
    }

    /**
     * 显示隐私政策合规弹窗
     *
     * 使用自定义布局
     */
    private fun showPrivacyPolicyComplianceDialog() {
        // Reached from onCreate, from onResume's post and from the launcher callback; dismissing
        // any existing instance first keeps at most one compliance dialog on screen.
        Logger.d(activityTag, "弹出隐私政策")

        // 如果已有弹窗实例，先关闭
        privacyPolicyDialog?.dismiss()

        // 使用自定义布局
        val dialogView = layoutInflater.inflate(R.layout.dialog_privacy_policy_compliance, null)

        // setCancelable(false) blocks back presses and outside taps, so the only ways out are the
        // close, disagree and agree buttons or the privacy link.
        val dialog = AlertDialog.Builder(this)
            .setView(dialogView)
            .setCancelable(false) // 不可取消（必须选择）
            .create()

        // 设置透明背景，样式由布局控制
        dialog.window?.setBackgroundDrawableResource(android.R.color.transparent)

        // Stored before the buttons are wired so the re-show checks in onResume and in the
        // launcher callback treat the dialog as present; every exit path resets it to null.
        privacyPolicyDialog = dialog

        // 处理拒绝/同意按钮
        val btnClose = dialogView.findViewById<ImageButton>(R.id.btnClose)
        // The buttons are wired with ?., so a layout that lacks one of them leaves that action
        // unavailable rather than throwing.
        val btnDisagree = dialogView.findViewById<Button>(R.id.btnDisagree)
        val btnAgree = dialogView.findViewById<Button>(R.id.btnAgree)
        val tvContent = dialogView.findViewById<TextView>(R.id.tvContent)

        // 设置可点击的链接（用户注册协议和隐私政策）
        setupClickableLinks(tvContent, dialog)

        // 关闭按钮点击事件（等同于拒绝）
        btnClose?.setOnClickListener {
            // The close icon takes the same path as disagreeing, so closing the dialog always
            // means leaving the app.
            handlePrivacyDisagree(dialog)
        }

        // 不同意按钮点击事件
        btnDisagree?.setOnClickListener {
            handlePrivacyDisagree(dialog)
        }

        // 同意按钮点击事件
        btnAgree?.setOnClickListener {
            // Order matters here. Consent is saved before initializeApp runs, so onResume's
            // hasAgreedPrivacy check stops re-showing the dialog, and SDK initialization only
            // happens after consent is stored. If the application is not an
            // XtPlusHPaperApplication, the SDK call is skipped silently.
            Logger.d(activityTag, "[测试动作] 接受隐私政策")

            // 保存用户已同意隐私政策
            PrivacyPolicyManager.setPrivacyAgreed(this)

            // 关闭弹窗
            dialog.dismiss()
            // Cleared right after dismiss so later null checks do not treat a dismissed dialog as
            // still showing.
            privacyPolicyDialog = null

            // 初始化 SDK（用户已同意隐私政策）
            try {
                (application as? XtPlusHPaperApplication)?.initializeSDKs()
                Logger.d(activityTag, "✅ SDK初始化完成（用户已同意隐私政策）")
            } catch (e: Exception) {
                // A failure is only logged and startup continues; for logged-in users,
                // initializeApp consults isSDKInitialized again on later launches.
                Logger.e(activityTag, "SDK初始化失败", e)
            }

            // 继续执行完整流程
            initializeApp()
        }

        dialog.show()
    }

    /**
     * 设置可点击的链接（用户注册协议和隐私政策）
     */
    private fun setupClickableLinks(tvContent: TextView, dialog: Dialog) {
        // All three strings come from resources, so a link appears only where its text occurs word
        // for word inside the content string; if a translation changes a link phrase, that part
        // stays plain text.
        val contentText = getString(R.string.privacy_policy_compliance_content)
        val userAgreementText = getString(R.string.privacy_policy_compliance_user_agreement)
        val privacyPolicyText = getString(R.string.privacy_policy_compliance_privacy_policy)

        val spannableString = SpannableString(contentText)

        // 查找"用户注册协议"的位置（在"阅读完整的"之后）
        val readStartIndex = contentText.indexOf("阅读完整的")
        // The search starts at the marker phrase so an earlier mention of the same words is not
        // the one made clickable; if the marker is absent, indexOf gives -1 and the search starts
        // at 0.
        val searchStart = if (readStartIndex >= 0) readStartIndex else 0

        // 设置"用户注册协议"的点击事件
        val userAgreementStart = contentText.indexOf(userAgreementText, searchStart)
        // indexOf returns -1 when the text is missing, and then no span is added. Example: if the
        // agreement text is 6 characters long and starts at 45, the span covers 45 up to 51, with
        // the end excluded.
        if (userAgreementStart >= 0) {
            val userAgreementEnd = userAgreementStart + userAgreementText.length
            val userAgreementSpan = object : ClickableSpan() {
                override fun onClick(widget: View) {
                    Logger.d(activityTag, "点击用户注册协议")
                    // Opens a second dialog over the compliance dialog, which stays open beneath
                    // it, so closing the agreement returns the user to the same consent choice.
                    showUserAgreementDialog(dialog)
                }

                override fun updateDrawState(ds: TextPaint) {
                    super.updateDrawState(ds)
                    // super runs first to keep the default link drawing; the colour and underline
                    // are then forced, so the link's look does not depend on the theme's link
                    // colour.
                    ds.color = ContextCompat.getColor(this@SplashActivity, R.color.blue_primary)
                    ds.isUnderlineText = true
                }
            }
            spannableString.setSpan(
                userAgreementSpan,
                userAgreementStart,
                userAgreementEnd,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            )
        }

        // 设置"隐私政策"的点击事件
        val privacyPolicyStart = contentText.indexOf(privacyPolicyText, searchStart)
        // Uses the same search start as the agreement link, so both link phrases must come after
        // the marker phrase to be found.
        if (privacyPolicyStart >= 0) {
            val privacyPolicyEnd = privacyPolicyStart + privacyPolicyText.length
            val privacyPolicySpan = object : ClickableSpan() {
                override fun onClick(widget: View) {
                    Logger.d(activityTag, "点击隐私政策")
                    // 关闭当前弹窗，跳转到隐私政策Activity
                    val currentDialog = privacyPolicyDialog
                    currentDialog?.dismiss()
                    privacyPolicyDialog = null

                    val intent = PrivacyPolicyActivity.createIntent(
                        this@SplashActivity,
                        true
                    )
                    // Launched through the registered launcher rather than startActivity so that
                    // coming back delivers a result to the callback set up in onCreate.
                    privacyPolicyLauncher.launch(intent)
                }

                override fun updateDrawState(ds: TextPaint) {
                    super.updateDrawState(ds)
                    ds.color = ContextCompat.getColor(this@SplashActivity, R.color.blue_primary)
                    ds.isUnderlineText = true
                }
            }
            spannableString.setSpan(
                privacyPolicySpan,
                privacyPolicyStart,
                privacyPolicyEnd,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            )
        }

        tvContent.text = spannableString
        // Without LinkMovementMethod, the ClickableSpans are drawn but never receive taps.
        tvContent.movementMethod = LinkMovementMethod.getInstance()
    }

    /**
     * 显示用户注册协议对话框
     */
    private fun showUserAgreementDialog(parentDialog: Dialog) {
        val agreementContent = getString(R.string.user_agreement_content)

        // 创建可滚动的内容视图
        val scrollView = ScrollView(this).apply {
            // The height is fixed at 60% of the screen so long agreement text scrolls inside the
            // dialog; on a display 2400 px tall, the scroll area is 1440 px.
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                (resources.displayMetrics.heightPixels * 0.6).toInt() // 60%屏幕高度
            )
        }

        val textView = TextView(this).apply {
            text = agreementContent
            textSize = 14f
            // The text colour is fixed to black, independent of the current theme.
            setTextColor(ContextCompat.getColor(this@SplashActivity, android.R.color.black))
            setPadding(
                resources.getDimensionPixelSize(R.dimen.spacing_m),
                resources.getDimensionPixelSize(R.dimen.spacing_m),
                resources.getDimensionPixelSize(R.dimen.spacing_m),
                resources.getDimensionPixelSize(R.dimen.spacing_m)
            )
        }
        scrollView.addView(textView)

        // 使用系统风格的对话框
        AlertDialog.Builder(this)
            .setTitle(R.string.user_agreement_title)
            .setView(scrollView)
            .setPositiveButton(R.string.common_ok, null)
            .show()
    }

    /**
     * 处理用户拒绝隐私政策
     */
    private fun handlePrivacyDisagree(dialog: Dialog) {
        // 标记用户已拒绝
        hasUserDisagreed = true

        // Nothing is recorded through PrivacyPolicyManager on this path, so the consent dialog
        // appears again on the next launch.
        Logger.d(activityTag, "用户拒绝隐私政策，退出应用")

        // 显示提示信息
        showToast(getString(R.string.privacy_policy_disagree_exit))

        // 关闭弹窗
        dialog.dismiss()
        // Cleared so no re-show check sees a live dialog during the exit delay; hasUserDisagreed
        // separately blocks onResume from showing it again.
        privacyPolicyDialog = null

        // 延迟1秒后关闭应用
        Handler(Looper.getMainLooper()).postDelayed({
            // After the one-second delay, the activity finishes and the process is killed; the
            // delay leaves the toast on screen before the app disappears.
            finish()
            android.os.Process.killProcess(android.os.Process.myPid())
        }, 1000)
    }

    /**
     * 当Activity不可见时关闭弹窗，避免内存泄漏
     */
    override fun onPause() {
        super.onPause()
        // Any open dialog is dismissed whenever the activity pauses, for example when
        // PrivacyPolicyActivity starts; onResume and the launcher callback rebuild it when needed.
        privacyPolicyDialog?.dismiss()
        privacyPolicyDialog = null
    }

    /**
     * 当Activity恢复时，如果用户已拒绝，直接退出
     */
    override fun onResume() {
        super.onResume()
        // Covers the activity returning to the foreground during the one-second exit delay: it
        // exits at once instead of waiting.
        if (hasUserDisagreed) {
            Logger.d(activityTag, "用户已拒绝隐私政策，onResume中直接退出")
            finish()
            android.os.Process.killProcess(android.os.Process.myPid())
        } else if (!PrivacyPolicyManager.hasAgreedPrivacy(this)) {
            // 从隐私政策页面返回后，如果还没有同意，重新显示弹窗
            // 延迟一点时间，确保Activity完全恢复
            Handler(Looper.getMainLooper()).postDelayed({
                // State is checked again when the post runs, because within 100 ms the user may
                // have disagreed or the activity may be finishing. On a first launch, onCreate has
                // already shown the dialog before onResume, so this post finds privacyPolicyDialog
                // set and does nothing.
                if (!isFinishing && !isDestroyed && !hasUserDisagreed && privacyPolicyDialog == null) {
                    showPrivacyPolicyComplianceDialog()
                }
            }, 100)
        }
    }

    /**
     * 处理安装权限授权结果
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Every request and result code reaching this method is passed to VersionCheckManager
        // without filtering; results for privacyPolicyLauncher go through its registered callback
        // instead.
        VersionCheckManager.onInstallPermissionResult(this, requestCode, resultCode)
    }

    /**
     * 当Activity销毁时，确保弹窗被关闭，避免内存泄漏
     */
    override fun onDestroy() {
        super.onDestroy()
        privacyPolicyDialog?.dismiss()
        privacyPolicyDialog = null
        // initJob runs in its own CoroutineScope that is not tied to the lifecycle, and this is
        // the only place where it is cancelled.
        initJob?.cancel()
        initJob = null
    }

    /**
     * 初始化应用
     *
     * 流程：
     * 1. 获取登录状态
     * 2. 已登录用户：判断是否选择区域，未选择则尝试自动判断，失败则进入区域选择
     * 3. 检查首次安装是否需要选择区域
     * 4. 检查绑定设备
     * 5. 版本检查后跳转到登录页、无设备页或主页
     */
    private fun initializeApp() {
        val initializeStartTime = SystemClock.elapsedRealtime()
        Logger.d(activityTag, "========== 开始初始化流程 ==========")
        // A new scope on Dispatchers.IO is created for each call; the checks run here, and every
        // UI change or startActivity first switches to Dispatchers.Main.
        initJob = CoroutineScope(Dispatchers.IO).launch {
            try {
                // 步骤1：获取用户信息（通过登录状态）
                val checkLoginStartTime = SystemClock.elapsedRealtime()
                // tvLoadingText may only be touched on the main thread, hence the switch even for
                // a one-line text change.
                withContext(Dispatchers.Main) {
                    tvLoadingText.text = getString(R.string.splash_initializing)
                }

                val isLoggedIn = authManager.isLoggedIn()
                val checkLoginEndTime = SystemClock.elapsedRealtime()
                Logger.d(activityTag, "登录状态检查耗时: ${checkLoginEndTime - checkLoginStartTime}ms, 结果: $isLoggedIn (使用缓存)")

                // 步骤2：用户维度 - 判断用户是否选择区域
                if (isLoggedIn) {
                    // 从缓存获取用户信息
                    val user = authManager.getCurrentUser()
                    Logger.d(activityTag, "使用缓存用户信息: ${user?.nickname}")

                    // 如果区域未保存，尝试从用户信息自动判断区域
                    if (!com.calnolia.xtplushpaper.manager.RegionSelectionManager.hasSelectedRegion(this@SplashActivity)) {
                        // Tries to derive the region from the cached user, which may be null;
                        // false means no region could be derived, and the user must pick one.
                        val autoDetected = com.calnolia.xtplushpaper.manager.RegionSelectionManager.autoDetectRegionFromUser(
                            this@SplashActivity,
                            user
                        )

                        if (!autoDetected) {
                            // 自动判断失败，必须强制选择区域
                            Logger.d(activityTag, "自动判断失败，已登录用户必须选择区域")
                            withContext(Dispatchers.Main) {
                                val intent = Intent(this@SplashActivity, RegionSelectionActivity::class.java)
                                // NEW_TASK together with CLEAR_TASK empties the task, so back from
                                // region selection cannot return to the splash screen.
                                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                                startActivity(intent)
                                finish()
                            }
                            // Ends the coroutine, so none of the later steps, including the
                            // first-install check and navigation, run once region selection has
                            // started.
                            return@launch
                        }
                    }

                    // 登录用户启动时也需要初始化SDK
                    if (!XtPlusHPaperApplication.isSDKInitialized()) {
                        // Users who agreed in an earlier session reach this point without pressing
                        // the Agree button, so the SDKs are started here; the isSDKInitialized
                        // guard avoids a second initialization.
                        try {
                            (application as? XtPlusHPaperApplication)?.initializeSDKs()
                            Logger.d(activityTag, "✅ SDK初始化完成（用户已登录）")
                        } catch (e: Exception) {
                            Logger.e(activityTag, "SDK初始化失败", e)
                        }
                    }
                }

                // 步骤3：延迟等待
                val delayStartTime = SystemClock.elapsedRealtime()
                // A fixed 500 ms pause on every run, added after the login and region steps for
                // all users.
                delay(500)
                val delayEndTime = SystemClock.elapsedRealtime()
                Logger.d(activityTag, "延迟等待耗时: ${delayEndTime - delayStartTime}ms")

                // 步骤4：检查首次安装是否需要选择区域
                val regionCheckStartTime = SystemClock.elapsedRealtime()
                // Runs for both logged-in and logged-out users; a true result sends the user to
                // region selection and ends the flow before devices are checked.
                if (com.calnolia.xtplushpaper.manager.RegionSelectionManager.shouldShowRegionSelectionForFirstInstall(this@SplashActivity)) {
                    Logger.d(activityTag, "需要显示区域选择界面（首次安装）")
                    withContext(Dispatchers.Main) {
                        val intent = Intent(this@SplashActivity, RegionSelectionActivity::class.java)
                        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                        startActivity(intent)
                        finish()
                    }
                    return@launch
                }
                val regionCheckEndTime = SystemClock.elapsedRealtime()
                Logger.d(activityTag, "区域选择检查耗时: ${regionCheckEndTime - regionCheckStartTime}ms")

                // 检查绑定设备（如果已登录）
                val navigateStart = SystemClock.elapsedRealtime()
                val hasBoundDevice = if (isLoggedIn) {
                    // getOrNull turns a failed call into null, so a failure and an empty list both
                    // give false. Example: a failure gives null, then false, then
                    // NoReaderActivity; three devices give true, then MainActivity.
                    val devicesResult = authManager.getBoundDevices(false)
                    val deviceList = devicesResult.getOrNull()
                    val hasDevice = deviceList != null && deviceList.isNotEmpty()
                    Logger.d(activityTag, "已登录，绑定设备数量: ${deviceList?.size ?: 0}, hasBoundDevice=$hasDevice")
                    hasDevice
                } else {
                    false
                }

                // 切换到主线程进行UI跳转
                withContext(Dispatchers.Main) {
                    val switchToMainEndTime = SystemClock.elapsedRealtime()
                    // The target is chosen as a lambda and passed to
                    // VersionCheckManager.checkOnAppLaunch instead of being called here, so the
                    // screen change happens only when that call runs it.
                    Logger.d(activityTag, "切换到Main线程耗时: ${switchToMainEndTime - navigateStart}ms")

                    // 根据登录和绑定状态决定跳转目标
                    val targetNavigation = when {
                        // The isLoggedIn test in the next branch is already implied once this
                        // branch fails; the else branch means logged in with at least one device.
                        !isLoggedIn -> {
                            // 未登录 -> LoginActivity
                            { navigateToLogin() }
                        }
                        isLoggedIn && !hasBoundDevice -> {
                            // 已登录但无绑定设备 -> NoReaderActivity
                            { navigateToNoReader() }
                        }
                        else -> {
                            // 已登录且有绑定设备 -> MainActivity
                            { navigateToMain() }
                        }
                    }

                    // 步骤5：先检查版本更新，然后再跳转到登录/主页
                    VersionCheckManager.checkOnAppLaunch(this@SplashActivity, targetNavigation)
                }

                // Measured after the main-thread block returns, so it covers time up to the
                // handoff to the version check, not the moment the next screen appears.
                val totalInitializeTime = SystemClock.elapsedRealtime() - initializeStartTime
                Logger.d(activityTag, "初始化流程总耗时: ${totalInitializeTime}ms")
                val totalTime = SystemClock.elapsedRealtime() - startTime
                Logger.d(activityTag, "SplashActivity总耗时: ${totalTime}ms")
            } catch (e: Exception) {
                // Any exception in the steps above falls back to the login screen, whatever state
                // the user was in.
                Logger.e(activityTag, "初始化异常: ${e.message}", e)
                // 异常时默认跳转到登录界面
                withContext(Dispatchers.Main) {
                    navigateToLogin()
                }
            }
        }
    }

    /**
     * 跳转到登录Activity（未登录）
     */
    private fun navigateToLogin() {
        Logger.d(activityTag, "========== 跳转到 LoginActivity（未登录） ==========")
        val intent = Intent(this@SplashActivity, LoginActivity::class.java)
        // Clearing the task makes LoginActivity the root, so back from it does not return here.
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        startActivity(intent)
        finish()
        // Called after startActivity and finish so the fade replaces the default transition.
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
    }

    /**
     * 跳转到无设备Activity（已登录但无绑定设备）
     */
    private fun navigateToNoReader() {
        Logger.d(activityTag, "========== 跳转到 NoReaderActivity（已登录无设备） ==========")
        val intent = Intent(this@SplashActivity, NoReaderActivity::class.java)
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK

        startActivity(intent)
        finish()
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
    }

    /**
     * 跳转到MainActivity（已登录且有绑定设备）
     */
    private fun navigateToMain() {
        val navigateStartTime = SystemClock.elapsedRealtime()
        Logger.d(activityTag, "========== 跳转到MainActivity ==========")
        Logger.d(activityTag, "navigateToMain开始: ${navigateStartTime - startTime}ms")
        val intent = Intent(this@SplashActivity, MainActivity::class.java)
        // Unlike the other targets, this uses CLEAR_TOP with SINGLE_TOP, so an existing
        // MainActivity at the top of the task can be reused and receive this intent instead of a
        // new instance being created.
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP

        // 传递启动时的隐式 Intent 数据到 MainActivity
        intent.setDataAndType(getIntent().data, getIntent().type)
        // The action, data, type and extras of the launching intent are copied so an implicit
        // launch reaches MainActivity intact; setDataAndType is used because setData and setType
        // each clear the other.
        intent.action = getIntent().action
        getIntent().extras?.let { intent.putExtras(it) }

        val startActivityStartTime = SystemClock.elapsedRealtime()
        startActivity(intent)
        val startActivityEndTime = SystemClock.elapsedRealtime()
        Logger.d(activityTag, "startActivity调用耗时: ${startActivityEndTime - startActivityStartTime}ms")

        val finishStartTime = SystemClock.elapsedRealtime()
        finish()
        val finishEndTime = SystemClock.elapsedRealtime()
        Logger.d(activityTag, "finish()调用耗时: ${finishEndTime - finishStartTime}ms")

        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
        val navigateEndTime = SystemClock.elapsedRealtime()
        Logger.d(activityTag, "navigateToMain总耗时: ${navigateEndTime - navigateStartTime}ms")
        Logger.d(activityTag, "=========================================")
    }

}
