package com.calnolia.xtplushpaper.fragment.my

import android.content.Intent
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import com.calnolia.xtplushpaper.R
import com.calnolia.xtplushpaper.base.BaseServiceFragment
import com.calnolia.xtplushpaper.manager.QuotaManager
import com.calnolia.xtplushpaper.privacy.PrivacyPolicyActivity
import com.calnolia.xtplushpaper.utils.Logger
import kotlinx.coroutines.launch

class ImportFragment : BaseServiceFragment() {

    private lateinit var tvAvatar: TextView
    private lateinit var tvUsername: TextView
    private lateinit var tvEmail: TextView
    private lateinit var tvVipBadge: TextView
    private lateinit var tvTimeBadge: TextView
    private lateinit var tvAccountChevron: TextView
    private lateinit var ivRegionIcon: ImageView
    private lateinit var accountInfoCard: LinearLayout
    private var tvFileImportSubtitle: TextView? = null
    private lateinit var readingStatsContainer: LinearLayout
    private lateinit var tvTotalReadTime: TextView
    private lateinit var tvTotalBooks: TextView
    private var badgeUrlImport: TextView? = null
    private var badgeClipboard: TextView? = null
    private var badgeComicImport: TextView? = null
        private var badgeFontImport: TextView? = null
    private var badgeTodo: TextView? = null
    private var badgeWordCard: TextView? = null
    private lateinit var btnDeviceFileManager: LinearLayout
    private lateinit var btnDeviceSystemSettings: LinearLayout
    private lateinit var btnReadingProgress: LinearLayout
    private lateinit var btnBookmarks: LinearLayout
    private lateinit var btnTransferHistory: LinearLayout
    private lateinit var btnTaskManager: LinearLayout
    private val quotaJobs = mutableListOf<kotlinx.coroutines.Job>()

    private fun initViews(view: View) {
        tvAvatar = view.findViewById(R.id.tvAvatar)
        tvUsername = view.findViewById(R.id.tvUsername)
        tvEmail = view.findViewById(R.id.tvEmail)
        tvVipBadge = view.findViewById(R.id.tvVipBadge)
        tvTimeBadge = view.findViewById(R.id.tvTimeBadge)
        tvAccountChevron = view.findViewById(R.id.tvAccountChevron)
        ivRegionIcon = view.findViewById(R.id.ivRegionIcon)
        // This is the parent layout of btnFileImport, not a view looked up by its own id, so
        // moving btnFileImport into another container changes what this field points to.
        accountInfoCard = view.findViewById<LinearLayout>(R.id.btnFileImport).parent as LinearLayout

        readingStatsContainer = view.findViewById(R.id.reading_stats_container)
        tvTotalReadTime = view.findViewById(R.id.tvTotalReadTime)
        tvTotalBooks = view.findViewById(R.id.tvTotalBooks)
        // Placeholder values are shown until real statistics are loaded.
        showDefaultReadingStats()
        view.findViewById<LinearLayout>(R.id.reading_stats_container)?.apply {
            setOnClickListener {
                Logger.d(fragmentTag, "用户点击阅读统计，跳转到详细页面")
                showPushModeHintThen {
                    ReadingStatsDetailAction(this@ImportFragment).run()
                }
            }
        }
        // The account card is found by position: the first child of the ScrollView's first child.
        // Reordering or rewrapping those layouts moves the click to another view, or throws
        // ClassCastException if that child is no longer a LinearLayout.
        view.findViewById<ScrollView>(R.id.scrollViewContent).let {
            (it.getChildAt(0) as LinearLayout).let { layout ->
                (layout.getChildAt(0) as LinearLayout).setOnClickListener {
                    handleAccountCardClick()
                }
            }
        }
        btnDeviceFileManager = view.findViewById(R.id.btnFileManager)
        btnDeviceSystemSettings = view.findViewById(R.id.btnSystemSettings)
        // Both fields refer to the same view, so changes made through one also show through the
        // other.
        btnReadingProgress = readingStatsContainer
        btnBookmarks = view.findViewById(R.id.btnBookmark)
        btnTransferHistory = view.findViewById(R.id.btnTransferHistory)

        view.findViewById<View>(R.id.btnFileImport)?.setOnClickListener {
            // Login is checked before the push-mode hint, so a logged-out user never sees the
            // hint. The same order is used for every device and import action below.
            if (!checkLogin()) return@setOnClickListener
            showPushModeHintThen {
                FileImportAction(this@ImportFragment).run()
            }
        }
        view.findViewById<View>(R.id.btnComicImport)?.setOnClickListener {
            if (!checkLogin()) return@setOnClickListener
            showPushModeHintThen {
                ComicImportAction(this@ImportFragment).run()
            }
        }
        view.findViewById<View>(R.id.btnFontImport)?.setOnClickListener {
            if (!checkLogin()) return@setOnClickListener
            showPushModeHintThen {
                FontImportAction(this@ImportFragment).run()
            }
        }
        view.findViewById<View>(R.id.btnTransferHistory)?.setOnClickListener {
            if (!checkLogin()) return@setOnClickListener
            showPushModeHintThen {
                TransferHistoryAction(this@ImportFragment).run()
            }
        }
        view.findViewById<View>(R.id.btnFileManager)?.setOnClickListener {
            if (!checkLogin()) return@setOnClickListener
            showPushModeHintThen {
                DeviceFileManagerAction(this@ImportFragment).run()
            }
        }
        view.findViewById<View>(R.id.btnSystemSettings)?.setOnClickListener {
            if (!checkLogin()) return@setOnClickListener
            showPushModeHintThen {
                DeviceSystemSettingsAction(this@ImportFragment).run()
            }
        }
        btnBookmarks.setOnClickListener {
            if (!checkLogin()) return@setOnClickListener
            showPushModeHintThen {
                BookmarksAction(this@ImportFragment).run()
            }
        }
        view.findViewById<View>(R.id.btnUrlImport)?.setOnClickListener {
            if (!checkLogin()) return@setOnClickListener
            showPushModeHintThen {
                UrlImportAction(this@ImportFragment).run()
            }
        }
        view.findViewById<View>(R.id.btnClipboard)?.setOnClickListener {
            if (!checkLogin()) return@setOnClickListener
            showPushModeHintThen {
                ClipboardImportAction(this@ImportFragment).run()
            }
        }
        view.findViewById<View>(R.id.btnTaskManager)?.setOnClickListener {
            if (!checkLogin()) return@setOnClickListener
            showPushModeHintThen {
                TaskManagerAction(this@ImportFragment).run()
            }
        }
        // 生词本卡片：仅中文环境显示
        view.findViewById<View>(R.id.btnWordCardLibrary)?.let { wordCardView ->
            val currentLocale = resources.configuration.locales[0].language
            // Only the language part of the locale is compared, so every Chinese region passes. In
            // any other language the card is hidden and never gets a click listener.
            if (currentLocale != "zh") {
                wordCardView.visibility = View.GONE
                return@let
            }
            wordCardView.setOnClickListener {
                if (!checkLogin()) return@setOnClickListener
                showPushModeHintThen {
                    WordCardLibraryAction(this@ImportFragment).run()
                }
            }
        }
        // Settings and the privacy policy open without a login check or the push-mode hint.
        view.findViewById<View>(R.id.btnSettings)?.setOnClickListener {
            parentFragmentManager.beginTransaction()
                .replace(R.id.fragmentContainer, AppSettingsFragment())
                .addToBackStack(null)
                .commit()
        }
        view.findViewById<View>(R.id.btnPrivacyPolicy)?.setOnClickListener {
            // If there is no context when the click arrives, it is ignored.
            val ctx = ctxOrNull() ?: return@setOnClickListener
            startActivity(Intent(ctx, PrivacyPolicyActivity::class.java))
        }

        updateConnectionDependentViews()
        updateRegionIcon()
        initQuotaIndicators(view)
    }

    private fun initQuotaIndicators(view: View) {
        // Returns early when the fragment is not attached, because getString below needs it.
        if (!isAdded) return
        
        badgeUrlImport = view.findViewById(R.id.badgeUrlImport)
        badgeClipboard = view.findViewById(R.id.badgeClipboard)
        badgeComicImport = view.findViewById(R.id.badgeComicImport)
        badgeFontImport = view.findViewById(R.id.badgeFontImport)
        badgeTodo = view.findViewById(R.id.badgeTodo)
        badgeWordCard = view.findViewById(R.id.badgeWordCard)
        tvFileImportSubtitle = view.findViewById(R.id.tvFileImportSubtitle)

        // The comic import badge is not hidden here, because its visibility is set by the quota
        // flow below.
        badgeUrlImport?.visibility = View.GONE
        badgeClipboard?.visibility = View.GONE
        badgeFontImport?.visibility = View.GONE
        badgeTodo?.visibility = View.GONE
        badgeWordCard?.visibility = View.GONE

        tvFileImportSubtitle?.visibility = View.VISIBLE
        tvFileImportSubtitle?.text = getString(R.string.import_book_and_xtgxth_subtitle)
        
        // Only comic import shows a live quota. The collector runs until lifecycleScope is
        // cancelled and is recorded in quotaJobs.
        badgeComicImport?.let { badge ->
            val job = lifecycleScope.launch {
                QuotaManager.getQuotaFlow("/api/v1/ai/convert_xtc_and_submit").collect { quota ->
                    updateQuotaBadge(badge, quota)
                }
            }
            quotaJobs.add(job)
        }
    }
    
    /**
     * A null quota hides the badge. Otherwise the badge shows the remaining count, and its colour
     * and accessibility text depend on that count.
     */
    fun updateQuotaBadge(badge: TextView, quota: com.calnolia.xtplushpaper.data.QuotaStatus?) {
        if (quota == null) {
            badge.visibility = View.GONE
            return
        }
        
        badge.visibility = View.VISIBLE
        badge.text = "${quota.remaining}"
        
        // The count is already set at this point, so without a context the badge keeps its
        // previous colour and description.
        val ctx = context ?: return
        when {
            // The check for remaining > 0 sends a quota of 0 to the exhausted branch even when
            // isLowQuota is true. Negative values and quotas that are not low fall through to
            // else.
            quota.isLowQuota && quota.remaining > 0 -> {
                badge.setTextColor(ctx.getColor(android.R.color.holo_orange_dark))
                badge.contentDescription = ctx.getString(R.string.quota_low_warning_message, quota.remaining, quota.resetTimeText)
            }
            quota.remaining == 0 -> {
                badge.setTextColor(ctx.getColor(android.R.color.holo_red_dark))
                badge.contentDescription = ctx.getString(R.string.quota_exhausted)
            }
            else -> {
                badge.setTextColor(ctx.getColor(R.color.watch_blue))
                badge.contentDescription = ctx.getString(R.string.quota_remaining_count, quota.remaining)
            }
        }
    }

}
