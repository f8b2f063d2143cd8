/*
 * Scan direction choice held by AlgorithmConfig, which defaults to AUTO.
 */
package com.calnolia.xtplushpaper.tongcard

/**
 * 扫码模式
 */
enum class ScanMode {
    AUTO,
    VERTICAL,
    HORIZONTAL
}
