package com.calnolia.xtplushpaper.tongcard

import android.graphics.Bitmap
import android.graphics.Color
import com.calnolia.xtplushpaper.utils.Logger

/**
 * 刷屏图片处理工具类（TongCard 设备版）
 * 所有配色均以 RGB888 格式存储与比较
 */
object TongCardImageProcessor {
    private const val TAG = "TongCardImageProcessor"

    /**
     * 根据设备类型返回颜色映射表（RGB888 格式）
     */
    private fun getPalette(deviceType: Int): List<RGBTriple> {
        // Index order is part of the contract: floydSteinberg turns indices back into colours by
        // deviceType, so reordering an entry changes the output colours. An unknown deviceType
        // falls back to black and white.
        return when (deviceType) {
            1 -> listOf(
                RGBTriple(0, 0, 0),   // 0：纯黑
                RGBTriple(255, 255, 255),// 1：纯白
                RGBTriple(255, 0, 0)   // 2：纯红
            )
            2 -> listOf(
                RGBTriple(0, 0, 0),
                RGBTriple(255, 255, 255),
                RGBTriple(255, 255, 0)
            )
            3 -> listOf(
                RGBTriple(0, 0, 0),
                RGBTriple(255, 255, 255),
                RGBTriple(255, 0, 0),
                RGBTriple(255, 255, 0)
            )
            6 -> listOf(
                RGBTriple(0, 0, 0),
                RGBTriple(255, 255, 255),
                RGBTriple(255, 0, 0),
                RGBTriple(255, 255, 0),
                RGBTriple(0, 255, 0),
                RGBTriple(0, 0, 255),
            )
            else -> { // 黑白
                listOf(
                    RGBTriple(0, 0, 0),   // 0：纯黑
                    RGBTriple(255, 255, 255) // 1：纯白
                )
            }
        }
    }

    /**
     * 找到目标颜色在调色板中的最近邻颜色的索引（RGB 欧氏距离，最小二乘法）
     * @param color 目标 RGB888 颜色
     * @param palette 调色板，由多个 RGB888 颜色组成
     * @return 调色板中最近邻颜色的索引（Byte 类型）
     */
    private fun findNearestColor(color: RGBTriple, palette: List<RGBTriple>): Byte {
        // Distances go up to 3 * 255² = 195075, which fits easily in Int. Starting at
        // Int.MAX_VALUE means the first entry always wins the first comparison.
        var minDistance = Int.MAX_VALUE
        var nearestIndex = 0
        for (i in palette.indices) {
            val paletteColor = palette[i]
            val dr = (color.r and 0xFF) - (paletteColor.r and 0xFF)
            val dg = (color.g and 0xFF) - (paletteColor.g and 0xFF)
            val db = (color.b and 0xFF) - (paletteColor.b and 0xFF)
            val distance = dr * dr + dg * dg + db * db
            // The strict comparison keeps the lower index on a tie. For example, gray
            // (128,128,128) is 49152 from black and 48387 from white, so it maps to white.
            if (distance < minDistance) {
                minDistance = distance
                nearestIndex = i
            }
        }
        // An empty palette returns 0. Palettes here have at most 6 entries, so the Byte conversion
        // never overflows.
        return nearestIndex.toByte()
    }

    /**
     * Floyd-Steinberg 抖动算法
     * @param image RGB888 格式的二维数组（height * width）
     * @param palette 颜色映射表
     * @param isLvl 是否跳过抖动（true=直接取最近色，false=误差扩散）
     * @param lvlThreshold 阈值（默认 50，当前未使用）
     * @return 索引二维数组（对应调色板的索引）
     */
    private fun floydSteinbergDither(
        image: Array<Array<RGBTriple>>,
        palette: List<RGBTriple>,
        isLvl: Boolean,
        lvlThreshold: Int = 50
    ): Array<ByteArray> {
        val height = image.size
        // Reads image[0], so at least one row is required.
        val width = image[0].size
        val ditheredImage = Array(height) { ByteArray(width) }

        // 直接取最近色，不做误差扩散
        if (isLvl) {
            for (y in 0 until height) {
                for (x in 0 until width) {
                    val rgb = image[y][x]
                    ditheredImage[y][x] = findNearestColor(rgb, palette)
                }
            }
            return ditheredImage
        }

        // 误差扩散模式
        // 误差缓冲（双缓冲，只保留当前行与下一行）
        val errorMatrix = Array(2) { Array(width) { DoubleArray(3) } }
        var currentRow = 0
        var nextRow = 1

        for (y in 0 until height) {
            // 重置下一行误差
            for (x in 0 until width) {
                // After the swap, nextRow still holds errors from two rows back, so it must be
                // zeroed before anything is added to it.
                errorMatrix[nextRow][x].apply {
                    this[0] = 0.0
                    this[1] = 0.0
                    this[2] = 0.0
                }
            }

            for (x in 0 until width) {
                val originalRgb = image[y][x]
                // 叠加误差
                val rWithError = originalRgb.r + errorMatrix[currentRow][x][0]
                val gWithError = originalRgb.g + errorMatrix[currentRow][x][1]
                val bWithError = originalRgb.b + errorMatrix[currentRow][x][2]

                // 转换为整数 RGB 并找到最近邻颜色
                val clampedRgb = RGBTriple(rWithError.toInt().coerceIn(0, 255), gWithError.toInt().coerceIn(0, 255), bWithError.toInt().coerceIn(0, 255))
                val nearestIndex = findNearestColor(clampedRgb, palette)
                ditheredImage[y][x] = nearestIndex

                // 计算误差
                val nearestRgb = palette[nearestIndex.toInt()]
                // The error uses the unrounded value with error, so the full overshoot is passed
                // on. For example, 200 mapped to white gives -55, and each neighbour receives -55
                // * 2 / 16 = -6.875.
                val errorR = rWithError - nearestRgb.r
                val errorG = gWithError - nearestRgb.g
                val errorB = bWithError - nearestRgb.b

                // 扩散误差（各方向权重均为 2/16）
                if (x + 1 < width) {
                    // Every target gets weight 2/16. With at most four targets, no more than half
                    // of a pixel's error is passed on.
                    addError(errorMatrix[currentRow], x + 1, errorR, errorG, errorB, 2.0) // 右
                }
                if (y + 1 < height) {
                    if (x - 1 >= 0) {
                        addError(errorMatrix[nextRow], x - 1, errorR, errorG, errorB, 2.0) // 左下
                    }
                    addError(errorMatrix[nextRow], x, errorR, errorG, errorB, 2.0) // 下
                    if (x + 1 < width) {
                        addError(errorMatrix[nextRow], x + 1, errorR, errorG, errorB, 2.0) // 右下
                    }
                }
            }

            // 交换双缓冲
            val temp = currentRow
            // Swapping indices instead of copying arrays makes the cleared buffer become the next
            // row's incoming error.
            currentRow = nextRow
            nextRow = temp
        }

        return ditheredImage
    }

    /**
     * 累加误差到指定位置
     */
    private fun addError(
        errorRow: Array<DoubleArray>,
        x: Int,
        errorR: Double,
        errorG: Double,
        errorB: Double,
        weight: Double
    ) {
        // Guards out-of-range columns, so callers may pass edge positions without checking.
        if (x < 0 || x >= errorRow.size) return
        errorRow[x][0] += errorR * weight / 16.0
        errorRow[x][1] += errorG * weight / 16.0
        errorRow[x][2] += errorB * weight / 16.0
    }

    /**
     * 将 Bitmap 转换为 RGB888 格式的二维数组（N 行 M 列，每个元素为 RGB888）
     */
    private fun bitmapToRGBTripleArray(bitmap: Bitmap): Array<Array<RGBTriple>> {
        val width = bitmap.width
        val height = bitmap.height
        val rgbTripleArray = Array(height) { Array(width) { RGBTriple(0, 0, 0) } }

        for (y in 0 until height) {
            for (x in 0 until width) {
                // getPixel returns packed ARGB; only the colour channels are kept, so a fully
                // transparent pixel is dithered using whatever RGB it stores, not as white.
                val pixel: Int = bitmap.getPixel(x, y) // ARGB8888 格式（含 Alpha 通道）
                // 提取 RGB888（忽略 Alpha 通道）
                val r = Color.red(pixel)
                val g = Color.green(pixel)
                val b = Color.blue(pixel)
                rgbTripleArray[y][x] = RGBTriple(r, g, b)
            }
        }
        return rgbTripleArray
    }

    /**
     * 核心功能：处理 Bitmap，转为 BMP 像素数据
     * @param bitmap 输入 Bitmap
     * @param deviceType 设备类型（决定调色板）
     * @param isLvl 是否跳过抖动（true=直接取最近色，false=误差扩散）
     * @param lvlThreshold 阈值（默认 50，当前未使用）
     * @return BMP 像素数据（BGR 顺序，自下而上存储，每行末尾填充 width % 4 字节，不含文件头）
     */
    fun floydSteinberg(
        bitmap: Bitmap,
        deviceType: Int,
        isLvl: Boolean,
        lvlThreshold: Int = 50
    ): ByteArray {
        val width = bitmap.width
        val height = bitmap.height

        // 1. 色彩空间转换（Bitmap → RGB888 二维数组）并抖动
        val palette = getPalette(deviceType)
        val rgbTripleArray = bitmapToRGBTripleArray(bitmap)
        val ditheredIndexArray = floydSteinbergDither(rgbTripleArray, palette, isLvl, lvlThreshold)

        // 2. 计算 BMP 数据参数
        // RGB888 格式，每个像素占 3 字节（B、G、R 各 1 字节），每行填充 width % 4 字节
        val padding = width % 4
        // Each output row is width * 3 bytes plus width % 4 padding bytes. Width 250 gives 750 + 2
        // = 752 bytes per row.
        val dstRowStride = width * 3 + padding
        // Equals dstRowStride * height; the padding bytes are never written and stay 0.
        val dataSize = width * height * 3 + padding * height

        // 3. 上下翻转（BMP 从下至上存储）
        val yFlip = height - 1

        // 4. 构建 BMP 数据区（未匹配的索引保持为 0）
        val bmpData = ByteArray(dataSize)
        for (y in 0 until height) {
            // The top image row is written into the last stored row, giving BMP bottom-up order.
            val flippedY = yFlip - y
            for (x in 0 until width) {
                val index = ditheredIndexArray[y][x].toInt()
                val base = flippedY * dstRowStride + x * 3
                // Branches are tried in order. Index 2 is tied to the colour of deviceType 1 or 2
                // before the 3 and 6 palettes are checked. Any index with no branch for its device
                // leaves its three bytes at 0 (black).
                when {
                    index == 0 -> { // 黑
                        bmpData[base] = 0      // B
                        bmpData[base + 1] = 0  // G
                        bmpData[base + 2] = 0  // R
                    }
                    // A Byte holds 0xFF as -1, so each of B, G and R is 255.
                    index == 1 -> { // 白（0xFF=-1）
                        bmpData[base] = -1     // B
                        bmpData[base + 1] = -1 // G
                        bmpData[base + 2] = -1 // R
                    }
                    index == 2 && deviceType == 1 -> { // 红
                        bmpData[base] = 0
                        bmpData[base + 1] = 0
                        bmpData[base + 2] = -1
                    }
                    index == 2 && deviceType == 2 -> { // 黄
                        bmpData[base] = 0
                        bmpData[base + 1] = -1
                        bmpData[base + 2] = -1
                    }
                    deviceType == 3 -> {
                        when (index) {
                            2 -> { // 红
                                bmpData[base] = 0
                                bmpData[base + 1] = 0
                                bmpData[base + 2] = -1
                            }
                            3 -> { // 黄
                                bmpData[base] = 0
                                bmpData[base + 1] = -1
                                bmpData[base + 2] = -1
                            }
                        }
                    }
                    deviceType == 6 -> {
                        when (index) {
                            2 -> { // 红
                                bmpData[base] = 0
                                bmpData[base + 1] = 0
                                bmpData[base + 2] = -1
                            }
                            3 -> { // 黄
                                bmpData[base] = 0
                                bmpData[base + 1] = -1
                                bmpData[base + 2] = -1
                            }
                            4 -> { // 绿
                                bmpData[base] = 0
                                bmpData[base + 1] = -1
                                bmpData[base + 2] = 0
                            }
                            5 -> { // 蓝
                                bmpData[base] = -1
                                bmpData[base + 1] = 0
                                bmpData[base + 2] = 0
                            }
                        }
                    }
                }
            }
        }

        return bmpData
    }

    /**
     * 扩展：支持输出 Android Bitmap 预览（可选）
     * @param bitmap 输入 Bitmap
     * @param deviceType 设备类型
     * @param isLvl 是否跳过抖动（true=直接取最近色，false=误差扩散）
     * @param lvlThreshold 阈值（默认 50，当前未使用）
     * @return 处理后的抖动 Bitmap（ARGB8888 格式），失败时返回 null
     */
    fun floydSteinbergToBitmap(
        bitmap: Bitmap,
        deviceType: Int,
        isLvl: Boolean,
        lvlThreshold: Int = 50
    ): Bitmap? {
        try {
            val width = bitmap.width
            val height = bitmap.height
            val palette = getPalette(deviceType)
            val rgbTripleArray = bitmapToRGBTripleArray(bitmap)
            val ditheredIndexArray = floydSteinbergDither(rgbTripleArray, palette, isLvl, lvlThreshold)

            // 索引转回 RGB888，生成 Android Bitmap
            val ditheredBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
            for (y in 0 until height) {
                for (x in 0 until width) {
                    // The index is read as unsigned, so a negative Byte cannot become a negative
                    // list index.
                    val index = ditheredIndexArray[y][x].toInt() and 0xFF // 转无符号整数
                    // 安全取色（避免索引越界），默认填黑
                    val rgb = if (index in palette.indices) palette[index] else palette[0]
                    val argb = Color.rgb(rgb.r and 0xFF, rgb.g and 0xFF, rgb.b and 0xFF)
                    ditheredBitmap.setPixel(x, y, argb)
                }
            }
            return ditheredBitmap
        } catch (e: Exception) {
            // Any exception, including an empty bitmap, is logged and turned into null instead of
            // being thrown.
            Logger.e(TAG, "floydSteinbergToBitmap 失败", e)
            return null
        }
    }

    /**
     * 应用刷屏模式
     * @param bmpData 原始BMP图片数据（24位RGB格式）
     * @param cardInfo 图片信息
     * @return 应用刷屏模式后的字节数据
     */
    fun applyScanningMode(bmpData: ByteArray, cardInfo: TongCardInfo): ByteArray {
            // 检查刷新方式
            val refreshType = cardInfo.refreshScan
            // Any refreshScan value other than 0 selects horizontal scanning.
            val isVerticalScan = refreshType == 0 // 0=竖向扫描，其他=横向扫描

            if (cardInfo.colorCount == 2) {
                return if (isVerticalScan) {
                    verticalScanningBW(bmpData, cardInfo.width, cardInfo.height)
                } else {
                    horizontalScanningBW(bmpData, cardInfo.width, cardInfo.height)
                }
            } else if(cardInfo.colorCount == 4 && cardInfo.colorDesc == "4_color Screen") {
                return if (isVerticalScan) {
                    color4VerticalScanning(bmpData, cardInfo.width, cardInfo.height)
                } else {
                    color4HorizontalScanning(bmpData, cardInfo.width, cardInfo.height)
                }
            } else {
                return if (isVerticalScan) {
                    color24VerticalScanning(bmpData, cardInfo.width, cardInfo.height)
                } else {
                    color24HorizontalScanning(bmpData, cardInfo.width, cardInfo.height)
                }
            }
    }

    private fun verticalScanningBW(bmpData: ByteArray, width: Int, height: Int): ByteArray {
        // Pads each column up to a multiple of 8 bits. For example, height 250 gives 6 padding
        // bits, requiredHeight 256 and bytesNeeded 32, so a 2-column image yields 64 bytes.
        val paddingBits = (8 - (height % 8)) % 8
        val requiredHeight = height + paddingBits
        val bytesNeeded = (requiredHeight + 7) / 8
        val requiredBits = requiredHeight * width

        // Step 1️⃣ Create 1bpp temp data
        val bWB = UByteArray(requiredBits)
        var currentPos = 0

        for (col in 0 until width) {
            // Extract pixels for this column
            for (row in 0 until height) {
                // Source rows are read width * 3 + width % 4 bytes apart, and (height - 1 - row) turns
                // the bottom-up BMP order back into top-down, so row 0 is the top of the image.
                val srcPos = (height - 1 - row) * (width * 3 + width % 4) + col * 3

                // A pixel past the end of bmpData becomes bit 0, and currentPos still advances, so
                // every later column stays aligned to its byte boundary.
                if (srcPos >= bmpData.size) {
                    bWB[currentPos++] = 0u
                    continue
                }

                // bmpData 是蓝反白正
                val randomPlace = bmpData[srcPos + 2].toInt() and 0xFF

                // Only the red byte decides the bit: R above 127 gives 1. White (255) and pure red
                // both give 1, black gives 0.
                val value = if (randomPlace > 127) {
                    1u.toUByte()
                } else {
                    0u.toUByte()
                }
                bWB[currentPos++] = value
            }

            // Pad the remaining bits to ensure each column is byte-aligned
            repeat(paddingBits) {
                bWB[currentPos++] = 0u
            }
        }

        // Step 2️⃣ Pack into `bytesNeeded x width` (column-wise packing)
        val result = UByteArray(bytesNeeded * width)
        var resultIdx = 0
        var bitIdx = 0
        val part = UByteArray(8)
        var row = 0
        // Every 8 consecutive bits become one byte with the first bit in bit 7. After bytesNeeded
        // bytes, row moves on, so the result is one block of bytesNeeded bytes per column, in
        // column order.
        for (i in 0 until requiredBits) {
            part[bitIdx++] = bWB[i]
            if (bitIdx == 8) {
                // OR all bits together in one expression
                val packedByte = (
                        (part[0].toUInt() shl 7) or
                        (part[1].toUInt() shl 6) or
                        (part[2].toUInt() shl 5) or
                        (part[3].toUInt() shl 4) or
                        (part[4].toUInt() shl 3) or
                        (part[5].toUInt() shl 2) or
                        (part[6].toUInt() shl 1) or
                        part[7].toUInt()).toUByte()
                result[resultIdx + row * bytesNeeded] = packedByte

                resultIdx++
                bitIdx = 0
                if (resultIdx == bytesNeeded) {
                    row += 1
                    resultIdx = 0
                }
            }
        }

        return result.toByteArray()
    }

    private fun horizontalScanningBW(bmpData: ByteArray, width: Int, height: Int): ByteArray {
        // Same layout as the vertical case, but padding is per image row. Width 250 gives 6
        // padding bits, so each row packs into 32 bytes.
        val paddingBits = (8 - (width % 8)) % 8
        val requiredWidth = width + paddingBits
        val bytesNeeded = (requiredWidth + 7) / 8
        val requiredBits = requiredWidth * height

        // Step 1️⃣ Create 1bpp temp data
        val bWB = UByteArray(requiredBits)
        var currentPos = 0
        // Rows are emitted top to bottom and columns left to right; within a row the leftmost
        // pixel lands in bit 7 of the first byte.
        for(row in 0 until height){
            // Extract pixels for this row
            for (col in 0 until width) {
                val srcPos = (height - 1 - row) * (width * 3 + width % 4) + col * 3

                if (srcPos >= bmpData.size) {
                    bWB[currentPos++] = 0u
                    continue
                }

                // bmpData 是蓝反白正
                val randomPlace = bmpData[srcPos + 2].toInt() and 0xFF

                val value = if (randomPlace > 127) {
                    1u.toUByte()
                } else {
                    0u.toUByte()
                }
                bWB[currentPos++] = value
            }
            // Pad the remaining bits to ensure each row is byte-aligned
            repeat(paddingBits) {
                bWB[currentPos++] = 0u
            }
        }

        // Step 2️⃣ Pack into `bytesNeeded x height` (row-wise packing)
        val result = UByteArray(bytesNeeded * height)
        var resultIdx = 0
        var bitIdx = 0
        val part = UByteArray(8)
        var row = 0
        for (i in 0 until requiredBits) {
            part[bitIdx++] = bWB[i]
            if (bitIdx == 8) {
                // OR all bits together in one expression
                val packedByte = (
                        (part[0].toUInt() shl 7) or
                                (part[1].toUInt() shl 6) or
                                (part[2].toUInt() shl 5) or
                                (part[3].toUInt() shl 4) or
                                (part[4].toUInt() shl 3) or
                                (part[5].toUInt() shl 2) or
                                (part[6].toUInt() shl 1) or
                                part[7].toUInt()).toUByte()
                result[resultIdx + row * bytesNeeded] = packedByte

                resultIdx++
                bitIdx = 0
                if (resultIdx == bytesNeeded) {
                    row += 1
                    resultIdx = 0
                }
            }
        }

        return result.toByteArray()
    }

    private fun color24VerticalScanning(bmpData: ByteArray, width: Int, height: Int): ByteArray {
        val mapIndex = ByteArray(width * height)
        for(row in 0 until height){
            for(col in 0 until width){
                // 原始数据（图片原始数据）
                val srcPos = (height - 1 - row) * (width * 3 + width % 4) + col * 3
                // A skipped pixel keeps index 0 (black), because a new ByteArray starts zeroed.
                if (srcPos >= bmpData.size) continue
                val r = bmpData[srcPos + 2].toInt() and 0xFF // R
                val g = bmpData[srcPos + 1].toInt() and 0xFF // G
                val b = bmpData[srcPos].toInt() and 0xFF // B

                // 2️⃣ Map RGB → color index
                val index = when {
                    r == 0 && g == 0 && b == 0 -> 0                        // black
                    r == 255 && g == 255 && b == 255 -> 1                  // white
                    r == 255 && g == 0 && b == 0 -> 2                      // red
                    r == 255 && g == 255 && b == 0 -> 3                    // yellow
                    r == 0 && g == 255 && b == 0 -> 4                      // green
                    r == 0 && g == 0 && b == 255 -> 5                      // blue
                    else -> 1                                                      // default: white
                }
                val dstPos = row * width + col
                mapIndex[dstPos] = index.toByte()
            }
        }
        val paddingBits = (8 - (height % 8)) % 8
        val requiredHeight = height * 1 + paddingBits

        val bytesNeeded = (requiredHeight + 7) / 8
        val requiredBits = requiredHeight * width

        // ✅ Step 1: arrange color indices column by column
        val bWB = UByteArray(requiredBits)
        var bitPos = 0

        for (col in 0 until width) {
            for (y in 0 until height) {
                // Each slot receives the whole colour index, and the packing below shifts each
                // slot by its bit position.
                bWB[bitPos++] = mapIndex[y * width + col].toUByte()
            }

            // Pad the remaining bits to ensure each column is byte-aligned
            repeat(paddingBits) {
                bWB[bitPos++] = 0u
            }
        }
        // ✅ Step 2: pack to `bytesNeeded x width` (column-wise)
        val result = UByteArray(bytesNeeded * width)
        var resultIdx = 0
        var bitIdx = 0
        val part = UByteArray(8)
        var row = 0

        for (i in 0 until requiredBits) {
            part[bitIdx++] = bWB[i]
            if (bitIdx == 8) {
                val packedByte = (
                        (part[0].toUInt() shl 7) or
                                (part[1].toUInt() shl 6) or
                                (part[2].toUInt() shl 5) or
                                (part[3].toUInt() shl 4) or
                                (part[4].toUInt() shl 3) or
                                (part[5].toUInt() shl 2) or
                                (part[6].toUInt() shl 1) or
                                part[7].toUInt()
                        ).toUByte()
                result[resultIdx + row * bytesNeeded] = packedByte
                resultIdx++
                bitIdx = 0
                if (resultIdx == bytesNeeded) {
                    row += 1
                    resultIdx = 0
                }
            }
        }
        return result.toByteArray()
    }


    private fun color24HorizontalScanning(bmpData: ByteArray, width: Int, height: Int): ByteArray {
        // 1️⃣ Precompute color indices (heavy loop)
        val mapIndex = ByteArray(width * height)
        for (row in 0 until height) {
            for (col in 0 until width) {
                // 原始数据（图片原始数据）
                val srcPos = (height - 1 - row) * (width * 3 + width % 4) + col * 3
                if (srcPos >= bmpData.size) continue
                val r = bmpData[srcPos + 2].toInt() and 0xFF // R
                val g = bmpData[srcPos + 1].toInt() and 0xFF // G
                val b = bmpData[srcPos].toInt() and 0xFF // B

                // 2️⃣ Map RGB → color index
                val index = when {
                    r == 0 && g == 0 && b == 0 -> 0                        // black
                    r == 255 && g == 255 && b == 255 -> 1                  // white
                    r == 255 && g == 0 && b == 0 -> 2                      // red
                    r == 255 && g == 255 && b == 0 -> 3                    // yellow
                    r == 0 && g == 255 && b == 0 -> 4                      // green
                    r == 0 && g == 0 && b == 255 -> 5                      // blue
                    else -> 1                                                      // default: white
                }
                val dstPos = row * width + col
                mapIndex[dstPos] = index.toByte()
            }
        }
        val paddingBits = (8 - (width % 8)) % 8
        val requiredWidth = width * 1 + paddingBits

        val bytesNeeded = (requiredWidth + 7) / 8
        val requiredBits = requiredWidth * height  // bits per row × number of rows

        // ✅ Step 1: arrange color indices row by row
        val bWB = UByteArray(requiredBits)
        var bitPos = 0
        for (row in 0 until height) {
            // Extract pixels for this row
            for (col in 0 until width) {
                bWB[bitPos++] = mapIndex[row * width + col].toUByte()
            }

            // Pad the remaining bits to ensure each row is byte-aligned
            repeat(paddingBits) {
                bWB[bitPos++] = 0u
            }
        }
        // ✅ Step 2: pack to `bytesNeeded x height` (row-wise)
        val result = UByteArray(bytesNeeded * height)
        var resultIdx = 0
        var bitIdx = 0
        val part = UByteArray(8)
        var row = 0
        for (i in 0 until requiredBits) {
            part[bitIdx++] = bWB[i]
            if (bitIdx == 8) {
                val packedByte = (
                        (part[0].toUInt() shl 7) or
                                (part[1].toUInt() shl 6) or
                                (part[2].toUInt() shl 5) or
                                (part[3].toUInt() shl 4) or
                                (part[4].toUInt() shl 3) or
                                (part[5].toUInt() shl 2) or
                                (part[6].toUInt() shl 1) or
                                part[7].toUInt()
                        ).toUByte()
                result[resultIdx + row * bytesNeeded] = packedByte
                resultIdx++
                bitIdx = 0
                if (resultIdx == bytesNeeded) {
                    row += 1
                    resultIdx = 0
                }
            }
        }
        return result.toByteArray()
    }


    private fun color4VerticalScanning(bmpData: ByteArray, width: Int, height: Int): ByteArray {
        // 1️⃣  Precompute color indices (heavy loop)
        // Create a Map to store the 4-color index values for each pixel
        val mapIndex = ByteArray(width * height)
        for (row in 0 until height) {
            for (col in 0 until width) {
                // 原始数据（图片原始数据）
                val srcPos = (height - 1 - row) * (width * 3 + width % 4) + col * 3
                if (srcPos >= bmpData.size) continue
                val red = bmpData[srcPos + 2].toInt() and 0xFF // R
                val green = bmpData[srcPos + 1].toInt() and 0xFF // G
                val blue = bmpData[srcPos].toInt() and 0xFF // B

                val colorIndex: Int = when {
                    red == 0xFF && green == 0xFF && blue == 0xFF -> 0x01 // white
                    red == 0x00 && green == 0x00 && blue == 0x00 -> 0x00 // black
                    red == 0xFF && green == 0x00 && blue == 0x00 -> 0x02 // red
                    red == 0xFF && green == 0xFF && blue == 0x00 -> 0x03 // yellow
                    else -> 0x01 // default: white
                }

                val dstPos = row * width + col
                mapIndex[dstPos] = colorIndex.toByte()
            }
        }

        // 如果 height 不能被 4 整除，计算需要补多少位来使得每列数据对齐到 4 的倍数
        val paddingValue  = (4 - (height % 4)) % 4
        // Pixels are 2 bits each, so a column needs ceil(height / 4) bytes. Height 250 gives
        // paddingValue 2 and bytesNeeded 63.
        val bytesNeeded = (height + paddingValue) / 4
        // 4 pixels per byte (2 bits per pixel)
        val result = ByteArray(bytesNeeded * width) // result is now column-wise
        // Group 4 pixels into one byte and store in column-major order
        val part = ByteArray(4)
        for (col in 0 until width) {
            // Each column owns bytesNeeded consecutive bytes starting at col * bytesNeeded, so the
            // output is column-major.
            var resultIdx = col * bytesNeeded
            // We process pixels for this column in chunks of 4
            for (y in 0 until height) {
                // The slot is y % 4, and slot 0 ends up in bits 7-6 of the packed byte, so the
                // topmost pixel of each group is the most significant.
                val partIdx = y % 4
                // Place the current pixel into the correct position within 'part'
                part[partIdx] =  mapIndex[y * width + col]
                // After collecting 4 pixels, pack them into a single byte
                if ((y + 1) % 4 == 0) {
                    // If we have collected 4 pixels (which means we have a full byte)
                    val byteVal = packPixels4(part)
                    // packPixels4 expects values 0..3 in each slot; indices from the 4-colour
                    // mapping above always satisfy this.
                    result[resultIdx] = byteVal  // Store at the result index
                    resultIdx += 1  // Move to the next byte (in column-major layout)
                }
            }
            // If there are remaining pixels (because height is not a multiple of 4)
            if (paddingValue > 0) {
                // Pad the remaining pixels with 0
                for (i in (height % 4) until 4) {
                    // Only slots from height % 4 upward are cleared; the lower slots still hold
                    // this column's last pixels, which the final byte needs.
                    part[i] = 0x00  // Padding with 0x00 (black)
                }
                // Pack the final partially filled byte and store it
                result[resultIdx] = packPixels4(part)
            }
        }
        return result
    }


    private fun color4HorizontalScanning(bmpData: ByteArray, width: Int, height: Int): ByteArray {
        // 1️⃣  先把原始 24bit BMP 像素映射成 2bit 颜色索引 (0..3)
        val mapIndex = ByteArray(width * height)
        for (row in 0 until height) {
            for (col in 0 until width) {
                val srcPos = (height - 1 - row) * (width * 3 + width % 4) + col * 3
                if (srcPos >= bmpData.size) continue
                val r = bmpData[srcPos + 2].toInt() and 0xFF   // bmpData 是蓝反白正
                val g = bmpData[srcPos + 1].toInt() and 0xFF   // G
                val b = bmpData[srcPos].toInt() and 0xFF       // B
                val colorIndex: Int = when {
                    r == 0xFF && g == 0xFF && b == 0xFF -> 0x01 // white
                    r == 0x00 && g == 0x00 && b == 0x00 -> 0x00 // black
                    r == 0xFF && g == 0x00 && b == 0x00 -> 0x02 // red
                    r == 0xFF && g == 0xFF && b == 0x00 -> 0x03 // yellow
                    else -> 0x01 // default: white
                }
                mapIndex[row * width + col] = colorIndex.toByte() // 保持索引顺序一致
            }
        }

        // 2️⃣ 如果宽度不能被 4 整除，每行需要填充
        val paddingValue = (4 - width % 4) % 4
        // Row width is rounded up to a multiple of 4 pixels. Width 250 gives paddingValue 2 and
        // bytesPerRow 63.
        val bytesPerRow = (width + paddingValue) / 4
        // 一个像素 2 bit，1 个 Byte 容纳 4 个像素
        val result = ByteArray(bytesPerRow * height)

        // 3️⃣ 按行打包 4 个像素为 1 字节（高位在前，列从右往左）
        val part = ByteArray(4)
        for (row in 0 until height) {
            var resultIdx = row * bytesPerRow // 每行起始
            var partIdx = 0
            // 每行开头先填充
            if (paddingValue > 0) {
                // Padding comes first in each row, so it fills the high bits of the row's first
                // byte rather than the end of the row.
                for (i in 0 until paddingValue) {
                    part[i] = 0x00  // Padding with 0x00 (black)
                }
                partIdx = paddingValue
            }
            // Columns are taken from right to left. For width 250, the first byte holds pad, pad,
            // column 249, column 248 from MSB to LSB.
            for (col in (width - 1) downTo 0) {
                part[partIdx] = mapIndex[row * width + col]
                partIdx++
                // Once we have 4 pixels, we pack them into one byte
                if (partIdx == 4) {
                    // Because padding pre-fills the first byte, the last column group always
                    // completes exactly at column 0, and no partial byte is left.
                    result[resultIdx] = packPixels4(part)  // Store at the result index
                    resultIdx += 1
                    partIdx = 0  // Reset part for next group
                }
            }
        }
        return result
    }

    // Pack 4 pixels into 1 byte (MSB → LSB ordering)
    private fun packPixels4(pixels: ByteArray): Byte {
        // 每个像素占 2 位
        return (   pixels[3].toInt() or
                    (pixels[2].toInt() shl 2) or
                    (pixels[1].toInt() shl 4) or
                    (pixels[0].toInt() shl 6)).toByte()
    }

    // 无符号字节加整数，结果截断到 0..255
    private fun plusTruncateUChar(inputChar1: Byte, inputInt: Int): Byte {
        // The byte is read as unsigned before adding. For example, 0xF0 (-16 as Byte) plus 32 is
        // 272, which clamps to 255 and is returned as -1.
        val uTmpChar = (inputChar1.toInt() and 0xFF) + inputInt
        return if (uTmpChar < 0) 0.toByte() else if (uTmpChar > 255) (-1).toByte() else uTmpChar.toByte()
    }
    /**
     * RGB888 格式的三元组（0-255）
     */
    data class RGBTriple(val r: Int, val g: Int, val b: Int) {
        // 字节形式（R, G, B 顺序）
        val channels: ByteArray = byteArrayOf(
            r.toByte(),
            g.toByte(),
            b.toByte()
        )
    }
}
