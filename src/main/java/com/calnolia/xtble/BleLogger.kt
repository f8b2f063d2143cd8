package com.calnolia.xtble

import android.content.Context

/**
 * Centralized logging utility for the BLE module.
 *
 * Benefits:
 * - Single place to control log levels
 * - Easy to disable logs
 * - Consistent log formatting
 *
 * Usage:
 * ```kotlin
 * BleLogger.d(TAG, "Debug message")
 * BleLogger.i(TAG, "Info message")
 * BleLogger.e(TAG, "Error message", exception)
 * ```
 */
object BleLogger {
    private const val TAG_PREFIX = "XTBLE"

    /**
     * Log levels
     */
    enum class Level {
        VERBOSE,  // Very detailed debugging information
        DEBUG,    // Debugging information
        INFO,     // Important information
        WARN,     // Warning messages
        ERROR,    // Error messages
        NONE      // No logging
    }

    /**
     * Application context for detecting debug mode
     */
    @Volatile
    private var context: Context? = null

    /**
     * Initialize the logger with the application context.
     * It is used to detect Debug vs Release mode.
     *
     * @param ctx Application context
     */
    fun setContext(ctx: Context?) {
        context = ctx?.applicationContext
    }

    /**
     * Current minimum log level
     * Logs below this level will be ignored
     */
    @Volatile
    var globalLevel: Level = Level.DEBUG

    /**
     * Enable/disable all logging
     */
    @Volatile
    var enabled: Boolean = true

    /**
     * Detect if running in Debug mode
     *
     * Uses Application.applicationInfo flags to detect Debug vs Release.
     * FLAG_DEBUGGABLE (0x02) = Debug, otherwise = Release
     *
     * @return true if running in Debug mode, false for Release
     */
    private fun isDebugMode(): Boolean {
        return context?.let { ctx ->
            try {
                (ctx.applicationInfo.flags and android.content.pm.ApplicationInfo.FLAG_DEBUGGABLE) != 0
            } catch (e: Exception) {
                true
            }
        } ?: run {
            // Fallback: assume debug if context not initialized (safer for development)
            true
        }
    }

    /**
     * Check if a message should be logged
     */
    private fun shouldLog(level: Level): Boolean {
        if (!enabled) return false
        if (globalLevel == Level.NONE) return false
        return level.ordinal >= globalLevel.ordinal
    }

    /**
     * Filter sensitive information from log messages in Release mode.
     *
     * In Debug mode, messages are returned as-is for debugging.
     * In Release mode, sensitive data is redacted.
     *
     * @param message The message to potentially filter
     * @return Filtered message in Release mode, original message in Debug mode
     */
    private fun filterSensitiveInfo(message: String): String {
        return if (isDebugMode()) message else filterSensitiveInfoInternal(message)
    }

    private fun filterSensitiveInfoInternal(message: String): String {
        // Nothing to filter in blank messages
        if (message.isBlank()) return message
        
        return try {
            var filtered = message.replace(
                Regex("")
            ) { match ->
                val parts = match.value.split(".")
                if (parts.size == 4) {
                    "*.${parts[1]}.${parts[2]}.*"
                } else {
                    "***.***.***.***"
                }
            }
            
            filtered = filtered.replace(Regex(""), ":***")
            
            // Filter URLs (keep protocol, hide host and path except its last segment)
            filtered = filtered.replace(Regex("""(https?://)([^/\s]+)(/.*)?\b"""), { match ->
                val protocol = match.groupValues[1]
                val path = match.groupValues.getOrNull(3) ?: ""
                val pathDisplay = if (path.isNotEmpty()) {
                    val segments = path.trimStart(*charArrayOf()).split(*charArrayOf())
                    if (segments.isNotEmpty() && segments.last().length > 0) {
                        "/***/${segments.last()}"
                    } else {
                        "/***"
                    }
                } else {
                    "/***"
                }
                "$protocol***$pathDisplay"
            })
            
            filtered = filtered.replace(Regex(""), { match ->
                val content = match.value
                if (content.length > 100) {
                    "{***}"
                } else {
                    content.replace(Regex(""), { valMatch ->
                        "\"" + valMatch.groupValues[1] + ""
                    })
                }
            })
            
            filtered = filtered.replace(Regex(""), { match ->
                val bytes = match.value.trim().split(Regex(""))
                    .filter { it.isNotEmpty() }
                if (bytes.size > 4) {
                    "${bytes.take(2).joinToString(" ")} ... ${bytes.takeLast(1).joinToString(" ")} (${bytes.size} bytes)"
                } else if (bytes.size > 2) {
                    "${bytes.first()} ... ${bytes.last()}"
                } else {
                    "***"
                }
            })
            
            filtered = filtered.replace(Regex(""), { match ->
                val content = match.value
                if (content.length > 20) {
                    "${content.take(4)}...${content.takeLast(4)}(base64)"
                } else {
                    "***"
                }
            })
            
            filtered = filtered.replace(Regex(""), { match ->
                val prefix = match.groupValues[1]
                val suffix = match.groupValues[5]
                "${prefix.take(4)}****-****-****-****-****${suffix.takeLast(4)}"
            })
            
            filtered
        } catch (e: Exception) {
            // If filtering fails, return the original message
            message
        }
    }

    /**
     * Verbose level log
     *
     * @param tag Tag identifier for the log
     * @param message Log message
     */
    fun v(tag: String, message: String) {
        if (!shouldLog(Level.VERBOSE)) return
        android.util.Log.v("$TAG_PREFIX-$tag", filterSensitiveInfo(message))
    }

    /**
     * Debug level log
     *
     * @param tag Tag identifier for the log
     * @param message Log message
     */
    fun d(tag: String, message: String) {
        if (!shouldLog(Level.DEBUG)) return
        android.util.Log.d("$TAG_PREFIX-$tag", filterSensitiveInfo(message))
    }

    /**
     * Info level log
     *
     * @param tag Tag identifier for the log
     * @param message Log message
     */
    fun i(tag: String, message: String) {
        if (!shouldLog(Level.INFO)) return
        android.util.Log.i("$TAG_PREFIX-$tag", filterSensitiveInfo(message))
    }

    /**
     * Warning level log
     *
     * @param tag Tag identifier for the log
     * @param message Log message
     */
    fun w(tag: String, message: String) {
        if (!shouldLog(Level.WARN)) return
        android.util.Log.w("$TAG_PREFIX-$tag", filterSensitiveInfo(message))
    }

    /**
     * Error level log
     *
     * @param tag Tag identifier for the log
     * @param message Log message
     * @param throwable Optional exception to include
     */
    fun e(tag: String, message: String, throwable: Throwable? = null) {
        if (!shouldLog(Level.ERROR)) return
        val filteredMessage = filterSensitiveInfo(message)
        if (throwable != null) {
            android.util.Log.e("$TAG_PREFIX-$tag", filteredMessage, throwable)
        } else {
            android.util.Log.e("$TAG_PREFIX-$tag", filteredMessage)
        }
    }
}
