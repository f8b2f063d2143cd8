/*
 * Success carries typed data and Error carries only a message; as APIResult<Nothing>, Error fits
 * any T.
 */
package com.calnolia.xtplushpaper.api

/**
 * 统计 API 的调用结果：成功带数据，失败带错误信息
 */
sealed class APIResult<out T> {
    data class Success<out T>(val data: T) : APIResult<T>()
    data class Error(val message: String) : APIResult<Nothing>()
}
