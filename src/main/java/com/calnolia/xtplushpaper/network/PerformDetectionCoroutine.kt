/*
 * Races a UDP discovery against an mDNS lookup, each in its own child coroutine on the IO
 * dispatcher, and turns whichever first yields a usable answer into an EndpointResult. A polling
 * loop checks both tasks every 50 ms. When one task has an answer, the other is cancelled and the
 * raw value goes through LanReachabilityChecker.processUdpResult or processMdnsResult. If the
 * first task to finish found nothing, the code waits for both and prefers UDP. Cancellation is
 * rethrown, and any other exception becomes a Failure.
 */
package com.calnolia.xtplushpaper.network

import android.content.Context
import com.calnolia.xtplushpaper.utils.Logger
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.delay

private const val TAG = "LanReachabilityChecker"

/**
 * startTime must come from System.currentTimeMillis, because every logged elapsed time subtracts
 * it from that clock. timeoutMs is passed unchanged to both discovery calls. As an extension on
 * CoroutineScope, both async children are started in the caller's scope.
 */
internal suspend fun CoroutineScope.performDetectionCoroutine(
    startTime: Long,
    timeoutMs: Long,
    context: Context
): LanReachabilityChecker.EndpointResult {
    return try {
        // 并行启动UDP和mDNS
        val udpDeferred = async(Dispatchers.IO) {
            discoverUdpDevice(timeoutMs = timeoutMs, context = context)
        }
        
        val mdnsDeferred = async(Dispatchers.IO) {
            this.mdnsDeferred(timeoutMs = timeoutMs, context = context)
        }
        
        // 循环监控，检查两个任务的状态
        var finalResult: LanReachabilityChecker.EndpointResult? = null
        
        // The loop ends once either task completes, even if that task found nothing, because the
        // last check breaks as soon as one is done. For example, if UDP returns null after 120 ms
        // while mDNS is still running, the loop exits and the code below waits for mDNS.
        while (!udpDeferred.isCompleted || !mdnsDeferred.isCompleted) {
            // 检查UDP是否完成并发现设备
            if (udpDeferred.isCompleted) {
                val udpResult = try {
                    udpDeferred.await()
                } catch (e: CancellationException) {
                    null // 任务被取消，跳过处理
                }
                if (udpResult != null) {
                    val elapsed = System.currentTimeMillis() - startTime
                    Logger.i(TAG, "━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━")
                    Logger.i(TAG, "🏆 [获胜者] UDP先发现设备！耗时: ${elapsed}ms")
                    Logger.i(TAG, "   └─ 立即取消mDNS任务")
                    Logger.i(TAG, "━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━")
                    
                    // UDP先完成，取消mDNS
                    mdnsDeferred.cancel()
                    
                    finalResult = LanReachabilityChecker.processUdpResult(udpResult)
                    break
                }
            }
            
            // 检查mDNS是否完成并发现设备
            if (mdnsDeferred.isCompleted) {
                val mdnsResult = try {
                    mdnsDeferred.await()
                } catch (e: CancellationException) {
                    null // 任务被取消，跳过处理
                }
                // An empty mDNS result counts as no device, the same as null.
                if (!mdnsResult.isNullOrEmpty()) {
                    val elapsed = System.currentTimeMillis() - startTime
                    Logger.i(TAG, "━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━")
                    Logger.i(TAG, "🏆 [获胜者] mDNS先发现设备！耗时: ${elapsed}ms")
                    Logger.i(TAG, "   └─ 立即取消UDP任务")
                    Logger.i(TAG, "━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━")
                    
                    // mDNS先完成，取消UDP
                    udpDeferred.cancel()
                    
                    finalResult = LanReachabilityChecker.processMdnsResult(mdnsResult)
                    break
                }
            }
            
            // 如果两个都还未完成，短暂等待后继续；否则结束循环
            if (!udpDeferred.isCompleted && !mdnsDeferred.isCompleted) {
                delay(50) // 每50ms检查一次
            } else {
                break
            }
        }
        
        // Only a winner sets this, so a non-null value means the other task has already been
        // cancelled.
        if (finalResult != null) {
            val totalElapsed = System.currentTimeMillis() - startTime
            Logger.i(TAG, "📊 [统计] 并行嗅探完成，总耗时: ${totalElapsed}ms")
            return finalResult
        }
        
        Logger.w(TAG, "⚠️ 两个任务都未立即发现设备，等待两个任务都完成...")
        
        // 处理UDP结果 (catch to handle any cancelled awaits)
        val udpResult = try {
            udpDeferred.await()
        } catch (e: CancellationException) {
            null
        }
        // 处理mDNS结果 (catch to handle any cancelled awaits)
        val mdnsResult = try {
            mdnsDeferred.await()
        } catch (e: CancellationException) {
            null
        }
        
        // 两个任务都未发现设备
        if (udpResult == null && mdnsResult.isNullOrEmpty()) {
            val elapsed = System.currentTimeMillis() - startTime
            Logger.w(TAG, "━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━")
            Logger.w(TAG, "❌ [失败] UDP和mDNS都未发现设备，总耗时: ${elapsed}ms")
            Logger.w(TAG, "━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━")
            LanReachabilityChecker.EndpointResult.Failure("both_failed")
        } else if (udpResult != null) {
            // 等待完成后UDP发现了设备
            val elapsed = System.currentTimeMillis() - startTime
            Logger.i(TAG, "━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━")
            Logger.i(TAG, "✅ [最终结果] UDP发现设备，耗时: ${elapsed}ms")
            Logger.i(TAG, "━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━")
            LanReachabilityChecker.processUdpResult(udpResult)
        } else {
            // 等待完成后mDNS发现了设备
            val elapsed = System.currentTimeMillis() - startTime
            Logger.i(TAG, "━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━")
            Logger.i(TAG, "✅ [最终结果] mDNS发现设备，耗时: ${elapsed}ms")
            Logger.i(TAG, "━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━")
            // The non-null assertion holds because this branch is reached only when mdnsResult is
            // neither null nor empty.
            LanReachabilityChecker.processMdnsResult(mdnsResult!!)
        }
    } catch (e: CancellationException) {
        // 重新抛出取消异常，不要拦截
        throw e
    } catch (e: Exception) {
        Logger.e(TAG, "并行检测异常", e)
        // The reason string embeds the exception message, giving "detection_exception:null" when
        // the message is absent.
        LanReachabilityChecker.EndpointResult.Failure("detection_exception:${e.message}")
    }
}
