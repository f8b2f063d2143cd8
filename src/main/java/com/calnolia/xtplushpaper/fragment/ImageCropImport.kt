/*
 * Starts a background image import of a cropped image, but only while the fragment is attached and
 * the network check passes.
 */
package com.calnolia.xtplushpaper.fragment

import android.net.Uri
import com.calnolia.xtplushpaper.manager.GlobalProgressManager
import com.calnolia.xtplushpaper.utils.Logger

internal suspend fun ImportFragment.importCroppedImage(croppedImageUri: Uri)
{
    if (!isAdded)
    {
        Logger.w("ImportFragment", "Fragment未附着，跳过图片导入")
        return
    }


    // A false result ends the import here, with no task handed to the service.
    if (!checkNetworkBeforeTask(GlobalProgressManager.TaskType.IMAGE_IMPORT))
    {
        return
    }

    executeWithService(
        ImageImportTask(this, croppedImageUri)
    )
}
