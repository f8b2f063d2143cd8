/*
 * Holds a card's description as an immutable value: the uid, width, height and color count are
 * required, and every other property has a default, so callers pass only what they know. Equality
 * and copy come from the data class over all these fields, including the nested ColorValues.
 */
package com.calnolia.xtplushpaper.tongcard

// 卡片信息数据模型
data class TongCardInfo(
    val uid: String,
    val width: Int,
    val height: Int,
    val colorCount: Int,
    val manufacturer: String? = null,
    val color: String? = null,
    val enColor: String? = null,
    val screen: String? = null,
    val scanType: String? = null,
    val refreshScan: Int = 1,
    val colorType: String? = null,
    val deviceType: Int = 0,
    val hasPin: Boolean = false,
    val pinCode: String? = null,
    val isCompress: Boolean = false,
    val cosVersion: Int = 1,
    val pictureCapacity: Int = 0,
    val userData: Int = 0,
    val hasBattery: Boolean = false,
    val appId: String? = null,
    val size: Int = 1,
    val colorValues: ColorValues? = null,
    val specialScreen: String? = null,
    val colorDesc: String? = null,
    val flipHorizontal: Boolean = false,
    val flipVertical: Boolean = false,
    val rawExtra: String? = null
) {
    /**
     * Maps each color name to an integer; black defaults to 0 and white to 1, while the other
     * colors stay null unless given.
     */
    data class ColorValues(
        val black: Int = 0,
        val white: Int = 1,
        val red: Int? = null,
        val yellow: Int? = null,
        val orange: Int? = null,
        val green: Int? = null,
        val cyan: Int? = null,
        val blue: Int? = null,
        val violet: Int? = null
    )
}
