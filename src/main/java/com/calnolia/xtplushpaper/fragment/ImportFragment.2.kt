/*
 * Builds a tab that binds an account header, a reading-stats panel and a grid of import and device
 * buttons, and connects each button to a screen change. initViews binds the views, shows default
 * stats and sets click handlers. It then updates connection-dependent views and calls
 * initQuotaIndicators last. Most handlers run checkLogin and then showPushModeHintThen before
 * asking navigator for a fragment. The quota code hides all badges except the comic one, which
 * stays live through a coroutine that collects QuotaManager's flow in the view lifecycle scope.
 * The two badge methods turn a QuotaStatus into badge text, colour and content description.
 */
package com.calnolia.xtplushpaper.fragment

import android.content.Intent
import android.view.View
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import com.calnolia.xtplushpaper.R
import com.calnolia.xtplushpaper.base.BaseServiceFragment
import com.calnolia.xtplushpaper.data.QuotaStatus
import com.calnolia.xtplushpaper.manager.QuotaManager
import com.calnolia.xtplushpaper.privacy.PrivacyPolicyActivity
import com.calnolia.xtplushpaper.utils.Logger
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * 导入书籍 Tab
 * - 账号区（头像、用户名、VIP徽章、时间徽章）
 * - 阅读统计区（总阅读时长、总书籍数）
 * - 导入书籍（文件、漫画、字体、XTG/XTH、网址、剪贴板）
 * - 系统设备（文件管理器、系统设置、书签、导入记录）
 */
class ImportFragment : BaseServiceFragment() {

    /**
     * Like the other lateinit views, this is set only in initViews, and reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var tvAvatar: TextView

    // 顶部账号区域
    private lateinit var tvUsername: TextView
    private lateinit var tvEmail: TextView
    private lateinit var tvVipBadge: TextView
    private lateinit var tvTimeBadge: TextView
    private lateinit var tvAccountChevron: TextView

    // 账号信息卡片
    private lateinit var accountInfoCard: LinearLayout

    // 阅读统计区域
    private lateinit var readingStatsContainer: LinearLayout
    private lateinit var tvTotalReadTime: TextView
    private lateinit var tvTotalBooks: TextView

    // 系统设备区域
    private lateinit var btnDeviceFileManager: LinearLayout
    private lateinit var btnDeviceSystemSettings: LinearLayout
    /**
     * Holds the same view object as readingStatsContainer, so it has no layout id of its own.
     */
    private lateinit var btnReadingProgress: LinearLayout
    private lateinit var btnBookmarks: LinearLayout
    private lateinit var btnTransferHistory: LinearLayout

    // 手机侧功能
    private var btnTaskManager: LinearLayout? = null

    // 配额徽章 TextView
    private var badgeUrlImport: TextView? = null
    /**
     * These badges are nullable and are always reached through ?. calls, so a layout without one
     * of these ids is skipped instead of failing.
     */
    private var badgeClipboard: TextView? = null
    private var badgeComicImport: TextView? = null
    private var badgeFontImport: TextView? = null
    private var badgeXtgXthImport: TextView? = null

    private var badgeTodo: TextView? = null
    private var badgeWordCard: TextView? = null
    private var tvFileImportSubtitle: TextView? = null

    /**
     * Holds the Job of each quota collector started in initQuotaIndicators, with one entry added
     * per call that finds a comic badge.
     */
    private var quotaJobs = mutableListOf<Job>()

    /**
     * Needs the inflated root view, because every lookup and listener here goes through
     * view.findViewById.
     */
    private fun initViews(view: View) {

        // 顶部账号区域

        tvAvatar = view.findViewById(R.id.tvAvatar)
        tvUsername = view.findViewById(R.id.tvUsername)
        tvEmail = view.findViewById(R.id.tvEmail)
        tvVipBadge = view.findViewById(R.id.tvVipBadge)
        tvTimeBadge = view.findViewById(R.id.tvTimeBadge)
        tvAccountChevron = view.findViewById(R.id.tvAccountChevron)

        // 获取账号信息卡片引用
        accountInfoCard = view.findViewById<LinearLayout>(R.id.btnFileImport).parent as LinearLayout

        // 阅读统计区域

        readingStatsContainer = view.findViewById(R.id.reading_stats_container)
        tvTotalReadTime = view.findViewById(R.id.tvTotalReadTime)
        tvTotalBooks = view.findViewById(R.id.tvTotalBooks)

        // 先显示默认（缓存）数据，再刷新真实数据
        showDefaultReadingStats()

        // 点击跳转到阅读统计详细页面
        readingStatsContainer?.setOnClickListener {
            Logger.d(fragmentTag, "用户点击阅读统计，跳转到详细页面")
            // Unlike the import buttons, this handler has no checkLogin step. If navigator is
            // null, the hint still runs but no fragment is shown.
            showPushModeHintThen { navigator?.showFragment(ReadingStatsDetailFragment(), "reading_stats_detail") }
        }

        // 点击账号信息卡片（滚动内容中的第一个子布局）

        ((view.findViewById<ScrollView>(R.id.scrollViewContent).getChildAt(0) as LinearLayout).getChildAt(0) as LinearLayout)
            .setOnClickListener { handleAccountCardClick() }

        // 系统设备区域

        btnDeviceFileManager = view.findViewById(R.id.btnFileManager)
        btnDeviceSystemSettings = view.findViewById(R.id.btnSystemSettings)
        // Points at the stats container instead of doing a new lookup, so the click listener set
        // above is the only one this view has.
        btnReadingProgress = readingStatsContainer
        btnBookmarks = view.findViewById(R.id.btnBookmark)
        btnTransferHistory = view.findViewById(R.id.btnTransferHistory)

        // 导入书籍按钮

        view.findViewById<View>(R.id.btnFileImport)?.setOnClickListener { if (!checkLogin()) return@setOnClickListener;showPushModeHintThen { navigator?.showFragment(ImportFileFragment(), "import_file") } }
        // For each import button, a false checkLogin leaves only this lambda through
        // return@setOnClickListener. Navigation happens inside the block given to
        // showPushModeHintThen, so whether and when it runs is up to that method.
        view.findViewById<View>(R.id.btnComicImport)?.setOnClickListener { if (!checkLogin()) return@setOnClickListener;showPushModeHintThen { navigator?.showFragment(ComicImportFragment(), "comic_import") } }
        view.findViewById<View>(R.id.btnFontImport)?.setOnClickListener { if (!checkLogin()) return@setOnClickListener;showPushModeHintThen { navigator?.showFragment(FontImportFragment(), "font_import") } }
        view.findViewById<View>(R.id.btnXtgXthImport)?.setOnClickListener { if (!checkLogin()) return@setOnClickListener;showPushModeHintThen { navigator?.showFragment(XtgXthImportFragment(), "xtgxth_import") } }
        // 导入记录
        view.findViewById<View>(R.id.btnTransferHistory)?.setOnClickListener { if (!checkLogin()) return@setOnClickListener;showPushModeHintThen { navigator?.showFragment(TransferHistoryFragment(), "transfer_history") } }
        // 系统设备
        view.findViewById<View>(R.id.btnFileManager)?.setOnClickListener { if (!checkLogin()) return@setOnClickListener;showPushModeHintThen { navigator?.showFragment(FileManagerFragment(), "file_manager") } }
        view.findViewById<View>(R.id.btnSystemSettings)?.setOnClickListener { if (!checkLogin()) return@setOnClickListener;showPushModeHintThen { navigator?.showFragment(SystemSettingsFragment(), "system_settings") } }
        // Uses the field bound above instead of a second findViewById. That lookup is not
        // null-checked, so the btnBookmark id must exist.
        btnBookmarks.setOnClickListener { if (!checkLogin()) return@setOnClickListener;showPushModeHintThen { navigator?.showFragment(BookmarksFragment(), "bookmarks") } }

        // 导入书籍补充按钮
        view.findViewById<View>(R.id.btnUrlImport)?.setOnClickListener { if (!checkLogin()) return@setOnClickListener;showPushModeHintThen { navigator?.showFragment(com.calnolia.xtplushpaper.fragment.UrlImportFragment(), "url_import") } }
        view.findViewById<View>(R.id.btnClipboard)?.setOnClickListener {
            if (!checkLogin()) return@setOnClickListener
            showPushModeHintThen {
                navigator?.showFragment(com.calnolia.xtplushpaper.fragment.ClipboardFragment(), "clipboard")
            }
        }

        // 手机侧：任务管理
        view.findViewById<View>(R.id.btnTaskManager)?.setOnClickListener { if (!checkLogin()) return@setOnClickListener;showPushModeHintThen { navigator?.showFragment(TaskManagerFragment(), "task_manager") } }

        // 单词卡片库（仅中文环境展示）
        view.findViewById<View>(R.id.btnWordCardLibrary)?.let { btn ->
            val lang = resources.configuration.locales[0].language
            // Compares only the language part of the first configured locale, so zh-CN and zh-TW
            // both match "zh", while "en" gives GONE, which also removes the button's layout
            // space.
            if (lang == "zh") {
                btn.setOnClickListener { if (!checkLogin()) return@setOnClickListener;showPushModeHintThen { navigator?.showFragment(WordCardLibraryFragment(), "word_card_library") } }
            } else {
                btn.visibility = View.GONE
            }
        }

        view.findViewById<View>(R.id.btnSettings)?.setOnClickListener {
            // Skips the login check and navigator, and replaces the contents of
            // R.id.fragmentContainer directly. addToBackStack(null) lets Back return to this tab.
            parentFragmentManager.beginTransaction()
                .replace(R.id.fragmentContainer, AppSettingsFragment())
                .addToBackStack(null)
                .commit()
        }

        // 隐私政策
        view.findViewById<View>(R.id.btnPrivacyPolicy)?.setOnClickListener {
            // When ctxOrNull gives null, the click does nothing and no activity starts.
            val ctx = ctxOrNull() ?: return@setOnClickListener
            startActivity(Intent(ctx, PrivacyPolicyActivity::class.java))
        }

        // 根据连接状态更新相关视图
        updateConnectionDependentViews()

        // Runs after all listeners are set, so a return from the isAdded guard still leaves the
        // buttons working.
        initQuotaIndicators(view)

    }

    /**
     * 初始化配额指示器 - 使用 QuotaManager 统一管理
     */
    private fun initQuotaIndicators(view: View) {
        // If the fragment is not attached, nothing is bound, every badge field stays null and no
        // collector starts.
        if (!isAdded) return
        badgeUrlImport = view.findViewById(R.id.badgeUrlImport)
        badgeClipboard = view.findViewById(R.id.badgeClipboard)
        badgeComicImport = view.findViewById(R.id.badgeComicImport)
        badgeFontImport = view.findViewById(R.id.badgeFontImport)
        badgeXtgXthImport = view.findViewById(R.id.badgeXtgXthImport)
        badgeTodo = view.findViewById(R.id.badgeTodo)
        badgeWordCard = view.findViewById(R.id.badgeWordCard)
        tvFileImportSubtitle = view.findViewById(R.id.tvFileImportSubtitle)

        // 隐藏配额徽章（漫画导入除外）
        badgeUrlImport?.visibility = View.GONE
        // These badges are hidden at once and never shown again here, unlike the comic badge
        // below.
        badgeClipboard?.visibility = View.GONE
        badgeFontImport?.visibility = View.GONE
        badgeXtgXthImport?.visibility = View.GONE
        badgeTodo?.visibility = View.GONE
        badgeWordCard?.visibility = View.GONE

        // 显示静态副标题
        tvFileImportSubtitle?.visibility = View.VISIBLE
        // The subtitle always gets the static import_book_subtitle string, whatever the quota
        // state.
        tvFileImportSubtitle?.text = getString(R.string.import_book_subtitle)

        // 漫画导入仍显示配额，其余静态显示
        badgeComicImport?.let { badge ->
            // 漫画导入：监听配额变化
            val comicJob = viewLifecycleOwner.lifecycleScope.launch {
                // Collects quota for this endpoint path. viewLifecycleOwner throws
                // IllegalStateException if the fragment has no view, and the collection is
                // cancelled when the view lifecycle is destroyed.
                QuotaManager.getQuotaFlow("/api/v1/ai/convert_xtc_and_submit")
                    .collect { quota ->
                        if (badge.isAttachedToWindow) {
                            // The collector runs in the view's lifecycleScope; the attach
                            // check skips updates to a badge no longer on screen.
                            updateQuotaBadge(badge, quota)
                        }
                    }
            }
            // The reference is kept as well, so the job can be reached beyond the launching scope.
            quotaJobs.add(comicJob)
        }
    }

    /**
     * 更新配额徽章 - 内部复用方法
     */
    private fun updateQuotaBadge(badge: TextView, quota: QuotaStatus?) {
        // Null quota hides the badge fully, so no stale count stays on screen.
        if (quota == null) {
            badge.visibility = View.GONE
            return
        }

        // 显示剩余总量
        badge.visibility = View.VISIBLE
        badge.text = quota.remaining.toString()
        // If the context is null, the new count is already shown but the colour and description
        // keep their old values.
        val ctx = context ?: return

        // 根据配额状态设置颜色和内容描述
        if (quota.isLowQuota && quota.remaining > 0) {
            // 配额低：显示警告颜色
            badge.setTextColor(ctx.getColor(android.R.color.holo_orange_dark))
            // The branch order decides the colour. For example, remaining 3 with isLowQuota gives
            // orange, and remaining 0 with isLowQuota fails the > 0 test and falls to red. A
            // negative remaining matches neither branch and ends up blue.
            val resetTimeText = quota.getResetTimeText()
            badge.contentDescription = ctx.getString(R.string.quota_low_warning_message, quota.remaining, resetTimeText)
        } else if (quota.remaining == 0) {
            // 配额耗尽：显示红色
            badge.setTextColor(ctx.getColor(android.R.color.holo_red_dark))
            // Exhausted quota gets a fixed description without a count or reset time.
            badge.contentDescription = ctx.getString(R.string.quota_exhausted)
        } else {
            // 正常状态
            badge.setTextColor(ctx.getColor(R.color.watch_blue))
            // The normal case gives the remaining count in the accessibility text.
            badge.contentDescription = ctx.getString(R.string.quota_remaining_count, quota.remaining)
        }
    }

    /**
     * 更新文件导入按钮的配额徽章显示
     * @param badge 徽章 TextView
     * @param quota 当前配额状态（可能为 null）
     * @param isHotspot 是否处于热点模式下 PDF/MOBI 格式
     */
    private fun updateFileImportQuotaBadge(badge: TextView, quota: QuotaStatus?, isHotspot: Boolean) {
        // The context check comes first here, so without a context the badge is left fully
        // unchanged.
        val ctx = context ?: return

        // Null quota shows a plain blue "AI" label instead of hiding the badge, which is the
        // opposite of updateQuotaBadge.
        if (quota == null) {
            badge.visibility = View.VISIBLE
            badge.text = "AI"
            badge.setTextColor(ctx.getColor(R.color.watch_blue))
            return
        }

        badge.visibility = View.VISIBLE

        // 更新显示文字和描述
        if (isHotspot) {
            // Both branches set the same "AI n" text. Only the description string differs, with
            // PDF/MOBI wording in hotspot mode and TXT/EPUB wording otherwise.
            badge.text = "AI ${quota.remaining}"
            badge.contentDescription = ctx.getString(R.string.quota_pdf_mobi_remaining, quota.remaining)
        } else {
            badge.text = "AI ${quota.remaining}"
            badge.contentDescription = ctx.getString(R.string.quota_txt_epub_remaining, quota.remaining)
        }

        // 根据配额状态设置颜色
        if (quota.isLowQuota && quota.remaining > 0) {
            // Low and exhausted states replace the format-specific description set above. For
            // example, remaining 2 with isLowQuota shows "AI 2" in orange with the low-quota
            // warning.
            badge.setTextColor(ctx.getColor(android.R.color.holo_orange_dark))
            val resetTimeText = quota.getResetTimeText()
            badge.contentDescription = ctx.getString(R.string.quota_low_warning_message, quota.remaining, resetTimeText)
        } else if (quota.remaining == 0) {
            badge.setTextColor(ctx.getColor(android.R.color.holo_red_dark))
            badge.contentDescription = ctx.getString(R.string.quota_exhausted)
        } else {
            // Only the normal case keeps the PDF/MOBI or TXT/EPUB description set earlier.
            badge.setTextColor(ctx.getColor(R.color.watch_blue))
        }
    }

}
