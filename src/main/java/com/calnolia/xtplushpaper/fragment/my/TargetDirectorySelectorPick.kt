/*
 * Records a tapped directory's path as the selected target without navigating into it, and ignores
 * taps on files.
 */
package com.calnolia.xtplushpaper.fragment.my

import com.calnolia.xtplushpaper.model.DeviceFileItem

import kotlin.jvm.internal.Ref

internal class TargetDirectorySelectorPick(
    private val selectedPath: Ref.ObjectRef<String>
) : (DeviceFileItem) -> Unit {
    override fun invoke(item: DeviceFileItem) {
        if (item.isDirectory) {
            selectedPath.element = item.path
        }
    }
}
