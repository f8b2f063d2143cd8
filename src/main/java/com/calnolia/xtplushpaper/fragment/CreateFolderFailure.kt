/*
 * Turns a folder-creation error string into a localized toast, and does nothing once the fragment
 * is detached. Each branch tries getStringSafe first and falls back to getString when that returns
 * null.
 */
package com.calnolia.xtplushpaper.fragment

import com.calnolia.xtplushpaper.R

/**
 * 创建文件夹失败处理
 */
internal fun FileManagerFragmentV2.createFolderFailure(errorMsg: String) {
    if (!isAdded) return
    
    val userMessage = when {
        // Branches match substrings in order, so a message containing both already exists and
        // permission gets the exists text; any unmatched message is inserted into the generic
        // text.
        errorMsg.contains("已存在") || 
        errorMsg.contains("already exists") -> 
            getStringSafe(R.string.file_manager_folder_exists) ?: getString(R.string.file_manager_folder_exists)
            
        errorMsg.contains("权限") || 
        errorMsg.contains("permission") -> 
            getStringSafe(R.string.file_manager_folder_permission_denied) ?: getString(R.string.file_manager_folder_permission_denied)
            
        errorMsg.contains("系统目录") || 
        errorMsg.contains("system") -> 
            getStringSafe(R.string.file_manager_folder_system_denied) ?: getString(R.string.file_manager_folder_system_denied)
            
        else -> 
            getStringSafe(R.string.file_manager_folder_create_failed_generic, errorMsg) ?: getString(R.string.file_manager_folder_create_failed_generic, errorMsg)
    }
    
    showToast(userMessage)
}
