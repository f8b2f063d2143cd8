package com.calnolia.xtplushpaper.tongcard

/**
 * 编辑模式枚举
 */
enum class EditMode {
    /** 相册选图模式 */
    ALBUM,
    /** 拍照模式 */
    CAMERA,
    /** 文字编辑模式 */
    TEXT,
    /** 手写画布模式 */
    DRAWING,
    /** 指令下发模式 */
    COMMAND
}
