/*
 * Marks the fragment as selecting a font file, then opens the system document picker for openable
 * binary files.
 */
package com.calnolia.xtplushpaper.fragment.my

import android.content.Intent

internal class FontFilePickerAction(
    private val fragment: ImportFragment
) : () -> Unit {
    override fun invoke() {
            fragment.isSelectingFontFile = true
            val intent = Intent(Intent.ACTION_OPEN_DOCUMENT).apply {
                type = "application/octet-stream"
                addCategory(Intent.CATEGORY_OPENABLE)
                putExtra(Intent.EXTRA_MIME_TYPES, arrayOf("application/octet-stream"))
                // EXTRA_LOCAL_ONLY asks the picker to offer only documents already on the device.
                putExtra(Intent.EXTRA_LOCAL_ONLY, true)
            }
            fragment.filePickerLauncher.launch(intent)
    }
}
