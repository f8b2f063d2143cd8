/*
 * Decodes an image from a content URI and makes it both the source and the processed bitmap, with
 * no transforms, before refreshing the image preview. A bitmap that cannot be decoded and a thrown
 * exception both show the same load-failed toast.
 */
package com.calnolia.xtplushpaper.fragment.wallpaper.tongcard

import android.graphics.BitmapFactory
import android.net.Uri
import com.calnolia.xtplushpaper.R
import com.calnolia.xtplushpaper.utils.Logger

/** 从 uri 读取图片并刷新预览 */
internal fun TongCardEditFragment.loadImageCoroutine(uri: Uri) {
    try {
        // If openInputStream returns null, the block is skipped and no toast is shown.
        requireContext().contentResolver.openInputStream(uri)?.use { inputStream ->
            val bitmap = BitmapFactory.decodeStream(inputStream)
            if (bitmap == null) {
                showToast(getString(R.string.tongcard_load_image_failed))
                return@use
            }
            // The cached previews are cleared before the new bitmap replaces the state.
            invalidateAlgorithmPreviewCache()
            // decodeStream returns null for undecodable data; that case is reported above and the
            // current state is kept.
            currentState =
                currentState.copy(
                    sourceBitmap = bitmap,
                    processedBitmap = bitmap,
                    transforms = emptyList(),
                )

            updateImagePreview()
        }
    } catch (e: Exception) {
        Logger.e("TongCardEditFragment", "加载图片失败", e)

        showToast(getString(R.string.tongcard_load_image_failed))
    }
}
