/*
 * Outcome of a 401 refresh: an error with optional code and message, or a new token pair.
 */
package com.calnolia.xtplushpaper.manager

/**
 * 401 刷新的结果
 */
sealed class Refresh401Result {
    data class Error(val code: String?, val message: String) : Refresh401Result()
    data class Tokens(val accessToken: String, val refreshToken: String) : Refresh401Result()
}
