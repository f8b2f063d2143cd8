/*
 * After a folder is created, reloads the current directory and shows a success toast, but only
 * while attached.
 */
package com.calnolia.xtplushpaper.fragment

import com.calnolia.xtplushpaper.R

/**
 * 创建文件夹成功处理
 */
internal fun FileManagerFragmentV2.createFolderSuccess() {
    if (!isAdded) return
    
    loadDirectory(currentPath)
    
    showToast(R.string.file_manager_folder_create_success)
}
