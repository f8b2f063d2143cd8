package com.calnolia.xtplushpaper.data

import android.text.format.DateUtils
import com.calnolia.xtplushpaper.config.QuotaConfig

/**
 * 单个接口的配额状态（字段名同 /api/v1/quota/status 的 JSON）
 */
data class QuotaStatus(
    val endpoint: String,
    val default_quota: Int,
    val remaining: Int,
    val reset_in_seconds: Long
) {
    /** Low at or below the threshold, so 0 counts as low too. */
    val isLowQuota: Boolean
        get() = remaining <= QuotaConfig.LOW_QUOTA_THRESHOLD

    val isAvailable: Boolean
        get() = remaining > 0

    @get:JvmName("resetTimeTextValue")
    val resetTimeText: String
        get() = getResetTimeText()

    /** Time left until the reset, as H:MM:SS (or MM:SS under an hour). */
    fun getResetTimeText(): String = DateUtils.formatElapsedTime(reset_in_seconds.coerceAtLeast(0))
}
