/*
 * Handles a tap in the target-directory dialog. Tapping a directory makes its path both the
 * selected target and the dialog's current location, then asks the fragment to reload the list for
 * that path. Taps on files are ignored.
 */
package com.calnolia.xtplushpaper.fragment.my

import android.widget.TextView

import com.calnolia.xtplushpaper.adapter.FileManagerAdapter
import com.calnolia.xtplushpaper.model.DeviceFileItem

import kotlin.jvm.internal.Ref

internal class TargetDirectorySelectorClick(
    private val selectedPath: Ref.ObjectRef<String>,
    private val currentDialogPath: Ref.ObjectRef<String?>,
    private val fragment: FileManagerFragmentV2,
    private val directoryList: MutableList<DeviceFileItem>,
    private val dirAdapter: Ref.ObjectRef<FileManagerAdapter?>,
    private val tvCurrentPath: TextView
) : (DeviceFileItem) -> Unit {
    override fun invoke(item: DeviceFileItem) {
        if (item.isDirectory) {
            selectedPath.element = item.path
            currentDialogPath.element = item.path
            // A null adapter raises UninitializedPropertyAccessException instead of skipping the
            // reload.
            val adapter = dirAdapter.element
                ?: throw UninitializedPropertyAccessException("lateinit property dirAdapter has not been initialized")
            fragment.loadDirectoryForDialog(item.path, directoryList, adapter, tvCurrentPath)
        }
    }
}
