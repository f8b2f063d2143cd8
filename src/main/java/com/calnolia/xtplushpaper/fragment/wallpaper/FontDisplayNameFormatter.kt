/*
 * Turns a font name into its display label by uppercasing its first character.
 */
package com.calnolia.xtplushpaper.fragment.wallpaper

/**
 * 字体显示名称格式化器
 * 格式：fontName.capitalize()
 */
object FontDisplayNameFormatter : (String) -> CharSequence {
    override fun invoke(fontName: String): CharSequence {
        return fontName.capitalize()
    }
}
