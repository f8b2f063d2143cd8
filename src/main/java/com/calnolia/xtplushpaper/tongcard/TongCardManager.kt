/*
 * Drives a card over NFC IsoDep from a single shared instance, with each public operation opening
 * its own session on the IO dispatcher through TongCardNfcUtils.withIsoDep. Binding sends a fixed
 * command sequence, joins the config and PIN-check responses into one hex string and parses it
 * into a TongCardInfo that is cached in currentCardInfo. Writing takes a TongCardInfo from the
 * caller and verifies its PIN if it has one. It then scales, mirrors, dithers and reorders the
 * bitmap, and sends the result compressed or as 250-byte packets before triggering and polling a
 * screen refresh. sendCustomCommand reads the cached card only to decide whether to verify a PIN.
 */
package com.calnolia.xtplushpaper.tongcard

import android.content.Context
import android.graphics.Bitmap
import android.nfc.Tag
import android.nfc.tech.IsoDep
import com.calnolia.xtplushpaper.utils.Logger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 曈卡（TongCard）管理器（单例模式）
 * 负责设备识别、设备信息解析和图片写入
 */
class TongCardManager private constructor(private val appContext: Context) {

    companion object {
        private const val TAG = "TongCardManager"
        private const val NFC_TIMEOUT = 50000
        
        /**
         * Volatile so the unsynchronized first read in getInstance sees an instance that another
         * thread has fully published.
         */
        @Volatile
        private var instance: TongCardManager? = null
        
        /**
         * Double-checked locking: the second null check inside synchronized stops two threads that
         * both saw null from building two managers. Only the application context is kept, so the
         * singleton does not hold on to the caller's context.
         */
        fun getInstance(context: Context): TongCardManager {
            return instance ?: synchronized(this) {
                instance ?: TongCardManager(context.applicationContext).also { instance = it }
            }
        }
    }

    /**
     * NFC 绑卡回调接口
     */
    interface BindCallback {
        fun onTagDiscovered(tag: Tag)
        fun onBindSuccess(cardInfo: TongCardInfo)
        fun onBindFailed(error: String)
    }

    // 绑定回调引用（由外部设置）
    @Volatile
    private var bindCallback: BindCallback? = null

    fun setBindCallback(callback: BindCallback?) {
        bindCallback = callback
    }

    /**
     * 当前绑定的曈卡信息
     */
    @Volatile
    var currentCardInfo: TongCardInfo? = null
        /**
         * Only this class writes it: handleTagDiscovered sets it on a successful bind and
         * clearBoundCard resets it to null.
         */
        private set

    /**
     * 处理 NFC 标签（绑卡流程）
     * 
     * @param tag NFC Tag 对象
     * @param pin PIN 码（可选，无 PIN 卡可不传）
     * @return Result<TongCardInfo> 成功返回曈卡信息，失败返回错误
     */
    suspend fun handleTagDiscovered(
        tag: Tag,
        pin: String? = null
    ): Result<TongCardInfo> = withContext(Dispatchers.IO) {
        // 校验是否支持 IsoDep
        if (!TongCardNfcUtils.isIsoDepSupported(tag)) {
            // Returns before any connection is opened, so an unsupported tag never reaches
            // withIsoDep.
            return@withContext Result.failure(IllegalStateException("Tag does not support IsoDep"))
        }

        // All commands below run in order inside one IsoDep session. The block's value becomes the
        // success value of the returned Result.
        val result = TongCardNfcUtils.withIsoDep(tag, NFC_TIMEOUT) { isoDep ->
            // 启动供电流程
            val powerResp = TongCardNfcUtils.transceiveHex(isoDep, "F0D801FE050000000000")
            if (powerResp.isFailure) {
                throw Exception("启动供电失败")
            }

            // 获取设备配置信息
            val configResp = TongCardNfcUtils.transceiveHex(isoDep, "00D1000000")
            if (configResp.isFailure) {
                throw Exception("获取配置信息失败")
            }
            // Kept for both branches: the PIN path reuses this config response and does not read
            // the config again.
            val configHex = TongCardNfcUtils.bytesToHex(configResp.getOrThrow())

            // 检测 PIN 码支持
            val pinCheckResp = TongCardNfcUtils.transceiveHex(isoDep, "F0D8000005000000000E")
            if (pinCheckResp.isFailure) {
                throw Exception("检测 PIN 支持失败")
            }
            val pinHex = TongCardNfcUtils.bytesToHex(pinCheckResp.getOrThrow())

            // The parser receives the config response followed directly by the PIN-check response,
            // as one hex string.
            val raw = configHex + pinHex
            Logger.d(TAG, "设备信息完整 raw(hex) 长度: ${raw.length}")

            // 响应 6985 表示需要 PIN，否则直接解析
            val needVerifyPin = (pinHex == "6985")
            if (!needVerifyPin) {
                val cardInfo = TongCardDeviceInfoParser.parseDeviceInfo(appContext, raw)
                    ?: throw Exception("解析设备信息失败")
                currentCardInfo = cardInfo
                Logger.i(TAG, "绑定成功（无 PIN）: $cardInfo")
                return@withIsoDep cardInfo
            }

            // 有 PIN 的逻辑
            if (pin.isNullOrEmpty()) {
                throw Exception("设备需要 PIN 码，但未提供")
            }

            // 验证 PIN
            if (!verifyPinCode(isoDep, pin)) {
                throw Exception("PIN 码验证失败")
            }

            // 重新获取设备信息
            val confirmResp = TongCardNfcUtils.transceiveHex(isoDep, "F0D8000005000000000E")
            if (confirmResp.isFailure) {
                throw Exception("重新获取设备信息失败")
            }
            val finalPinHex = TongCardNfcUtils.bytesToHex(confirmResp.getOrThrow())
            val finalRaw = configHex + finalPinHex
            Logger.d(TAG, "设备信息完整 raw(hex) 长度(PIN): ${finalRaw.length}")

            val cardInfo = TongCardDeviceInfoParser.parseDeviceInfo(appContext, finalRaw)
                ?: throw Exception("解析设备信息失败")
            // Stores the PIN in the cached info, so later writes can fall back to cardInfo.pinCode
            // when no PIN is passed.
            val cardInfoWithPin = cardInfo.copy(hasPin = true, pinCode = pin)

            currentCardInfo = cardInfoWithPin
            Logger.i(TAG, "绑定成功（带 PIN）: $cardInfoWithPin")

            return@withIsoDep cardInfoWithPin
        }

        result
    }

    /**
     * 验证 PIN 码
     * 
     * @param isoDep IsoDep 连接对象
     * @param pin PIN 码（hex）
     * @return 验证是否成功
     */
    private suspend fun verifyPinCode(isoDep: IsoDep, pin: String): Boolean {
        // 校验 PIN 码格式（字符长度需为双数，只含十六进制字符）
        if (pin.length % 2 != 0 || !pin.matches(Regex("^[A-Fa-f0-9]+$"))) {
            Logger.e(TAG, "PIN 码格式错误")
            return false
        }

        // 命令格式：00200001 + PIN长度(1字节hex) + PIN内容(hex)
        val hexPin = String.format("%02X", pin.length / 2)
        val command = "00200001$hexPin$pin"

        val response = TongCardNfcUtils.transceiveHex(isoDep, command)
        // A transport failure counts as a failed verify. Otherwise isSuccessResponse judges the
        // status bytes.
        return if (response.isSuccess) {
            TongCardNfcUtils.isSuccessResponse(response.getOrThrow())
        } else {
            false
        }
    }

    /**
     * 确保设备已绑定（检查当前绑定状态）
     * 
     * @return TongCardInfo 如果已绑定，否则返回 null
     */
    suspend fun ensureBoundCard(): TongCardInfo? {
        // Returns only the cached value and never talks to the card, so it is null until a bind
        // succeeds or after clearBoundCard.
        return currentCardInfo?.also {
            Logger.d(TAG, "使用已绑定的曈卡信息: $it")
        }
    }

    /**
     * 清除绑定信息
     */
    fun clearBoundCard() {
        currentCardInfo = null
        Logger.d(TAG, "已清除绑定信息")
    }

    /**
     * 图片上传（写入曈卡）
     * 支持：
     * 1. 图片尺寸自动缩放
     * 2. 镜像处理（水平、垂直）
     * 3. Floyd-Steinberg 抖动
     * 4. 扫描模式转换
     * 5. 压缩/非压缩传输模式
     * 6. 自动刷新屏幕
     * 
     * @param bitmap 待写入的位图
     * @param cardInfo 曈卡信息
     * @param tag NFC Tag 对象
     * @param pin PIN 码（可选，无 PIN 卡可不传）
     * @param onProgress 进度回调（可选）
     * @param isLvl 是否使用色阶（默认 true）
     * @param lvlThreshold 阈值（0..100，默认 50）
     * @return Result<Boolean> 成功返回 true，失败返回错误
     */
    suspend fun writeImageToCard(
        bitmap: Bitmap,
        cardInfo: TongCardInfo,
        tag: Tag,
        pin: String? = null,
        onProgress: ((String) -> Unit)? = null,
        isLvl: Boolean? = null,
        lvlThreshold: Int? = null
    ): Result<Boolean> = withContext(Dispatchers.IO) {
        // Null options fall back to level mode on and a threshold of 50. Out-of-range thresholds
        // are clamped, so 150 becomes 100 and -5 becomes 0.
        val save = isLvl ?: true
        val threshold = (lvlThreshold ?: 50).coerceIn(0, 100)
        // 校验是否支持 IsoDep
        if (!TongCardNfcUtils.isIsoDepSupported(tag)) {
            return@withContext Result.failure(IllegalStateException("Tag does not support IsoDep"))
        }

        val result = TongCardNfcUtils.withIsoDep(tag, NFC_TIMEOUT) { isoDep ->
            
            onProgress?.invoke("connecting")

            // 验证 PIN（如需要）
            if (cardInfo.hasPin) {
                // PIN precedence: the explicit argument, then the PIN stored during bind. If both
                // are null, the write fails before any command is sent.
                val finalPin = pin ?: cardInfo.pinCode ?: throw Exception("PIN 码验证失败")
                if (!verifyPinCode(isoDep, finalPin)) {
                    throw Exception("PIN 码验证失败")
                }
            }

            // Step 1: 启动写入流程
            val startResp = TongCardNfcUtils.transceiveHex(isoDep, "F0D801FE050000000000")
            // The response is only logged. Any successful reply lets the write continue, whatever
            // its status bytes.
            if (startResp.isSuccess) {
                val hex = TongCardNfcUtils.bytesToHex(startResp.getOrThrow())
                Logger.d(TAG, "启动写入响应: $hex")
            }
            if (startResp.isFailure) {
                throw Exception("启动写入流程失败，响应: ${startResp.exceptionOrNull()?.message}")
            }

            // Step 2: 获取设备配置
            val configResp = TongCardNfcUtils.transceiveHex(isoDep, "00D1000000")
            if (configResp.isSuccess) {
                val configHex = TongCardNfcUtils.bytesToHex(configResp.getOrThrow())
                Logger.d(TAG, "获取配置响应: $configHex")
            }
            if (configResp.isFailure) {
                throw Exception("获取设备配置失败")
            }

            // Step 3: 尺寸适配
            var processedBitmap = bitmap
            // Scales straight to the card's size with filtering and does not keep the aspect
            // ratio. For example, 800x600 on a 400x300 card halves each side.
            if (processedBitmap.width != cardInfo.width || processedBitmap.height != cardInfo.height) {
                Logger.d(TAG, "调整位图尺寸: ${processedBitmap.width}x${processedBitmap.height} -> ${cardInfo.width}x${cardInfo.height}")
                processedBitmap = Bitmap.createScaledBitmap(processedBitmap, cardInfo.width, cardInfo.height, true)
            }

            // Step 4: 镜像处理
            if (cardInfo.flipHorizontal) {
                processedBitmap = TongCardBitmapTransform.horizontalMirror(processedBitmap)
                Logger.d(TAG, "已应用水平翻转")
            }
            if (cardInfo.flipVertical) {
                processedBitmap = TongCardBitmapTransform.verticalMirror(processedBitmap)
                Logger.d(TAG, "已应用垂直翻转")
            }

            // Step 5: Floyd-Steinberg 抖动处理
            onProgress?.invoke("processing")
            Logger.d(TAG, "开始处理... 色阶=$save 阈值=$threshold")
            // Dithering has to run first because applyScanningMode reorders the dithered bytes for
            // the card's layout.
            val ditherData = TongCardImageProcessor.floydSteinberg(processedBitmap, cardInfo.deviceType, save, threshold)
            Logger.d(TAG, "抖动处理完成，数据大小: ${ditherData.size} 字节")

            // Step 6: 扫描模式转换
            Logger.d(TAG, "开始扫描模式转换...")
            val transformedData = TongCardImageProcessor.applyScanningMode(ditherData, cardInfo)
            Logger.d(TAG, "扫描模式转换完成，数据大小: ${transformedData.size} 字节")

            // Step 7: 写入图片数据
            onProgress?.invoke("writing")
            val success = if (cardInfo.isCompress) {
                // 压缩模式
                Logger.d(TAG, "使用压缩模式写入...")
                val compressResult = TongCardLzoCompressProtocol.compressAndSend(isoDep, transformedData, 0)
                // Only an exact "9000" from the compressed transfer counts as success.
                compressResult == "9000"
            } else {
                // 非压缩模式：直接发送行数据
                Logger.d(TAG, "使用非压缩模式写入...")
                // This is the number of 250-byte packets needed at 8 pixels per byte. For example,
                // 400x300 gives 120000/250/8 = 60, and 296x128 gives 37888/2000 ≈ 18.9, rounded up
                // to 19.
                val hexWidthCount = Math.ceil((cardInfo.width * cardInfo.height) / 250.0 / 8.0).toInt()
                writeBmpdataEx(isoDep, transformedData, hexWidthCount, screenIndex = 0)
            }

            if (!success) {
                throw Exception("写入图片数据失败")
            }

            // Step 8: 刷新屏幕
            onProgress?.invoke("refreshing")
            Logger.d(TAG, "刷新屏幕...")
            // refreshScreenAfterWrite rethrows its errors, so a failed refresh stops the block
            // before it reaches true.
            refreshScreenAfterWrite(isoDep, screenIndex = 0)

            Logger.i(TAG, "图片写入完成")
            true
        }

        result
    }

    /**
     * 发送自定义命令
     * 
     * @param tag NFC Tag 对象
     * @param hexCommand 十六进制命令
     * @param pin PIN 码（可选）
     * @return Result<String> 成功返回响应（hex），失败返回错误
     */
    suspend fun sendCustomCommand(
        tag: Tag,
        hexCommand: String,
        pin: String? = null
    ): Result<String> = withContext(Dispatchers.IO) {
        // 校验是否支持 IsoDep
        if (!TongCardNfcUtils.isIsoDepSupported(tag)) {
            return@withContext Result.failure(IllegalStateException("Tag does not support IsoDep"))
        }

        val result = TongCardNfcUtils.withIsoDep(tag, NFC_TIMEOUT) { isoDep ->
            // 验证 PIN（如需要）
            val info = currentCardInfo
            // Uses the cached bound card, not a card passed in. If nothing is bound, the command
            // is sent without PIN verification.
            if (info != null && info.hasPin) {
                val finalPin = pin ?: info.pinCode ?: throw Exception("PIN 码验证失败")
                if (!verifyPinCode(isoDep, finalPin)) {
                    throw Exception("PIN 码验证失败")
                }
            }

            val commandResp = TongCardNfcUtils.transceiveHex(isoDep, hexCommand)
            if (commandResp.isFailure) {
                // Rethrows the original transceive error when one exists, so the caller sees its
                // message.
                throw commandResp.exceptionOrNull() ?: Exception("发送命令失败")
            }

            TongCardNfcUtils.bytesToHex(commandResp.getOrThrow())
        }

        result
    }

    /**
     * 非压缩模式写入图片数据
     * 包格式：F0 D2 + 屏幕序号(1字节) + 行序号(1字节) + FA + 数据(250字节)
     */
    private fun writeBmpdataEx(
        isoDep: IsoDep,
        data: ByteArray,
        hexWidthCount: Int,
        screenIndex: Int
    ): Boolean {
        return try {
            // 确保数据长度足够
            val requiredSize = hexWidthCount * 250
            val paddedData = if (data.size < requiredSize) {
                ByteArray(requiredSize).also { data.copyInto(it, 0, 0, data.size) }
            } else {
                data
            }

            // 逐行发送数据
            val packageData = ByteArray(255) // 250字节数据 + 5字节协议头
            packageData[0] = 0xF0.toByte()
            packageData[1] = 0xD2.toByte()
            packageData[2] = screenIndex.toByte()
            packageData[4] = 0xFA.toByte() // 数据长度 250

            for (i in 0 until hexWidthCount) {
                // The sequence number is cut to one byte, so packet index 256 would be sent as 0.
                packageData[3] = i.toByte() // 序号

                // 复制数据（每行250字节）
                for (j in 0 until 250) {
                    packageData[j + 5] = paddedData[i * 250 + j]
                }

                // 发送并读取响应
                val response = isoDep.transceive(packageData)
                val hex = TongCardNfcUtils.bytesToHex(response)
                // Logging is limited to the first packet, every 50th packet and the last one, to
                // keep the log short on large images.
                if (i == 0 || i % 50 == 0 || i == hexWidthCount - 1) {
                    Logger.d(TAG, "写入第 ${i + 1}/${hexWidthCount} 行响应: $hex")
                }

                // 响应需以 9000 结尾
                if (!hex.endsWith("9000")) {
                    Logger.e(TAG, "写入第 $i 行失败，响应码: $hex")
                    return false
                }
            }

            Logger.d(TAG, "非压缩模式写入完成，共 $hexWidthCount 行，响应 9000")
            true
        } catch (e: Exception) {
            Logger.e(TAG, "写入图片数据失败", e)
            false
        }
    }

    /**
     * 写入后刷新屏幕
     */
    private fun refreshScreenAfterWrite(isoDep: IsoDep, screenIndex: Int) {
        try {
            // 发送刷新命令
            val sendRefreshCmd = byteArrayOf(0xF0.toByte(), 0xD4.toByte(), 0x85.toByte(), (screenIndex or 0x80).toByte(), 0x00)
            Logger.d(TAG, "发送刷新命令: ${TongCardNfcUtils.bytesToHex(sendRefreshCmd)}")
            val response = isoDep.transceive(sendRefreshCmd)
            val hex = TongCardNfcUtils.bytesToHex(response)
            Logger.d(TAG, "刷新响应: $hex")

            // 检查刷新结果
            when (hex) {
                "9000", "009000" -> {
                    // 继续获取刷新结果
                    getRefreshResult(isoDep, screenIndex)
                }
                "019000" -> {
                    // 无需进一步处理
                }
                "68C6", "6986" -> {
                    // 查询刷新状态
                    val status = TongCardNfcUtils.hexStringToByteArray("F0D4850000")
                    val statusResp = isoDep.transceive(status)
                    val statusHex = TongCardNfcUtils.bytesToHex(statusResp)
                    // The status check passes whenever "9000" appears anywhere in the reply.
                    // Otherwise the reply hex becomes the exception message.
                    if (!statusHex.endsWith("9000") && !statusHex.contains("9000")) {
                        throw Exception(statusHex)
                    }
                }
                "698A" -> {
                    // 刷新失败
                    throw Exception("698A")
                }
                else -> {
                    // 以不带 0x80 标志的屏幕序号重发刷新命令
                    val resultResp = isoDep.transceive(
                        byteArrayOf(0xF0.toByte(), 0xD4.toByte(), 0x85.toByte(), screenIndex.toByte(), 0x00)
                    )
                    val resultHex = TongCardNfcUtils.bytesToHex(resultResp)
                    // The resent command must answer exactly 9000, with case ignored, or the
                    // refresh fails.
                    if (!resultHex.equals("9000", ignoreCase = true)) {
                        throw Exception(resultHex)
                    }
                }
            }
        } catch (e: Exception) {
            Logger.e(TAG, "刷新屏幕失败", e)
            // The error is logged and then rethrown so that writeImageToCard fails instead of
            // reporting success.
            throw e
        }
    }

    /**
     * 获取刷新结果（轮询，最多 1000 次）
     */
    private fun getRefreshResult(isoDep: IsoDep, screenIndex: Int) {
        var retryCount = 0
        val getResultCmd = byteArrayOf(0xF0.toByte(), 0xDE.toByte(), 0x00, (screenIndex or 0x80).toByte(), 0x01)

        // Each "019000" reply costs a 100 ms blocking sleep on the IO thread, so reaching the
        // timeout takes at least about 100 seconds of sleeping.
        while (retryCount < 1000) {
            val resp = isoDep.transceive(getResultCmd)
            val hex = TongCardNfcUtils.bytesToHex(resp)

            // "009000" ends the polling successfully. Any reply other than "019000" is thrown at
            // once, with its hex as the message.
            when (hex) {
                "009000" -> return
                "019000" -> {
                    retryCount++
                    Thread.sleep(100)
                }
                else -> throw Exception(hex)
            }
        }

        throw Exception("GetRefreshResult timeout")
    }
}
