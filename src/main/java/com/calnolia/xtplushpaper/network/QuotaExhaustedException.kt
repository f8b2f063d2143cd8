package com.calnolia.xtplushpaper.network

import java.io.IOException

/**
 * 额度耗尽时抛出的异常
 */
class QuotaExhaustedException(message: String) : IOException(message)
