package com.calnolia.xtplushpaper.tongcard

import android.graphics.Bitmap
import android.graphics.Color

/**
 * 编辑状态数据类
 * 保存编辑过程中的所有状态信息
 */
data class EditState(
    /** 当前编辑模式 */
    val mode: EditMode,

    /** 源图像 */
    val sourceBitmap: Bitmap? = null,

    /** 处理后的图像 */
    val processedBitmap: Bitmap? = null,

    /** 文字内容 */
    val textContent: String? = null,

    /** 文字大小 */
    val textSize: Int = 24,

    /** 文字颜色 */
    val textColor: Int = Color.BLACK,

    /** 手写画布位图 */
    val drawingBitmap: Bitmap? = null,

    /** 算法配置 */
    val algorithmConfig: AlgorithmConfig = AlgorithmConfig(),

    /** 变换历史 */
    val transforms: List<TransformType> = emptyList(),

    /** 连接的迷你卡实体信息 */
    val cardInfo: TongCardInfo? = null
)
