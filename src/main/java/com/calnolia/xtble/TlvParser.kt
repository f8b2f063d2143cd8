/*
 * Reassembles framed packets from byte chunks that arrive in arbitrary pieces, and publishes each
 * non-empty payload, decoded as UTF-8, on parsedData. onDataReceived queues every non-empty chunk
 * on an unbounded channel and starts a consumer coroutine if none is active. That coroutine
 * appends chunks to receiveBuffer under bufferLock and calls parseTlvPacket repeatedly.
 * parseTlvPacket resynchronises on the three-byte tag, reads a big-endian two-byte length and cuts
 * out header plus value once every byte is present. While a packet is still short, a timeout
 * coroutine is scheduled whose delay grows with the missing byte count, and complete packets are
 * written to a hex log file only in debuggable apps. clear drops buffered and queued data, and
 * release cancels the scope and closes the log.
 */
package com.calnolia.xtble

import android.content.Context
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.ClosedReceiveChannelException
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.sync.Mutex
import java.io.File
import java.io.FileWriter
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

/**
 * TLV 数据包解析器
 * 职责：
 * 1. 累积蓝牙分包接收的数据
 * 2. 解析 TLV 结构（TAG: 3字节 + LENGTH: 2字节 + VALUE: 变长）
 * 3. 提取完整的 JSON 数据包
 * 4. 发送通知供外部订阅
 */
class TlvParser(private val context: Context? = null) {
    internal val tag = "TlvParser"

    // TLV 固定的 TAG（3字节）
    private val TLV_TAG = byteArrayOf(0x03, 0x02, 0x03)
    private val TLV_TAG_SIZE = 3
    private val TLV_LENGTH_SIZE = 2
    /**
     * Header layout is 3 tag bytes followed by 2 length bytes, so a value starts at index 5 and a
     * packet whose length field is L spans 5 + L bytes.
     */
    private val TLV_HEADER_SIZE = TLV_TAG_SIZE + TLV_LENGTH_SIZE // TAG + LENGTH = 5字节

    // 接收缓冲区（累积分包接收的数据）
    internal val receiveBuffer = mutableListOf<Byte>()
    
    // 锁和互斥锁
    internal val bufferLock = ReentrantLock()
    private val bufferMutex = Mutex()
    
    // 通知 Flow：发送解析后的完整 JSON 包
    private val _parsedData = MutableSharedFlow<String>()
    /**
     * Read-only view for subscribers. The backing flow has no replay and no buffer, so emit
     * suspends the consumer coroutine until every current subscriber has taken the value. A value
     * emitted while nobody is collecting is lost.
     */
    val parsedData: SharedFlow<String> = _parsedData.asSharedFlow()
    
    // 后台处理协程作用域
    private val parserScope = CoroutineScope(Dispatchers.Default + SupervisorJob())

    // 数据接收队列（容量不限）
    private val dataQueue = Channel<ByteArray>(capacity = Channel.UNLIMITED)
    /**
     * Handle to the consumer coroutine. onDataReceived starts a new one only when this is null or
     * inactive, and processDataQueue sets it back to null on exit.
     */
    private var processingJob: Job? = null

    // 接收超时检测
    private var receiveTimeoutJob: Job? = null
    /**
     * Wall-clock time when parseTlvPacket first saw the current packet incomplete; 0 means no
     * partial packet is being timed. markPacketComplete, markPacketIncomplete and clear reset it
     * to 0.
     */
    private var currentPacketStartTime: Long = 0L
    private var currentPacketExpectedSize: Int = 0
    /**
     * Time of the previous chunk, used only to log the gap between chunks. 0 means no chunk has
     * arrived yet, so the first gap is reported as 0.
     */
    internal var lastReceiveTime: Long = 0L
    
    // 动态超时计算参数
    private val BASE_RECEIVE_TIMEOUT_MS = 5000L // 基础超时时间（5秒）
    /**
     * Missing bytes are divided by this, and each step adds 1000 ms. For example, 245 missing
     * bytes give 24 steps and 5000 + 24000 = 29000 ms.
     */
    private val BYTES_PER_TIMEOUT_MS = 10L // 每缺少10字节增加1000ms超时
    /**
     * Upper clamp for the computed timeout: 600 missing bytes compute to 65000 ms but wait only
     * 60000 ms.
     */
    private val MAX_RECEIVE_TIMEOUT_MS = 60000L // 最大超时时间（60秒）
    
    // 日志文件
    private var logFile: File? = null
    /**
     * Opened lazily by ensureLogFile and shared by both mark functions. It is null when no file
     * has been opened yet or opening failed.
     */
    private var logFileWriter: java.io.FileWriter? = null
    /**
     * Millisecond timestamp format for log entries and for packet start and finish times.
     */
    private val dateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.getDefault())
    
    /**
     * 检查是否处于 Debug 模式
     */
    private fun isDebugMode(): Boolean {
        // True only when a context was supplied and its application is flagged debuggable. A
        // missing context, or any exception while reading the flags, yields false, which disables
        // all file logging.
        return try {
            val ctx = context ?: return false
            val flags = ctx.applicationInfo.flags
            (flags and android.content.pm.ApplicationInfo.FLAG_DEBUGGABLE) != 0
        } catch (e: Exception) {
            false
        }
    }
    
    /**
     * 创建日志文件（在 Debug 模式下）
     */
    private fun ensureLogFile() {
        // File logging exists only in debuggable apps, and both mark functions also check this
        // before writing.
        if (!isDebugMode()) {
            return // 非 Debug 模式不创建文件
        }
        
        // Once a writer exists the same file is reused, so every packet of one parser instance
        // goes into one file.
        if (logFileWriter != null) {
            return // 文件已创建
        }
        
        try {
            // 依次尝试外部存储的 Download 目录
            val possibleDirs = listOf(
                File("/sdcard/Download"),
                File("/storage/emulated/0/Download"),
                File("/storage/sdcard0/Download"),
            )
            
            // The first candidate Download directory that already exists and is writable is
            // chosen; none of them is created. Only the fallback directory is created when it is
            // missing.
            val logDir = possibleDirs.firstOrNull { dir ->
                // 目录必须已存在且可写
                dir.exists() && dir.canWrite()
            } ?: run {
                // 如果所有路径都不可用，尝试 /data/local/tmp
                val tmpDir = File("/data/local/tmp")
                // If the fallback neither exists nor can be created, logDir becomes null.
                if (tmpDir.exists() || tmpDir.mkdirs()) {
                    tmpDir
                } else {
                    null
                }
            }
            
            // With no usable directory the writer stays null, so callers see null and skip or
            // retry writing.
            if (logDir == null) {
                BleLogger.w(tag, "⚠️ 无法创建日志文件，所有路径都不可用")
                return
            }
            
            // 创建日志文件（使用时间戳命名）
            val timestamp = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(Date())
            // The name is taken from the creation time to the second, so separately opened files
            // get distinct names unless two are created within the same second.
            logFile = File(logDir, "ble_tlv_receive_${timestamp}.hex")
            // Opened in append mode, so reopening an existing name adds to the file instead of
            // truncating it. Any failure here is caught below and logged, leaving the writer null.
            logFileWriter = FileWriter(logFile, true) // append=true
            
            BleLogger.i(tag, "📁 接收数据日志文件已创建: ${logFile?.absolutePath}")
            BleLogger.i(tag, "   文件可写: ${logFile?.canWrite()}")
            BleLogger.i(tag, "   文件大小: ${logFile?.length() ?: 0} 字节")
        } catch (e: Exception) {
            BleLogger.e(tag, "创建日志文件失败", e)
            // 不抛出异常，让系统继续运行
        }
    }
    
    /**
     * 接收分包数据
     * 每当收到新的分包数据时调用此方法，数据先加入队列，再由处理协程解析
     *
     * @param bytes 分包接收到的字节数据
     */
    fun onDataReceived(bytes: ByteArray) {
        // Empty chunks from callers are ignored and never reach the queue.
        if (bytes.isEmpty()) {
            BleLogger.w(tag, "⚠️ 接收到空数据，忽略")
            return
        }
        
        BleLogger.i(tag, "━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━")
        BleLogger.i(tag, "📥 TlvParser.onDataReceived() 被调用")
        BleLogger.i(tag, "   数据长度: ${bytes.size} 字节")

        // 更新最后接收时间并计算接收间隔
        val currentTime = System.currentTimeMillis()
        // Gap since the previous chunk. For example, chunks at 1000 ms and 1150 ms give 150 ms,
        // which exceeds the 100 ms threshold below and logs a delay warning.
        val timeSinceLastReceive = if (lastReceiveTime > 0) {
            currentTime - lastReceiveTime
        } else {
            0L
        }
        lastReceiveTime = currentTime

        // 重置超时检测（接收到新数据说明传输还在进行）
        receiveTimeoutJob?.cancel()

        // Because of the cancel above, a pending timeout survives only while no new chunk arrives.
        // parseTlvPacket schedules a fresh one if the packet is still short after this chunk is
        // parsed.
        BleLogger.i(tag, "━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━")
        BleLogger.i(tag, "📥 TlvParser 接收到原始字节数据")
        BleLogger.i(tag, "   长度: ${bytes.size} 字节")
        if (timeSinceLastReceive > 0) {
            BleLogger.i(tag, "   距离上次: ${timeSinceLastReceive}ms")
            if (timeSinceLastReceive > 100) {
                BleLogger.w(tag, "   ⚠️ 接收间隔较长，可能存在延迟")
            }
        }
        
        // 完整日志：输出所有接收到的HEX（分段显示）
        if (bytes.size <= 64) {
            val hex = bytes.joinToString(" ") { "%02X".format(it) }
            BleLogger.i(tag, "   完整HEX: $hex")
        } else {
            BleLogger.i(tag, "   完整HEX (${bytes.size}字节，分段显示):")
            val segmentSize = 64
            // Chunks over 64 bytes are logged in 64-byte rows labelled with inclusive index
            // ranges; for example, 150 bytes give [0-63], [64-127] and [128-149].
            for (i in 0 until bytes.size step segmentSize) {
                val end = minOf(i + segmentSize, bytes.size)
                val hex = bytes.sliceArray(i until end).joinToString(" ") { "%02X".format(it) }
                BleLogger.i(tag, "   [$i-${end-1}]: $hex")
            }
        }
        
        BleLogger.i(tag, "━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━")
        
        // 将数据加入队列，实现多个小包累积场景
        val queueResult = dataQueue.trySend(bytes)
        // The channel is unlimited, so trySend fails only when the channel is closed or cancelled;
        // the chunk is then dropped with only this log line.
        if (queueResult.isSuccess) {
            BleLogger.d(tag, "✅ 数据已加入处理队列")
        } else {
            BleLogger.e(tag, "❌ 数据加入队列失败: ${queueResult.exceptionOrNull()}")
        }
        
        // 启动处理协程（如果尚未运行）
        if (processingJob?.isActive != true) {
            // A consumer is started only when none is active, so normally a single coroutine
            // drains the queue and appends chunks in their queued order.
            processingJob = parserScope.launch(Dispatchers.Default) {
                processDataQueue()
            }
            BleLogger.d(tag, "✅ 已启动单线程处理任务")
        }
    }
    
    /**
     * 处理数据队列（在单线程中执行）
     *
     * 每次取出一个数据包追加到缓冲区，然后循环解析出所有完整的 TLV 包并发送
     */
    private suspend fun processDataQueue() {
        // Loops without end. receive suspends until a chunk is queued; each chunk is then
        // appended, up to 10 payloads are parsed out and emitted, and errors for one chunk are
        // logged without ending the loop. A closed channel, or an exception thrown by receive such
        // as cancellation, leaves through the outer handlers.
        try {
            // 持续从队列读取数据并处理
            while (true) {
                val bytes = dataQueue.receive()  // 挂起等待数据
                try {
                    val completeJsonList = mutableListOf<String>()
                    val bufferSizeBefore: Int
                    val bufferSizeAfter: Int
                    val hexDumpLines = mutableListOf<String>()

                    // receiveBuffer is touched only while bufferLock is held. The sizes are
                    // captured inside the lock, so the logs below report the state right after
                    // this append.
                    bufferLock.withLock {
                        // 记录处理前的缓冲区状态
                        bufferSizeBefore = receiveBuffer.size

                        // 累积新接收的数据
                        receiveBuffer.addAll(bytes.toList())
                        bufferSizeAfter = receiveBuffer.size
                    }

                    bufferLock.withLock {
                        // 收集所有HEX日志行（在锁外输出）
                        val segmentSize = 64
                        for (i in 0 until receiveBuffer.size step segmentSize) {
                            val end = minOf(i + segmentSize, receiveBuffer.size)
                            val hex = receiveBuffer.subList(i, end).joinToString(" ") { "%02X".format(it) }
                            hexDumpLines.add("   [$i-${end-1}]: $hex")
                        }
                    }
                    
                    // 输出详细的缓冲区状态（在锁外）
                    BleLogger.i(tag, "📦 缓冲区状态")
                    BleLogger.i(tag, "   之前: ${bufferSizeBefore}字节")
                    BleLogger.i(tag, "   之后: ${bufferSizeAfter}字节")
                    BleLogger.i(tag, "   新增: ${bytes.size}字节")
                    BleLogger.i(tag, "   完整缓冲区HEX (${bufferSizeAfter}字节，分段显示):")
                    hexDumpLines.forEach { BleLogger.i(tag, it) }
                    
                    // 批量处理所有可能的完整包（循环解析直到无法解析为止）
                    val maxBatchSize = 10  // 一次最多处理 10 个包
                    
                    // After 10 packets the loop goes back to receive(). An empty chunk is then
                    // queued so any further complete packets in the buffer are parsed next.
                    while (completeJsonList.size < maxBatchSize) {
                        // Each attempt takes the lock separately, so parseTlvPacket always runs
                        // with bufferLock held, as it requires. A null result means the buffer
                        // lacks a whole header or packet, which ends the batch until the next
                        // chunk arrives.
                        val json = runBlocking {
                            bufferLock.withLock { parseTlvPacket() }
                        } ?: break  // 数据不完整时退出循环
                        // An empty string means one leading byte was discarded while
                        // resynchronising on the tag, or the value could not be decoded. The loop
                        // retries at once, so n junk bytes cost n iterations without counting
                        // toward the batch limit. A packet whose length field is 0 also decodes to
                        // an empty string and is therefore never emitted.
                        if (json == "") {
                            // 包无效，继续尝试解析
                            continue
                        }
                        
                        completeJsonList.add(json)
                    }
                    
                    // 批量发送所有完整的包
                    completeJsonList.forEachIndexed { index, completeJson ->
                        BleLogger.e(tag, "━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━")
                        BleLogger.e(tag, "📤 发送解析后的JSON数据 [包${index + 1}/${completeJsonList.size}]")
                        BleLogger.e(tag, "   JSON长度: ${completeJson.length} 字符")
                        BleLogger.e(tag, "   完整JSON内容: $completeJson")
                        BleLogger.e(tag, "━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━")
                        BleLogger.i(tag, "━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━")
                        BleLogger.i(tag, "📤 发送解析后的JSON数据 [包${index + 1}/${completeJsonList.size}]")
                        BleLogger.i(tag, "   JSON长度: ${completeJson.length} 字符")
                        BleLogger.i(tag, "   完整JSON内容: $completeJson")
                        BleLogger.i(tag, "━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━")
                        // Payloads are emitted after parsing, outside the lock and in parse order.
                        // The suspension of emit holds up only this consumer, never callers of
                        // onDataReceived.
                        _parsedData.emit(completeJson)
                    }
                    if (completeJsonList.isNotEmpty()) {
                        BleLogger.i(tag, "✅ TlvParser解析完成: ${completeJsonList.size} 个完整包已发送")
                    } else {
                        val currentSize = runBlocking {
                            bufferLock.withLock { receiveBuffer.size }
                        }
                        BleLogger.d(tag, "⏳ 暂无完整包，当前缓冲区大小: ${currentSize}字节，等待更多数据...")
                    }
                    
                    // 如果一次处理了大量的包，可能还有数据待处理，记录警告
                    if (completeJsonList.size >= maxBatchSize) {
                        // Reaching the limit does not prove more packets remain; with exactly 10
                        // packets in the buffer, the extra pass simply finds nothing.
                        BleLogger.w(tag, "⚠️ 一次处理了 ${completeJsonList.size} 个包，可能还有更多数据待处理")
                        dataQueue.trySend(ByteArray(0))
                    }
                } catch (e: ClosedReceiveChannelException) {
                    // 通道已关闭，交给外层 catch 处理
                    throw e
                } catch (e: Exception) {
                    // Failures for one chunk are only logged. Bytes already appended stay in the
                    // buffer and are parsed together with the next chunk.
                    BleLogger.e(tag, "处理数据失败", e)
                }
            }
        } catch (e: ClosedReceiveChannelException) {
            // 通道已关闭，正常退出
            BleLogger.d(tag, "数据队列已关闭，处理协程退出")
        } catch (e: Exception) {
            // 其他异常
            BleLogger.e(tag, "处理数据队列失败", e)
        } finally {
            // Clearing the handle lets the next onDataReceived call start a new consumer.
            processingJob = null
        }
    }
    
    /**
     * 尝试从缓冲区中提取 TLV 数据包
     * @return 完整的 JSON 字符串；数据不完整时返回 null；TAG 不匹配或转换失败时返回空字符串
     */
    internal fun parseTlvPacket(): String? {
        // Must be called with bufferLock held, as processDataQueue does, because it reads and
        // removes from receiveBuffer and updates the timing state. Fewer than 5 bytes cannot hold
        // tag and length, so null asks for more data without scheduling a timeout.
        if (receiveBuffer.size < TLV_HEADER_SIZE) {
            BleLogger.d(tag, "🔍 缓冲区数据不足: ${receiveBuffer.size}字节 < ${TLV_HEADER_SIZE}字节（TLV头部），等待更多数据")
            return null // 数据还不够，继续累积
        }
        
        // 第1步：校验前三个字节的 TAG
        val tag0 = receiveBuffer[0].toInt() and 0xFF
        val tag1 = receiveBuffer[1].toInt() and 0xFF
        val tag2 = receiveBuffer[2].toInt() and 0xFF
        
        BleLogger.d(tag, "🔍 检查TAG: [0x%02X, 0x%02X, 0x%02X] (期望: [0x03, 0x02, 0x03])".format(tag0, tag1, tag2))
        
        // Resynchronisation moves one byte per call: on a mismatch only index 0 is dropped and an
        // empty string is returned, so the caller calls again and the tag is checked at the next
        // offset. For example, a buffer starting 7F 03 02 03 loses 7F here and matches on the next
        // call.
        if (tag0 != 0x03 || tag1 != 0x02 || tag2 != 0x03) {
            // TLV TAG 不匹配，移除第一个字节并重新对齐
            val discardedByte = receiveBuffer.removeAt(0)
            BleLogger.w(tag, "⚠️ TAG不匹配，移除第一个字节: 0x%02X，尝试重新对齐".format(discardedByte.toInt() and 0xFF))
            return ""
        }
        
        BleLogger.d(tag, "🔍 准备读取LENGTH，缓冲区大小: ${receiveBuffer.size}字节")
        if (receiveBuffer.size < TLV_HEADER_SIZE) {
            BleLogger.w(tag, "⚠️ 缓冲区太小，无法读取LENGTH，需要至少${TLV_HEADER_SIZE}字节")
            return null
        }

        // 第2步：读取 2 字节的 LENGTH（大端序）
        val lengthHigh = receiveBuffer[TLV_TAG_SIZE].toInt() and 0xFF
        val lengthLow = receiveBuffer[TLV_TAG_SIZE + 1].toInt() and 0xFF
        // Big-endian: bytes 0x01 0x2C give (1 shl 8) or 44 = 300, so the packet needs 5 + 300 =
        // 305 bytes. The largest length, 0xFFFF, needs 65540 bytes.
        val lengthValue = (lengthHigh shl 8) or lengthLow
        
        BleLogger.i(tag, "🔍 读取LENGTH")
        BleLogger.i(tag, "   高字节: 0x%02X".format(lengthHigh))
        BleLogger.i(tag, "   低字节: 0x%02X".format(lengthLow))
        BleLogger.i(tag, "   LENGTH值: 0x%02X%02X = ${lengthValue}字节 (VALUE长度)".format(lengthHigh, lengthLow))
        BleLogger.d(tag, "✅ LENGTH读取成功")

        // 计算完整的数据包大小（TAG + LENGTH + VALUE）
        val totalPacketSize = TLV_HEADER_SIZE + lengthValue
        
        BleLogger.i(tag, "🔍 计算总包大小")
        BleLogger.i(tag, "   TAG: ${TLV_TAG_SIZE}字节")
        BleLogger.i(tag, "   LENGTH: ${TLV_LENGTH_SIZE}字节")
        BleLogger.i(tag, "   VALUE: ${lengthValue}字节")
        BleLogger.i(tag, "   总计: ${totalPacketSize}字节")
        BleLogger.i(tag, "   当前缓冲区: ${receiveBuffer.size}字节")
        
        BleLogger.d(tag, "🔍 检查数据完整性: 缓冲区=${receiveBuffer.size}字节, 需要=${totalPacketSize}字节")
        
        // 第3步：检查缓冲区中是否有完整的数据包
        BleLogger.i(tag, "🔍 数据完整性检查: 缓冲区=${receiveBuffer.size}字节, 需要=${totalPacketSize}字节")
        // Complete case. Any bytes beyond totalPacketSize belong to the next packet and stay in
        // the buffer.
        if (receiveBuffer.size >= totalPacketSize) {
            // 详细日志：完整TLV包信息
            try {
                BleLogger.e(tag, "========================================")
                BleLogger.e(tag, "🎉🎉🎉 检测到完整TLV包！🎉🎉🎉")
                BleLogger.e(tag, "   总长度: ${totalPacketSize}字节")
                BleLogger.e(tag, "   缓冲区大小: ${receiveBuffer.size}字节")
                BleLogger.e(tag, "   数据完整: ✅")
                BleLogger.e(tag, "========================================")
                BleLogger.i(tag, "========================================")
                BleLogger.i(tag, "🎉🎉🎉 检测到完整TLV包！🎉🎉🎉")
                BleLogger.i(tag, "   总长度: ${totalPacketSize}字节")
                BleLogger.i(tag, "   缓冲区大小: ${receiveBuffer.size}字节")
                BleLogger.i(tag, "   数据完整: ✅")
                BleLogger.i(tag, "========================================")
                BleLogger.w(tag, "========================================")
                BleLogger.w(tag, "🎉🎉🎉 检测到完整TLV包！🎉🎉🎉")
                BleLogger.w(tag, "   总长度: ${totalPacketSize}字节")
                BleLogger.w(tag, "   缓冲区大小: ${receiveBuffer.size}字节")
                BleLogger.w(tag, "   数据完整: ✅")
                BleLogger.w(tag, "========================================")
            } catch (e: Exception) {
                BleLogger.e(tag, "❌ 输出完整包日志时出错", e)
            }
            
            // 取消接收超时检测任务（数据已完整）
            receiveTimeoutJob?.cancel()
            // The packet is whole, so any pending timeout for it is dropped before it can fire.
            receiveTimeoutJob = null
            
            // 记录接收耗时
            val receiveTime = if (currentPacketStartTime > 0) {
                // Time from the first incomplete sighting to completion. A packet found whole on
                // its first pass has no start time and reports 0.
                System.currentTimeMillis() - currentPacketStartTime
            } else {
                0L
            }
            
            // 第4步：提取完整的数据包
            val fullPacketBytes = receiveBuffer.subList(0, totalPacketSize).toByteArray()
            
            // The copy was taken before any removal because subList is a live view.
            // markPacketComplete receives an independent array and resets the start time and
            // expected size. An exception here propagates with the packet bytes still in the
            // buffer.
            try {
                BleLogger.d(tag, "📦 开始提取完整TLV包，大小: ${totalPacketSize}字节")
                BleLogger.d(tag, "✅ 提取成功，实际大小: ${fullPacketBytes.size}字节")
                
                val firstFiveBytes = if (fullPacketBytes.size >= 5) {
                    fullPacketBytes.sliceArray(0..4).joinToString(" ") { "%02X".format(it) }
                } else {
                    fullPacketBytes.joinToString(" ") { "%02X".format(it) }
                }
                BleLogger.e(tag, "   前5个字节 (TAG+LENGTH): $firstFiveBytes")
                BleLogger.e(tag, "   接收耗时: ${receiveTime}ms")
                BleLogger.i(tag, "   前5个字节 (TAG+LENGTH): $firstFiveBytes")
                BleLogger.i(tag, "   接收耗时: ${receiveTime}ms")
                if (currentPacketStartTime > 0) {
                    BleLogger.i(tag, "   开始时间: ${dateFormat.format(Date(currentPacketStartTime))}")
                    BleLogger.i(tag, "   完成时间: ${dateFormat.format(Date())}")
                }
                BleLogger.i(tag, "📦 提取完整TLV包: ${fullPacketBytes.size}字节")
                BleLogger.e(tag, "📦 提取完整TLV包: ${fullPacketBytes.size}字节")
                
                // 直接输出文件日志
                markPacketComplete(fullPacketBytes, totalPacketSize)
                
                BleLogger.d(tag, "✅ markPacketComplete 调用完成")
            } catch (e: Exception) {
                BleLogger.e(tag, "❌ 提取完整TLV包时出错", e)
                throw e
            }
            
            // 第5步：从缓冲区中移除已处理的字节
            val valueBytes = receiveBuffer.subList(TLV_HEADER_SIZE, totalPacketSize).toByteArray()
            // 逐个移除已处理的字节
            repeat(totalPacketSize) { receiveBuffer.removeAt(0) }
            
            // The value was copied before the removal loop because removing from the list
            // invalidates subList views. For example, a 305-byte packet in a 320-byte buffer
            // leaves its 15 trailing bytes at index 0 for the next call.
            BleLogger.d(tag, "🗑️ 已从缓冲区移除 ${totalPacketSize}字节，剩余 ${receiveBuffer.size}字节")
            
            // 第6步：返回 JSON 字符串
            try {
                BleLogger.d(tag, "📝 开始转换VALUE为JSON字符串，VALUE大小: ${valueBytes.size}字节")
                // Decoded as UTF-8 without JSON validation, so any byte sequence of the given
                // length is returned as the payload.
                val jsonString = String(valueBytes, Charsets.UTF_8)
                BleLogger.e(tag, "✅ 成功解析TLV包")
                BleLogger.e(tag, "   JSON长度: ${jsonString.length} 字符")
                BleLogger.e(tag, "   完整JSON内容: $jsonString")
                BleLogger.i(tag, "✅ 成功解析TLV包")
                BleLogger.i(tag, "   JSON长度: ${jsonString.length} 字符")
                BleLogger.i(tag, "   完整JSON内容: $jsonString")
                BleLogger.w(tag, "✅ 成功解析TLV包")
                BleLogger.w(tag, "   JSON长度: ${jsonString.length} 字符")
                BleLogger.w(tag, "   完整JSON内容: $jsonString")
                return jsonString
            } catch (e: Exception) {
                BleLogger.e(tag, "❌ VALUE转换为字符串失败", e)
                return ""
            }
        } else {
            // 数据还不完整，等待更多数据
            BleLogger.d(tag, "❌ 数据不完整，进入等待逻辑")
            // Incomplete case: with 60 bytes of a 305-byte packet, 245 bytes are missing and
            // progress logs as 60 * 100 / 305 = 19%.
            val missingBytes = totalPacketSize - receiveBuffer.size
            
            // 记录包开始时间（如果是新包）
            if (currentPacketStartTime == 0L) {
                // The start time is set only on the first incomplete sighting of a packet. Later
                // chunks keep measuring from that moment until markPacketComplete,
                // markPacketIncomplete or clear resets it.
                currentPacketStartTime = System.currentTimeMillis()
                currentPacketExpectedSize = totalPacketSize
                BleLogger.i(tag, "📦 新TLV包开始接收，期望大小: ${totalPacketSize}字节")
                BleLogger.i(tag, "   开始时间: ${dateFormat.format(Date(currentPacketStartTime))}")
            } else {
                val elapsedTime = System.currentTimeMillis() - currentPacketStartTime
                BleLogger.d(tag, "   已等待: ${elapsedTime}ms")
            }
            
            BleLogger.w(tag, "⏳ 缓冲区数据不完整")
            BleLogger.w(tag, "   需要: ${totalPacketSize}字节")
            BleLogger.w(tag, "   已有: ${receiveBuffer.size}字节")
            BleLogger.w(tag, "   缺少: ${missingBytes}字节，等待更多数据...")
            BleLogger.w(tag, "   进度: ${(receiveBuffer.size * 100 / totalPacketSize)}%")

            // 动态计算超时时间
            // 公式：基础超时 + (剩余字节数 / 10) * 1000ms，最多 MAX_RECEIVE_TIMEOUT_MS
            val calculatedTimeout = BASE_RECEIVE_TIMEOUT_MS + (missingBytes / BYTES_PER_TIMEOUT_MS) * 1000L
            // Integer division rounds missing bytes down, so 1 to 9 missing bytes add nothing and
            // the timeout stays at 5000 ms.
            val dynamicTimeout = calculatedTimeout.coerceAtMost(MAX_RECEIVE_TIMEOUT_MS)
            
            BleLogger.d(tag, "   超时计算: 基础=${BASE_RECEIVE_TIMEOUT_MS}ms + (缺少${missingBytes}字节 / ${BYTES_PER_TIMEOUT_MS}字节) * 1000ms = ${calculatedTimeout}ms")
            BleLogger.d(tag, "   预计超时时间: ${dynamicTimeout}ms (缺少${missingBytes}字节)")
            
            // 超时检测逻辑（动态超时）
            // 如果超时，说明源端数据丢失
            receiveTimeoutJob?.cancel()
            // Each incomplete pass replaces the previous timeout with one sized for the bytes
            // still missing, so the deadline restarts from now. The coroutine receives the
            // computed delay, this parser and the expected total packet size.
            receiveTimeoutJob = parserScope.launch { awaitPacketTimeout(dynamicTimeout, this@TlvParser, totalPacketSize) }
            
            // The buffer is left untouched here, so the partial packet stays at index 0 until more
            // bytes complete it.
            return null // 数据不完整，继续累积
        }
    }
    
    /**
     * 清空接收缓冲区和数据队列
     */
    suspend fun clear() {
        // Buffer and timing state are reset together under the same lock parseTlvPacket runs
        // under, and any pending timeout is dropped along with them.
        bufferLock.withLock {
            val bufferSize = receiveBuffer.size
            receiveBuffer.clear()
            // 重置超时相关状态
            currentPacketStartTime = 0L
            currentPacketExpectedSize = 0
            lastReceiveTime = 0L
            receiveTimeoutJob?.cancel()
            receiveTimeoutJob = null
            BleLogger.i(tag, "✅ 接收缓冲区已清空（之前: ${bufferSize}字节）")
        }

        // 清空数据队列（丢弃未处理的包）
        while (true) {
            // The drain calls tryReceive until it fails, which happens when the queue is empty or
            // closed. A chunk the consumer has already received is not affected by this drain.
            val result = dataQueue.tryReceive()
            if (result.isFailure) {
                break  // 队列为空，退出循环
            }
            // 继续丢弃未处理的包
        }
    }
    
    /**
     * 释放资源
     */
    suspend fun release() {
        // Cancelling the scope first stops the consumer and timeout coroutines before state is
        // cleared. A cancelled scope cannot run anything new, so coroutines launched on it later
        // do not run.
        parserScope.cancel()
        clear()
        // 关闭日志文件
        try {
            // Flush before close so buffered entries reach the file. Failures are logged and
            // release still completes.
            logFileWriter?.flush()
            logFileWriter?.close()
            BleLogger.i(tag, "📁 日志文件已关闭: ${logFile?.absolutePath}")
        } catch (e: Exception) {
            BleLogger.e(tag, "关闭日志文件失败", e)
        }
        BleLogger.d(tag, "TlvParser已释放")
    }
    
    /**
     * 直接输出完整TLV包的文件日志
     * 在提取完整包后立即调用
     */
    private fun markPacketComplete(fullPacketBytes: ByteArray, totalPacketSize: Int) {
        // Called from parseTlvPacket with the lock held and a packet of at least 5 bytes, so the
        // tag and length indices below are always in range. Timing is measured from
        // currentPacketStartTime, which is 0 for packets that were complete on first sight.
        val timestamp = dateFormat.format(Date())
        val endTime = System.currentTimeMillis()
        val receiveTime = if (currentPacketStartTime > 0) {
            endTime - currentPacketStartTime
        } else {
            0L
        }
        
        // 从完整包中提取TAG、LENGTH、VALUE
        val tagBytes = fullPacketBytes.sliceArray(0..2)
        val tagHex = tagBytes.joinToString(" ") { "%02X".format(it) }
        val lengthHigh = fullPacketBytes[3].toInt() and 0xFF
        val lengthLow = fullPacketBytes[4].toInt() and 0xFF
        val lengthValue = (lengthHigh shl 8) or lengthLow
        val lengthHex = "0x%02X%02X".format(lengthHigh, lengthLow)
        
        BleLogger.i(tag, "✅ TLV包接收完整！总长度=${totalPacketSize}字节，前5字节=${fullPacketBytes.sliceArray(0..4).joinToString(" ") { "%02X".format(it) }}，耗时=${receiveTime}ms")
        BleLogger.i(tag, "📁 完整包详细信息已写入文件（见下方路径）")
        
        // The console lines above are logged in every build; the file entry is written only in
        // debuggable apps.
        if (isDebugMode()) {
            try {
                ensureLogFile()
                val writer = logFileWriter
                // A null writer after ensureLogFile means opening failed. The file state is
                // cleared and opening is tried exactly once more before this entry is given up.
                if (writer == null) {
                    BleLogger.e(tag, "⚠️ 文件写入器不可用，尝试重新创建文件...")
                    logFile = null
                    logFileWriter = null
                    ensureLogFile()
                    
                    val retryWriter = logFileWriter
                    if (retryWriter == null) {
                        BleLogger.e(tag, "❌ 文件写入器重新创建失败，无法写入hex文件")
                    } else {
                        BleLogger.i(tag, "✅ 文件写入器重新创建成功，重新写入数据...")
                        retryWriter.append("━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━\n")
                        retryWriter.append("[$timestamp] ✅ TLV包接收完整！\n")
                        retryWriter.append("━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━\n")
                        retryWriter.append("包信息:\n")
                        retryWriter.append("   总大小: ${totalPacketSize}字节\n")
                        retryWriter.append("   TAG (3字节): $tagHex\n")
                        retryWriter.append("   LENGTH (2字节): $lengthHex = ${lengthValue}字节\n")
                        retryWriter.append("   VALUE (${lengthValue}字节): JSON数据\n")
                        retryWriter.append("   接收耗时: ${receiveTime}ms\n")
                        retryWriter.append("\n完整TLV包HEX (${totalPacketSize}字节):\n")
                        val segmentSize = 64
                        for (i in 0 until fullPacketBytes.size step segmentSize) {
                            val end = minOf(i + segmentSize, fullPacketBytes.size)
                            val hex = fullPacketBytes.sliceArray(i until end).joinToString(" ") { "%02X".format(it) }
                            retryWriter.append("   [$i-${end-1}]: $hex\n")
                        }
                        val fullHex = fullPacketBytes.joinToString(" ") { "%02X".format(it) }
                        retryWriter.append("\n完整HEX (一行):\n")
                        retryWriter.append("$fullHex\n")
                        retryWriter.append("━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━\n\n")
                        retryWriter.flush()
                        
                        val filePath = logFile?.absolutePath ?: "未知路径"
                        val fileSize = logFile?.length() ?: 0L
                        BleLogger.i(tag, "📁 完整TLV包已重新写入文件: $filePath")
                        BleLogger.i(tag, "   文件大小: $fileSize 字节")
                    }
                } else {
                    // Entry layout is a header block, then 64-byte hex rows with index ranges,
                    // then the whole packet on one line. The writer is flushed after each entry so
                    // the file stays current.
                    writer.append("━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━\n")
                    writer.append("[$timestamp] ✅ TLV包接收完整！\n")
                    writer.append("━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━\n")
                    writer.append("包信息:\n")
                    writer.append("   总大小: ${totalPacketSize}字节\n")
                    writer.append("   TAG (3字节): $tagHex\n")
                    writer.append("   LENGTH (2字节): $lengthHex = ${lengthValue}字节\n")
                    writer.append("   VALUE (${lengthValue}字节): JSON数据\n")
                    writer.append("   接收耗时: ${receiveTime}ms\n")
                    writer.append("\n完整TLV包HEX (${totalPacketSize}字节):\n")
                    val segmentSize = 64
                    for (i in 0 until fullPacketBytes.size step segmentSize) {
                        val end = minOf(i + segmentSize, fullPacketBytes.size)
                        val hex = fullPacketBytes.sliceArray(i until end).joinToString(" ") { "%02X".format(it) }
                        writer.append("   [$i-${end-1}]: $hex\n")
                    }
                    val fullHex = fullPacketBytes.joinToString(" ") { "%02X".format(it) }
                    writer.append("\n完整HEX (一行):\n")
                    writer.append("$fullHex\n")
                    writer.append("━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━\n\n")
                    writer.flush()
                    
                    val filePath = logFile?.absolutePath ?: "未知路径"
                    val fileSize = logFile?.length() ?: 0L
                    BleLogger.i(tag, "📁 完整TLV包已写入文件: $filePath")
                    BleLogger.i(tag, "   文件大小: $fileSize 字节")
                    
                    if (fileSize == 0L) {
                        BleLogger.e(tag, "   ⚠️ 警告：文件大小为0，可能写入失败！")
                    }
                }
            } catch (e: Exception) {
                BleLogger.e(tag, "❌ 写入文件时出错", e)
            }
        }
        
        // 重置包状态
        currentPacketExpectedSize = 0
        // Reset last, so the next incomplete packet starts its own timing; this also happens when
        // file writing fails.
        currentPacketStartTime = 0L
    }
    
    /**
     * 直接输出接收不完整包的文件日志
     * 在检测到超时且数据不完整时调用，记录已接收的数据
     */
    internal fun markPacketIncomplete(receivedBytes: ByteArray, expectedSize: Int, actualSize: Int, missingBytes: Int) {
        // Takes the received bytes and sizes from its caller rather than reading receiveBuffer,
        // and removes nothing from the buffer. Wait time runs from the first incomplete sighting.
        // Console logging always happens; the file entry is written only in debuggable apps.
        val timestamp = dateFormat.format(Date())
        val endTime = System.currentTimeMillis()
        val waitTime = if (currentPacketStartTime > 0) {
            endTime - currentPacketStartTime
        } else {
            0L
        }
        
        // 从已接收数据中提取前5个字节（如果有）
        val firstFiveBytes = if (receivedBytes.size >= 5) {
            // Shows at most the first 5 bytes, and fewer when less was received.
            receivedBytes.sliceArray(0..4).joinToString(" ") { "%02X".format(it) }
        } else {
            receivedBytes.joinToString(" ") { "%02X".format(it) }
        }
        
        BleLogger.e(tag, "❌ TLV包接收不完整（超时）！期望=${expectedSize}字节，实际=${actualSize}字节，缺少=${missingBytes}字节，耗时=${waitTime}ms")
        BleLogger.e(tag, "   前5个字节 (TAG+LENGTH): $firstFiveBytes")
        
        BleLogger.e(tag, "📁 已接收数据详细信息已写入文件（见下方路径）")
        
        if (isDebugMode()) {
            try {
                ensureLogFile()
                val writer = logFileWriter
                // Unlike markPacketComplete, there is no retry here: without a writer the entry
                // goes to the console only.
                if (writer == null) {
                    BleLogger.w(tag, "⚠️ 文件写入器不可用，仅输出到控制台")
                } else {
                    writer.append("━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━\n")
                    writer.append("[$timestamp] ❌ TLV包接收不完整！\n")
                    writer.append("━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━\n")
                    writer.append("包信息:\n")
                    writer.append("   期望大小: ${expectedSize}字节\n")
                    writer.append("   实际接收: ${actualSize}字节\n")
                    writer.append("   缺少: ${missingBytes}字节\n")
                    writer.append("   接收耗时: ${waitTime}ms\n")
                    writer.append("\n已接收的HEX (${actualSize}字节):\n")
                    // 分段输出HEX（每行64字节）
                    val segmentSize = 64
                    for (i in 0 until receivedBytes.size step segmentSize) {
                        val end = minOf(i + segmentSize, receivedBytes.size)
                        val hex = receivedBytes.sliceArray(i until end).joinToString(" ") { "%02X".format(it) }
                        writer.append("   [$i-${end-1}]: $hex\n")
                    }
                    val fullHex = receivedBytes.joinToString(" ") { "%02X".format(it) }
                    writer.append("\n已接收HEX (一行):\n")
                    writer.append("$fullHex\n")
                    writer.append("━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━\n\n")
                    writer.flush()
                    
                    val filePath = logFile?.absolutePath ?: "未知路径"
                    val fileSize = logFile?.length() ?: 0L
                    BleLogger.e(tag, "📁 已接收数据已写入文件: $filePath")
                    BleLogger.e(tag, "   文件大小: $fileSize 字节")
                    
                    if (fileSize == 0L) {
                        BleLogger.e(tag, "   ⚠️ 警告：文件大小为0，可能写入失败！")
                    }
                }
            } catch (e: Exception) {
                BleLogger.e(tag, "❌ 写入文件时出错", e)
            }
        }
        
        // 重置包状态
        currentPacketExpectedSize = 0
        // Resetting the start time means a later incomplete pass over the same buffer starts a
        // fresh timing window.
        currentPacketStartTime = 0L
    }
}
