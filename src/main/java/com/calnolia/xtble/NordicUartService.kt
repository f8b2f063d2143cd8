/*
 * Connects a connected GATT client to a peripheral's Nordic UART Service. It turns raw
 * notification bytes into parsed messages and writes text back to the peripheral. isSupported
 * looks up the service and caches the notify (TX) and write (RX) characteristics. enable calls it,
 * subscribes to TX by writing its CCCD, then starts a coroutine that re-emits tlvParser.parsedData
 * on receivedData. The caller routes each notification into onDataReceived, which logs diagnostics
 * and passes the bytes to tlvParser. sendData only works after enable has set isEnabled, and
 * disable clears that flag, stops the forwarding job and clears the parser buffer.
 */
package com.calnolia.xtble

import android.Manifest
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.ActivityCompat
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.launch

/**
 * context is used for the permission checks and to build the TlvParser. gatt must already be
 * connected with services discovered, because getService only searches the services the client has
 * discovered.
 */
class NordicUartService(
    private val context: Context,
    private val gatt: BluetoothGatt,
    private val bleDeviceConnector: BleDeviceConnector? = null
) {
    private val tag = "NordicUartService"

    companion object {
        val SERVICE_UUID: UUID = UUID.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e")
        /**
         * The class subscribes to notifications on this characteristic, and onDataReceived only
         * accepts packets whose UUID equals it.
         */
        val TX_CHARACTERISTIC_UUID: UUID = UUID.fromString("6e400003-b5a3-f393-e0a9-e50e24dcca9e")
        /**
         * sendData writes outgoing text to this characteristic.
         */
        val RX_CHARACTERISTIC_UUID: UUID = UUID.fromString("6e400002-b5a3-f393-e0a9-e50e24dcca9e")
        /**
         * This is the standard Client Characteristic Configuration Descriptor. Writing
         * ENABLE_NOTIFICATION_VALUE to it on TX tells the peripheral to start sending
         * notifications.
         */
        val CCCD_UUID: UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")
    }

    /**
     * Both characteristics stay null until isSupported finds them. enable calls isSupported, so
     * they are looked up again on every enable.
     */
    private var txCharacteristic: BluetoothGattCharacteristic? = null
    private var rxCharacteristic: BluetoothGattCharacteristic? = null

    // replay = 0: 不重播历史数据
    private val _receivedData = MutableSharedFlow<String>(replay = 0)
    
    /**
     * With replay 0 and no extra buffer, emit suspends until every current subscriber has taken
     * the value. A subscriber that arrives later misses earlier messages, and with no subscribers
     * each message is dropped.
     */
    val receivedData: SharedFlow<String> = _receivedData.asSharedFlow()

    // TLV解析器
    private val tlvParser = TlvParser(context)

    // 转发解析器的数据到外部flow
    private var parserJob: Job? = null

    /** 数据接收诊断：累计接收字节数 */
    private var totalReceivedBytes: Long = 0

    /** 数据接收诊断：接收包计数 */
    private var receivedPacketCount: Int = 0

    /** 数据接收诊断：上一次接收时间戳 */
    private var lastReceiveTime: Long = 0
    
    /**
     * Set to true only after notifications were requested and forwarding started, and set back to
     * false by disable. sendData refuses to write while it is false.
     */
    var isEnabled: Boolean = false
        private set

    /**
     * Each call replaces both cached characteristics, so after a false result one of them may
     * still be non-null.
     */
    fun isSupported(): Boolean {
        val service = gatt.getService(SERVICE_UUID)
        if (service == null) {
            BleLogger.w(tag, "设备不支持Nordic UART Service")
            return false
        }

        txCharacteristic = service.getCharacteristic(TX_CHARACTERISTIC_UUID)
        rxCharacteristic = service.getCharacteristic(RX_CHARACTERISTIC_UUID)

        if (txCharacteristic == null || rxCharacteristic == null) {
            BleLogger.w(tag, "Nordic UART Service缺少必要特征")
            return false
        }

        BleLogger.i(tag, "设备支持Nordic UART Service")
        return true
    }

    suspend fun enable(): Boolean {
        // On Android 12 (S) and above, GATT calls need the BLUETOOTH_CONNECT runtime permission.
        // Below S, the permission result is ignored and the method continues.
        if (ActivityCompat.checkSelfPermission(
                context,
                Manifest.permission.BLUETOOTH_CONNECT
            ) != PackageManager.PERMISSION_GRANTED &&
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            BleLogger.e(tag, "没有BLUETOOTH_CONNECT权限")
            return false
        }

        if (!isSupported()) {
            BleLogger.e(tag, "设备不支持Nordic UART Service")
            return false
        }

        try {
            BleLogger.i(tag, "━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━")
            BleLogger.i(tag, "🚀 开始启用Nordic UART Service通知")
            BleLogger.i(tag, "   TX Characteristic UUID: ${TX_CHARACTERISTIC_UUID}")
            BleLogger.i(tag, "   TX Characteristic: ${txCharacteristic?.uuid}")
            BleLogger.i(tag, "━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━")

            // 步骤1: 设置本地characteristic通知
            BleLogger.i(tag, "步骤1: 调用 setCharacteristicNotification(true)")
            // This only enables local delivery of notifications to this client. The peripheral
            // sends nothing until the CCCD write in step 3.
            val setResult = gatt.setCharacteristicNotification(txCharacteristic, true)
            if (!setResult) {
                BleLogger.e(tag, "❌ 启用通知失败: setCharacteristicNotification 返回 false")
                return false
            }
            BleLogger.i(tag, "✅ setCharacteristicNotification 调用成功")

            // 步骤2: 获取CCCD描述符
            BleLogger.i(tag, "步骤2: 获取CCCD描述符")
            // Without the CCCD, notifications cannot be enabled on the peripheral. The available
            // descriptors are logged to help diagnose the device.
            val descriptor = txCharacteristic?.getDescriptor(CCCD_UUID)
            if (descriptor == null) {
                BleLogger.e(tag, "❌ 未找到CCCD描述符 (UUID: $CCCD_UUID)")
                // 列出所有可用描述符
                txCharacteristic?.descriptors?.forEach { desc ->
                    BleLogger.e(tag, "   可用描述符: ${desc.uuid}")
                }
                return false
            }
            BleLogger.i(tag, "✅ 找到CCCD描述符: ${descriptor.uuid}")

            // 日志：显示描述符当前值（如果已知）
            val currentValue = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) descriptor.value else descriptor.value
            // Masking with 0xFF makes negative bytes print as two hex digits: the byte -1 becomes
            // FF instead of FFFFFFFF.
            val currentValueHex = currentValue?.joinToString(" ") { "%02X".format(it.toInt() and 0xFF) } ?: "null"
            BleLogger.i(tag, "   当前描述符值: $currentValueHex")

            // 准备要写入的值
            val enableNotificationValue = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
            val notificationValueHex = enableNotificationValue.joinToString(" ") { "%02X".format(it.toInt() and 0xFF) }
            BleLogger.i(tag, "   要写入的值: $notificationValueHex (ENABLE_NOTIFICATION_VALUE)")

            // 步骤3: 写入CCCD描述符启用通知
            BleLogger.i(tag, "步骤3: 写入CCCD描述符")
            // API 33 added writeDescriptor(descriptor, value). Older versions need the value
            // stored on the descriptor object first, and their Boolean result only says whether
            // the request was queued.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                gatt.writeDescriptor(descriptor, enableNotificationValue)
                BleLogger.i(tag, "   writeDescriptor (API 33+) 已调用")
            } else {
                descriptor.value = enableNotificationValue
                val writeResult = gatt.writeDescriptor(descriptor)
                BleLogger.i(tag, "   writeDescriptor (API < 33) 返回: $writeResult")
                if (!writeResult) {
                    BleLogger.e(tag, "❌ writeDescriptor 返回 false，写入请求失败")
                    return false
                }
            }
            BleLogger.i(tag, "✅ writeDescriptor 调用成功，等待 onDescriptorWrite 回调")

            // 等待200ms确保descriptor写入完成
            BleLogger.d(tag, "等待200ms确保descriptor写入完成...")
            // The descriptor write finishes asynchronously in onDescriptorWrite, and enable does
            // not wait for that callback. It pauses a fixed 200 ms instead before reporting
            // success.
            delay(200)

        } catch (e: Exception) {
            BleLogger.e(tag, "启用Nordic UART Service失败", e)
            // Any exception, such as a SecurityException from a GATT call, returns false and
            // leaves isEnabled unchanged.
            return false
        }

        try {
            // The flag is set before forwarding starts, so once this returns true both receiving
            // and sending are active.
            isEnabled = true
            BleLogger.i(tag, "Nordic UART Service已启用")
            // 启动TLV解析器数据转发
            startListeningToParser()
            return true
        } catch (e: Exception) {
            BleLogger.e(tag, "启用Nordic UART Service失败", e)
        }
        return false
    }
    
    /**
     * The whole string goes out as one UTF-8 write with WRITE_TYPE_DEFAULT, and no splitting by
     * MTU happens here. For example, "héllo" is 6 bytes, because é takes two bytes.
     */
    suspend fun sendData(data: String): Boolean {
        if (ActivityCompat.checkSelfPermission(
                context,
                Manifest.permission.BLUETOOTH_CONNECT
            ) != PackageManager.PERMISSION_GRANTED &&
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            BleLogger.e(tag, "没有BLUETOOTH_CONNECT权限")
            return false
        }

        if (!isEnabled) {
            BleLogger.e(tag, "Nordic UART Service未启用")
            return false
        }

        if (rxCharacteristic == null) {
            BleLogger.e(tag, "RX特征不可用")
            return false
        }

        try {
            val bytes = data.toByteArray(Charsets.UTF_8)
            BleLogger.d(tag, "发送数据: $data (${bytes.size} bytes)")

            // Both branches only queue the write and do not wait for onCharacteristicWrite. The
            // 200 ms delay after them spaces out successive writes, because Android GATT handles
            // one outstanding operation at a time.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                gatt.writeCharacteristic(rxCharacteristic!!, bytes, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT)
            } else {
                @Suppress("DEPRECATION")
                rxCharacteristic!!.value = bytes
                @Suppress("DEPRECATION")
                rxCharacteristic!!.writeType = BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT
                @Suppress("DEPRECATION")
                gatt.writeCharacteristic(rxCharacteristic!!)
            }
            
            // 写入后短暂延迟再返回
            delay(200)
        } catch (e: Exception) {
            // A failure while encoding or writing returns false without changing isEnabled.
            BleLogger.e(tag, "发送数据失败", e)
            return false
        }
        try {
            // True means the write request was issued and the delay has passed, not that the
            // peripheral acknowledged the data.
            BleLogger.i(tag, "数据发送成功")
            return true
        } catch (e: Exception) {
            BleLogger.e(tag, "发送数据失败", e)
        }
        return false
    }
    
    /**
     * 启动TLV解析器数据转发
     *
     * 将TlvParser的parsedData转发到receivedData。
     * 启动前先取消已有的监听Job，避免重复转发数据。
     */
    private fun startListeningToParser() {
        // 取消之前的监听Job（如果存在）
        parserJob?.cancel()

        // The job runs on Dispatchers.IO in a new standalone scope. It ends only when cancelled by
        // a later call to this method or by disable.
        parserJob = CoroutineScope(Dispatchers.IO).launch {
            // 监听TLV解析器的输出，并转发到外部flow
            tlvParser.parsedData.collect { data ->
                _receivedData.emit(data)
            }
        }

        BleLogger.d(tag, "已启动TLV解析器监听")
    }

    /**
     * Call this from the GATT characteristic-changed callback, after the characteristic holds the
     * new value. It runs on the caller's thread and does not check isEnabled, so bytes still reach
     * the parser after disable.
     */
    fun onDataReceived(characteristic: BluetoothGattCharacteristic) {
        BleLogger.e(tag, "━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━")
        BleLogger.e(tag, "📥 NordicUartService.onDataReceived() 被调用")
        BleLogger.e(tag, "   传入UUID: ${characteristic.uuid}")
        BleLogger.e(tag, "   期望UUID: $TX_CHARACTERISTIC_UUID")
        BleLogger.e(tag, "   UUID匹配: ${characteristic.uuid == TX_CHARACTERISTIC_UUID}")
        if (characteristic.uuid != TX_CHARACTERISTIC_UUID) {
            BleLogger.e(tag, "   ❌ UUID不匹配，返回")
            BleLogger.e(tag, "━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━")
            return
        }
        BleLogger.e(tag, "   ✅ UUID匹配，继续处理")
        BleLogger.e(tag, "━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━")

        try {
            // The bytes are read from the value cached on the characteristic object. A null value
            // means nothing was stored there, and the packet is dropped.
            val bytes = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) characteristic.value else characteristic.value

            // 【调试】打印获取结果
            BleLogger.e(tag, "━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━")
            BleLogger.e(tag, "🔍 characteristic.value 获取结果")
            BleLogger.e(tag, "━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━")
            BleLogger.e(tag, "   UUID: ${characteristic.uuid}")
            BleLogger.e(tag, "   bytes是否为null: ${bytes == null}")
            if (bytes == null) {
                BleLogger.e(tag, "   ⚠️ characteristic.value 返回 null")
                BleLogger.e(tag, "━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━")
                return
            }

            BleLogger.e(tag, "   bytes大小: ${bytes.size}字节")
            BleLogger.e(tag, "   bytes数组引用: ${bytes.hashCode()}")

            // Packets of up to 64 bytes are logged on one line; larger packets are logged as
            // 64-byte rows.
            if (bytes.size <= 64) {
                // 小数据量：直接打印完整HEX
                val fullHex = bytes.joinToString(" ") { "%02X".format(it.toInt() and 0xFF) }
                BleLogger.e(tag, "   完整HEX: $fullHex")
            } else {
                // 大数据量：分段打印
                BleLogger.e(tag, "   完整HEX (${bytes.size}字节，分段显示):")
                val chunkSize = 64  // 每64字节一组
                // For example, a 150-byte packet steps i through 0, 64 and 128 and logs rows
                // [0-63], [64-127] and [128-149].
                for (i in 0 until bytes.size step chunkSize) {
                    val endIndex = minOf(i + chunkSize, bytes.size)
                    val chunk = bytes.sliceArray(i until endIndex)
                    val chunkHex = chunk.joinToString(" ") { "%02X".format(it.toInt() and 0xFF) }
                    BleLogger.e(tag, "   [${i}-${endIndex-1}]: $chunkHex")
                }
            }

            // 检查前5字节是否匹配TAG
            if (bytes.size >= 5) {
                // The slice 0..4 needs at least 5 bytes. Only bytes 0 to 2 are compared with fixed
                // values, the result is only logged, and the packet is passed on either way.
                val first5Bytes = bytes.sliceArray(0..4)
                BleLogger.e(tag, "   前5字节 (TAG+LENGTH?): ${first5Bytes.joinToString(" ") { "%02X".format(it.toInt() and 0xFF) }}")
                BleLogger.e(tag, "   字节0: 0x%02X (${if ((first5Bytes[0].toInt() and 0xFF) == 0x03) "✅ 匹配TAG" else "❌ 不匹配"})".format(first5Bytes[0].toInt() and 0xFF))
                BleLogger.e(tag, "   字节1: 0x%02X (${if ((first5Bytes[1].toInt() and 0xFF) == 0x02) "✅ 匹配TAG" else "❌ 不匹配"})".format(first5Bytes[1].toInt() and 0xFF))
                BleLogger.e(tag, "   字节2: 0x%02X (${if ((first5Bytes[2].toInt() and 0xFF) == 0x03) "✅ 匹配TAG" else "❌ 不匹配"})".format(first5Bytes[2].toInt() and 0xFF))
            } else {
                BleLogger.e(tag, "   ⚠️ 数据太小，无法检查TAG（需要至少5字节）")
            }

            // 【诊断】记录接收数据统计信息
            receivedPacketCount++
            totalReceivedBytes += bytes.size
            // The counters grow for the lifetime of this object, and disable does not reset them.
            val currentTime = System.currentTimeMillis()
            // The first packet has no earlier timestamp, so its gap is 0 and is not logged.
            // Packets at 1000 ms and 1250 ms log a gap of 250 ms.
            val timeSinceLastReceive = if (lastReceiveTime > 0) currentTime - lastReceiveTime else 0L
            lastReceiveTime = currentTime
            BleLogger.e(tag, "   累计接收: ${totalReceivedBytes}字节 (${receivedPacketCount}次)")
            if (timeSinceLastReceive > 0) {
                BleLogger.e(tag, "   距离上次: ${timeSinceLastReceive}ms")
            }
            BleLogger.e(tag, "━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━")

            // 数据转发到TLV解析器
            tlvParser.onDataReceived(bytes)
        } catch (e: Exception) {
            // Errors from logging or from the parser are caught here, so they never reach the
            // Bluetooth callback that called this method.
            BleLogger.e(tag, "❌ 处理接收数据失败", e)
            e.printStackTrace()
        }
    }
    
    /**
     * 禁用Nordic UART Service
     *
     * 取消 parserJob 并清理TLV解析器缓冲区
     */
    fun disable() {
        try {
            // Without BLUETOOTH_CONNECT on Android 12 and above, the whole block is skipped and
            // isEnabled keeps its current value.
            if (ActivityCompat.checkSelfPermission(
                    context,
                    Manifest.permission.BLUETOOTH_CONNECT
                ) == PackageManager.PERMISSION_GRANTED ||
                Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {

                // This turns off local delivery only and does not rewrite the peripheral's CCCD.
                // Notifications are no longer delivered to this client's callback.
                gatt.setCharacteristicNotification(txCharacteristic, false)
                isEnabled = false

                // 取消数据转发Job
                parserJob?.cancel()
                parserJob = null

                // 清理TLV解析器的缓冲区
                CoroutineScope(Dispatchers.IO).launch {
                    // The clear runs in a separate coroutine, so disable returns before the buffer
                    // is actually cleared.
                    tlvParser.clear()
                }

                BleLogger.i(tag, "Nordic UART Service已禁用")
            }
        } catch (e: Exception) {
            BleLogger.e(tag, "禁用Nordic UART Service失败", e)
        }
    }
    
    /**
     * 清理TLV解析器缓冲区
     */
    suspend fun clearBuffer() {
        // Unlike disable, this suspends until the parser buffer is cleared. It leaves isEnabled
        // and the forwarding job untouched, and any failure is logged and swallowed.
        try {
            BleLogger.d(tag, "清理TLV解析器缓冲区...")
            tlvParser.clear()
            BleLogger.i(tag, "✅ TLV解析器缓冲区已清理")
        } catch (e: Exception) {
            BleLogger.e(tag, "清理缓冲区失败", e)
        }
    }
}
