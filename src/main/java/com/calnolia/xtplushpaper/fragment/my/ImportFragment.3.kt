package com.calnolia.xtplushpaper.fragment.my

import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.calnolia.xtplushpaper.R
import com.calnolia.xtplushpaper.auth.LoginActivity
import com.calnolia.xtplushpaper.base.BaseServiceFragment
import com.calnolia.xtplushpaper.data.QuotaStatus
import com.calnolia.xtplushpaper.manager.AuthManager
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class ImportFragment : BaseServiceFragment() {

    /**
     * These must be assigned before updateUserInfo runs, or access throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var tvAvatar: TextView
    private lateinit var tvUsername: TextView
    private lateinit var tvEmail: TextView
    private lateinit var tvVipBadge: TextView
    private lateinit var tvTimeBadge: TextView
    private lateinit var tvAccountChevron: TextView

    private var tvFileImportSubtitle: TextView? = null

    private fun updateFileImportQuotaBadge(badge: TextView, quota: QuotaStatus?, isHotspot: Boolean) {
        val context = context ?: return
        
        // Unknown quota shows plain "AI" in blue and keeps any earlier contentDescription.
        if (quota == null) {
            badge.visibility = View.VISIBLE
            badge.text = "AI"
            badge.setTextColor(context.getColor(R.color.watch_blue))
            return
        }
        
        badge.visibility = View.VISIBLE
        // Both branches show the same text. Only the spoken description differs by mode.
        if (isHotspot) {
            badge.text = "AI ${quota.remaining}"
            badge.contentDescription =
                context.getString(R.string.quota_pdf_mobi_remaining, quota.remaining)
        } else {
            badge.text = "AI ${quota.remaining}"
            badge.contentDescription =
                context.getString(R.string.quota_txt_epub_remaining, quota.remaining)
        }
        
        // The `remaining > 0` condition sends a zero count to the red branch even when isLowQuota
        // is set. These branches overwrite the description set above.
        if (quota.isLowQuota && quota.remaining > 0) {
            badge.setTextColor(context.getColor(android.R.color.holo_orange_dark))
            badge.contentDescription = context.getString(
                R.string.quota_low_warning_message,
                quota.remaining, quota.resetTimeText
            )
        } else if (quota.remaining == 0) {
            badge.setTextColor(context.getColor(android.R.color.holo_red_dark))
            badge.contentDescription = context.getString(R.string.quota_exhausted)
        } else {
            badge.setTextColor(context.getColor(R.color.watch_blue))
        }
    }
    
    private fun updateFileImportSubtitle(
        isHotspot: Boolean,
        txtEpubQuota: QuotaStatus?,
        pdfQuota: QuotaStatus?,
        mobiQuota: QuotaStatus?,
        txtQuota: QuotaStatus?
    ) {
        // 检查 Fragment 是否已添加到 Activity
        if (!isAdded) return
        
        // 使用 ctxOrNull() 安全获取 Context
        ctxOrNull() ?: return
        
        // In hotspot mode, TXT/EPUB is always shown as unlimited and txtEpubQuota is ignored.
        if (isHotspot) {
            val pdfRemaining = pdfQuota?.remaining
            val mobiRemaining = mobiQuota?.remaining
            
            val txtEpubText = getString(R.string.file_import_quota_txt_epub_unlimited)
            val pdfMobiText = buildString {
                if (pdfRemaining != null) {
                    append(getString(R.string.file_import_quota_pdf_format, pdfRemaining.toString()))
                } else {
                    append(getString(R.string.file_import_quota_pdf_unknown))
                }
                append(getString(R.string.file_import_quota_separator))
                if (mobiRemaining != null) {
                    append(getString(R.string.file_import_quota_mobi_format, mobiRemaining.toString()))
                } else {
                    append(getString(R.string.file_import_quota_mobi_unknown))
                }
            }
            
            // The subtitle view is nullable, so the update is silently skipped when it is not
            // bound.
            tvFileImportSubtitle?.text = txtEpubText + getString(R.string.file_import_quota_line_separator) + pdfMobiText
        } else {
            val txtRemaining = txtEpubQuota?.remaining
            val pdfRemaining = pdfQuota?.remaining
            val mobiRemaining = mobiQuota?.remaining

            val txtEpubText = buildString {
                if (txtRemaining != null) {
                    append(getString(R.string.file_import_quota_txt_format, txtRemaining.toString()))
                } else {
                    append(getString(R.string.file_import_quota_txt_unknown))
                }
                append(getString(R.string.file_import_quota_separator))
                // EPUB shows the same count as TXT, both taken from txtEpubQuota.
                if (txtRemaining != null) {
                    append(getString(R.string.file_import_quota_epub_format, txtRemaining.toString()))
                } else {
                    append(getString(R.string.file_import_quota_epub_unknown))
                }
            }

            val pdfMobiText = buildString {
                if (pdfRemaining != null) {
                    append(getString(R.string.file_import_quota_pdf_format, pdfRemaining.toString()))
                } else {
                    append(getString(R.string.file_import_quota_pdf_unknown))
                }
                append(getString(R.string.file_import_quota_separator))
                if (mobiRemaining != null) {
                    append(getString(R.string.file_import_quota_mobi_format, mobiRemaining.toString()))
                } else {
                    append(getString(R.string.file_import_quota_mobi_unknown))
                }
            }

            tvFileImportSubtitle?.text = txtEpubText + getString(R.string.file_import_quota_line_separator) + pdfMobiText
        }
    }

    override fun onResume() {
        super.onResume()
        // This runs on every resume so the card reflects a login or logout made in LoginActivity.
        updateUserInfo()
        updateConnectionDependentViews()
        updateRegionIcon()
        loadReadingStats()
        dispatchPendingSharedFile()
    }

    private fun updateUserInfo() {
        // 使用安全的 Context 获取方式
        val context = ctxOrNull() ?: return
        
        val authManager = AuthManager.getInstance(context)

        if (authManager.isLoggedIn()) {
            val user = authManager.getCurrentUser()
            // A logged-in state with no stored user leaves the card showing its previous contents.
            if (user != null) {
                tvAvatar.text = "👤"

                // The first non-blank field wins, in this order: nickname, username, phone, email.
                val userName = when {
                    !user.nickname.isNullOrBlank() -> maskString(user.nickname)
                    !user.username.isNullOrBlank() -> maskString(user.username)
                    !user.phoneNumber.isNullOrBlank() -> maskPhoneNumber(user.phoneNumber)
                    !user.email.isNullOrBlank() -> maskEmail(user.email)
                    else -> getString(R.string.import_user_name)
                }
                tvUsername.text = userName

                val email = maskPhoneNumber(user.phoneNumber) ?: getString(R.string.import_user_logged_in)
                tvEmail.text = email

                tvVipBadge.visibility = View.GONE

                // A missing createdAt is replaced by a resource string. If it does not parse, the
                // count is 0.
                val days = calculateUsageDays(user.createdAt ?: getString(R.string.empty_string))
                tvTimeBadge.text = getString(R.string.import_user_usage_days, days)
                tvAccountChevron.visibility = View.GONE
            }
        } else {
            tvAvatar.text = "👤"
            tvUsername.text = getString(R.string.import_fragment_go_login)
            tvEmail.text = getString(R.string.user_not_logged_in)
            tvVipBadge.visibility = View.GONE
            tvTimeBadge.text = getString(R.string.import_user_usage_days_zero)
            // The chevron shows only when logged out, matching handleAccountCardClick, which acts
            // only then.
            tvAccountChevron.visibility = View.VISIBLE
        }
    }
    
    private fun maskString(text: String?): String? {
        if (text.isNullOrBlank()) return text
        
        return when {
            // The last character becomes '*': "ab" gives "a*" and "a" gives "*".
            text.length <= 2 -> {
                text.substring(0, text.length - 1) + "*"
            }
            text.length <= 4 -> {
                val prefixLen = 1
                val suffixLen = 1
                val maskLen = text.length - prefixLen - suffixLen
                text.substring(0, prefixLen) + "*".repeat(maskLen) + text.substring(text.length - suffixLen)
            }
            text.length <= 6 -> {
                val prefixLen = 2
                val suffixLen = 1
                val maskLen = text.length - prefixLen - suffixLen
                text.substring(0, prefixLen) + "*".repeat(maskLen) + text.substring(text.length - suffixLen)
            }
            else -> {
                // Both ends keep 30% of the length, rounded down. For example, 7 characters keep
                // 2+2 and mask 3, and 10 characters keep 3+3 and mask 4.
                val prefixLen = (text.length * 0.3).toInt().coerceAtLeast(1)
                val suffixLen = (text.length * 0.3).toInt().coerceAtLeast(1)
                val maskLen = text.length - prefixLen - suffixLen
                text.substring(0, prefixLen) + "*".repeat(maskLen) + text.substring(text.length - suffixLen)
            }
        }
    }
    
    private fun maskPhoneNumber(phoneNumber: String?): String? {
        if (phoneNumber == null || phoneNumber.length != 11) return phoneNumber
        return "${phoneNumber.substring(0, 3)}****${phoneNumber.substring(7)}"
    }
    
    private fun maskEmail(email: String?): String? {
        if (email.isNullOrBlank()) return email
        
        val atIndex = email.indexOf('@')
        if (atIndex <= 0 || atIndex >= email.length - 1) return email
        
        val username = email.substring(0, atIndex)
        val domain = email.substring(atIndex)
        
        val maskedUsername = when {
            // A local part of one or two characters leaves the whole address unmasked, because
            // this `return` exits maskEmail itself, not just the `when`.
            username.length <= 2 -> return email
            username.length <= 4 -> {
                val prefixLen = 1
                val suffixLen = 1
                val maskLen = username.length - prefixLen - suffixLen
                username.substring(0, prefixLen) + "*".repeat(maskLen) + username.substring(username.length - suffixLen)
            }
            username.length <= 6 -> {
                val prefixLen = 2
                val suffixLen = 1
                val maskLen = username.length - prefixLen - suffixLen
                username.substring(0, prefixLen) + "*".repeat(maskLen) + username.substring(username.length - suffixLen)
            }
            else -> {
                val prefixLen = (username.length * 0.3).toInt().coerceAtLeast(1)
                val suffixLen = (username.length * 0.3).toInt().coerceAtLeast(1)
                val maskLen = username.length - prefixLen - suffixLen
                username.substring(0, prefixLen) + "*".repeat(maskLen) + username.substring(username.length - suffixLen)
            }
        }
        
        return "$maskedUsername$domain"
    }

    private fun calculateUsageDays(createdAt: String): Int {
        return try {
            // The pattern has no zone, so the text is read in the default time zone. Input that
            // does not parse throws, and the catch returns 0.
            val format = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault())
            val createdDate = format.parse(createdAt)
            val now = Date()
            // This null fallback makes the difference 0. Whole days are counted by truncating over
            // 86,400,000 ms per day.
            val diff = now.time - (createdDate?.time ?: now.time)
            (diff / (1000 * 60 * 60 * 24)).toInt()
        } catch (e: Exception) {
            0
        }
    }

    private fun handleAccountCardClick() {
        val context = ctxOrNull() ?: return
        val authManager = AuthManager.getInstance(context)

        if (!authManager.isLoggedIn()) {
            val intent = Intent(context, LoginActivity::class.java)
            startActivity(intent)
        }
    }

    private fun checkLogin(): Boolean {
        val context = ctxOrNull() ?: return false
        val authManager = AuthManager.getInstance(context)
        if (!authManager.isLoggedIn()) {
            // If any label cannot be resolved, the method returns false without showing a dialog.
            val title = getStringSafe(R.string.import_fragment_need_login_title) ?: return false
            val message = getStringSafe(R.string.import_fragment_need_login_message) ?: return false
            val goLogin = getStringSafe(R.string.import_fragment_go_login) ?: return false
            val cancel = getStringSafe(R.string.cancel) ?: return false
            
            AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(goLogin) { _, _ ->
                    val intent = Intent(context, LoginActivity::class.java)
                    startActivity(intent)
                }
                .setNegativeButton(cancel, null)
                .show()
            // This returns false at once while the dialog is open. Callers must stop here, because
            // the login result is not awaited.
            return false
        }
        return true
    }

}
