package com.calnolia.xtplushpaper.tongcard

/**
 * 图像变换类型（编辑页的翻转/旋转开关，见 EditState.transforms）
 */
enum class TransformType {
    /** 水平镜像 */
    FLIP_HORIZONTAL,
    /** 垂直镜像 */
    FLIP_VERTICAL,
    /** 旋转 180° */
    ROTATE_180
}
