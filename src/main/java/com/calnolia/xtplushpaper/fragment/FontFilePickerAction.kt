/*
 * Launches a document picker limited to local octet-stream files, after flagging the fragment that
 * a font file is being selected through the shared launcher.
 */
package com.calnolia.xtplushpaper.fragment

import android.content.Intent

internal class FontFilePickerAction(private val fragment: ImportFragment) : () -> Unit {
    override fun invoke() {
        // The flag is set before launching, so it is already in place when the shared launcher's
        // result arrives.
        fragment.isSelectingFontFile = true
        val intent = Intent(Intent.ACTION_OPEN_DOCUMENT)
        intent.type = "application/octet-stream"
        intent.addCategory(Intent.CATEGORY_OPENABLE)
        intent.putExtra(
            Intent.EXTRA_MIME_TYPES, arrayOf("application/octet-stream")
        )
        intent.putExtra(Intent.EXTRA_LOCAL_ONLY, true)
        fragment.filePickerLauncher.launch(intent)
    }
}
