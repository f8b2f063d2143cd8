/*
 * Extension functions that let BleConnectingWifiFragment react to BLE connection states and leave
 * the connection step. handleConnectionState records each state, shows a status string for
 * progress states, and on DISCONNECTED or FAILED dismisses the progress dialog and shows the
 * disconnected dialog only if the fragment is visible and resumed. A one-shot flag in the
 * ble_config preferences marks a disconnect after successful provisioning; it is consumed and
 * reset so later disconnects are handled normally.
 */
package com.calnolia.xtplushpaper.ble

import android.content.Context

import androidx.core.content.edit

import com.calnolia.xtble.BleDeviceConnector.ConnectionState
import com.calnolia.xtplushpaper.R
import com.calnolia.xtplushpaper.utils.Logger

/**
 * Leaving this step delegates entirely to clearUartDisconnectAndGoToMain.
 */
internal fun BleConnectingWifiFragment.cancelConnectionAndBackStep() {
    clearUartDisconnectAndGoToMain()
}

internal fun BleConnectingWifiFragment.handleConnectionState(state: ConnectionState) {
    // Callbacks after detach or cancel are dropped before connectionState is touched.
    if (!isAdded || isCancelling) {
        Logger.w(
            TAG,
            "Fragment已销毁或已取消，忽略连接状态回调",
        )
        return
    }

    // Every state past the guard is recorded, including those that change no UI.
    connectionState = state
    when (state) {
        ConnectionState.CONNECTING -> updateStatus(getString(R.string.ble_connecting))
        ConnectionState.CONNECTED -> updateStatus(getString(R.string.ble_connected))
        ConnectionState.DISCOVERING_SERVICES ->
            updateStatus(getString(R.string.ble_discovering_services))

        ConnectionState.READY -> updateStatus(getString(R.string.ble_services_discovered))
        ConnectionState.DISCONNECTED -> {
            // Without a context the flag check is skipped and the disconnect falls through to the
            // visibility check.
            val context = safeContext()
            if (context != null) {
                val prefs =
                    context.getSharedPreferences(
                        "ble_config",
                        Context.MODE_PRIVATE,
                    )
                // Read-and-clear: true is read, written back as false and the event ignored; the
                // next disconnect reads false and shows the dialog.
                isExpectedDisconnect =
                    prefs.getBoolean(
                        "networking_success_expected_disconnect",
                        false,
                    )
                if (isExpectedDisconnect) {
                    prefs
                        .edit {
                            putBoolean(
                                "networking_success_expected_disconnect",
                                false,
                            )
                        }
                    Logger.d(
                        TAG,
                        "✅ 配网成功后的预期断开，忽略断开事件（已跳转到引导页面）",
                    )
                    connectingDialog?.dismiss()
                    connectingDialog = null
                    return
                }
            }
            if (!isCancelling && isVisible && isResumed) {
                connectingDialog?.dismiss()
                connectingDialog = null
                showDisconnectedDialog()
            } else {
                Logger.d(
                    TAG,
                    "Fragment不可见或已取消，忽略断开事件（可能是配网完成后的正常断开）",
                )
            }
        }

        // Handled like an unexpected disconnect, but without the preference check.
        ConnectionState.FAILED -> {
            if (!isCancelling && isVisible && isResumed) {
                connectingDialog?.dismiss()
                connectingDialog = null
                showDisconnectedDialog()
            } else {
                Logger.d(
                    TAG,
                    "Fragment不可见或已取消，忽略失败事件（可能是配网完成后的正常断开）",
                )
            }
        }

        else -> Unit
    }
}
