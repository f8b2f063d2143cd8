/*
 * Opens a document picker for any local openable file, after flagging the fragment that an XtgXth
 * file is being selected through the shared launcher.
 */
package com.calnolia.xtplushpaper.fragment

import android.content.Intent

internal class XtgXthFilePickerAction(private val fragment: ImportFragment) : () -> Unit {
    override fun invoke() {
        fragment.isSelectingXtgXthFile = true
        val intent = Intent(Intent.ACTION_OPEN_DOCUMENT)
        // Any type is accepted here, so the picker itself does not restrict which files can be
        // chosen.
        intent.type = "*/*"
        intent.addCategory(Intent.CATEGORY_OPENABLE)
        intent.putExtra(Intent.EXTRA_LOCAL_ONLY, true)
        fragment.filePickerLauncher.launch(intent)
    }
}
