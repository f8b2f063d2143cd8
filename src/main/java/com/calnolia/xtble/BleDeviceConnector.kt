/*
 * Keeps one BLE GATT connection at a time and turns its callbacks into suspend results and
 * per-UUID listeners. connect suspends until service discovery succeeds, returning the
 * BluetoothGatt, or until a failure, disconnect, cancellation or timeout, returning null; an
 * AtomicBoolean lets the first of these outcomes resume the caller. The same callback object then
 * routes characteristic reads and notifications to lambdas registered by UUID. It also resolves
 * the continuations that waitForMtu and waitForDescriptorWrite park in shared fields.
 * Notifications are logged in hex and, in debuggable builds, appended to a file that disconnect
 * closes.
 */
package com.calnolia.xtble

import android.Manifest
import android.annotation.SuppressLint
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothProfile
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.ActivityCompat
import java.io.File
import java.io.FileOutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * Only the continuation handoffs are guarded, by synchronized on this instance; every other field
 * is a plain var. A new connect closes the previous GATT, so one instance serves one device at a
 * time.
 */
class BleDeviceConnector(
    private val context: Context
) {

    private val tag = "BleDeviceConnector"
    /**
     * Set by connect from connectGatt and cleared by disconnect; connect closes any previous value
     * before replacing it, so at most one GATT client is held here.
     */
    private var currentGatt: BluetoothGatt? = null
    /**
     * One-shot read listeners keyed by characteristic UUID: onCharacteristicRead invokes the entry
     * once and then removes it, so a second read of the same UUID needs a new registration.
     */
    private val characteristicReadCallbacks = mutableMapOf<UUID, (String?) -> Unit>()
    /**
     * Notification listeners keyed by characteristic UUID; unlike read listeners they stay
     * registered until unregistered, and a second registration for the same UUID replaces the
     * first.
     */
    private val characteristicChangedCallbacks = mutableMapOf<UUID, (BluetoothGattCharacteristic) -> Unit>()
    private var currentGattCallback: BluetoothGattCallback? = null  // 保存当前的回调
    /**
     * Starts at 23 and changes only in onMtuChanged; waitForMtu treats any value above 23 as an
     * MTU already negotiated.
     */
    private var currentMtu = 23  // 默认MTU为23字节
    /**
     * The size that requestMtu asks the peripheral for.
     */
    private val targetMtu = 133  // 目标MTU为133字节

    // 用于接收GATT事件的continuation
    internal var mtuRequestContinuation: Continuation<Int>? = null
    /**
     * Both fields are parked by waitForMtu or waitForDescriptorWrite and resumed by onMtuChanged
     * or onDescriptorWrite, or by the waiter's timeout, under the instance lock; they are nulled
     * after resuming, so a later event finds nothing to resume.
     */
    internal var descriptorWriteContinuation: Continuation<Boolean>? = null

    // 日期格式化器
    private val dateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.getDefault())

    // 数据存储相关
    private var receiveDataFile: File? = null
    /**
     * Append stream for the debug dump file; null means not opened yet, which
     * ensureReceiveDataFile uses as its already-created check.
     */
    private var receiveDataOutputStream: FileOutputStream? = null
    /**
     * Counts non-empty notifications since the last disconnect and serves as the packet number in
     * logs and in the dump file.
     */
    private var receivePacketCount = 0

    /**
     * Values passed to connect's onStateChange; a successful connect reports CONNECTING,
     * CONNECTED, DISCOVERING_SERVICES and READY in that order, while FAILED or DISCONNECTED end it
     * with a null result.
     */
    enum class ConnectionState {
        CONNECTING,
        CONNECTED,
        DISCOVERING_SERVICES,
        READY,
        DISCONNECTED,
        FAILED
    }

    /**
     * 连接到指定设备
     * @param device 要连接的蓝牙设备
     * @param timeout 连接超时时间（毫秒）
     * @param onStateChange 连接状态变化回调
     * @return 连接成功的BluetoothGatt对象，失败返回null
     */
    @SuppressLint("MissingPermission")
    suspend fun connect(
        device: BluetoothDevice,
        timeout: Long = 15000L,
        onStateChange: (ConnectionState) -> Unit
    ): BluetoothGatt? {
        // The result is delivered later, through the GATT callback, the catch block or the timeout
        // job below, not returned directly.
        return suspendCancellableCoroutine { continuation ->
            // 检查权限
            if (ActivityCompat.checkSelfPermission(
                    context,
                    Manifest.permission.BLUETOOTH_CONNECT
                ) != PackageManager.PERMISSION_GRANTED && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
            ) {
                // Checked before the callback is built, so on Android 12+ without
                // BLUETOOTH_CONNECT nothing is connected and the caller gets null at once; below
                // Android 12 the SDK_INT condition skips the check.
                BleLogger.e(tag, "没有BLUETOOTH_CONNECT权限")
                onStateChange(ConnectionState.FAILED)
                continuation.resume(null)
                return@suspendCancellableCoroutine
            }

            // Callbacks, the catch block, the timeout job and cancellation each claim this flag
            // with compareAndSet(false, true), and only the winner resumes the continuation, so it
            // is not resumed twice.
            val isResumed = AtomicBoolean(false)

            // 定义GATT回调
            val gattCallback = object : BluetoothGattCallback() {
                // Connection changes keep arriving for the whole lifetime of the GATT. A
                // disconnect after READY still calls onStateChange(DISCONNECTED), but its
                // compareAndSet fails because connect has already returned.
                override fun onConnectionStateChange(gatt: BluetoothGatt?, status: Int, newState: Int) {
                    BleLogger.d(tag, "连接状态变化: status=$status, newState=$newState")

                    when (newState) {
                        BluetoothProfile.STATE_CONNECTED -> {
                            // A CONNECTED state that comes with a non-success status is treated as
                            // a failed connection.
                            if (status == BluetoothGatt.GATT_SUCCESS) {
                                BleLogger.i(tag, "设备已连接，开始发现服务")
                                onStateChange(ConnectionState.CONNECTED)

                                // 发现服务
                                onStateChange(ConnectionState.DISCOVERING_SERVICES)
                                try {
                                    // The permission can be revoked between connect and this
                                    // callback, so it is checked again before discoverServices.
                                    if (ActivityCompat.checkSelfPermission(
                                            context,
                                            Manifest.permission.BLUETOOTH_CONNECT
                                        ) != PackageManager.PERMISSION_GRANTED && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                                    ) {
                                        BleLogger.e(tag, "没有BLUETOOTH_CONNECT权限，无法发现服务")
                                        onStateChange(ConnectionState.FAILED)
                                        if (isResumed.compareAndSet(false, true)) {
                                            continuation.resume(null)
                                        }
                                        return
                                    }
                                    // The return value is ignored; the outcome arrives in
                                    // onServicesDiscovered, or the timeout job ends the wait if no
                                    // callback comes.
                                    gatt?.discoverServices()
                                } catch (e: Exception) {
                                    BleLogger.e(tag, "发现服务失败", e)
                                    onStateChange(ConnectionState.FAILED)
                                    if (isResumed.compareAndSet(false, true)) {
                                        continuation.resume(null)
                                    }
                                }
                            } else {
                                BleLogger.e(tag, "连接失败: status=$status")
                                onStateChange(ConnectionState.FAILED)
                                if (isResumed.compareAndSet(false, true)) {
                                    continuation.resume(null)
                                }
                            }
                        }

                        // A drop at any stage before READY ends connect with null; after READY
                        // only the onStateChange listener observes it.
                        BluetoothProfile.STATE_DISCONNECTED -> {
                            BleLogger.w(tag, "设备已断开")
                            onStateChange(ConnectionState.DISCONNECTED)
                            if (isResumed.compareAndSet(false, true)) {
                                continuation.resume(null)
                            }
                        }

                        BluetoothProfile.STATE_CONNECTING -> {
                            onStateChange(ConnectionState.CONNECTING)
                        }
                    }
                }

                override fun onServicesDiscovered(gatt: BluetoothGatt?, status: Int) {
                    if (status == BluetoothGatt.GATT_SUCCESS) {
                        val serviceCount = gatt?.services?.size ?: 0
                        BleLogger.i(tag, "服务发现成功，找到 $serviceCount 个服务")

                        // 跳过MTU请求，直接使用默认MTU 23字节
                        BleLogger.i(tag, "✅ 使用默认MTU: 23字节")

                        // 更新状态为就绪
                        onStateChange(ConnectionState.READY)
                        // READY is reported before the resume, so the listener sees READY before
                        // connect returns the gatt.
                        if (isResumed.compareAndSet(false, true)) {
                            continuation.resume(gatt)
                        }
                    } else {
                        BleLogger.e(tag, "服务发现失败: status=$status")
                        onStateChange(ConnectionState.FAILED)
                        if (isResumed.compareAndSet(false, true)) {
                            continuation.resume(null)
                        }
                    }
                }

                // Fires only after an MTU request. The new value is stored even on a non-success
                // status, and any waiter parked by waitForMtu is resumed with it under the
                // instance lock.
                override fun onMtuChanged(gatt: BluetoothGatt?, mtu: Int, status: Int) {
                    BleLogger.d(tag, "MTU变化: mtu=$mtu, status=$status (使用默认MTU，不处理)")

                    // 记录当前MTU值
                    currentMtu = mtu
                    synchronized(this@BleDeviceConnector) {
                        mtuRequestContinuation?.resume(mtu)
                        mtuRequestContinuation = null
                    }
                }

                override fun onCharacteristicRead(
                    gatt: BluetoothGatt?,
                    characteristic: BluetoothGattCharacteristic?,
                    status: Int
                ) {
                    val uuid = characteristic?.uuid
                    // A read with no listener registered for its UUID is ignored entirely. Bytes
                    // are decoded as UTF-8, and a failed status, a null characteristic or a decode
                    // exception each give the listener null.
                    val callback = characteristicReadCallbacks[uuid]

                    if (callback != null) {
                        if (status == BluetoothGatt.GATT_SUCCESS && characteristic != null) {
                            try {
                                val value = characteristic.value
                                val dataString = value?.let { String(it, Charsets.UTF_8) }
                                BleLogger.d(tag, "读取特征成功: $uuid = $dataString")
                                callback.invoke(dataString)
                            } catch (e: Exception) {
                                BleLogger.e(tag, "解析特征值失败: $uuid", e)
                                callback.invoke(null)
                            }
                        } else {
                            BleLogger.w(tag, "读取特征失败: $uuid, status=$status")
                            callback.invoke(null)
                        }
                        // Removed after the call, so each registration serves exactly one read
                        // result.
                        characteristicReadCallbacks.remove(uuid)
                    }
                }

                // Uses the two-argument callback that reads characteristic.value. The incoming
                // bytes are logged, dumped to file in debug builds, and then handed to the
                // listener registered for the UUID.
                override fun onCharacteristicChanged(
                    gatt: BluetoothGatt?,
                    characteristic: BluetoothGattCharacteristic?
                ) {
                    // 🔍 诊断日志1：方法入口
                    BleLogger.e(tag, "━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━")
                    BleLogger.e(tag, "📡 onCharacteristicChanged 被调用")
                    BleLogger.e(tag, "   gatt是否为null: ${gatt == null}")
                    BleLogger.e(tag, "   characteristic是否为null: ${characteristic == null}")
                    BleLogger.e(tag, "   UUID: ${characteristic?.uuid}")
                    BleLogger.e(tag, "   已注册的回调数量: ${characteristicChangedCallbacks.size}")
                    characteristicChangedCallbacks.keys.forEach {
                        BleLogger.e(tag, "   已注册回调: $it")
                    }

                    // === 接收数据监控：记录原始数据 ===
                    if (characteristic != null) {
                        val rawData = characteristic.value
                        if (rawData != null && rawData.isNotEmpty()) {
                            // Incremented only for non-empty payloads, so empty notifications get
                            // no packet number, though they are still forwarded to the listener
                            // below.
                            receivePacketCount++
                            val timestamp = dateFormat.format(Date())

                            // 检查是否包含TAG (03 02 03)
                            val hasTag = rawData.size >= 3 &&
                                    rawData[0].toInt() and 0xFF == 0x03 &&
                                    rawData[1].toInt() and 0xFF == 0x02 &&
                                    rawData[2].toInt() and 0xFF == 0x03

                            // 格式化十六进制数据（只显示前16字节）
                            val hexPreview = if (rawData.size <= 16) {
                                // The preview shows at most 16 bytes: a 20-byte packet prints
                                // bytes 0 to 15 followed by "...".
                                rawData.joinToString(" ") { "%02X".format(it.toInt() and 0xFF) }
                            } else {
                                rawData.sliceArray(0..15).joinToString(" ") { "%02X".format(it.toInt() and 0xFF) } + "..."
                            }

                            BleLogger.e(tag, "━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━")
                            BleLogger.e(tag, "📦 接收数据包 #$receivePacketCount")
                            BleLogger.e(tag, "   时间: $timestamp")
                            BleLogger.e(tag, "   大小: ${rawData.size} 字节")
                            BleLogger.e(tag, "   前16字节: $hexPreview")
                            BleLogger.e(tag, "   包含TAG: ${if (hasTag) "✅ 是" else "❌ 否"}")

                            // 如果有TAG，尝试解析长度字段
                            if (hasTag && rawData.size >= 5) {
                                // Reached only when the first three bytes equal 03 02 03 and at
                                // least five bytes are present; bytes 3 and 4 are read as a
                                // big-endian length.
                                val lengthHigh = rawData[3].toInt() and 0xFF
                                val lengthLow = rawData[4].toInt() and 0xFF
                                // Example: bytes 03 02 03 00 0A give expectedLength 0x000A = 10
                                // and totalExpected 15, so a 12-byte packet is logged as missing 3
                                // bytes.
                                val expectedLength = (lengthHigh shl 8) or lengthLow
                                val totalExpected = 3 + 2 + expectedLength  // TAG + LENGTH + VALUE
                                BleLogger.e(tag, "   期望总长度: $totalExpected 字节 (TAG:3 + LENGTH:2 + VALUE:$expectedLength)")
                                BleLogger.e(tag, "   当前长度: ${rawData.size} 字节")
                                BleLogger.e(tag, "   是否完整: ${if (rawData.size >= totalExpected) "✅ 是" else "❌ 否，缺少 ${totalExpected - rawData.size} 字节"}")
                            }
                            BleLogger.e(tag, "━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━")

                            // === 调试模式：保存数据到文件 ===
                            if (isDebugMode()) {
                                // The dump runs only in debuggable builds; any IO error is logged
                                // and does not stop delivery to the listener.
                                try {
                                    // 延迟创建文件（使用第一个可用目录）
                                    ensureReceiveDataFile()

                                    // The stream is null when no writable Download directory was
                                    // found, and then nothing is written for this packet.
                                    receiveDataOutputStream?.let { stream ->
                                        // 写入分隔符和元数据
                                        stream.write("\n${"=".repeat(80)}\n".toByteArray())
                                        stream.write("Packet #$receivePacketCount - $timestamp\n".toByteArray())
                                        stream.write("Size: ${rawData.size} bytes\n".toByteArray())
                                        stream.write("Has TAG: $hasTag\n".toByteArray())
                                        stream.write("-".repeat(80).toByteArray())
                                        stream.write("\n".toByteArray())

                                        // 写入十六进制数据
                                        for (i in rawData.indices step 16) {
                                            // Writes 16 bytes per line; a 40-byte packet becomes
                                            // lines of 16, 16 and 8 bytes.
                                            val line = rawData.sliceArray(i until minOf(i + 16, rawData.size))
                                                .joinToString(" ") { "%02X".format(it.toInt() and 0xFF) }
                                            stream.write("$line\n".toByteArray())
                                        }

                                        // 写入原始字节（用于精确分析）
                                        stream.write("\n[RAW BYTES]\n".toByteArray())
                                        // The raw bytes follow the hex text unchanged, so the file
                                        // mixes text and binary.
                                        stream.write(rawData)
                                        stream.write("\n".toByteArray())
                                        // Flushed per packet so the file stays current on disk
                                        // between packets, before disconnect closes the stream.
                                        stream.flush()

                                        BleLogger.i(tag, "✅ 数据已保存到文件: ${receiveDataFile?.absolutePath}")
                                    }
                                } catch (e: Exception) {
                                    BleLogger.e(tag, "❌ 保存数据到文件失败", e)
                                }
                            }
                        } else {
                            BleLogger.w(tag, "⚠️ characteristic.value 为 null 或空")
                        }
                    }

                    // 🔍 诊断日志2：查找回调
                    val uuid = characteristic?.uuid
                    // A null characteristic also lands here, because uuid is null then.
                    if (uuid == null) {
                        BleLogger.e(tag, "   ❌ characteristic.uuid 为 null")
                        BleLogger.e(tag, "━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━")
                        return
                    }

                    // 在已注册的回调中查找并调用
                    val callback = characteristicChangedCallbacks[uuid]
                    if (callback != null) {
                        BleLogger.e(tag, "   ✅ 找到回调，准备调用")
                        BleLogger.e(tag, "━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━")
                        // The !! cannot throw here, because a non-null uuid implies the
                        // characteristic was non-null.
                        callback.invoke(characteristic!!)
                    } else {
                        BleLogger.e(tag, "   ❌ 收到特征值通知但未注册回调: $uuid")
                        BleLogger.e(tag, "━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━")
                    }
                }

                // Only writes to the CCCD, the standard 0x2902 descriptor compared as an uppercase
                // string, resolve the waiter parked by waitForDescriptorWrite; other descriptor
                // writes are logged and ignored.
                override fun onDescriptorWrite(
                    gatt: BluetoothGatt?,
                    descriptor: BluetoothGattDescriptor?,
                    status: Int
                ) {
                    val descriptorUuid = descriptor?.uuid
                    val characteristicUuid = descriptor?.characteristic?.uuid

                    BleLogger.i(tag, "━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━")
                    BleLogger.i(tag, "📝 onDescriptorWrite 被调用")
                    BleLogger.i(tag, "   descriptor UUID: $descriptorUuid")
                    BleLogger.i(tag, "   characteristic UUID: $characteristicUuid")
                    BleLogger.i(tag, "   status: $status (${if (status == BluetoothGatt.GATT_SUCCESS) "✅ 成功" else "❌ 失败"})")

                    val isCccd = descriptorUuid?.toString()?.uppercase() == "00002902-0000-1000-8000-00805F9B34FB"
                    BleLogger.i(tag, "   是否为CCCD: $isCccd")

                    // 记录写入的值
                    if (descriptor != null) {
                        val value = descriptor.value
                        val valueHex = value?.joinToString(" ") { "%02X".format(it.toInt() and 0xFF) } ?: "null"
                        BleLogger.i(tag, "   描述符值: $valueHex")
                        // Detects only the notification-enable value; an indication-enable value
                        // logs as false but still counts as a successful CCCD write below.
                        val isEnableNotification = value != null && value.contentEquals(
                            BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                        )
                        BleLogger.i(tag, "   是否启用通知: $isEnableNotification")
                    }

                    BleLogger.i(tag, "   是否有等待的continuation: ${descriptorWriteContinuation != null}")
                    BleLogger.i(tag, "━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━")

                    if (status == BluetoothGatt.GATT_SUCCESS) {
                        BleLogger.i(tag, "✅ 描述符写入成功: $descriptorUuid")
                        // 如果是CCCD描述符，说明通知已启用
                        if (isCccd) {
                            // 通知等待的continuation
                            synchronized(this@BleDeviceConnector) {
                                // Resumes with true on success and false on failure. If no waiter
                                // is parked when this arrives, the result is not kept, and a later
                                // waitForDescriptorWrite call can only time out with false.
                                descriptorWriteContinuation?.resume(true)
                                descriptorWriteContinuation = null
                            }
                            BleLogger.i(tag, "✅ CCCD描述符写入成功，通知已启用")
                        } else {
                            BleLogger.d(tag, "⚠️ 非CCCD描述符写入，忽略")
                        }
                    } else {
                        BleLogger.e(tag, "❌ 描述符写入失败: $descriptorUuid, status=$status")
                        if (isCccd) {
                            synchronized(this@BleDeviceConnector) {
                                descriptorWriteContinuation?.resume(false)
                                descriptorWriteContinuation = null
                            }
                            BleLogger.e(tag, "❌ CCCD描述符写入失败，通知未启用")
                        }
                    }
                }
            }

            // 保存回调引用
            currentGattCallback = gattCallback

            try {
                onStateChange(ConnectionState.CONNECTING)
                BleLogger.i(tag, "开始连接设备: ${device.address}")

                if (ActivityCompat.checkSelfPermission(
                        context,
                        Manifest.permission.BLUETOOTH_CONNECT
                    ) != PackageManager.PERMISSION_GRANTED && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                ) {
                    BleLogger.e(tag, "没有BLUETOOTH_CONNECT权限")
                    onStateChange(ConnectionState.FAILED)
                    continuation.resume(null)
                } else {
                    // 发起连接（不使用 autoConnect）
                    currentGatt?.close()
                    // autoConnect false makes one direct attempt over the LE transport; the
                    // connect result comes through gattCallback, not from this return value.
                    currentGatt = device.connectGatt(
                        context,
                        false,  // autoConnect = false
                        gattCallback,
                        BluetoothDevice.TRANSPORT_LE
                    )

                    // 设置取消处理
                    continuation.invokeOnCancellation {
                        // Cancelling the caller marks the attempt as resumed, so late callbacks
                        // and the timeout do nothing, then tears the connection down.
                        BleLogger.w(tag, "连接被取消")
                        isResumed.set(true)
                        disconnect()
                    }
                }

            } catch (e: Exception) {
                // Covers exceptions thrown by connectGatt or by the permission check.
                BleLogger.e(tag, "连接设备失败", e)
                onStateChange(ConnectionState.FAILED)
                if (isResumed.compareAndSet(false, true)) {
                    continuation.resume(null)
                }
            }

            // 设置超时，使用 GlobalScope
            GlobalScope.launch {
                // Runs outside the caller's scope, so it still fires after success or cancellation
                // but then finds isResumed already set. On a real timeout it disconnects before
                // resuming with null.
                delay(timeout)
                if (isResumed.compareAndSet(false, true)) {
                    BleLogger.e(tag, "连接超时 (${timeout}ms)")
                    onStateChange(ConnectionState.FAILED)
                    disconnect()
                    continuation.resume(null)
                }
            }
        }
    }

    /**
     * 检查是否处于调试模式
     */
    private fun isDebugMode(): Boolean {
        // Reads the FLAG_DEBUGGABLE bit from applicationInfo; any exception counts as not
        // debuggable, which turns the file dump off.
        return try {
            // 检查可调试标志
            (context.applicationInfo.flags and android.content.pm.ApplicationInfo.FLAG_DEBUGGABLE) != 0
        } catch (e: Exception) {
            false
        }
    }

    /**
     * 确保接收数据文件已创建（懒加载）
     */
    private fun ensureReceiveDataFile() {
        if (!isDebugMode()) return  // 非调试模式不创建文件
        // The file is opened at most once per connection: while a stream exists this returns
        // early, until disconnect nulls it.
        if (receiveDataOutputStream != null) return  // 文件已创建

        try {
            // 尝试多个路径
            val possiblePaths = listOf(
                "/sdcard/Download",
                "/storage/emulated/0/Download",
                "/storage/sdcard0/Download"
            )

            var downloadDir: File? = null

            // Takes the first of these directories that exists and is writable. When none
            // qualifies, the dump is skipped and this search runs again on every packet.
            for (path in possiblePaths) {
                val dir = File(path)
                if (dir.exists() && dir.canWrite()) {
                    downloadDir = dir
                    break
                }
            }

            if (downloadDir != null) {
                // The name carries the open time, as in ble_receive_data_yyyyMMdd_HHmmss.bin;
                // append mode means a reopen within the same second adds to the existing file.
                val timestamp = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(Date())
                receiveDataFile = File(downloadDir, "ble_receive_data_$timestamp.bin")
                receiveDataOutputStream = FileOutputStream(receiveDataFile, true)
                BleLogger.i(tag, "📁 接收数据文件已创建: ${receiveDataFile?.absolutePath}")
            } else {
                BleLogger.w(tag, "⚠️ 无法创建接收数据文件，所有路径都不可用")
            }
        } catch (e: Exception) {
            BleLogger.e(tag, "创建接收数据文件失败", e)
        }
    }

    /**
     * 断开当前连接
     */
    @SuppressLint("MissingPermission")
    fun disconnect() {
        // Resets the dump state first, so the next connection opens a fresh file and restarts
        // packet numbering at 1.
        try {
            // 关闭接收数据文件
            receiveDataOutputStream?.close()
            receiveDataOutputStream = null
            if (receiveDataFile != null) {
                BleLogger.i(tag, "📁 接收数据文件已关闭: ${receiveDataFile?.absolutePath}")
                BleLogger.i(tag, "   总接收包数: $receivePacketCount")
                BleLogger.i(tag, "   文件大小: ${receiveDataFile?.length() ?: 0} 字节")
            }
            receiveDataFile = null
            receivePacketCount = 0

            // When the permission is missing on Android 12+, the GATT teardown is skipped and
            // currentGatt keeps its value.
            if (ActivityCompat.checkSelfPermission(
                    context,
                    Manifest.permission.BLUETOOTH_CONNECT
                ) == PackageManager.PERMISSION_GRANTED || Build.VERSION.SDK_INT < Build.VERSION_CODES.S
            ) {
                // disconnect followed by close releases the client; currentGatt is then nulled, so
                // getCurrentGatt returns null afterwards.
                currentGatt?.disconnect()
                currentGatt?.close()
                currentGatt = null
                BleLogger.i(tag, "已断开连接")
            }
        } catch (e: Exception) {
            BleLogger.e(tag, "断开连接失败", e)
        }
    }

    /**
     * 注册特征值读取回调
     * @param uuid 特征UUID
     * @param callback 读取完成回调
     */
    fun registerCharacteristicReadCallback(
        uuid: UUID,
        callback: (String?) -> Unit
    ) {
        // Must be registered before the read result arrives: onCharacteristicRead looks the
        // listener up at that moment and drops results that have none.
        characteristicReadCallbacks[uuid] = callback
        BleLogger.d(tag, "注册特征值读取回调: $uuid")
    }

    /**
     * 取消注册特征值读取回调
     */
    fun unregisterCharacteristicReadCallback(uuid: UUID) {
        characteristicReadCallbacks.remove(uuid)
        BleLogger.d(tag, "取消注册特征值读取回调: $uuid")
    }

    /**
     * 注册特征值变化回调（用于notification）
     * @param uuid 特征UUID
     * @param callback 特征值变化回调
     */
    fun registerCharacteristicChangedCallback(
        uuid: UUID,
        callback: (BluetoothGattCharacteristic) -> Unit
    ) {
        // Replaces any listener for the same UUID. Registration only routes incoming values; the
        // device sends them after its CCCD is written, which onDescriptorWrite observes.
        characteristicChangedCallbacks[uuid] = callback
        BleLogger.d(tag, "注册特征值通知回调: $uuid")
    }

    /**
     * 取消注册特征值变化回调
     */
    fun unregisterCharacteristicChangedCallback(uuid: UUID) {
        characteristicChangedCallbacks.remove(uuid)
        BleLogger.d(tag, "取消注册特征值通知回调: $uuid")
    }

    /**
     * 获取当前连接的GATT对象
     */
    fun getCurrentGatt(): BluetoothGatt? = currentGatt

    /**
     * 获取当前MTU
     */
    fun getCurrentMtu(): Int = currentMtu

    /**
     * 请求MTU
     */
    @SuppressLint("MissingPermission")
    private fun requestMtu(gatt: BluetoothGatt?) {
        if (gatt == null) {
            BleLogger.w(tag, "GATT为null，无法请求MTU")
            return
        }

        try {
            // 检查权限
            if (ActivityCompat.checkSelfPermission(
                    context,
                    Manifest.permission.BLUETOOTH_CONNECT
                ) != PackageManager.PERMISSION_GRANTED && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
            ) {
                BleLogger.e(tag, "没有BLUETOOTH_CONNECT权限，无法请求MTU")
                return
            }

            BleLogger.i(tag, "请求MTU: $targetMtu")
            // Only sends the request; the granted value arrives later in onMtuChanged, which
            // waitForMtu can await. A false return or an exception is only logged, and no caller
            // is told.
            val result = gatt.requestMtu(targetMtu)
            if (result) {
                BleLogger.d(tag, "MTU请求已发送，等待响应...")
            } else {
                BleLogger.e(tag, "MTU请求失败")
            }
        } catch (e: Exception) {
            BleLogger.e(tag, "请求MTU异常", e)
        }
    }

    /**
     * 等待MTU请求结果
     * @param timeout 超时时间（毫秒）
     * @return MTU值，超时返回默认值23
     */
    suspend fun waitForMtu(timeout: Long = 5000L): Int {
        // Returns at once when currentMtu is already above 23. Otherwise it parks the continuation
        // for onMtuChanged and resumes with 23 after the timeout; with the default 5000 and no MTU
        // event, the caller gets 23 five seconds later.
        return suspendCancellableCoroutine { continuation ->
            // 如果MTU已经更新，直接返回
            if (currentMtu > 23) {
                continuation.resume(currentMtu)
                return@suspendCancellableCoroutine
            }

            // 保存continuation等待MTU更新
            mtuRequestContinuation = continuation

            // 设置超时
            kotlinx.coroutines.CoroutineScope(kotlinx.coroutines.Dispatchers.IO).launch {
                kotlinx.coroutines.delay(timeout)
                // The timeout job runs in its own IO scope and checks isActive under the instance
                // lock, so it resumes only if onMtuChanged has not done so already.
                synchronized(this@BleDeviceConnector) {
                    if (continuation.isActive) {
                        BleLogger.w(tag, "等待MTU超时，使用默认值23")
                        continuation.resume(23)
                        mtuRequestContinuation = null
                    }
                }
            }
        }
    }

    /**
     * 等待描述符写入结果
     * @param timeout 超时时间（毫秒）
     * @return 是否成功，超时返回false
     */
    suspend fun waitForDescriptorWrite(timeout: Long = 3000L): Boolean {
        // Each call overwrites descriptorWriteContinuation, so onDescriptorWrite can resume only
        // the latest waiter. If no CCCD result arrives, the timeout resumes false after timeout
        // ms, 3000 by default.
        return suspendCancellableCoroutine { continuation ->
            descriptorWriteContinuation = continuation

            // 设置超时
            kotlinx.coroutines.CoroutineScope(kotlinx.coroutines.Dispatchers.IO).launch {
                kotlinx.coroutines.delay(timeout)
                synchronized(this@BleDeviceConnector) {
                    if (continuation.isActive) {
                        BleLogger.w(tag, "等待描述符写入超时")
                        continuation.resume(false)
                        descriptorWriteContinuation = null
                    }
                }
            }
        }
    }
}
