package com.calnolia.xtplushpaper.dialog

import android.app.AlertDialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.TextView
import com.calnolia.xtplushpaper.R
import com.calnolia.xtplushpaper.utils.Logger

/**
 * Push Mode Tip Dialog
 * 
 * Shown when remote push is disabled and user tries to push file from history.
 * After the user clicks "ignore" 10 times, the dialog is no longer shown.
 */
class PushModeDialog(private val context: Context) {

    private var dialog: AlertDialog? = null

    /**
     * Show dialog
     * @param onRemembered Called when user clicks "Got it" (do not show again)
     * @param onIgnore Called when user clicks "ignore", or when the dialog is skipped
     *                 (already remembered or ignore count >= 10)
     * @param onComplete Called once when the dialog flow finishes
     */
    fun show(
        onRemembered: () -> Unit = {},
        onIgnore: () -> Unit = {},
        onComplete: () -> Unit = {}
    ) {
        // The flag makes onComplete run at most once. A button handler calls finishOnce() and also
        // dismiss(), and dismissing fires the dismiss listener, which calls finishOnce() again;
        // without the flag the caller would get onComplete twice.
        var completed = false
        fun finishOnce() {
            if (!completed) {
                completed = true
                onComplete()
            }
        }

        // Check if user already selected "Got it" before
        if (isRemembered()) {
            Logger.d(TAG, "用户已点击'已记住'，不再显示弹窗")
            onIgnore()
            finishOnce()
            return
        }
        
        // Check if should show (ignore count < 10)
        if (!shouldShowDialog()) {
            Logger.d(TAG, "忽略次数已达10次，不再显示弹窗")
            onIgnore()
            finishOnce()
            return
        }

        // Example: after 3 ignores, remainingCount is 10 - 3 = 7. The limit of 10 here must match
        // the one in shouldShowDialog().
        val ignoreCount = getShowCount()
        val remainingCount = 10 - ignoreCount
        Logger.d(TAG, "显示推送模式提示弹窗（已忽略${ignoreCount}次，剩余${remainingCount}次）")

        // Inflate custom layout
        val view = LayoutInflater.from(context)
            .inflate(R.layout.dialog_push_mode_tip, null)

        val tvTitle = view.findViewById<TextView>(R.id.tv_title)
        val tvMessage = view.findViewById<TextView>(R.id.tv_message)
        val tvRemaining = view.findViewById<TextView>(R.id.tv_remaining)
        val btnConfirm = view.findViewById<Button>(R.id.btn_confirm)
        val btnIgnore = view.findViewById<Button>(R.id.btn_ignore)

        // Set button texts
        btnConfirm.text = context.getString(R.string.push_mode_dialog_remembered)
        btnIgnore.text = context.getString(R.string.push_mode_dialog_ignore)

        // Set remaining count hint
        if (remainingCount > 0) {
            tvRemaining.text = context.getString(
                R.string.push_mode_dialog_ignore_remaining,
                remainingCount
            )
            tvRemaining.visibility = android.view.View.VISIBLE
        } else {
            tvRemaining.visibility = android.view.View.GONE
        }

        // Create non-cancellable dialog to force user to choose
        dialog = AlertDialog.Builder(context)
            .setView(view)
            .setCancelable(false)  // Cannot be dismissed by back button or outside click
            .create()

        // Button listeners
        btnConfirm.setOnClickListener {
            // "记住" (Remember): Mark as remembered, do not show again
            Logger.d(TAG, "用户点击'已记住'，后续不再弹窗")
            // Persist first so the next show() skips even if a callback throws. apply() updates
            // the in-memory prefs at once and writes to disk later.
            markAsRemembered()
            dismiss()
            onRemembered()
            finishOnce()
        }

        btnIgnore.setOnClickListener {
            // "忽略" (Ignore): Increment counter
            Logger.d(TAG, "用户点击'忽略'（第${ignoreCount + 1}次）")
            // Only this button raises the count; skipped shows do not. ignoreCount in the log is
            // the value read when show() ran, so the log reports count + 1.
            incrementShowCount()
            dismiss()
            onIgnore()
            finishOnce()
        }

        // A transparent window background lets only the inflated layout's own background show.
        dialog?.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog?.show()

        // Ensure completion callback runs when dialog is dismissed for any reason
        dialog?.setOnDismissListener {
            finishOnce()
        }
    }

    /**
     * Dismiss dialog
     */
    fun dismiss() {
        dialog?.dismiss()
        // Clearing the field makes a second dismiss() a no-op. A new show() replaces the field
        // without dismissing an earlier dialog.
        dialog = null
    }

    /**
     * Check if dialog should be shown (ignore count < 10)
     */
    private fun shouldShowDialog(): Boolean {
        val count = getShowCount()
        // Counts 0..9 show the dialog. From the 10th ignore on it is skipped until
        // resetShowCount().
        return count < 10
    }

    /**
     * Get current ignore count
     */
    private fun getShowCount(): Int {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        return prefs.getInt(KEY_SHOW_COUNT, 0)
    }

    /**
     * Increment ignore count
     */
    private fun incrementShowCount() {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val currentCount = prefs.getInt(KEY_SHOW_COUNT, 0)
        prefs.edit()
            .putInt(KEY_SHOW_COUNT, currentCount + 1)
            .apply()
        Logger.d(TAG, "忽略计数：${currentCount + 1}/10")
    }

    /**
     * Check if user clicked "remember" (do not show again)
     */
    private fun isRemembered(): Boolean {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        return prefs.getBoolean(KEY_REMEMBERED, false)
    }

    /**
     * Mark as "remembered" (user clicked "Got it")
     */
    private fun markAsRemembered() {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        prefs.edit()
            .putBoolean(KEY_REMEMBERED, true)
            .apply()
        Logger.d(TAG, "已标记为'已记住'，后续不再显示弹窗")
    }

    /**
     * Reset ignore count and remembered state
     */
    fun resetShowCount() {
        // Clears both the count and the remembered flag, so the next show() appears again with 10
        // remaining.
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        prefs.edit()
            .putInt(KEY_SHOW_COUNT, 0)
            .putBoolean(KEY_REMEMBERED, false)
            .apply()
        Logger.d(TAG, "已重置弹窗计数和记住状态")
    }

    /**
     * These prefs file and key names are what is stored on disk; renaming them drops the saved
     * count and flag.
     */
    companion object {
        private const val TAG = "PushModeDialog"
        private const val PREFS_NAME = "push_mode_dialog_prefs"
        private const val KEY_SHOW_COUNT = "show_count"
        private const val KEY_REMEMBERED = "remembered"
    }
}
