/*
 * Shows the signed-in account on a card and switches which entries are visible depending on
 * whether the device link is in hotspot mode or cloud mode. On every resume it refreshes the
 * account card first, then the mode-dependent views, then the remaining screen data. Wi-Fi state
 * changes re-run only the visibility pass. The lateinit view fields must be assigned before
 * onResume or onWiFiStateChanged reach them, or Kotlin throws
 * UninitializedPropertyAccessException. handleAccountCardClick and checkLogin both send logged-out
 * users to LoginActivity.
 */
package com.calnolia.xtplushpaper.fragment

import android.content.Intent
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.calnolia.xtplushpaper.R
import com.calnolia.xtplushpaper.auth.LoginActivity
import com.calnolia.xtplushpaper.base.BaseServiceFragment
import com.calnolia.xtplushpaper.data.QuotaStatus
import com.calnolia.xtplushpaper.manager.AuthManager
import com.calnolia.xtplushpaper.network.DeviceEndpointProvider
import com.calnolia.xtplushpaper.service.WiFiState
import com.calnolia.xtplushpaper.utils.Logger
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class ImportFragment : BaseServiceFragment() {

    
    private lateinit var readingStatsContainer: LinearLayout
    private lateinit var btnDeviceFileManager: LinearLayout
    private lateinit var btnDeviceSystemSettings: LinearLayout
    private lateinit var btnBookmarks: LinearLayout
    private lateinit var btnTransferHistory: LinearLayout
    
    private lateinit var tvAvatar: TextView
    private lateinit var tvUsername: TextView
    private lateinit var tvEmail: TextView
    private lateinit var tvVipBadge: TextView
    private lateinit var tvTimeBadge: TextView
    private lateinit var tvAccountChevron: TextView

    /**
     * Nullable, unlike the other views, so writes to it go through a safe call and are silently
     * skipped while it is unset.
     */
    private var tvFileImportSubtitle: TextView? = null

    /**
     * Builds a two-line subtitle of remaining AI quota per format. Hotspot mode marks TXT and EPUB
     * as unlimited, while cloud mode lists all four formats with counts.
     */
    private fun updateFileImportSubtitle(
        isHotspot: Boolean,
        txtEpubQuota: QuotaStatus?,
        pdfQuota: QuotaStatus?,
        mobiQuota: QuotaStatus?,
        txtQuota: QuotaStatus?
    ) {
        // Both guards stop a late call from reaching getString or the views after the fragment has
        // detached. The context itself is not used further.
        if (!isAdded) return
        ctxOrNull() ?: return


        if (isHotspot) {
            val pdfRemaining = pdfQuota?.remaining
            val mobiRemaining = mobiQuota?.remaining
            
            val line2 = buildString {
                // A null quota or remaining value prints "?" instead of a number. For example, PDF
                // remaining 3 with MOBI null gives "PDF「AI 3」、MOBI「AI ?」".
                if (pdfRemaining != null) append("PDF「AI $pdfRemaining」") else append("PDF「AI ?」")
                append("、")
                if (mobiRemaining != null) append("MOBI「AI $mobiRemaining」") else append("MOBI「AI ?」")
            }
            tvFileImportSubtitle?.text = "TXT、EPUB「无限配额」\n$line2"
        } else {
            val txtRemaining = txtEpubQuota?.remaining
            // TXT and EPUB both read the combined txtEpubQuota, so in cloud mode they always show
            // the same count.
            val epubRemaining = txtEpubQuota?.remaining
            val pdfRemaining = pdfQuota?.remaining
            val mobiRemaining = mobiQuota?.remaining
            
            val fromTxtEpub = buildString {
                if (txtRemaining != null) append("TXT「AI $txtRemaining」") else append("TXT「AI ?」")
                append("、")
                if (epubRemaining != null) append("EPUB「AI $epubRemaining」") else append("EPUB「AI ?」")
            }
            
            val fromPdfMobi = buildString {
                if (pdfRemaining != null) append("PDF「AI $pdfRemaining」") else append("PDF「AI ?」")
                append("、")
                if (mobiRemaining != null) append("MOBI「AI $mobiRemaining」") else append("MOBI「AI ?」")
            }
            
            tvFileImportSubtitle?.text = "$fromTxtEpub\n$fromPdfMobi"
        }
    }

/**
 * Account info is refreshed before the mode-dependent views so that returning from LoginActivity
 * shows the new login state.
 */
override fun onResume() {
        super.onResume()
        updateUserInfo()
        updateConnectionDependentViews()
        loadReadingStats()
        dispatchPendingSharedFile()
    }
    
    private fun updateUserInfo() {
        val ctx = ctxOrNull() ?: return
        val authManager = AuthManager.getInstance(ctx)
        
        // If the user is logged in but getCurrentUser returns null, no view is touched and the
        // previous texts stay on screen.
        if (authManager.isLoggedIn()) {
            val user = authManager.getCurrentUser()
            if (user != null) {
                tvAvatar.text = "👤"
                // Falls back from nickname to phone number to a fixed label.
                tvUsername.text = user.nickname ?: user.phoneNumber ?: getString(R.string.import_user_name)
                tvEmail.text = maskPhoneNumber(user.phoneNumber) ?: getString(R.string.import_user_logged_in)
                tvVipBadge.visibility = View.GONE
                
                // When createdAt is missing, a string resource is used instead; any value that
                // does not parse ends as 0 days.
                val usageDays = calculateUsageDays(user.createdAt ?: getString(R.string.empty_string))
                tvTimeBadge.text = getString(R.string.import_user_usage_days, usageDays)
                
                tvAccountChevron.visibility = View.GONE
            }
        } else {
            tvAvatar.text = "👤"
            tvUsername.text = getString(R.string.import_fragment_go_login)
            tvEmail.text = getString(R.string.user_not_logged_in)
            tvVipBadge.visibility = View.GONE
            tvTimeBadge.text = getString(R.string.import_user_usage_days_zero)
            tvAccountChevron.visibility = View.VISIBLE
        }
    }
    
    /**
     * Only exactly 11-character values are masked, keeping the first 3 and the last 4 characters,
     * as in "13812345678" → "138****5678". Null and every other length are returned unchanged.
     */
    private fun maskPhoneNumber(phoneNumber: String?): String? {
        if (phoneNumber == null || phoneNumber.length != 11) return phoneNumber
        val prefix = phoneNumber.substring(0, 3)
        val suffix = phoneNumber.substring(7)
        return "$prefix****$suffix"
    }
    
    /**
     * Parses in the device's default time zone and truncates to whole days, so a 36-hour gap
     * counts as 1 day. A null parse result falls back to now, giving 0, and any parse exception
     * also gives 0.
     */
    private fun calculateUsageDays(createdAt: String): Int {
        return try {
            val dateFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault())
            val createdDate = dateFormat.parse(createdAt)
            val now = Date()
            ((now.time - (createdDate?.time ?: now.time)) / (1000 * 60 * 60 * 24)).toInt()
        } catch (e: Exception) {
            0
        }
    }
    
    /**
     * Clicks only navigate when logged out; for a logged-in user the click does nothing.
     */
    private fun handleAccountCardClick() {
        val ctx = ctxOrNull() ?: return
        val authManager = AuthManager.getInstance(ctx)

        if (!authManager.isLoggedIn()) {
            val intent = Intent(ctx, LoginActivity::class.java)
            startActivity(intent)
        }
    }

    /**
     * Returns true only when logged in. Otherwise it shows the dialog and returns false at once,
     * and LoginActivity opens later only if the positive button is pressed.
     */
    private fun checkLogin(): Boolean {
        val ctx = ctxOrNull() ?: return false
        val authManager = AuthManager.getInstance(ctx)
        if (!authManager.isLoggedIn()) {
            AlertDialog.Builder(ctx)
                .setTitle(getString(R.string.import_fragment_need_login_title))
                .setMessage(getString(R.string.import_fragment_need_login_message))
                .setPositiveButton(getString(R.string.import_fragment_go_login)) { _, _ ->
                    startActivity(Intent(ctx, LoginActivity::class.java))
                }
                .setNegativeButton(getString(R.string.cancel), null)
                .show()
            return false
        }
        return true
    }

    override fun onWiFiStateChanged(state: WiFiState) {
        super.onWiFiStateChanged(state)
        // State callbacks can arrive while the fragment is detached or its view is gone, and the
        // update below writes to view fields.
        if (!isAdded || view == null) return
        updateConnectionDependentViews()
    }
    
    private fun updateConnectionDependentViews() {
        val ctx = ctxOrNull() ?: return
        val isHotspot = DeviceEndpointProvider.isHotspotMode(ctx)
        
        // Hotspot mode shows the four device-side entries and hides transfer history; cloud mode
        // inverts all five.
        readingStatsContainer.visibility = if (isHotspot) View.VISIBLE else View.GONE
        btnDeviceFileManager.visibility = if (isHotspot) View.VISIBLE else View.GONE
        btnDeviceSystemSettings.visibility = if (isHotspot) View.VISIBLE else View.GONE
        btnBookmarks.visibility = if (isHotspot) View.VISIBLE else View.GONE
        btnTransferHistory.visibility = if (isHotspot) View.GONE else View.VISIBLE
        
        Logger.d(
            getFragmentTag(),
            if (isHotspot) "✅ 热点模式：显示阅读统计/文件管理/阅星曈远程配置/书签入口" 
            else "☁️ 云端模式：隐藏阅读统计/文件管理/阅星曈远程配置/书签入口"
        )
    }

}
