/*
 * Finds the e-paper device on the local network and turns it into an HTTP base URL. detect retries
 * performDetection, which holds a Wi-Fi multicast lock while it races a UDP broadcast discovery
 * against a socket-level mDNS lookup and takes whichever yields a device first. processUdpResult
 * builds the URL from the reported IP, while processMdnsResult uses the e-paper.local name. The
 * rest builds raw DNS query packets (header, encoded name, type, class) and walks the replies with
 * readName, readUnsignedShort and readUnsignedInt. Replies are matched on A, SRV and additional
 * records against the e-paper host names.
 */
package com.calnolia.xtplushpaper.network

import android.content.Context
import android.net.nsd.NsdManager
import android.net.wifi.WifiManager
import com.calnolia.xtplushpaper.utils.Logger
import java.io.ByteArrayOutputStream
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.SocketTimeoutException
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.Locale
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import okhttp3.ConnectionPool
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * 局域网可达性检测器：并行通过UDP广播和mDNS查询发现局域网中的 e-paper 设备。
 */
object LanReachabilityChecker {

    private const val TAG = "LanReachabilityChecker"
    /**
     * Default per-attempt window for detect. Each discovery is cut off by it, and the UDP path
     * gets one extra second on top.
     */
    private const val RESOLVE_TIMEOUT_MS = 3000L
    private const val PROBE_TIMEOUT_MS = 2000L
    internal val SERVICE_TYPES = listOf("_http._tcp.", "_services._dns-sd._udp.", "_tcp.", "_udp.")
    private const val MDNS_ADDRESS = ""
    /**
     * Standard mDNS port. Queries go here from an ephemeral local port, and replies to a query
     * from a source port other than 5353 come back unicast to that port.
     */
    private const val MDNS_PORT = 5353
    private const val HTTP_TIMEOUT_MS = 8000L
    private const val DETECT_MAX_ATTEMPTS = 2
    private const val DETECT_RETRY_DELAY_MS = 1500L
    private const val UDP_BROADCAST_PORT = 8888
    private const val MDNS_TYPE_A = 0x0001
    private const val MDNS_TYPE_PTR = 0x000C
    private const val MDNS_TYPE_TXT = 0x0010
    private const val MDNS_TYPE_SRV = 0x0021
    private const val MDNS_CLASS_IN = 0x0001
    /**
     * Class IN with the top bit set, which in an mDNS question asks for a unicast reply.
     * shortToBytes writes it as 0x80 0x01.
     */
    private const val MDNS_CLASS_IN_QU = 0x8001
    internal val JMDNS_TYPES = listOf("_http._tcp.local.")
    /**
     * Both keywords are lowercased once, so containsDeviceHost and equalsDeviceHost can compare
     * them against lowercased input.
     */
    private val deviceHostKeyword = "e-paper".lowercase(Locale.getDefault())
    private val deviceLanHostKeyword = "e-paper.local".lowercase(Locale.getDefault())

    /**
     * Outcome of one detection. Success carries the URL callers should use plus the address found;
     * for mDNS the URL keeps the host name while resolvedIp holds the address. Failure carries a
     * readable reason.
     */
    sealed class EndpointResult {
        data class Success(val baseUrl: String, val resolvedIp: String) : EndpointResult()
        data class Failure(val reason: String) : EndpointResult()
    }

    /**
     * 数据类：UDP设备信息
     */
    internal data class UdpDeviceInfo(
        val ip: String,
        val mark: String,
        val id: String,
        val deviceType: String,
        val mDnsName: String,
        val version: String,
        val staMac: String,
        val rawJson: String
    )

    private val probeClient: OkHttpClient = OkHttpClient.Builder()
        .connectionPool(ConnectionPool(2, 1, TimeUnit.MINUTES))
        .connectTimeout(PROBE_TIMEOUT_MS, TimeUnit.MILLISECONDS)
        .readTimeout(PROBE_TIMEOUT_MS, TimeUnit.MILLISECONDS)
        .writeTimeout(PROBE_TIMEOUT_MS, TimeUnit.MILLISECONDS)
        .build()

    /**
     * 清除缓存：实时嗅探模式下无需清除，仅输出日志
     */
    fun clearCache(context: Context? = null) {
        /**
         * No result is stored between detections, so there is nothing to drop. The optional
         * context is accepted and ignored.
         */
        Logger.d(TAG, "🗑️ clearCache() 调用（实时嗅探模式，无需清除缓存）")
    }

    /**
     * 检测可用的局域网端点（在IO线程中执行UDP广播与mDNS并行嗅探），失败时重试。
     */
    suspend fun detect(
        context: Context,
        timeoutMs: Long = RESOLVE_TIMEOUT_MS
    ): EndpointResult = withContext(Dispatchers.IO) {
        // Keeps the latest failed attempt, so its reason rather than a generic one is returned
        // when every attempt fails.
        var lastFailure: EndpointResult.Failure? = null

        // With the defaults, attempt 0 fails, 1500 ms pass, then attempt 1 runs. A success in
        // either attempt leaves at once through the non-local return, which works because repeat
        // is inline.
        repeat(DETECT_MAX_ATTEMPTS) { attempt ->
            val result = performDetection(context, timeoutMs)
            when (result) {
                is EndpointResult.Success -> {
                    return@withContext result
                }
                is EndpointResult.Failure -> {
                    lastFailure = result
                    // There is no delay after the last attempt, so total failure is reported as
                    // soon as the second attempt ends.
                    if (attempt < DETECT_MAX_ATTEMPTS - 1) {
                        Logger.w(TAG, "⚠️ 第${attempt + 1}次检测失败，${DETECT_RETRY_DELAY_MS}ms后重试")
                        kotlinx.coroutines.delay(DETECT_RETRY_DELAY_MS)
                    }
                }
            }
        }

        Logger.w(TAG, "⚠️ 局域网检测失败，已尝试${DETECT_MAX_ATTEMPTS}次")
        // The generic reason is only a guard. With at least one attempt, lastFailure is always set
        // when the loop finishes without returning.
        return@withContext lastFailure ?: EndpointResult.Failure("局域网检测失败")
    }

    /**
     * 执行单次检测：在 MulticastLock 下并行进行UDP广播和mDNS查询
     */
    internal suspend fun performDetection(
        context: Context,
        timeoutMs: Long
    ): EndpointResult {
        // The start time is taken before the lock and both queries, so the logged elapsed time
        // includes lock setup.
        val startTime = System.currentTimeMillis()

        Logger.i(TAG, "━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━")
        Logger.i(TAG, "🔍 [并行嗅探] 开始局域网检测（UDP + mDNS），目标: e-paper.local，超时: $timeoutMs")
        Logger.i(TAG, "━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━")

        // 初始化 MulticastLock，允许 UDP 组播
        return withMulticastLock(context) {
            // ========== 并行启动 UDP 和 mDNS 查询 ==========
            coroutineScope {
                // Both discoveries start at once on the IO dispatcher inside this coroutineScope,
                // so neither waits for the other.
                val udpDeferred = async(Dispatchers.IO) {
                    discoverViaUdpBroadcast(context, timeoutMs)
                }
                val mdnsDeferred = async(Dispatchers.IO) {
                    discoverViaSocketMdns(context, timeoutMs)
                }

                // 同时等待两个查询结果，优先返回最快的
                var udpCompleted = false
                var mdnsCompleted = false

                // This polling loop ends in one of two ways: by returning the first usable result,
                // or once both deferreds have completed with nothing usable.
                while (!udpCompleted || !mdnsCompleted) {
                    when {
                        // Only one branch runs per pass. If both finish in the same 50 ms tick,
                        // UDP is checked first and wins when it has an IP; mDNS is then looked at
                        // on the next pass.
                        udpDeferred.isCompleted && !udpCompleted -> {
                            udpCompleted = true
                            // getCompleted rethrows if the child failed or was cancelled, for
                            // example by its withTimeout. runCatching maps that to null, which
                            // counts as no device.
                            val udpResult = runCatching { udpDeferred.getCompleted() }.getOrNull()

                            // A returned object with an empty ip is treated the same as no answer.
                            if (udpResult != null && udpResult.ip.isNotEmpty()) {
                                val elapsed = System.currentTimeMillis() - startTime
                                Logger.i(TAG, "━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━")
                                Logger.i(TAG, "🎯 [并行成功] UDP先返回! 耗时: ${elapsed}ms")
                                // coroutineScope returns only after all its children finish. This
                                // result is therefore delivered once the other query has also
                                // ended or timed out.
                                return@coroutineScope processUdpResult(udpResult)
                            }
                        }

                        // mDNS yields the IP as a string. Null or empty means nothing was
                        // resolved.
                        mdnsDeferred.isCompleted && !mdnsCompleted -> {
                            mdnsCompleted = true
                            val mdnsResult = runCatching { mdnsDeferred.getCompleted() }.getOrNull()

                            if (mdnsResult != null && mdnsResult.isNotEmpty()) {
                                val elapsed = System.currentTimeMillis() - startTime
                                Logger.i(TAG, "━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━")
                                Logger.i(TAG, "🎯 [并行成功] mDNS先返回! 耗时: ${elapsed}ms")
                                return@coroutineScope processMdnsResult(mdnsResult)
                            }
                        }
                    }

                    // 避免 CPU 空转
                    if (!udpCompleted || !mdnsCompleted) {
                        // Sleeps between polls so the loop checks about every 50 ms instead of
                        // spinning. The sleep is skipped once both are done, so the loop exits
                        // without a final wait.
                        delay(50)
                    }
                }

                // UDP和mDNS都失败或未获取到设备
                Logger.w(TAG, "⏸️ [级别3] UDP和mDNS都未返回设备")
                // Reached only when both deferreds completed without a usable value. This becomes
                // the attempt's Failure in detect.
                EndpointResult.Failure("UDP广播和mDNS查询都失败")
            }
        }
    }

    /**
     * 处理UDP查询结果
     */
    internal suspend fun processUdpResult(udpResult: UdpDeviceInfo): EndpointResult {
        // Only ip decides the result. id, staMac, deviceType and version are only logged.
        val ip = udpResult.ip
        Logger.i(TAG, "📡 [UDP结果处理] 发现XTELINK设备:")
        Logger.i(TAG, ip)
        Logger.i(TAG, udpResult.id)
        Logger.i(TAG, udpResult.staMac)
        Logger.i(TAG, udpResult.deviceType)
        Logger.i(TAG, udpResult.version)
        Logger.i(TAG, ip)
        return EndpointResult.Success(baseUrl = "http://$ip/", resolvedIp = ip)
    }

    /**
     * 处理mDNS查询结果
     */
    internal suspend fun processMdnsResult(resolvedIp: String): EndpointResult {
        Logger.i(TAG, "")
        Logger.i(TAG, resolvedIp)
        Logger.i(TAG, "   ├─ 域名: e-paper.local")
        Logger.i(TAG, "   └─ Base URL: http://e-paper.local")
        Logger.i(TAG, "✅ [mDNS结果处理] 切换到LAN模式（域名方式: http://e-paper.local）")
        // The base URL uses the .local host name, not the address, and has no trailing slash.
        // resolvedIp still reports the address that mDNS returned.
        return EndpointResult.Success(baseUrl = "http://e-paper.local", resolvedIp = resolvedIp)
    }

    /**
     * NsdManager mDNS搜索，尝试多种服务类型
     */
    private suspend fun discoverViaNsd(
        context: Context,
        timeoutMs: Long
    ): String? {
        val nsdManager = context.getSystemService(Context.NSD_SERVICE) as? NsdManager
            ?: return null

        Logger.d(TAG, "🛰️ 使用NSD_SERVICE发现局域网服务（多类型）")

        return withTimeout(timeoutMs) {
            discoverViaNsd(nsdManager)
        }
    }

    /**
     * 手写UDP mDNS查询e-paper.local
     */
    private suspend fun discoverViaRawMdns(
        context: Context,
        timeoutMs: Long
    ): String? {
        Logger.d(TAG, "📡 进入手写UDP mDNS查询 e-paper.local")
        return withTimeout(timeoutMs) {
            com.calnolia.xtplushpaper.network.discoverViaRawMdns(context)
        }
    }

    /**
     * UDP广播查询设备信息
     */
    internal suspend fun discoverViaUdpBroadcast(
        context: Context,
        timeoutMs: Long
    ): UdpDeviceInfo? {
        Logger.d(TAG, "$timeoutMs")
        // The listening loop itself runs for timeoutMs and then returns what it found; the outer limit
        // leaves it time to return, or it would always be cancelled first and report nothing.
        return withTimeout(timeoutMs + 1000) {
            // Calls the single-argument discoverViaUdpBroadcast, not this overload. Either a null
            // from it or a timeout here ends up as no device in performDetection.
            discoverViaUdpBroadcast(timeoutMs)
        }
    }

    /**
     * Socket级别mDNS查询，直接通过UDP socket查询e-paper.local
     */
    internal suspend fun discoverViaSocketMdns(
        context: Context,
        timeoutMs: Long
    ): String? {
        Logger.d(TAG, "")
        // The fully qualified name calls the package-level function instead of recursing into this
        // member. The same timeoutMs bounds both the inner query and this wrapper.
        return withTimeout(timeoutMs) {
            com.calnolia.xtplushpaper.network.discoverViaSocketMdns(context, timeoutMs)
        }
    }

    /**
     * 使用JmDNS库发现局域网服务
     */
    private suspend fun discoverViaJmDns(
        context: Context,
        timeoutMs: Long
    ): String? {
        Logger.d(TAG, "🧩 进入JmDNS发现流程 e-paper.local")
        return withTimeout(timeoutMs) {
            discoverViaJmDns(context)
        }
    }

    /**
     * DNS 已禁用，直接返回 null
     */
    private suspend fun resolveViaDns(timeoutMs: Long): String? {
        Logger.w(TAG, "resolveViaDns 已禁用，直接返回null，timeout=$timeoutMs")
        return null
    }

    private suspend fun <T> withMulticastLock(
        context: Context,
        block: suspend () -> T
    ): T {
        // WifiManager is looked up through the application context. If it or the lock cannot be
        // obtained, block runs without a lock.
        val wifiManager = context.applicationContext.getSystemService(Context.WIFI_SERVICE) as? WifiManager
        val lock = wifiManager?.createMulticastLock("LanReachability-mDNS")
        if (lock == null) {
            Logger.w(TAG, "⚠️ 无法获取WifiManager.MulticastLock，直接执行block")
            // Android filters incoming Wi-Fi multicast unless a MulticastLock is held, so this
            // path may receive fewer mDNS replies.
            return block()
        }

        // With reference counting, each acquire must be matched by exactly one release. The
        // acquired flag below pairs them.
        lock.setReferenceCounted(true)
        // Set only after acquire succeeds, so the finally block never releases a lock this call
        // did not take.
        var acquired = false
        // Acquire failures are logged and block runs anyway. One example is a SecurityException
        // when the multicast-state permission is missing.
        try {
            lock.acquire()
            acquired = true
            Logger.d(TAG, "📶 MulticastLock已获取，开始允许UDP组播")
        } catch (e: SecurityException) {
            Logger.w(TAG, "${e.message}")
        } catch (e: Exception) {
            Logger.w(TAG, "${e.message}")
        }

        try {
            return block()
        } finally {
            // Release errors are caught and logged, so they cannot replace block's result or its
            // exception.
            runCatching {
                if (acquired && lock.isHeld) {
                    lock.release()
                    Logger.d(TAG, "")
                }
            }.onFailure {
                Logger.w(TAG, "${it.message}")
            }
        }
    }

    internal fun sendMdnsQuery(context: Context, host: String): String? {
        // The host is lowercased, and a dot is appended only for encoding. parseMdnsResponse
        // compares answer names with this dot-less form, since readName joins labels without a
        // trailing dot.
        val normalizedHost = host.trimEnd(*charArrayOf()).lowercase(Locale.getDefault())
        val query = buildMdnsQuery("$normalizedHost.")
        val recvBuf = ByteArray(1024)
        // The socket is created unbound so reuseAddress can be set before bind. Port 0 lets the
        // system pick a free local port, which then receives the replies.
        DatagramSocket(null).use { socket ->
            socket.reuseAddress = true
            socket.bind(InetSocketAddress(0))
            // The per-receive timeout equals the 3 s overall window, so the first timeout ends the
            // method with null instead of waiting again.
            socket.soTimeout = 3000  // 设置超时，避免 receive() 永久阻塞

            Logger.d(TAG, "🌍 UDP socket已建立，端口=${socket.localPort}${socket.soTimeout}")
            val address = InetAddress.getByName(MDNS_ADDRESS)
            val outPacket = DatagramPacket(query, query.size, address, MDNS_PORT)
            socket.send(outPacket)
            Logger.d(TAG, normalizedHost)

            val startTime = System.currentTimeMillis()  // 总超时 3 秒
            // Each non-matching response loops back to receive again. Only a matching A record, a
            // timeout or a socket error leaves early.
            while (System.currentTimeMillis() - startTime < 3000L) {
                val inPacket = DatagramPacket(recvBuf, recvBuf.size)
                val result = runCatching { socket.receive(inPacket) }

                // Any receive failure ends the query with null. A timeout is logged as a warning;
                // other errors are logged with their stack trace.
                result.exceptionOrNull()?.let { e ->
                    when (e) {
                        is SocketTimeoutException -> {
                            Logger.w(TAG, "")
                            return null
                        }
                        else -> {
                            Logger.e(TAG, "", e)
                            return null
                        }
                    }
                }

                Logger.d(TAG, "${inPacket.length} from ${inPacket.address?.hostAddress}")
                // Parsing is bounded by inPacket.length, not by the buffer size. recvBuf is reused
                // and may still hold bytes from an earlier, longer packet.
                val resolved = parseMdnsResponse(inPacket.data, inPacket.length, normalizedHost)
                if (!resolved.isNullOrEmpty()) {
                    Logger.i(TAG, "$normalizedHost -> $resolved")
                    return resolved
                } else {
                    Logger.d(TAG, "🔁 mDNS响应不匹配目标($normalizedHost")
                }
            }
        }

        Logger.w(TAG, "mDNS查询超时，未匹配到 $normalizedHost")
        return null
    }

    /**
     * ESP32专用mDNS查询
     * 同时发送A记录查询和PTR记录查询，定期重发查询，处理多个响应
     */
    internal fun queryEsp32DeviceViaSocket(context: Context, timeoutMs: Long): String? {
        // This 2048-byte buffer is shared by every receive. DatagramSocket truncates longer
        // packets, and those are parsed only as far as they go.
        val buf = ByteArray(2048)
        DatagramSocket(null).use { socket ->
            socket.reuseAddress = true
            socket.bind(InetSocketAddress(0))
            socket.soTimeout = timeoutMs.toInt()

            Logger.d(TAG, "🔌 [mDNS查询] Socket已建立，端口=${socket.localPort}$timeoutMs")
            val address = InetAddress.getByName(MDNS_ADDRESS)

            // 发送A记录查询（查询e-paper.local主机）
            val aQueryPacket = buildMdnsQuery("e-paper.local.")
            val aPacket = DatagramPacket(aQueryPacket, aQueryPacket.size, address, MDNS_PORT)
            socket.send(aPacket)
            Logger.d(TAG, "📨 已发送A记录查询: e-paper.local")

            // 同时发送PTR记录查询（查询_http._tcp.local服务实例）
            val ptrQueryPacket = buildMdnsPtrQuery("_http._tcp.local")
            val ptrPacket = DatagramPacket(ptrQueryPacket, ptrQueryPacket.size, address, MDNS_PORT)
            socket.send(ptrPacket)
            Logger.d(TAG, "📨 已发送PTR记录查询: _http._tcp.local")

            // Timing starts after the first A and PTR sends, so the window excludes socket setup.
            val startTime = System.currentTimeMillis()
            var responseCount = 0  // 记录收到的响应总数（包括重复）
            var sendCount = 1  // 已发送的查询次数（初始为1）
            var lastSendTime = System.currentTimeMillis()  // 上次发送时间，用于控制重发频率
            
            // 存储已处理的响应，避免重复处理
            val processedResponses = mutableSetOf<String>()  // 存储"IP:长度"作为唯一标识
            
            // 使用较短的单次接收超时，但持续接收直到总超时
            val singleReceiveTimeout = 2000L  // 单次接收超时2秒
            // Example with timeoutMs 10000: queries go out at about 0 s, then on the first loop
            // pass after 3 s and after 6 s, and never a fourth time. Each receive waits at most 2
            // s.
            val queryInterval = 3000L  // 每3秒重新发送一次查询
            val maxQueryCount = 3  // 最多发送3次查询
            
            // Replaces the socket timeout set at bind time before the first receive. From here on
            // each receive is limited separately.
            socket.soTimeout = singleReceiveTimeout.toInt()
            
            Logger.d(TAG, "⏳ 开始等待mDNS响应（总超时=$timeoutMs$singleReceiveTimeout")

            // 持续接收响应，直到总超时或找到目标设备
            while (System.currentTimeMillis() - startTime < timeoutMs) {
                val elapsed = System.currentTimeMillis() - startTime
                val remaining = timeoutMs - elapsed
                
                // Covers the case where the clock passes the limit between the loop test and this
                // point.
                if (remaining <= 0) {
                    Logger.w(TAG, "⏱️ Socket mDNS总超时（已等待$elapsed${responseCount}个响应，发送$sendCount")
                    break
                }
                
                // 检查是否需要重新发送查询（每3秒重发一次，最多发送maxQueryCount次）
                val timeSinceLastSend = System.currentTimeMillis() - lastSendTime
                // The resend check runs only between receives, so a resend can lag up to one
                // receive timeout behind the 3 s mark.
                if (timeSinceLastSend >= queryInterval && sendCount < maxQueryCount) {
                    sendCount++
                    Logger.d(TAG, "🔄 重新发送mDNS查询（第${sendCount}次，距离上次$timeSinceLastSend")
                    // sendCount has already gone up even if these sends fail. lastSendTime moves
                    // only on success, so a failed resend is tried again on the next pass while
                    // sends remain.
                    runCatching {
                        socket.send(aPacket)
                        socket.send(ptrPacket)
                        lastSendTime = System.currentTimeMillis()
                    }.onFailure { e ->
                        Logger.w(TAG, "重发查询失败: ${e.message}")
                    }
                }
                
                // 动态调整单次接收超时，不超过剩余时间
                val adjustedTimeout = if (remaining < singleReceiveTimeout) {
                    remaining.toInt()
                } else {
                    singleReceiveTimeout.toInt()
                }
                // Example: 800 ms remaining gives an 800 ms receive timeout. 40 ms remaining is
                // raised to 100 ms, so the last receive can overrun the total by up to that
                // amount.
                socket.soTimeout = adjustedTimeout.coerceAtLeast(100)  // 至少100ms
                
                val inPacket = DatagramPacket(buf, buf.size)
                val result = runCatching { socket.receive(inPacket) }

                // 如果接收失败
                val e = result.exceptionOrNull()
                // A receive timeout before the total limit just goes round again. Past the limit,
                // or on any other socket error, the method returns null.
                if (e != null) {
                    if (e is SocketTimeoutException) {
                        // 单次接收超时，未到总超时则继续等待
                        val elapsedTime = System.currentTimeMillis() - startTime
                        if (elapsedTime < timeoutMs) {
                            // Logs only when elapsed falls in the first 2 s of each 5 s span,
                            // which thins out repeated timeout messages.
                            if (elapsedTime % 5000 < 2000) {
                                // 每5秒输出一次日志，避免日志过多
                                Logger.d(TAG, "⏳ 单次接收超时，继续等待（已等待$elapsedTime${timeoutMs - elapsedTime}${processedResponses.size}个不同响应）...")
                            }
                            continue
                        }
                        Logger.w(TAG, "⏱️ Socket mDNS总超时（已等待$elapsedTime${responseCount}个响应，发送$sendCount")
                        return null
                    }
                    Logger.e(TAG, "", e)
                    return null
                }

                responseCount++
                val receivedData = inPacket.data
                val receivedLength = inPacket.length
                val sourceAddress = inPacket.address?.hostAddress ?: "unknown"
                val elapsedTime = System.currentTimeMillis() - startTime
                
                // 检查是否已经处理过这个响应（基于IP和长度）
                val responseKey = "$sourceAddress:$receivedLength"
                // Responses are deduplicated by source address and length, so a repeat answer to a
                // resent query is skipped. A different response of the same length from the same
                // host is skipped as well.
                if (processedResponses.contains(responseKey)) {
                    Logger.d(TAG, "🔄 跳过重复响应 #${responseCount}: len=${receivedLength} from ${sourceAddress}")
                    continue  // 跳过已处理的响应
                }
                processedResponses.add(responseKey)
                
                Logger.d(TAG, "${responseCount}: len=${receivedLength} from $sourceAddress$elapsedTime${processedResponses.size}")

                // 尝试解析ESP32响应
                val resolved = parseEsp32MdnsResponse(receivedData, receivedLength, "e-paper.local", "_http._tcp.local")
                if (!resolved.isNullOrEmpty()) {
                    val totalElapsed = System.currentTimeMillis() - startTime
                    Logger.i(TAG, "━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━")
                    Logger.i(TAG, "🎯 [mDNS查询] 发现设备！耗时: $totalElapsed")
                    Logger.i(TAG, "e-paper.local")
                    Logger.i(TAG, resolved)
                    Logger.i(TAG, "   ├─ 收到响应数: $responseCount")
                    Logger.i(TAG, "   └─ 发送查询数: $sendCount")
                    Logger.i(TAG, "━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━")
                    return resolved
                } else {
                    Logger.d(TAG, "${timeoutMs - elapsedTime}${processedResponses.size}个不同设备的响应）...")
                }
            }

            Logger.w(TAG, "⏱️ Socket mDNS查询超时，未找到ESP32设备（已等待${System.currentTimeMillis() - startTime}${responseCount}个响应，已处理${processedResponses.size}个不同响应，发送$sendCount")
            return null
        }
    }

    /**
     * 构建A记录mDNS查询包（用于查询主机名）
     */
    private fun buildMdnsQuery(hostWithDot: String): ByteArray {
        // Packet layout: a 12-byte header, then one question made of the encoded name, a 2-byte
        // type and a 2-byte class, all big-endian.
        val output = ByteArrayOutputStream()
        val header = ByteBuffer.allocate(12).order(ByteOrder.BIG_ENDIAN)
        // ID and flags stay zero, as in an mDNS query. Only QDCOUNT is 1, because the packet holds
        // a single question.
        header.putShort(0)                     // Transaction ID
        header.putShort(0)                     // Flags (standard query)
        header.putShort(1)                     // QDCOUNT
        header.putShort(0)                     // ANCOUNT
        header.putShort(0)                     // NSCOUNT
        header.putShort(0)                     // ARCOUNT
        output.write(header.array())

        output.write(encodeHostname(hostWithDot))
        output.write(shortToBytes(MDNS_TYPE_A))
        // The unicast-response bit lets the responder answer straight to this socket's port.
        output.write(shortToBytes(MDNS_CLASS_IN_QU))

        return output.toByteArray()
    }

    /**
     * 构建PTR记录mDNS查询包（用于查询_http._tcp.local服务）
     */
    private fun buildMdnsPtrQuery(serviceTypeWithDot: String): ByteArray {
        val output = ByteArrayOutputStream()
        val header = ByteBuffer.allocate(12).order(ByteOrder.BIG_ENDIAN)
        header.putShort(0)                     // Transaction ID
        header.putShort(0)                     // Flags (standard query)
        header.putShort(1)                     // QDCOUNT
        header.putShort(0)                     // ANCOUNT
        header.putShort(0)                     // NSCOUNT
        header.putShort(0)                     // ARCOUNT
        output.write(header.array())

        output.write(encodeHostname(serviceTypeWithDot))
        // Identical to buildMdnsQuery except for the PTR type. encodeHostname accepts the name
        // with or without a trailing dot.
        output.write(shortToBytes(MDNS_TYPE_PTR))
        output.write(shortToBytes(MDNS_CLASS_IN_QU))

        return output.toByteArray()
    }

    private fun encodeHostname(hostWithDot: String): ByteArray {
        val buffer = ByteArrayOutputStream()
        // Example: e-paper.local. becomes 07 e-paper 05 local 00. Blank labels from a trailing or
        // doubled dot are dropped, so the output is the same without the final dot.
        hostWithDot.split('.').filter { it.isNotBlank() }.forEach { label ->
            val bytes = label.toByteArray(Charsets.US_ASCII)
            buffer.write(bytes.size)
            buffer.write(bytes)
        }
        // Zero-length label that ends the name.
        buffer.write(0)
        return buffer.toByteArray()
    }

    private fun parseMdnsResponse(data: ByteArray, length: Int, targetHost: String): String? {
        // A packet no longer than the 12-byte header carries no records.
        if (length <= 12) return null
        var offset = 12
        // Counts are read big-endian from header offsets 4 and 6. The authority and additional
        // sections are not examined.
        val qdCount = readUnsignedShort(data, 4)
        val anCount = readUnsignedShort(data, 6)

        repeat(qdCount) {
            val (_, nextOffset) = readName(data, length, offset)
            // Skips each question: its name, then 4 bytes of type and class.
            offset = nextOffset + 4
        }

        repeat(anCount) {
            val (name, nameEnd) = readName(data, length, offset)
            // Each answer needs 10 bytes after its name: type, class, a 4-byte TTL and rdLength. A
            // short record ends parsing with null.
            if (nameEnd + 10 > length) return null
            val rrType = readUnsignedShort(data, nameEnd)
            val rrClass = readUnsignedShort(data, nameEnd + 2)
            val rdLength = readUnsignedShort(data, nameEnd + 8)
            offset = nameEnd + 10 + rdLength
            if (offset > length) return null

            // The class is masked with 0x7FFF to drop the mDNS cache-flush bit, so 0x8001 also
            // counts as IN.
            if (rrType == MDNS_TYPE_A && (rrClass and 0x7FFF) == MDNS_CLASS_IN) {
                val address = InetAddress.getByAddress(data.copyOfRange(nameEnd + 10, nameEnd + 10 + rdLength))
                // Only the first A record whose name equals the target returns. A records for
                // other names are passed over.
                if (name.trimEnd(*charArrayOf()).lowercase(Locale.getDefault()) == targetHost) {
                    return address.hostAddress
                }
            }
        }
        return null
    }

    /**
     * ESP32专用mDNS响应解析
     * 解析Answer部分的A、PTR、SRV、TXT记录以及Additional部分的A记录
     */
    private fun parseEsp32MdnsResponse(data: ByteArray, length: Int, targetHost: String, serviceType: String): String? {
        // Returns as soon as an A record in the answers or additional records names the target or
        // any e-paper host. Otherwise it collects host-to-address mappings and decides at the end.
        if (length <= 12) {
            Logger.w(TAG, "$length")
            return null
        }

        // 解析DNS头部
        val qdCount = readUnsignedShort(data, 4)    // 查询数量
        // NSCOUNT at offset 8 is not read. Parsing goes straight from the answers to the records
        // counted by ARCOUNT.
        val anCount = readUnsignedShort(data, 6)    // 回答数量
        val arCount = readUnsignedShort(data, 10)   // 附加记录数量
        
        Logger.d(TAG, "$qdCount, Answers=$anCount, Additional=$arCount")
        
        // 收集查询的问题部分（用于调试）
        val questions = mutableListOf<String>()
        // Questions are skipped only to move the offset past them; their names are kept just for
        // the log.
        var offset = 12  // Start of question section
        if (qdCount > 0) {
            repeat(qdCount) {
                val (questionName, nextOffset) = readName(data, length, offset)
                offset = nextOffset + 4     // Question section: NAME + TYPE + CLASS
                questions.add(questionName)
            }
            if (questions.isNotEmpty()) {
                Logger.d(TAG, "❓ 查询的问题: ${questions.joinToString(", ")}")
            }
        }
        val targetHostNormalized = targetHost.trimEnd(*charArrayOf()).lowercase(Locale.getDefault())
        val serviceTypeNormalized = serviceType.trimEnd(*charArrayOf()).lowercase(Locale.getDefault())

        // 存储解析结果
        val hostToIp = mutableMapOf<String, String>()
        val foundServices = mutableListOf<String>()
        var foundTargetHost: String? = null
        var foundTargetService: String? = null
        
        Logger.d(TAG, "$targetHostNormalized', service='$serviceTypeNormalized'")

        // 解析Answer部分（offset已经在问题部分解析后更新）
        Logger.d(TAG, "📦 开始解析 Answer 部分（$anCount")
        // offset now points past the questions, and each answer moves it past its RDATA, so
        // records must be walked strictly in order.
        repeat(anCount) {
            val (recordName, startOffset) = readName(data, length, offset)
            if (startOffset + 10 > length) {
                Logger.w(TAG, "")
                return null
            }

            val rrType = readUnsignedShort(data, startOffset)
            val rrClass = readUnsignedShort(data, startOffset + 2)
            val ttl = readUnsignedInt(data, startOffset + 4)  // TTL是4字节
            val rdLength = readUnsignedShort(data, startOffset + 8)
            val dataStart = startOffset + 10
            offset = dataStart + rdLength
            // If RDATA runs past the packet, parsing of this response ends with null, even when no
            // earlier record had matched yet.
            if (offset > length) {
                Logger.w(TAG, "")
                return null
            }

            val recordNameNormalized = recordName.trimEnd(*charArrayOf()).lowercase(Locale.getDefault())
            val recordTypeName = when (rrType) {
                MDNS_TYPE_A -> ""
                MDNS_TYPE_PTR -> "PTR"
                MDNS_TYPE_SRV -> ""
                MDNS_TYPE_TXT -> "TXT"
                else -> "TYPE_$rrType"
            }
            
            // Only A records can end the search here. PTR and SRV records only set
            // foundTargetService or foundTargetHost, and TXT and other types are merely logged.
            when (rrType) {
                // An A record counts only with a 4-byte address. A name equal to the target or
                // containing e-paper returns its IP at once; other names are kept in hostToIp.
                MDNS_TYPE_A -> {
                    // A记录: 主机名 -> IP地址
                    if (rdLength == 4) {
                        val address = InetAddress.getByAddress(data.copyOfRange(dataStart, dataStart + rdLength))
                        val ip = address.hostAddress
                        if (ip != null) {
                            hostToIp[recordNameNormalized] = ip
                            foundServices.add("$recordNameNormalized -> $ip (TTL=$ttl)")
                            Logger.d(TAG, "$recordNameNormalized -> $ip")
                            
                            // 检查是否是目标主机（精确匹配或包含e-paper）
                            val isExactMatch = recordNameNormalized == targetHostNormalized
                            val containsEpaper = containsDeviceHost(recordNameNormalized)
                            if (isExactMatch || containsEpaper) {
                                Logger.i(TAG, "✅ 匹配成功！主机名='$recordNameNormalized$isExactMatch, 包含e-paper=$containsEpaper$ip")
                                return ip
                            } else {
                                Logger.d(TAG, "$recordNameNormalized$targetHostNormalized')")
                            }
                        }
                    } else {
                        Logger.w(TAG, "  ⚠️ A记录长度异常: $rdLength")
                    }
                }
                MDNS_TYPE_PTR -> {
                    // PTR记录: 服务类型 -> 服务实例名
                    val (serviceInstance, _) = readName(data, length, dataStart)
                    val serviceInstanceNormalized = serviceInstance.trimEnd(*charArrayOf()).lowercase(Locale.getDefault())
                    foundServices.add("PTR: $recordNameNormalized -> $serviceInstanceNormalized")
                    Logger.d(TAG, "$recordNameNormalized -> $serviceInstanceNormalized")
                    
                    // 对于设备查询，PTR记录可能不是必需的，主要通过A和SRV记录匹配
                    // 只有在明确是设备服务且包含e-paper时才记录
                    val isTargetService = (recordNameNormalized == serviceTypeNormalized) && 
                                         containsDeviceHost(serviceInstanceNormalized)
                    // foundTargetService appears only in the final log and never changes the
                    // result.
                    if (isTargetService) {
                        foundTargetService = serviceInstanceNormalized
                        Logger.i(TAG, "  🎯 找到匹配的PTR记录: $recordNameNormalized -> $serviceInstanceNormalized")
                    }
                }
                // SRV RDATA holds priority, weight and port (2 bytes each), followed by the target
                // host name.
                MDNS_TYPE_SRV -> {
                    // SRV记录: 服务实例名 -> 主机名 + 端口
                    if (rdLength >= 6) {
                        val priority = readUnsignedShort(data, dataStart)
                        val weight = readUnsignedShort(data, dataStart + 2)
                        val port = readUnsignedShort(data, dataStart + 4)
                        val (hostName, _) = readName(data, length, dataStart + 6)
                        val hostNameNormalized = hostName.trimEnd(*charArrayOf()).lowercase(Locale.getDefault())
                        foundServices.add("$recordNameNormalized -> $hostNameNormalized:$port (priority=$priority, weight=$weight)")
                        Logger.d(TAG, "$recordNameNormalized -> $hostNameNormalized:$port")
                        
                        // 检查是否是目标服务（注意：SRV记录的名称可能是设备名称，而不是服务类型）
                        val isHttpPort = (port == 80)
                        // Example: instance e-paper._http._tcp.local on port 80, pointing at host
                        // device-1.local, sets foundTargetHost to device-1.local. A later A record
                        // for that host then matches even though it lacks the keyword.
                        val hasTargetHost = containsDeviceHost(recordNameNormalized) || 
                                          containsDeviceHost(hostNameNormalized)
                        if (isHttpPort && hasTargetHost) {
                            foundTargetHost = hostNameNormalized
                            Logger.i(TAG, "  🎯 找到匹配的SRV记录: $recordNameNormalized -> $hostNameNormalized:$port$isHttpPort$hasTargetHost)")
                        } else {
                            Logger.d(TAG, "  ⏭️  跳过SRV: 端口匹配=$isHttpPort$hasTargetHost")
                        }
                    }
                }
                MDNS_TYPE_TXT -> {
                    // TXT记录: 服务信息
                    foundServices.add("TXT: $recordNameNormalized (len=$rdLength)")
                    Logger.d(TAG, "$recordNameNormalized$rdLength)")
                }
                else -> {
                    foundServices.add("$recordTypeName: $recordNameNormalized (len=$rdLength)")
                    Logger.d(TAG, "$recordTypeName (${recordNameNormalized})")
                }
            }
        }
        
        // 解析Additional Records部分
        Logger.d(TAG, "📦 开始解析 Additional 部分（$arCount")
        // Additional records are parsed like answers, but only A records are used. They can also
        // match the host named by an earlier SRV record.
        repeat(arCount) {
            // Checked before readName, so that at least a minimal record header could fit.
            if (offset + 10 > length) {
                Logger.w(TAG, "")
                return null
            }

            val (recordName, startOffset) = readName(data, length, offset)
            if (startOffset + 10 > length) {
                Logger.w(TAG, "⚠️ Additional记录头部越界")
                return null
            }

            val rrType = readUnsignedShort(data, startOffset)
            val rrClass = readUnsignedShort(data, startOffset + 2)
            val ttl = readUnsignedInt(data, startOffset + 4)  // TTL是4字节
            val rdLength = readUnsignedShort(data, startOffset + 8)
            val dataStart = startOffset + 10
            offset = dataStart + rdLength
            if (offset > length) {
                Logger.w(TAG, "")
                return null
            }

            val recordNameNormalized = recordName.trimEnd(*charArrayOf()).lowercase(Locale.getDefault())
            
            if (rrType == MDNS_TYPE_A && rdLength == 4) {
                val address = InetAddress.getByAddress(data.copyOfRange(dataStart, dataStart + rdLength))
                val ip = address.hostAddress
                if (ip != null) {
                    hostToIp[recordNameNormalized] = ip
                    foundServices.add("Additional A: $recordNameNormalized -> $ip (TTL=$ttl)")
                    Logger.d(TAG, "  ✓ Additional A记录: $recordNameNormalized -> $ip")
                    
                    // 检查是否是目标主机
                    val isExactMatch = recordNameNormalized == targetHostNormalized
                    val containsEpaper = containsDeviceHost(recordNameNormalized)
                    // An SRV target helps only if its SRV record came earlier in this same
                    // response.
                    val isSrvTarget = foundTargetHost != null && recordNameNormalized == foundTargetHost
                    if (isExactMatch || containsEpaper || isSrvTarget) {
                        val matchReason = when {
                            isExactMatch -> "精确匹配目标主机"
                            containsEpaper -> ""
                            isSrvTarget -> "匹配SRV记录中的主机名"
                            else -> ""
                        }
                        Logger.i(TAG, "✅ Additional部分匹配成功！主机名='$recordNameNormalized' ($matchReason$ip")
                        return ip
                    } else {
                        // 对于其他Additional A记录，记录一下但不返回（继续找匹配的）
                        Logger.d(TAG, recordNameNormalized)
                    }
                }
            } else {
                val recordTypeName = when (rrType) {
                    MDNS_TYPE_PTR -> "PTR"
                    MDNS_TYPE_SRV -> ""
                    MDNS_TYPE_TXT -> "TXT"
                    else -> "TYPE_$rrType"
                }
                Logger.d(TAG, "$recordTypeName ($recordNameNormalized)")
            }
        }
        
        // 输出调试信息
        Logger.d(TAG, "")
        Logger.d(TAG, "  - 主机名到IP映射: ${hostToIp.entries.joinToString(", ") { "${it.key}->${it.value}" }}")
        Logger.d(TAG, "  - 找到的服务主机名: ${foundTargetHost ?: ""}")
        Logger.d(TAG, "  - 找到的服务名: ${foundTargetService ?: ""}")
        Logger.d(TAG, "${foundServices.size}")
        
        // 如果找到了目标设备的主机名和IP，返回IP
        val targetHostForLookup = foundTargetHost ?: targetHostNormalized
        val resolvedIp = hostToIp[targetHostForLookup]
        if (resolvedIp != null) {
            val matchReason = when {
                foundTargetHost != null && hostToIp.containsKey(foundTargetHost) -> "通过SRV记录匹配"
                hostToIp.containsKey(targetHostNormalized) -> "精确匹配目标主机"
                else -> ""
            }
            Logger.i(TAG, "✅ 找到匹配的e-paper设备！IP=$resolvedIp ($matchReason$targetHostForLookup')")
            return resolvedIp
        }
        
        Logger.d(TAG, "⏳ 当前响应不包含e-paper设备（搜索主机='$targetHostForLookup")
        Logger.d(TAG, "  - 已收到的主机: ${hostToIp.keys.joinToString(", ")}")
        return null
    }
    
    /**
     * 读取32位无符号整数（网络字节序）
     */
    private fun readUnsignedInt(data: ByteArray, offset: Int): Long {
        // Returns 0 instead of throwing when fewer than 4 bytes remain. The check uses the array
        // size, not the packet length.
        if (offset + 3 >= data.size) return 0L
        return ((data[offset].toLong() and 0xFF) shl 24) or
               ((data[offset + 1].toLong() and 0xFF) shl 16) or
               ((data[offset + 2].toLong() and 0xFF) shl 8) or
               ((data[offset + 3].toLong() and 0xFF))
    }

    /**
     * Decodes a possibly compressed DNS name starting at start. It returns the dot-joined labels
     * and the offset just past the name where it sits in the record, not where a pointer led.
     */
    private fun readName(data: ByteArray, length: Int, start: Int): Pair<String, Int> {
        val labels = mutableListOf<String>()
        var offset = start
        var jumped = false
        var returnOffset = -1
        val visitedPointers = mutableSetOf<Int>()

        while (offset < length) {
            val len = data[offset].toInt() and 0xFF
            if (len == 0) {
                offset++
                break
            }
            // Top two bits 11 mark a 2-byte pointer whose low 14 bits are an offset from the
            // packet start. For example, the bytes C0 0C point to offset 12.
            if ((len and 0xC0) == 0xC0) {
                if (offset + 1 >= length) break
                val pointer = ((len and 0x3F) shl 8) or (data[offset + 1].toInt() and 0xFF)
                // Keyed by each pointer's own location. Reaching the same pointer twice means a
                // loop, so decoding stops with the labels read so far.
                if (!visitedPointers.add(offset)) {
                    if (!jumped) {
                        returnOffset = offset + 2
                        jumped = true
                    }
                    break
                }
                // Only the first pointer fixes the return offset, because the name ends 2 bytes
                // after it in the record however many jumps follow. For example, a pointer at 40
                // gives 42.
                if (!jumped) {
                    returnOffset = offset + 2
                    jumped = true
                }
                offset = pointer
                continue
            }
            val labelStart = offset + 1
            val labelEnd = labelStart + len
            // A label running past the packet ends decoding with the labels read so far.
            if (labelEnd > length) break
            labels.add(String(data, labelStart, len, Charsets.US_ASCII))
            offset = labelEnd
        }
        // Without any pointer, the offset is just past the zero terminator.
        val finalOffset = if (jumped && returnOffset != -1) returnOffset else offset
        return Pair(labels.joinToString("."), finalOffset)
    }

    private fun readUnsignedShort(data: ByteArray, index: Int): Int {
        // Out-of-range reads return 0, so a truncated header reads as zero counts and the loops
        // over them do nothing.
        if (index + 1 >= data.size) return 0
        // 使用无符号转换，避免负数
        val high = (data[index].toInt() and 0xFF) shl 8
        val low = data[index + 1].toInt() and 0xFF
        return high or low
    }

    /**
     * Case-insensitive substring test, so e-paper-2.local and my-e-paper both count. Null or blank
     * input never matches.
     */
    internal fun containsDeviceHost(value: String?): Boolean {
        if (value.isNullOrBlank()) return false
        val normalized = value.lowercase(Locale.getDefault())
        return normalized.contains(deviceHostKeyword) || normalized.contains(deviceLanHostKeyword)
    }

    /**
     * Exact, case-insensitive match against either keyword only, so e-paper-2.local does not
     * match.
     */
    internal fun equalsDeviceHost(value: String?): Boolean {
        if (value.isNullOrBlank()) return false
        val normalized = value.lowercase(Locale.getDefault())
        return normalized == deviceHostKeyword || normalized == deviceLanHostKeyword
    }

    internal fun getWifiInetAddress(context: Context): InetAddress? {
        val wifiManager = context.applicationContext.getSystemService(Context.WIFI_SERVICE) as? WifiManager ?: return null
        val connectionInfo = wifiManager.connectionInfo ?: return null
        // Example: ipAddress 0x1401A8C0 yields the bytes C0 A8 01 14, that is 192.168.1.20. A
        // value of 0 means no address, so null is returned.
        val ipInt = connectionInfo.ipAddress
        if (ipInt == 0) return null
        // ipAddress holds the first octet in its low byte.
        return InetAddress.getByAddress(byteArrayOf(ipInt.toByte(), (ipInt shr 8).toByte(), (ipInt shr 16).toByte(), (ipInt shr 24).toByte()))
    }

    private fun probeHttpReachability(ip: String): Boolean {
        val url = "http://$ip/status"
        val request = Request.Builder()
            .url(url)
            .get()
            .build()
        return try {
            probeClient.newCall(request).execute().use { response ->
                Logger.d(TAG, "${response.code} @ $ip")
                response.isSuccessful
            }
        } catch (e: Exception) {
            Logger.e(TAG, ip, e)
            false
        }
    }

    /**
     * Big-endian, high byte first: 0x000C becomes 00 0C. Bits above the low 16 are dropped.
     */
    private fun shortToBytes(value: Int): ByteArray {
        return ByteArray(2).apply {
            this[0] = ((value shr 8) and 0xFF).toByte()
            this[1] = (value and 0xFF).toByte()
        }
    }

}
