/*
 * Turns a folder-creation Result into a toast. On success it reloads the current directory;
 * otherwise it picks a message by keywords in the error text. It does nothing once the fragment is
 * detached.
 */
package com.calnolia.xtplushpaper.fragment.my

import com.calnolia.xtplushpaper.R

internal fun FileManagerFragmentV2.handleCreateFolderResult(result: Result<String>?) {
    if (!isAdded) return
    
    if (result?.isSuccess == true) {
        // 重新加载当前目录以显示新创建的文件夹
        loadDirectory(currentPath)
        showToast(R.string.file_manager_folder_create_success)
    } else {
        val exception = result?.exceptionOrNull()
        // A null result or message falls back to the unknown-error text, tried through
        // getStringSafe first and then getString.
        val errorMessage = exception?.message 
            ?: getStringSafe(R.string.file_manager_unknown_error) 
            ?: getString(R.string.file_manager_unknown_error)
        
        // 根据错误信息给出更友好的提示
        val userFriendlyMessage = when {
            // Checks run in order and the first match wins, so a message holding both "permission"
            // and "system" gives the permission text; matching is case-sensitive.
            errorMessage.contains("已存在") || errorMessage.contains("already exists") -> {
                getStringSafe(R.string.file_manager_folder_exists) 
                    ?: getString(R.string.file_manager_folder_exists)
            }
            errorMessage.contains("权限") || errorMessage.contains("permission") -> {
                getStringSafe(R.string.file_manager_folder_permission_denied) 
                    ?: getString(R.string.file_manager_folder_permission_denied)
            }
            errorMessage.contains("系统目录") || errorMessage.contains("system") -> {
                getStringSafe(R.string.file_manager_folder_system_denied) 
                    ?: getString(R.string.file_manager_folder_system_denied)
            }
            else -> {
                // Unmatched messages are placed into the generic failure text.
                getStringSafe(R.string.file_manager_folder_create_failed_generic, errorMessage) 
                    ?: getString(R.string.file_manager_folder_create_failed_generic, errorMessage)
            }
        }
        showToast(userFriendlyMessage)
    }
}
