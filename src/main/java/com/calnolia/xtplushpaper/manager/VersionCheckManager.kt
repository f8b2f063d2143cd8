package com.calnolia.xtplushpaper.manager

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.view.LayoutInflater
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.lifecycleScope
import com.calnolia.xtplushpaper.BuildConfig
import com.calnolia.xtplushpaper.R
import com.calnolia.xtplushpaper.data.ClientVersionData
import com.calnolia.xtplushpaper.network.NetworkManager
import com.calnolia.xtplushpaper.utils.Logger
import com.calnolia.xtplushpaper.utils.ToastUtils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 客户端版本检查：GET /api/v1/client/version/android
 *
 * 服务端版本高于本机时：强制更新显示 activity_splash_version_too_low 并停在该页；
 * 非强制更新弹出 dialog_update_version，可稍后再说。更新即下载安装包（需要安装未知应用权限）。
 */
object VersionCheckManager {
    private const val TAG = "VersionCheckManager"
    const val REQUEST_INSTALL_PERMISSION = 9301

    private var pendingDownloadUrl: String? = null

    /**
     * 启动时检查；无需更新、检查失败或用户选择稍后时执行 onContinue
     */
    fun checkOnAppLaunch(activity: FragmentActivity, onContinue: () -> Unit) {
        activity.lifecycleScope.launch {
            val latest = fetchLatest()
            if (latest == null || !isNewer(latest)) {
                onContinue()
            } else if (latest.force_update) {
                showForceUpdate(activity, latest)
            } else {
                showUpdateDialog(activity, latest, onContinue)
            }
        }
    }

    /**
     * 设置页“检查更新”：有新版本弹窗，否则提示已是最新
     */
    fun checkAndPromptIfNeeded(activity: FragmentActivity) {
        activity.lifecycleScope.launch {
            val latest = fetchLatest()
            when {
                latest == null -> ToastUtils.showToast(activity, R.string.version_check_failed)
                isNewer(latest) -> showUpdateDialog(activity, latest) {}
                else -> ToastUtils.showToast(activity, R.string.version_is_latest)
            }
        }
    }

    /**
     * 从“安装未知应用”设置页返回后继续下载
     */
    fun onInstallPermissionResult(activity: Activity, requestCode: Int, resultCode: Int) {
        if (requestCode != REQUEST_INSTALL_PERMISSION) return
        val url = pendingDownloadUrl ?: return
        if (canInstall(activity)) {
            pendingDownloadUrl = null
            openDownload(activity, url)
        } else {
            Logger.w(TAG, "未授予安装权限, resultCode=$resultCode")
            ToastUtils.showToast(activity, R.string.version_install_permission_denied)
        }
    }

    private suspend fun fetchLatest(): ClientVersionData? = withContext(Dispatchers.IO) {
        try {
            val response = NetworkManager.apiService.getAndroidClientVersion()
            response.body()?.data.takeIf { response.isSuccessful }
        } catch (e: Exception) {
            Logger.e(TAG, "版本检查失败: ${e.message}", e)
            null
        }
    }

    /**
     * 逐段比较版本号（1.2.10 > 1.2.9）
     */
    internal fun isNewer(latest: ClientVersionData): Boolean {
        val remote = latest.version.split(".").map { it.toIntOrNull() ?: 0 }
        val local = BuildConfig.VERSION_NAME.split(".").map { it.toIntOrNull() ?: 0 }
        for (i in 0 until maxOf(remote.size, local.size)) {
            val r = remote.getOrElse(i) { 0 }
            val l = local.getOrElse(i) { 0 }
            if (r != l) return r > l
        }
        return false
    }

    private fun showForceUpdate(activity: Activity, latest: ClientVersionData) {
        activity.setContentView(R.layout.activity_splash_version_too_low)
        activity.findViewById<TextView>(R.id.tvVersion).text =
            activity.getString(R.string.version_new_format, latest.version)
        activity.findViewById<TextView>(R.id.tvContent).text = latest.description.orEmpty()
        activity.findViewById<Button>(R.id.btnUpdate).setOnClickListener { startUpdate(activity, latest) }
    }

    private fun showUpdateDialog(activity: Activity, latest: ClientVersionData, onLater: () -> Unit) {
        val view = LayoutInflater.from(activity).inflate(R.layout.dialog_update_version, null)
        view.findViewById<TextView>(R.id.tvVersion).text = activity.getString(R.string.version_new_format, latest.version)
        view.findViewById<TextView>(R.id.tvContent).text = latest.description.orEmpty()
        val dialog = AlertDialog.Builder(activity).setView(view).setCancelable(false).create()
        view.findViewById<Button>(R.id.btnUpdate).setOnClickListener {
            dialog.dismiss()
            startUpdate(activity, latest)
        }
        view.findViewById<Button>(R.id.btnCancel).setOnClickListener {
            dialog.dismiss()
            onLater()
        }
        dialog.show()
    }

    private fun startUpdate(activity: Activity, latest: ClientVersionData) {
        val url = latest.download_url
        if (url.isNullOrBlank()) {
            ToastUtils.showToast(activity, R.string.version_check_failed)
            return
        }
        if (canInstall(activity)) {
            openDownload(activity, url)
        } else {
            pendingDownloadUrl = url
            activity.startActivityForResult(
                Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:${activity.packageName}")),
                REQUEST_INSTALL_PERMISSION
            )
        }
    }

    private fun canInstall(activity: Activity): Boolean =
        Build.VERSION.SDK_INT < Build.VERSION_CODES.O || activity.packageManager.canRequestPackageInstalls()

    private fun openDownload(activity: Activity, url: String) {
        activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
    }
}
