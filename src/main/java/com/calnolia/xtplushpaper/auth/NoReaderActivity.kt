/*
 * Shows the screen for an account with no bound reader and offers three exits: bind a reader, open
 * TongCard, or log out. Binding is a chain: missing camera and Bluetooth permissions are
 * requested, Bluetooth is checked and the system enable request is offered if it is off, and then
 * CustomScanActivity opens through scanLauncher. A non-blank scan result hands off to
 * BleBindingActivity and closes this screen. All three result launchers are property initializers,
 * so they are registered during construction, before the activity starts, as the Activity Result
 * API requires.
 */
package com.calnolia.xtplushpaper.auth

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.LinearLayout
import android.widget.TextView
import androidx.activity.result.contract.ActivityResultContracts
import androidx.lifecycle.lifecycleScope
import com.calnolia.xtplushpaper.R
import com.calnolia.xtplushpaper.base.BaseActivity
import com.calnolia.xtplushpaper.ble.BleBindingActivity
import com.calnolia.xtplushpaper.manager.AuthManager
import com.calnolia.xtplushpaper.manager.ThemeManager
import com.calnolia.xtplushpaper.scan.CustomScanActivity
import com.calnolia.xtplushpaper.tongcard.TongCardActivity
import com.calnolia.xtplushpaper.utils.Logger
import com.calnolia.xtplushpaper.utils.PermissionHelper
import kotlinx.coroutines.launch

/**
 * No Reader Activity (No Binding State Page)
 */
class NoReaderActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        // Runs before super.onCreate and setContentView so that any theme it sets is already in
        // place when the layout inflates.
        ThemeManager.getInstance(this).applyTheme(this)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_no_reader)

        // Bind reader button
        findViewById<LinearLayout>(R.id.btnBindReader).setOnClickListener {
            checkPermissionsAndStartBindScan()
        }

        // TongCard button
        findViewById<LinearLayout>(R.id.btnTongCard).setOnClickListener {
            val intent = Intent(this, TongCardActivity::class.java)
            // Clearing the task removes this screen from the back stack, so Back from TongCard
            // cannot return here; finish() then ends this instance.
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
            startActivity(intent)
            finish()
        }

        // Logout button
        findViewById<TextView>(R.id.btnLogout).setOnClickListener {
            showLogoutDialog()
        }
    }

    private fun showLogoutDialog() {
        androidx.appcompat.app.AlertDialog.Builder(this)
            .setTitle(getString(R.string.settings_logout_title))
            .setMessage(getString(R.string.settings_logout_message))
            .setPositiveButton(getString(R.string.common_ok)) { _, _ ->
                performLogout()
            }
            .setNegativeButton(getString(R.string.common_cancel), null)
            .show()
    }

    private fun performLogout() {
        // Logout runs in lifecycleScope, so the coroutine is cancelled if the activity is
        // destroyed before logout() returns.
        lifecycleScope.launch {
            val authManager = AuthManager.getInstance(this@NoReaderActivity)
            val result = authManager.logout()

            // A Result is either success or failure, so only one of these two blocks runs: success
            // navigates away, and failure shows the exception message, or an empty string when the
            // message is null.
            if (result.isSuccess) {
                showToast(getString(R.string.settings_logout_success))
                val intent = Intent(this@NoReaderActivity, LoginActivity::class.java)
                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                startActivity(intent)
                finish()
            }
            result.exceptionOrNull()?.let { ex ->
                showToast(getString(R.string.settings_logout_failed, ex.message ?: ""))
            }
        }
    }

    /**
     * A single denied permission stops the flow with a toast; the Bluetooth check runs only when
     * every requested permission was granted.
     */
    private val bindScanPermissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { permissions ->
        if (permissions.values.any { !it }) {
            showToast(getString(R.string.device_bind_scan_start_failed))
            return@registerForActivityResult
        }
        checkBluetoothAndStartBindScan()
    }

    private val enableBluetoothLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) {
        // The result code is ignored and the adapter state is read again, so the outcome depends
        // only on whether Bluetooth is actually on now.
        if (isBluetoothEnabled()) {
            Logger.d(activityTag, "蓝牙已开启，打开扫码页")
            startBindScan()
        } else {
            showToast(getString(R.string.ble_error_bluetooth_off))
        }
    }

    /**
     * Null when the system returns no BluetoothManager or the manager has no adapter;
     * isBluetoothEnabled then reports false.
     */
    private val bluetoothAdapter by lazy {
        (getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager)?.adapter
    }

    private fun checkPermissionsAndStartBindScan() {
        // Only permissions not yet held are requested; for example, with camera granted but
        // Bluetooth not, only the Bluetooth permissions go to the launcher.
        val needed = mutableListOf<String>()
        if (!PermissionHelper.hasCameraPermission(this)) {
            needed.add(android.Manifest.permission.CAMERA)
        }
        if (!PermissionHelper.hasBluetoothPermissions(this)) {
            needed.addAll(PermissionHelper.getBluetoothPermissions())
        }
        if (needed.isEmpty()) {
            checkBluetoothAndStartBindScan()
        } else {
            bindScanPermissionLauncher.launch(needed.toTypedArray())
        }
    }

    private fun checkBluetoothAndStartBindScan() {
        // When Bluetooth is off, the flow pauses on this dialog; Cancel ends it, and Settings
        // resumes it through enableBluetoothLauncher.
        if (!isBluetoothEnabled()) {
            androidx.appcompat.app.AlertDialog.Builder(this)
                .setTitle(getString(R.string.ble_binding_guide_title))
                .setMessage(getString(R.string.ble_error_bluetooth_off))
                .setPositiveButton(getString(R.string.common_settings)) { _, _ ->
                    enableBluetoothLauncher.launch(Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE))
                }
                .setNegativeButton(getString(R.string.common_cancel), null)
                .show()
            return
        }
        startBindScan()
    }

    private val scanLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        if (result.resultCode == RESULT_OK) {
            val scanResult = result.data?.getStringExtra("scan_result")
            // A missing or blank result does nothing, so this screen stays open and the user can
            // start the scan again.
            if (!scanResult.isNullOrBlank()) {
                Logger.d(activityTag, "扫码成功，进入 BLE 配网流程（不清栈，返回键回到 CustomScanActivity）")
                // 不清栈启动 BleBindingActivity，随后 finish() 当前页面
                BleBindingActivity.start(this, false, null, scanResult, false, true)
                finish()
            }
        } else {
            Logger.d(activityTag, "用户取消扫码")
        }
    }

    private fun isBluetoothEnabled(): Boolean {
        // Comparing with true turns a null adapter into false.
        return bluetoothAdapter?.isEnabled == true
    }

    private fun startBindScan() {
        // These extra keys form the contract with CustomScanActivity, and its answer returns to
        // scanLauncher under the key scan_result.
        val intent = Intent(this, CustomScanActivity::class.java).apply {
            putExtra("scan_mode", "ble_networking")
            putExtra("extra_return_to_scan", true)
            putExtra("extra_from_no_reader", true)
        }
        scanLauncher.launch(intent)
    }
}
