/*
 * Listens on UDP port 8888 for the whole timeout window, collecting JSON broadcasts from e-paper
 * devices and returning one of them. A non-blocking DatagramChannel is polled in a loop: an empty
 * poll sleeps 10 ms, and a packet is decoded as UTF-8 JSON, filtered on mark and mDnsName, and
 * stored in a map keyed by id or, failing that, staMac. A later packet with the same key
 * overwrites the earlier entry. After the deadline the first map value is returned; cancellation
 * is rethrown and any other error yields null.
 */
package com.calnolia.xtplushpaper.network

import com.calnolia.xtplushpaper.utils.Logger
import java.nio.ByteBuffer
import java.nio.channels.DatagramChannel
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import org.json.JSONObject

/**
 * UDP非阻塞广播监听 - 持续后台监听设备主动广播消息
 *
 * 实现逻辑：
 * 1. 创建 DatagramChannel 并绑定端口8888，配置为非阻塞模式
 * 2. 在后台以较高频率（10ms间隔）轮询接收所有数据包
 * 3. 持续监听直到超时，期间所有符合条件的设备都会被收集
 * 4. 超时后选取最先发现的设备返回
 *
 * 设计特点：
 * - 持续监听：整个超时期间都在监听，不是一次性接收
 * - 多设备支持：可同时发现多个设备（通过ID/MAC区分）
 * - 资源控制：超时后自动关闭channel释放资源
 *
 * @param timeoutMs 监听总超时时间（毫秒）
 * @return 发现的设备（取最先发现的）；未发现或出错返回null
 */
internal suspend fun CoroutineScope.discoverViaUdpBroadcast(timeoutMs: Long): LanReachabilityChecker.UdpDeviceInfo? {
    return try {
        // 按ID或MAC收集已发现的设备
        val discoveredDevices = mutableMapOf<String, LanReachabilityChecker.UdpDeviceInfo>()

        // 使用 DatagramChannel，结束时自动关闭
        DatagramChannel.open().use { channel ->
            channel.configureBlocking(false)  // 非阻塞模式
            // SO_REUSEADDR only takes effect if set before bind, so this line must stay ahead of
            // the bind call.
            channel.socket().reuseAddress = true
            channel.bind(java.net.InetSocketAddress(8888))
            Logger.d("LanReachabilityChecker", "📡 UDP非阻塞监听已建立，端口=8888（被动监听设备广播）")
            val startTime = System.currentTimeMillis()

            // 接收缓冲区
            val buffer = ByteBuffer.allocate(4096)

            // The deadline is checked only here, so a packet already being handled is finished
            // even past the limit; with timeoutMs of zero or less the body never runs and the
            // result is null.
            while (System.currentTimeMillis() - startTime < timeoutMs) {
                // 检查协程是否被取消
                ensureActive()

                // Resets position and limit so each receive writes from the start; a datagram
                // longer than 4096 bytes has its excess silently dropped by receive.
                buffer.clear()

                // 非阻塞接收：没有数据立即返回null
                val senderAddress = channel.receive(buffer)

                if (senderAddress != null) {
                    // 有数据包，立即处理
                    buffer.flip()
                    // After flip, remaining() equals the number of bytes actually received, so
                    // data holds exactly one datagram.
                    val data = ByteArray(buffer.remaining())
                    buffer.get(data)

                    val senderIp = (senderAddress as java.net.InetSocketAddress).address.hostAddress
                    // continue goes back to the loop head, so the deadline and cancellation checks
                    // still run for skipped packets.
                    if (senderIp == null) continue
                    val message = String(data, Charsets.UTF_8)

                    Logger.d("LanReachabilityChecker", "📥 收到UDP消息: 来自 $senderIp:${senderAddress.port}, 内容: $message")

                    // 尝试解析JSON，跳过无效消息
                    val json = try {
                        JSONObject(message)
                    } catch (e: Exception) {
                        Logger.d("LanReachabilityChecker", "⚠️ UDP消息JSON解析失败: $message, 错误: ${e.message}")
                        // continue inside the catch expression abandons this packet and starts the
                        // next loop iteration.
                        continue  // 跳过无效消息，继续接收下一条
                    }

                    // 检查是否是匹配的设备消息
                    val mark = json.optString("mark", "")
                    // Only mDnsName is lowercased, so "E-Paper" matches, while mark must equal
                    // "XTELINK" exactly.
                    val mDnsName = json.optString("mDnsName", "").lowercase(Locale.getDefault())

                    if (mark == "XTELINK" && mDnsName == "e-paper") {
                        val id = json.optString("id", "")
                        val staMac = json.optString("staMac", "")
                        // Example: id "" and staMac "AA:BB" give key "AA:BB"; a non-empty id
                        // always wins over the MAC.
                        val deviceKey = id.ifEmpty { staMac }  // 使用ID或MAC作为key

                        if (deviceKey.isEmpty()) {
                            Logger.w("LanReachabilityChecker", "⚠️ UDP设备缺少ID和MAC，跳过")
                            continue  // 跳过无标识的设备
                        }

                        // 将IP添加到JSON中
                        json.put("ip", senderIp)

                        // rawJson is serialized after the put above, so it includes the injected
                        // "ip" field alongside the device's own fields.
                        val deviceInfo = LanReachabilityChecker.UdpDeviceInfo(
                            ip = senderIp,
                            mark = mark,
                            id = id,
                            deviceType = json.optString("deviceType", ""),
                            mDnsName = mDnsName,
                            version = json.optString("version", ""),
                            staMac = staMac,
                            rawJson = json.toString()
                        )

                        // 更新设备列表（同一设备取最新的）
                        discoveredDevices[deviceKey] = deviceInfo
                        // Measured from when listening began, not from the previous packet.
                        val discoveryTime = System.currentTimeMillis() - startTime

                        Logger.i("LanReachabilityChecker", "\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501")
                        Logger.i("LanReachabilityChecker", "🎯 [UDP监听] 发现XTELINK设备！耗时: ${discoveryTime}ms")
                        Logger.i("LanReachabilityChecker", "   ├─ IP地址: $senderIp")
                        Logger.i("LanReachabilityChecker", "   ├─ 设备ID: $id")
                        Logger.i("LanReachabilityChecker", "   ├─ MAC地址: $staMac")
                        Logger.i("LanReachabilityChecker", "   └─ 设备类型: ${json.optString("deviceType", "")}")
                        Logger.i("LanReachabilityChecker", "\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501")

                        // 不立即返回，继续收集其他设备
                    } else {
                        Logger.d("LanReachabilityChecker", "⏭️ UDP消息不匹配: mark=$mark, mDnsName=$mDnsName")
                    }
                } else {
                    // 没有数据可读，短暂休眠避免CPU空转
                    delay(10)
                }
            }

            // 超时，返回发现的设备（取最先发现的一个）
            // 如果没有发现任何设备，返回null
            val device = discoveredDevices.values.firstOrNull()
            // mutableMapOf keeps insertion order and reassigning an existing key keeps its slot,
            // so firstOrNull gives the earliest-discovered device carrying its newest payload.
            if (device != null) {
                Logger.i("LanReachabilityChecker", "📊 UDP监听完成，发现${discoveredDevices.size}个XTELINK设备，使用: IP=${device.ip}, ID=${device.id}")
            }
            device
        }
    } catch (e: Throwable) {
        // Cancellation from ensureActive() or delay() is passed on to the caller. Only other
        // errors are logged and yield null.
        if (e is kotlinx.coroutines.CancellationException) throw e
        // Reached for failures such as binding port 8888, which leave nothing collected.
        Logger.e("LanReachabilityChecker", "UDP广播监听失败", e)
        null
    }
}
