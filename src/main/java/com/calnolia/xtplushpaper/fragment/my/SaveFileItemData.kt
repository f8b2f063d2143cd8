/*
 * Saves downloaded bytes under the item's name through the fragment. onDownloadResult receives the
 * returned path, or null, as savedPath.
 */
package com.calnolia.xtplushpaper.fragment.my

import com.calnolia.xtplushpaper.model.DeviceFileItem

internal fun saveFileItemData(fragment: FileManagerFragmentV2, fileItem: DeviceFileItem, data: ByteArray): String? =
    fragment.saveDownloadedFile(fileItem.name, data)
