/*
 * Imports a cropped image by its URI through the fragment's service. It first checks that the
 * fragment is attached and that the network check for an image import task passes, and otherwise
 * returns without importing.
 */
package com.calnolia.xtplushpaper.fragment.my

import android.net.Uri
import com.calnolia.xtplushpaper.manager.GlobalProgressManager
import com.calnolia.xtplushpaper.utils.Logger

internal class CroppedImageImport(
    private val fragment: ImportFragment,
    private val croppedImageUri: Uri
) {
    suspend operator fun invoke() {
            if (!fragment.isAdded) {
                Logger.w("ImportFragment", "Fragment未附着，跳过图片导入")
                return
            }
            if (!fragment.checkNetworkBeforeTask(GlobalProgressManager.TaskType.IMAGE_IMPORT)) {
                return
            }
            fragment.executeWithService {
                fragment.importCroppedImage(it, croppedImageUri)
            }
    }
}
