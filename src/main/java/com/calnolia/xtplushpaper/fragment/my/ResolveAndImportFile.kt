/*
 * Checks a selected file before importing it. It stops for a detached fragment, a missing context
 * or a file name containing a sensitive word, then reads the file's resolution on the IO
 * dispatcher. A resolution that was read must match the current device profile in either
 * orientation. If no resolution could be read, only the xtch, xtcg and xtcz extensions go on. Only
 * after these checks does it hand the service to the import handler and start the import.
 */
package com.calnolia.xtplushpaper.fragment.my

import android.net.Uri
import com.calnolia.xtplushpaper.R
import com.calnolia.xtplushpaper.config.DeviceDisplayConfig
import com.calnolia.xtplushpaper.manager.SensitiveWordManager
import com.calnolia.xtplushpaper.utils.Logger
import com.calnolia.xtplushpaper.utils.XtgXtcFileReader
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 解析分辨率并执行阅星曈格式文件导入
 */
internal suspend fun ImportFragment.resolveAndImportFile(fileName: String, ext: String, selectedFileUri: Uri) {
    if (!isAdded) {
        Logger.w("ImportFragment", "Fragment未附着，跳过阅星曈格式导入")
        return
    }
    // With no context it returns silently, without a toast.
    val ctx = ctxOrNull() ?: return
    if (SensitiveWordManager.getInstance(ctx).containsSensitiveWord(fileName)) {
        showToast(getString(R.string.sensitive_word_filename_blocked))
        return
    }
    // 读取文件分辨率
    val resolution = withContext(Dispatchers.IO) {
        // A null result means no resolution was read, and the branch below handles it.
        XtgXtcFileReader.readFileResolution(ctx, selectedFileUri, ext)
    }

    // xtch、xtcg、xtcz格式在读不到分辨率时直接导入，不做校验
    val isLenientFormat = listOf("xtch", "xtcg", "xtcz").contains(ext)

    if (resolution == null) {
        // 无法读取分辨率
        if (isLenientFormat) {
            // xtch、xtcg、xtcz格式直接导入
            Logger.d(getFragmentTag(), "✅ $ext 不校验分辨率，直接导入")
        } else {
            Logger.w(getFragmentTag(), "无法读取文件分辨率，跳过导入")
            showToast(getString(R.string.import_xtgxth_error_unsupported_format))
            return
        }
    } else {
        // 获取当前设备信息
        val currentProfile = DeviceDisplayConfig.getCurrentProfile(ctx)
            ?: DeviceDisplayConfig.getDefaultProfile()

        Logger.d(getFragmentTag(), "🔍 分辨率检查: 文件=${resolution.width}x${resolution.height}, 设备=${currentProfile.displayName}(${currentProfile.width}x${currentProfile.height})")

        // 检查分辨率是否匹配（支持正向和横向匹配）
        val resolutionMatch = (resolution.width == currentProfile.width && resolution.height == currentProfile.height) ||
                             (resolution.width == currentProfile.height && resolution.height == currentProfile.width)

        // Example: a 480x800 file matches a 480x800 or 800x480 profile, but a 480x640 file does
        // not.
        if (!resolutionMatch) {
            Logger.w(getFragmentTag(), "❌ 文件分辨率与设备不匹配")
            showToast(getString(R.string.import_xtgxth_resolution_mismatch))
            return
        }

        Logger.d(getFragmentTag(), "✅ 文件分辨率与设备匹配，继续导入")
    }

    // 设置后台服务并启动导入
    executeWithService { service ->
        xtgXthImportHandler.setBackgroundService(service)
        // A null resolution reaches this point only for the xtch, xtcg and xtcz extensions.
        xtgXthImportHandler.startXtgXthImport(selectedFileUri)
        true
    }
}
