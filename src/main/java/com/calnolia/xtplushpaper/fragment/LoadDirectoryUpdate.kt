/*
 * Replaces the shown file list with the loaded files, stores path as currentPath, shows it in the
 * path label, then ends the loading state.
 */
package com.calnolia.xtplushpaper.fragment

import android.widget.TextView
import com.calnolia.xtplushpaper.R
import com.calnolia.xtplushpaper.model.DeviceFileItem
import com.calnolia.xtplushpaper.utils.Logger

/**
 * 目录加载完成后刷新文件列表和当前路径
 */
internal fun FileManagerFragmentV2.loadDirectoryUpdate(files: List<DeviceFileItem>, path: String) {
    if (!isAdded) return

    fileList.clear()
    fileList.addAll(files)
    // A full refresh is used because the whole list was swapped.
    adapter.notifyDataSetChanged()
    currentPath = path

    val currentPathView = view?.findViewById<TextView>(R.id.tvCurrentPath)
    currentPathView?.text = currentPath

    Logger.d(getFragmentTag(), "✅ UI更新完成")

    hideFileListLoading()
    isLoading = false
}
