/*
 * Shows the opening progress, then starts the LAN pre-check and file manager opening in a
 * coroutine bound to the fragment's lifecycle.
 */
package com.calnolia.xtplushpaper.fragment.my

import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch

internal class ShowFileManagerAction(
    private val fragment: ImportFragment
) : () -> Unit {
    override fun invoke() {
            fragment.showFileManagerOpeningProgress()

            // ==========================================
            // 启动前快速 LAN 预检测
            // ==========================================
            fragment.fileManagerOpeningJob = fragment.lifecycleScope.launch {
                FileManagerOpeningCoroutine(fragment).invoke(this)
            }
    }
}
