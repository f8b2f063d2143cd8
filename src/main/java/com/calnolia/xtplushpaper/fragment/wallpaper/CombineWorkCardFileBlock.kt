/*
 * Delegates to the fragment's combineWorkCardInternal, passing the cropped image, the fragment's
 * currently selected template id and the given config, and returns its file.
 */
package com.calnolia.xtplushpaper.fragment.wallpaper

import android.net.Uri
import com.calnolia.xtplushpaper.workcard.WorkCardTemplateConfig
import java.io.File

internal class CombineWorkCardFileBlock(
    private val fragment: WorkCardFragment,
    private val croppedUri: Uri,
    private val config: WorkCardTemplateConfig
) {
    suspend operator fun invoke(): File? = fragment.combineWorkCardInternal(
        croppedUri,
        fragment.selectedTemplateId,
        config
    )
}
