/*
 * Shows either the signed-in user's name and contact or a not-logged-in prompt, fills three page
 * counters from UsageStatisticsManager, and routes taps to login, BLE binding, settings, ask-read,
 * AI chat, password change, and the about and usage dialogs. onViewCreated binds views, creates
 * the managers, attaches listeners, then calls updateUI; the managers must exist first because
 * updateUI and the listeners read authManager. onResume calls updateUI again, so login state and
 * counters are re-read whenever the page comes back. Statistics and logout run on Dispatchers.IO
 * inside lifecycleScope coroutines and write back to views afterwards.
 */
package com.calnolia.xtplushpaper.fragment.my

import android.app.Dialog
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.lifecycleScope
import com.calnolia.xtplushpaper.BuildConfig
import com.calnolia.xtplushpaper.R
import com.calnolia.xtplushpaper.auth.ChangePasswordActivity
import com.calnolia.xtplushpaper.auth.LoginActivity
import com.calnolia.xtplushpaper.base.BaseFragment
import com.calnolia.xtplushpaper.ble.BleBindingActivity
import com.calnolia.xtplushpaper.manager.AuthManager
import com.calnolia.xtplushpaper.manager.UsageStatisticsManager
import com.calnolia.xtplushpaper.utils.Logger
import de.hdodenhof.circleimageview.CircleImageView
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 用户资料Fragment
 * 显示用户信息和基础设置，提供登录入口
 * 集成UsageStatisticsManager显示应用使用统计数据
 *
 * 核心功能：
 * 1. 用户信息展示
 * 2. 应用使用统计信息显示
 * 3. 页面导航（设置、关于）
 * 4. 登录/登出按钮
 */
class UserFragment : BaseFragment() {
    
    // ================== 基础UI组件声明 ==================
    private lateinit var btnBleBinding: LinearLayout  // 配网按钮
    private lateinit var btnSettings: LinearLayout
    private lateinit var btnAbout: LinearLayout
    private lateinit var btnLogout: LinearLayout
    /**
     * Counters on the page itself, filled by updateStatisticsDisplay; the usage dialog has its own
     * views, looked up through the Dialog instead.
     */
    private lateinit var tvPushCount: TextView
    private lateinit var tvPushWordCount: TextView
    private lateinit var tvUsageDays: TextView
    /**
     * A TextView used as a button; its tap opens the usage statistics dialog.
     */
    private lateinit var btnUsageStats: TextView
    
    // 用户资料UI组件
    private var ivUserAvatar: CircleImageView? = null
    private var tvUserName: TextView? = null
    private var tvUserEmail: TextView? = null
    private var tvVipBadge: TextView? = null
    private var layoutLoginPrompt: LinearLayout? = null
    private var layoutUserInfo: LinearLayout? = null
    private var btnLogin: Button? = null
    /**
     * Assigned in initViews but kept nullable, so the listener below uses a safe call and a layout
     * without this id simply gets no handler.
     */
    private var btnChangePassword: LinearLayout? = null
    
    // ================== 管理器 ==================
    // 使用统计管理器
    private lateinit var usageStatisticsManager: UsageStatisticsManager
    
    // 登录状态管理器
    private lateinit var authManager: AuthManager
    
    /**
     * 创建视图
     */
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_user, container, false)
    }
    
    /**
     * 视图创建完成
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        
        // 初始化视图
        initViews(view)
        
        // 初始化管理器
        initManagers()
        
        // 设置点击监听
        setupClickListeners()
        
        // 更新UI显示
        updateUI()
    }
    
    /**
     * 页面恢复时更新UI
     */
    override fun onResume() {
        super.onResume()
        // Runs after onViewCreated and on every return to this page, for example when
        // LoginActivity or ChangePasswordActivity finishes; each call starts a new statistics
        // coroutine.
        updateUI()
    }

    // ================== UI初始化 ==================
    /**
     * 初始化视图组件
     */
    private fun initViews(view: View) {
        // 配网和核心功能按钮
        btnBleBinding = view.findViewById(R.id.btnBleBinding)
        btnSettings = view.findViewById(R.id.btnSettings)
        btnAbout = view.findViewById(R.id.btnAbout)
        btnLogout = view.findViewById(R.id.btnLogout)
        btnUsageStats = view.findViewById(R.id.btnUsageStats)
        // btnChangePassword goes into a nullable field, unlike the lateinit buttons above.
        btnChangePassword = view.findViewById(R.id.btnChangePassword)
        
        // 统计数据展示组件
        tvPushCount = view.findViewById(R.id.tvPushCount)
        tvPushWordCount = view.findViewById(R.id.tvPushWordCount)
        tvUsageDays = view.findViewById(R.id.tvUsageDays)
    }

    // ================== 管理器初始化 ==================
    /**
     * 初始化管理类
     */
    private fun initManagers() {
        // authManager comes from a shared getInstance accessor, while a new UsageStatisticsManager
        // is built for each view creation; both calls stop if the fragment has no context.
        val ctx = context ?: return
        usageStatisticsManager = UsageStatisticsManager(ctx)
        authManager = AuthManager.getInstance(ctx)
    }

    // ================== 数据更新 ==================
    /**
     * 更新UI显示
     */
    private fun updateUI() {
        // The login flag only chooses which header texts are shown; loadStatisticsData runs in
        // both branches.
        val isLoggedIn = authManager.isLoggedIn()
        
        if (isLoggedIn) {
            // 用户已登录，显示用户信息
            showUserInfo()
        } else {
            // 用户未登录，显示登录提示
            showLoginPrompt()
        }
        
        // 更新统计数据显示
        loadStatisticsData()
    }

    /**
     * 显示用户信息
     */
    private fun showUserInfo() {
        // If the flag says logged in but there is no current user, the header texts and btnLogout
        // keep whatever they showed before.
        val user = authManager.getCurrentUser() ?: return
        
        // 使用View直接查找布局中的元素
        val tvName = view?.findViewById<TextView>(R.id.tvUserName)
        val tvEmail = view?.findViewById<TextView>(R.id.tvUserEmail)
        
        // The name falls back from nickname to username to phone number, and the second line from
        // email to phone number; a user with only a phone number shows it on both lines.
        tvName?.text = user.nickname ?: user.username ?: user.phoneNumber
        tvEmail?.text = user.email ?: user.phoneNumber
        
        // 显示登出按钮
        btnLogout.visibility = View.VISIBLE
    }

    /**
     * 显示登录提示
     */
    private fun showLoginPrompt() {
        // 检查Fragment是否已附着到Activity
        if (!isAdded) {
            // Stops before any resource lookup, because getString needs the fragment to be
            // attached to a host.
            return
        }
        
        // 使用View直接查找布局中的元素
        val tvName = view?.findViewById<TextView>(R.id.tvUserName)
        val tvEmail = view?.findViewById<TextView>(R.id.tvUserEmail)
        
        // 未登录时显示应用名称
        tvName?.text = getStringSafe(R.string.app_name) ?: getString(R.string.app_name)
        // Each text tries getStringSafe first and calls getString only when that returns null.
        tvEmail?.text = getStringSafe(R.string.user_not_logged_in) ?: getString(R.string.user_not_logged_in)
        
        // 隐藏登出按钮
        btnLogout.visibility = View.GONE
    }

    // ================== 统计数据刷新 ==================
    /**
     * 加载统计数据
     */
    private fun loadStatisticsData() {
        // lifecycleScope cancels this coroutine when the fragment's lifecycle ends; the summary is
        // built on IO, and the views are written after withContext returns to the launching
        // dispatcher.
        lifecycleScope.launch {
            if (!isAdded) {
                Logger.w(getFragmentTag(), "Fragment未附着，跳过加载统计数据")
                return@launch
            }
            // Any exception, whether from building the summary or from writing the views, is
            // swallowed, so the counters keep their earlier or layout text.
            try {
                val summary = withContext(Dispatchers.IO) {
                    usageStatisticsManager.getStatisticsSummary()
                }
                updateStatisticsDisplay(summary)
            } catch (e: Exception) {
                // 统计数据加载失败时忽略
            }
        }
    }

    /**
     * 更新统计数据显示
     */
    private fun updateStatisticsDisplay(summary: Map<String, Any?>) {
        // 更新UI显示
        tvPushCount.text = (summary["totalPushCount"] as? Int ?: 0).toString()
        // Values are read with safe casts, so a missing key or a value of another type falls back:
        // totalPushCount must be an Int (a Long there would show 0), and the word count arrives
        // already formatted as a String.
        tvPushWordCount.text = summary["totalPushWordCountFormatted"] as? String ?: "0"
        // Rechecked here because the getString call below needs an attached host.
        if (!isAdded) return  // 双重保险
        val usageDays = summary["usageDays"] as? Long ?: 0L
        // toInt keeps the low 32 bits, so only day counts up to Int.MAX_VALUE pass through
        // unchanged.
        val usageDaysInt = usageDays.toInt()  // Long -> Int 转换
        tvUsageDays.text = getStringSafe(R.string.user_usage_days_format, usageDaysInt) ?: getString(R.string.user_usage_days_format, usageDaysInt)
    }

    // ================== 事件监听器设置 ==================
    /**
     * 设置点击监听器
     */
    private fun setupClickListeners() {
        // 用户信息区点击（已登录提示资料编辑即将推出，未登录去登录页）
        view?.findViewById<LinearLayout>(R.id.layoutUserInfo)?.setOnClickListener {
            if (!isAdded) {
                Logger.w(getFragmentTag(), "Fragment未附着，跳过用户信息点击")
                return@setOnClickListener
            }
            // Reads the login state at tap time rather than relying on the last updateUI.
            if (authManager.isLoggedIn()) {
                // 已登录 - 用户资料页面待实现
                showToast(R.string.user_profile_edit_coming_soon)
            } else {
                startLoginActivity()
            }
        }
        
        // 设备配网按钮
        btnBleBinding.setOnClickListener {
            // The isAdded guard runs first so that requireContext below has a host to return.
            if (!isAdded) return@setOnClickListener
            // 启动BLE配网流程
            Logger.d(getFragmentTag(), "用户点击\"设备配网\"，启动BLE配网流程")
            
            BleBindingActivity.start(requireContext(), false)
        }
        
        btnSettings.setOnClickListener {
            // 跳转到设置页面
            val fragment = SettingsFragment.newInstance()
            // replace swaps this fragment out of R.id.fragmentContainer, and the named back-stack
            // entry lets Back restore it; the ask-read and AI chat entries below use the same
            // pattern.
            parentFragmentManager.beginTransaction()
                .replace(R.id.fragmentContainer, fragment)
                .addToBackStack("settings")
                .commit()
        }
        // These two views are looked up with safe calls, so a layout without either id just leaves
        // that entry inactive.
        view?.findViewById<View>(R.id.btnAskRead)?.setOnClickListener { parentFragmentManager.beginTransaction().replace(R.id.fragmentContainer, AskReadFragment.newInstance()).addToBackStack("ask_read").commit() }
        // AiChatFragment is created with its constructor, whereas the other two destinations use
        // newInstance.
        view?.findViewById<View>(R.id.btnAiChat)?.setOnClickListener { parentFragmentManager.beginTransaction().replace(R.id.fragmentContainer, AiChatFragment()).addToBackStack("ai_chat").commit() }
        
        btnAbout.setOnClickListener {
            showAboutDialog()
        }
        
        btnLogout.setOnClickListener {
            // showLoginPrompt hides this button when logged out, but the handler still checks, and
            // any logged-out tap goes to login instead.
            if (authManager.isLoggedIn()) {
                showLogoutDialog()
            } else {
                startLoginActivity()
            }
        }
        
        btnUsageStats.setOnClickListener {
            showUsageStatisticsDialog()
        }
        // Opens the password screen on top of this activity; when it closes, onResume refreshes
        // the page.
        btnChangePassword?.setOnClickListener { startActivity(Intent(requireContext(), ChangePasswordActivity::class.java)) }
    }

    // ================== 导航方法 ==================
    /**
     * 启动登录Activity
     */
    private fun startLoginActivity() {
        // Does nothing when safeContext returns null.
        val ctx = safeContext() ?: return
        startActivity(Intent(ctx, LoginActivity::class.java))
    }

    // ================== 弹窗对话框 ==================
    /**
     * 显示退出登录确认对话框
     */
    private fun showLogoutDialog() {
        // Only the positive button starts performLogout; the cancel button has a null listener, so
        // it just closes the dialog.
        val ctx = safeContext() ?: return
        AlertDialog.Builder(ctx)
            .setTitle(R.string.user_logout_title)
            .setMessage(R.string.user_logout_message)
            .setPositiveButton(R.string.user_confirm) { _, _ ->
                performLogout()
            }
            .setNegativeButton(R.string.cancel, null)
            .show()
    }

    /**
     * 执行登出操作，并跳转到登录页面
     */
    private fun performLogout() {
        // isAdded is checked before the IO call and again after it, because the fragment can
        // detach while logout is running.
        lifecycleScope.launch {
            if (!isAdded) {
                Logger.w(getFragmentTag(), "Fragment未附着，跳过登出")
                return@launch
            }
            try {
                withContext(Dispatchers.IO) {
                    authManager.logout()
                }
                
                // 登出后再检查Fragment状态
                if (!isAdded) {
                    return@launch
                }
                
                val ctx = safeContext() ?: return@launch
                showToast(R.string.user_logout_success)
                
                // 跳转到登录页面，并清除任务栈防止返回
                val intent = Intent(ctx, LoginActivity::class.java).apply {
                    // NEW_TASK with CLEAR_TASK starts LoginActivity as the root of a fresh task
                    // and finishes the activities of the old one, so Back cannot return to this
                    // page.
                    flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                }
                ctx.startActivity(intent)
                Logger.d(getFragmentTag(), "已跳转登录页（用户主动登出）")
            } catch (e: Exception) {
                if (isAdded) {
                    // The failure toast includes the exception message, or the empty_string
                    // resource when the message is null.
                    showToast(R.string.user_logout_failed, e.message ?: getString(R.string.empty_string))
                }
            }
        }
    }

    /**
     * 显示关于对话框（读取BuildConfig版本号）
     * 自定义布局，带关闭按钮
     */
    private fun showAboutDialog() {
        // 检查Fragment是否已绑定到Activity
        val ctx = safeContext() ?: return
        
        // 创建自定义对话框
        val dialog = Dialog(ctx)
        dialog.setContentView(R.layout.dialog_about)
        // A MATCH_PARENT width with a transparent window background lets the dialog_about layout's
        // own drawable shape the dialog instead of the default window frame.
        dialog.window?.setLayout(
            android.view.WindowManager.LayoutParams.MATCH_PARENT,
            android.view.WindowManager.LayoutParams.WRAP_CONTENT
        )
        dialog.window?.setBackgroundDrawableResource(android.R.color.transparent)
        
        // 设置版本信息（从 BuildConfig 读取）
        val tvVersion = dialog.findViewById<android.widget.TextView>(R.id.tvVersion)
        
        try {
            val versionName = BuildConfig.VERSION_NAME
            
            // An empty VERSION_NAME falls back to the plain about_version text, and the catch
            // below does the same for any exception thrown while formatting.
            if (versionName.isNotEmpty()) {
                val versionText = ctx.getString(R.string.about_version_format, versionName)
                tvVersion?.text = versionText
                Logger.d(getFragmentTag(), "✅ 版本号已设置: $versionName")
            } else {
                // 兜底：使用默认值
                tvVersion?.text = ctx.getString(R.string.about_version)
                Logger.w(getFragmentTag(), "⚠️ BuildConfig.VERSION_NAME 为空，使用默认值")
            }
        } catch (e: Exception) {
            Logger.e(getFragmentTag(), "获取版本信息失败", e)
            tvVersion?.text = ctx.getString(R.string.about_version)
        }
        
        // 设置关闭按钮
        val btnBack = dialog.findViewById<android.widget.ImageButton>(R.id.btnBack)
        btnBack?.setOnClickListener {
            Logger.d(getFragmentTag(), "关于对话框返回按钮被点击")
            // The back button and the key listener below both close the dialog the same way, with
            // dismiss.
            dialog.dismiss()
        }
        
        // 确保按钮可点击
        btnBack?.isClickable = true
        btnBack?.isFocusable = true
        // These settings hold whatever the layout declares for btnBack.
        btnBack?.visibility = View.VISIBLE
        
        // 设置返回键监听
        dialog.setOnKeyListener { _, keyCode, event ->
            if (keyCode == android.view.KeyEvent.KEYCODE_BACK && 
                event.action == android.view.KeyEvent.ACTION_UP) {
                // Back is handled only on ACTION_UP, where the listener consumes it; every other
                // key event returns false and falls through to the Dialog's default handling.
                dialog.dismiss()
                true
            } else {
                false
            }
        }
        
        // 设置外部点击关闭
        dialog.setCancelable(true)
        // With both settings true, the dialog also closes on a tap outside its window.
        dialog.setCanceledOnTouchOutside(true)
        
        dialog.show()
    }

    /**
     * 显示使用统计对话框
     */
    private fun showUsageStatisticsDialog() {
        // 检查Fragment是否已绑定到Activity
        val ctx = safeContext() ?: return
        
        val dialog = Dialog(ctx)
        // Unlike the about dialog, this one sets no key listener, so Back relies on the Dialog's
        // default cancel behaviour.
        dialog.setContentView(R.layout.dialog_usage_statistics)
        
        // 设置对话框宽度为屏幕宽度
        dialog.window?.setLayout(
            android.view.WindowManager.LayoutParams.MATCH_PARENT,
            android.view.WindowManager.LayoutParams.WRAP_CONTENT
        )
        
        // 设置透明背景
        dialog.window?.setBackgroundDrawableResource(android.R.color.transparent)
        
        // 设置返回按钮
        val btnBack = dialog.findViewById<android.widget.ImageView>(R.id.btnBack)
        btnBack?.setOnClickListener {
            dialog.dismiss()
        }
        
        // 加载统计数据
        loadUsageStatistics(dialog)
        
        // 设置外部点击关闭
        dialog.setCanceledOnTouchOutside(true)
        
        // The dialog appears before the coroutine has filled it, so its views show the layout's
        // text until updateStatisticsUI runs.
        dialog.show()
    }

    /**
     * 加载使用统计信息，并填充到指定Dialog的UI
     */
    private fun loadUsageStatistics(dialog: Dialog) {
        lifecycleScope.launch {
            if (!isAdded) {
                Logger.w(getFragmentTag(), "Fragment未附着，跳过加载使用统计")
                return@launch
            }
            try {
                val summary = withContext(Dispatchers.IO) {
                    usageStatisticsManager.getStatisticsSummary()
                }
                val syncStatus = emptyMap<String, Any?>()
                updateStatisticsUI(dialog, summary, syncStatus)
            } catch (e: Exception) {
                if (isAdded) {
                    showToast(R.string.user_stats_load_failed)
                }
            }
        }
    }

    /**
     * 更新使用统计对话框中的所有数值
     */
    private fun updateStatisticsUI(
        dialog: Dialog, 
        summary: Map<String, Any?>, 
        syncStatus: Map<String, Any?>
    ) {
        // Returns without writing anything when the fragment has detached while the summary was
        // loading.
        if (!isAdded) return
        
        val unknownText = getStringSafe(R.string.user_stats_unknown) ?: getString(R.string.user_stats_unknown)
        
        // 首次安装时间
        val tvFirstInstallTime = dialog.findViewById<android.widget.TextView>(R.id.tvFirstInstallTime)
        // The install time and app version fall back to the user_stats_unknown text, while the
        // numeric fields fall back to zero.
        val firstInstallTime = summary["firstInstallTimeFormatted"] as? String ?: unknownText
        tvFirstInstallTime?.text = firstInstallTime
        
        // 使用天数
        val usageDays = summary["usageDays"] as? Long ?: 0L
        val tvUsageDays = dialog.findViewById<android.widget.TextView>(R.id.tvUsageDays)
        // getStringSafe gets the Long itself, while the getString fallback gets its String form;
        // for example, 12 days is passed as 12L first and as "12" in the fallback.
        tvUsageDays?.text = getStringSafe(R.string.user_stats_days_format, usageDays) ?: getString(R.string.user_stats_days_format, usageDays.toString())
        
        // 总推送数
        val totalPushCount = (summary["totalPushCount"] as? Int)?.toLong() ?: 0L
        // The Int count is widened to Long, so a missing or non-Int value shows as 0.
        val tvTotalPushCount = dialog.findViewById<android.widget.TextView>(R.id.tvTotalPushCount)
        tvTotalPushCount?.text = getStringSafe(R.string.user_stats_count_format, totalPushCount) ?: getString(R.string.user_stats_count_format, totalPushCount.toString())
        
        // 推送字数
        val totalPushWordCountFormatted = summary["totalPushWordCountFormatted"] as? String ?: "0"
        val tvTotalPushWordCount = dialog.findViewById<android.widget.TextView>(R.id.tvTotalPushWordCount)
        tvTotalPushWordCount?.text = totalPushWordCountFormatted
        
        // 平均推送字数
        val averagePushWordCount = summary["averagePushWordCount"] as? Double ?: 0.0
        val tvAveragePushWordCount = dialog.findViewById<android.widget.TextView>(R.id.tvAveragePushWordCount)
        // %.0f rounds to a whole number in the default locale, so an average of 12.6 words shows
        // as 13.
        tvAveragePushWordCount?.text = String.format("%.0f", averagePushWordCount)
        
        // 应用版本
        val appVersion = summary["appVersion"] as? String ?: unknownText
        val tvAppVersion = dialog.findViewById<android.widget.TextView>(R.id.tvAppVersion)
        // This version string comes from the statistics summary, while the about dialog reads
        // BuildConfig.VERSION_NAME directly.
        tvAppVersion?.text = appVersion
    }
}
