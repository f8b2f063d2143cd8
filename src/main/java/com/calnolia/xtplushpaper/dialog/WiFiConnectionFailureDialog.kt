/*
 * Shows a dialog after Wi-Fi connection failures that asks the user to join the device network by
 * hand. The positive button copies the network password to the clipboard, opens the system Wi-Fi
 * settings (falling back to the general settings page), queues a toast for 500 ms later and then
 * calls onConfirm. If copying or both settings launches throw, onConfirm and the toast are skipped
 * and an error toast is shown instead. The negative button only calls onCancel.
 */
package com.calnolia.xtplushpaper.dialog

import android.app.AlertDialog
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import com.calnolia.xtplushpaper.R
import com.calnolia.xtplushpaper.network.NetworkManager
import com.calnolia.xtplushpaper.utils.Logger
import com.calnolia.xtplushpaper.utils.ToastUtils

/**
 * onConfirm runs only after the clipboard copy and a settings launch have both succeeded. onCancel
 * runs from the "later" button.
 */
class WiFiConnectionFailureDialog(
    private val context: Context,
    private val retryCount: Int,
    private val onConfirm: () -> Unit = {},
    private val onCancel: () -> Unit = {}
) {
    /**
     * Show dialog
     */
    fun show(): AlertDialog {
        val message = buildMessage()
        
        val dialog = AlertDialog.Builder(context)
            .setTitle(context.getString(R.string.wifi_failure_dialog_manual_connect_title))
            .setMessage(message)
            .setPositiveButton(context.getString(R.string.wifi_failure_dialog_go_wifi_settings)) { _, _ ->
                handleConfirm()
            }
            .setNegativeButton(context.getString(R.string.wifi_failure_dialog_later)) { _, _ ->
                onCancel()
            }
            .setCancelable(false) // Cannot close by back button or clicking outside
            .create()
        
        // The shown dialog is returned so the caller can dismiss it later.
        dialog.show()
        return dialog
    }
    
    /**
     * Build dialog message
     */
    private fun buildMessage(): String {
        // The arguments fill wifi_failure_dialog_message in order: the network name, the password
        // and the tip text. Their order must match that string's placeholders.
        return context.getString(
            R.string.wifi_failure_dialog_message,
            "E-Paper",
            "12345678",
            context.getString(R.string.wifi_failure_dialog_tip)
        )
    }
    
    /**
     * Handle confirmation operation
     */
    private fun handleConfirm() {
        // The password is copied before settings opens, so it is already on the clipboard when the
        // user reaches the network list. An exception from either step jumps to the catch block.
        try {
            // Copy password to clipboard
            copyPasswordToClipboard()
            
            // Open WiFi settings
            openWiFiSettings()
            
            // Show toast prompt
            Handler(Looper.getMainLooper()).postDelayed({
                // Posting to the main looper with a delay lets the toast appear over the settings
                // screen that has just started.
                showToast()
            }, 500) // Delay 500ms to show toast after opening settings page
            
            // Trigger confirmation callback
            onConfirm()
            
        } catch (e: Exception) {
            Logger.e(TAG, "处理确认操作失败", e)
            ToastUtils.showToast(
                context,
                context.getString(
                    R.string.wifi_failure_dialog_operation_failed,
                    NetworkManager.getErrorMessage(e)
                )
            )
        }
    }
    
    /**
     * Copy password to clipboard
     */
    private fun copyPasswordToClipboard() {
        try {
            val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            val password = "12345678"
            val clip = ClipData.newPlainText("E-Paper WiFi密码", password)
            clipboard.setPrimaryClip(clip)
            
            Logger.d(TAG, "✅ WiFi密码已复制到剪贴板")
        } catch (e: Exception) {
            Logger.e(TAG, "复制密码失败", e)
            // Rethrowing makes handleConfirm stop before opening settings and show the failure
            // toast.
            throw e
        }
    }
    
    /**
     * Open WiFi settings
     */
    private fun openWiFiSettings() {
        try {
            // Open system WiFi settings
            val intent = Intent(Settings.ACTION_WIFI_SETTINGS)
            // This flag is required when starting an activity from a Context that is not an
            // Activity.
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            context.startActivity(intent)
            
            Logger.d(TAG, "✅ 已打开WiFi系统设置")
        } catch (e: Exception) {
            Logger.e(TAG, "打开WiFi设置失败", e)
            
            // Fallback: try opening the general settings page
            try {
                // If the Wi-Fi settings screen cannot be started, the general settings page is
                // tried instead.
                val fallbackIntent = Intent(Settings.ACTION_SETTINGS)
                fallbackIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                context.startActivity(fallbackIntent)
                
                Logger.d(TAG, "✅ 已打开系统设置（降级）")
            } catch (fallbackError: Exception) {
                Logger.e(TAG, "打开系统设置也失败", fallbackError)
                // This exception reaches handleConfirm only when both launches fail.
                throw fallbackError
            }
        }
    }
    
    /**
     * Show toast prompt
     */
    private fun showToast() {
        val message = context.getString(R.string.wifi_failure_dialog_toast_password_copied)
        
        ToastUtils.showToast(context, message)
    }
    
    companion object {
        private const val TAG = "WiFiFailureDialog"
    }
}
