package com.calnolia.xtplushpaper.tongcard

/**
 * 算法配置数据类
 * 包含抖动模式、扫码模式等参数
 */
data class AlgorithmConfig(
    /** 抖动模式 */
    val ditherMode: DitherMode = DitherMode.LEVEL,

    /** 扫码模式 */
    val scanMode: ScanMode = ScanMode.AUTO,

    /** 是否使用压缩传输 */
    val useCompression: Boolean = true,

    /** 自定义阈值 */
    val lvlThreshold: Int = 50
) {
    /**
     * 转换为 ImageProcessor 需要的参数
     * @param cardInfo 迷你卡设备信息（可为 null，null 时 deviceType 默认 0）
     * @return Pair(deviceType, ditherMode 是否为 LEVEL)
     */
    fun toImageProcessorParams(cardInfo: TongCardInfo?): Pair<Int, Boolean> {
        val deviceType = cardInfo?.deviceType ?: 0
        // Only LEVEL gives true; STANDARD gives false. A null cardInfo still yields deviceType 0.
        val useAtkinson = ditherMode == DitherMode.LEVEL
        return Pair(deviceType, useAtkinson)
    }
}
