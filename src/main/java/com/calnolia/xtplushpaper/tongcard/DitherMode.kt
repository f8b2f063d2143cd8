/*
 * Dither choice; only LEVEL, AlgorithmConfig's default, sets its Atkinson flag.
 */
package com.calnolia.xtplushpaper.tongcard

/**
 * 抖动算法模式
 */
enum class DitherMode {
    LEVEL,
    STANDARD
}
