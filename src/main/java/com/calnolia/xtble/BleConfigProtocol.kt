/*
 * Sends single-line JSON commands to a device through NordicUartService and suspends until a reply
 * carrying the same "e" command number arrives or the timeout expires. Every public method runs
 * the same sequence: clear the service buffer, build a JSON object with "e" and any parameters,
 * send it, then call waitForResponse. waitForResponse scans the receivedData flow and passes each
 * string through tryFixCorruptedJson, which in turn calls tryFixCorruptedFieldValues, before
 * parsing. It returns the first object whose "e" matches. Send failures, timeouts and parse errors
 * become an empty list, false or null, while cancellation of the calling coroutine is rethrown.
 */
package com.calnolia.xtble

import com.calnolia.xtble.model.WiFiNetwork
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.firstOrNull
import kotlinx.coroutines.withTimeout
import org.json.JSONObject

/**
 * BLE配置协议封装
 * 使用应答-确认机制实现挂起式通信（对用户透明）
 * 
 * 设计原则：
 * - 挂起式调用：发送指令后等待设备响应，超时时间由各指令的timeout参数决定
 * - 应答-确认机制：每个指令都有明确的响应，通过到达的指令号确定哪条指令的应答已到达
 * - 不做重试：由上层业务逻辑决定是否重试
 */
class BleConfigProtocol(
    private val uartService: NordicUartService
) {
    private val tag = "BleConfigProtocol"
    
    /**
     * 指令0：获取WiFi列表
     * @param timeout 超时时间（毫秒），默认40秒
     * @return WiFi列表，失败返回空列表
     */
    suspend fun getWiFiList(timeout: Long = 40000L): List<WiFiNetwork> {
        return try {
            BleLogger.i(tag, "发送指令0：获取WiFi列表")
            
            // 清空缓冲区，准备接收响应
            uartService.clearBuffer()
            
            // 构建指令：{"e":0}
            val command = JSONObject().apply {
                put("e", 0)
            }.toString()
            
            // 发送指令
            val sent = uartService.sendData(command)
            // A failed send returns at once without waiting, so the caller never spends the
            // timeout on a command that was not transmitted.
            if (!sent) {
                BleLogger.e(tag, "发送指令失败")
                return emptyList()
            }
            
            BleLogger.d(tag, "指令已发送，等待设备响应...")
            
            // Only this command pauses before waiting. The withTimeout clock in waitForResponse
            // starts after this delay, so the total wait can reach timeout plus 500 ms.
            delay(500L)
            
            // 等待应答
            val response = waitForResponse(expectedCommand = 0, timeout = timeout)
            
            // A null response covers three cases: the timeout expired, the flow ended without a
            // match, or the matched text could not be parsed.
            if (response != null) {
                // 解析WiFi列表
                val wifiList = mutableListOf<WiFiNetwork>()
                // optJSONArray yields null when "l" is missing or is not an array, and then an
                // empty list is returned even though the device replied.
                val listArray = response.optJSONArray("l")
                if (listArray != null) {
                    for (i in 0 until listArray.length()) {
                        // Items that are not objects give a null wifiObj and a null ssid. A
                        // missing "s" gives an empty string, so both are skipped. For example,
                        // {"e":0,"l":[{"s":"Home"},{"s":""},5]} produces one network, Home.
                        val wifiObj = listArray.optJSONObject(i)
                        val ssid = wifiObj?.optString("s")
                        if (!ssid.isNullOrBlank()) {
                            wifiList.add(WiFiNetwork(ssid))
                        }
                    }
                }
                
                BleLogger.i(tag, "收到WiFi列表，共 ${wifiList.size} 个")
                wifiList
            } else {
                BleLogger.e(tag, "未收到响应或响应超时")
                emptyList()
            }
        } catch (e: CancellationException) {
            // CancellationException is rethrown so cancelling the caller stops the coroutine
            // instead of being reported as an empty result.
            throw e
        } catch (e: Exception) {
            // Cancellation of the caller is rethrown above; other failures yield an empty list.
            BleLogger.e(tag, "获取WiFi列表失败", e)
            emptyList()
        }
    }
    
    /**
     * 指令1：配置WiFi
     * @param ssid WiFi名称
     * @param password WiFi密码
     * @param timeout 超时时间（毫秒），默认30秒
     * @return 是否成功
     */
    suspend fun configureWiFi(
        ssid: String,
        password: String?,
        timeout: Long = 30000L
    ): Boolean {
        return try {
            // Only the SSID is logged; the password does not appear in the message.
            BleLogger.i(tag, "发送指令1：配置WiFi - SSID=$ssid")
            
            // 清空缓冲区，准备接收响应
            uartService.clearBuffer()
            
            // 构建指令：{"e":1,"s":"ssid","p":"password"}
            val command = JSONObject().apply {
                put("e", 1)
                put("s", ssid)
                // With org.json, putting a null value removes the key, so a null password sends
                // {"e":1,"s":"..."} with no "p" field.
                put("p", password)
            }.toString()
            
            // 发送指令
            val sent = uartService.sendData(command)
            if (!sent) {
                BleLogger.e(tag, "发送指令失败")
                return false
            }
            
            // 等待应答
            val response = waitForResponse(expectedCommand = 1, timeout = timeout)
            
            if (response != null) {
                // The reply status is read from "s". A missing or non-numeric value becomes -1,
                // and only 0 counts as success.
                val status = response.optInt("s", -1)
                val success = status == 0
                
                if (success) {
                    BleLogger.i(tag, "WiFi配置成功")
                } else {
                    BleLogger.w(tag, "WiFi配置失败: status=$status")
                }
                
                success
            } else {
                BleLogger.e(tag, "未收到响应或响应超时")
                false
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            BleLogger.e(tag, "配置WiFi失败", e)
            false
        }
    }
    
    /**
     * 指令2：获取当前WiFi信息
     * @param timeout 超时时间（毫秒），默认10秒
     * @return WiFi信息，失败返回null
     */
    suspend fun getCurrentWiFi(timeout: Long = 10000L): WiFiNetwork? {
        return try {
            BleLogger.i(tag, "发送指令2：获取当前WiFi信息")
            
            // 清空缓冲区，准备接收响应
            uartService.clearBuffer()
            
            // 构建指令：{"e":2}
            val command = JSONObject().apply {
                put("e", 2)
            }.toString()
            
            // 发送指令
            val sent = uartService.sendData(command)
            if (!sent) {
                BleLogger.e(tag, "发送指令失败")
                return null
            }
            
            // 等待应答
            val response = waitForResponse(expectedCommand = 2, timeout = timeout)
            
            if (response != null) {
                // optString returns an empty string when "s" is absent, so a reply without an SSID
                // maps to null, the same as a failure.
                val ssid = response.optString("s")
                if (!ssid.isNullOrBlank()) {
                    BleLogger.i(tag, "当前WiFi: $ssid")
                    WiFiNetwork(ssid)
                } else {
                    null
                }
            } else {
                BleLogger.e(tag, "未收到响应或响应超时")
                null
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            BleLogger.e(tag, "获取当前WiFi信息失败", e)
            null
        }
    }
    
    /**
     * 指令3：获取设备ID
     * @param timeout 超时时间（毫秒），默认10秒
     * @return 设备ID，失败返回null
     */
    suspend fun getDeviceId(timeout: Long = 10000L): String? {
        return try {
            BleLogger.i(tag, "发送指令3：获取设备ID")
            
            // 清空缓冲区，准备接收响应
            uartService.clearBuffer()
            
            // 构建指令：{"e":3}
            val command = JSONObject().apply {
                put("e", 3)
            }.toString()
            
            // 发送指令
            val sent = uartService.sendData(command)
            if (!sent) {
                BleLogger.e(tag, "发送指令失败")
                return null
            }
            
            // 等待应答
            val response = waitForResponse(expectedCommand = 3, timeout = timeout)
            
            if (response != null) {
                // The ID must be a non-blank "id" string; an empty or missing value returns null.
                val deviceId = response.optString("id")
                if (!deviceId.isNullOrBlank()) {
                    BleLogger.i(tag, "设备ID: $deviceId")
                    deviceId
                } else {
                    null
                }
            } else {
                BleLogger.e(tag, "未收到响应或响应超时")
                null
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            BleLogger.e(tag, "获取设备ID失败", e)
            null
        }
    }
    
    /**
     * 指令13：设备退出蓝牙到主界面
     * @param timeout 超时时间（毫秒），默认10秒
     * @return 是否成功
     */
    suspend fun exitBluetoothToMain(timeout: Long = 10000L): Boolean {
        return try {
            BleLogger.i(tag, "发送指令13：设备退出蓝牙到主界面")
            
            // 清空缓冲区，准备接收响应
            uartService.clearBuffer()
            
            // 构建指令：{"e":13}
            val command = JSONObject().apply {
                put("e", 13)
            }.toString()
            
            // 发送指令
            val sent = uartService.sendData(command)
            if (!sent) {
                BleLogger.e(tag, "发送指令失败")
                return false
            }
            
            // 等待应答
            val response = waitForResponse(expectedCommand = 13, timeout = timeout)
            
            if (response != null) {
                // The status is interpreted the same way as for command 1: only "s" equal to 0 is
                // success.
                val status = response.optInt("s", -1)
                val success = status == 0
                
                if (success) {
                    BleLogger.i(tag, "设备退出蓝牙到主界面成功")
                } else {
                    BleLogger.w(tag, "设备退出蓝牙到主界面失败: status=$status")
                }
                
                success
            } else {
                BleLogger.e(tag, "未收到响应或响应超时")
                false
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            BleLogger.e(tag, "设备退出蓝牙到主界面失败", e)
            false
        }
    }
    
    /**
     * 等待设备应答
     * 通过到达的指令号确定哪条指令的应答已到达
     * @param expectedCommand 期望的指令号
     * @param timeout 超时时间（毫秒）
     * @return JSON响应，超时或失败返回null
     */
    private suspend fun waitForResponse(expectedCommand: Int, timeout: Long): JSONObject? {
        return try {
            BleLogger.d(tag, "Waiting for response: command=$expectedCommand, timeout=${timeout}ms")
            
            // The timeout covers both collecting the flow and the final parse. When it expires, a
            // TimeoutCancellationException is thrown and handled in the catch below.
            withTimeout(timeout) {
                // 等待接收到包含指定指令号的响应
                val responseData = uartService.receivedData
                    .firstOrNull { receivedDataString ->
                        try {
                            // 检测并修复损坏的JSON响应
                            val fixedJson = tryFixCorruptedJson(receivedDataString, expectedCommand)
                            
                            // 解析JSON响应
                            val jsonResponse = JSONObject(fixedJson)
                            
                            // 检查指令号是否匹配
                            val commandId = jsonResponse.optInt("e", -1)
                            
                            BleLogger.d(tag, "Received data: $receivedDataString, commandId=$commandId (expected=$expectedCommand)")
                            
                            // A reply with a different command number, such as a late answer to an
                            // earlier command, is skipped and the wait continues instead of
                            // failing.
                            if (commandId == expectedCommand) {
                                BleLogger.i(tag, "Received expected response: command=$commandId")
                                true
                            } else {
                                BleLogger.w(tag, "Received unexpected response: command=$commandId (expected=$expectedCommand), continue waiting...")
                                false // 不匹配，继续等待
                            }
                        } catch (e: Exception) {
                            // 不是有效的JSON，继续等待
                            val dataPreview = if (receivedDataString.length > 200) {
                                receivedDataString.substring(0, 200) + "..."
                            } else {
                                receivedDataString
                            }
                            BleLogger.e(tag, "Failed to parse JSON response (length=${receivedDataString.length}): $dataPreview", e)
                            false
                        }
                    }
                
                // firstOrNull returns the raw string rather than the parsed object, so the match
                // is repaired and parsed a second time. Null here means the flow completed without
                // any matching item.
                if (responseData != null) {
                    try {
                        // 再次修复并解析匹配到的响应
                        val fixedJson = tryFixCorruptedJson(responseData, expectedCommand)
                        JSONObject(fixedJson)
                    } catch (e: Exception) {
                        BleLogger.e(tag, "Failed to parse response JSON after cleanup: $responseData", e)
                        null
                    }
                } else {
                    null
                }
            }
        } catch (e: TimeoutCancellationException) {
            // This catch must come before the CancellationException catch, because
            // TimeoutCancellationException is a subclass of it. In the other order, a timeout
            // would be rethrown instead of returning null.
            BleLogger.e(tag, "Response timeout (${timeout}ms)", e)
            null
        } catch (e: CancellationException) {
            // Any other cancellation comes from the caller's scope and is propagated.
            throw e
        } catch (e: Exception) {
            // Cancellation of the caller is rethrown above; other failures return null.
            BleLogger.e(tag, "Exception while waiting for response", e)
            null
        }
    }
    
    /**
     * 尝试修复损坏的JSON响应
     * 策略：先修复字段值问题，然后提取完整的JSON对象
     * @param data 原始数据
     * @param expectedCommand 期望的指令ID
     * @return 修复后的JSON字符串，如果无法提取JSON对象则返回字段修复后的数据
     */
    private fun tryFixCorruptedJson(data: String, expectedCommand: Int): String {
        // Leading and trailing whitespace is removed first so the startsWith check below sees the
        // real first character. Blank input returns an empty string, which the parser then
        // rejects.
        val trimmed = data.trim()
        if (trimmed.isEmpty()) {
            return trimmed
        }
        
        // 策略1: 首先尝试修复已知的字段值问题
        val fixed = tryFixCorruptedFieldValues(trimmed)
        
        // 策略2: 尝试提取完整的JSON对象（从第一个{到匹配的}）
        if (fixed.startsWith("{")) {
            // Braces are counted character by character without regard to quotes, so braces inside
            // string values also change the count. The scan stops at the first point where the
            // count returns to zero.
            var braceCount = 0
            var endIndex = -1
            for (i in fixed.indices) {
                when (fixed[i]) {
                    '{' -> braceCount++
                    '}' -> {
                        braceCount--
                        if (braceCount == 0) {
                            // For example, with {"e":2,"s":"A"}garbage the count reaches zero at
                            // index 14, so endIndex is 15 and the trailing text is cut off.
                            endIndex = i + 1
                            break
                        }
                    }
                }
            }
            
            // endIndex stays -1 when the braces never balance, and control falls through to the
            // scan from the first brace.
            if (endIndex > 0 && endIndex <= fixed.length) {
                val extracted = fixed.substring(0, endIndex)
                // 验证指令号是否匹配
                if (extracted.contains("\"e\":$expectedCommand") || extracted.contains("\"e\": $expectedCommand")) {
                    // 再次修复（确保修复了所有问题）
                    val refixed = tryFixCorruptedFieldValues(extracted)
                    // 验证提取和修复后的JSON是否有效
                    try {
                        // Constructing the object is only a validity check; the result is
                        // discarded and the repaired string is returned.
                        JSONObject(refixed)
                        BleLogger.d(tag, "Extracted and fixed complete JSON from corrupted data (length: ${refixed.length})")
                        return refixed
                    } catch (e: Exception) {
                        // When the second repair produces invalid JSON, the version before that
                        // repair is returned so the caller can try to parse it.
                        BleLogger.w(tag, "Fixed JSON still invalid, using original extracted JSON")
                        // 修复后无效，返回再次修复前提取的JSON，上层会处理解析错误
                        return extracted
                    }
                }
            }
        }
        
        // 策略3: 如果上述方法都失败，尝试查找JSON对象的位置
        val firstBrace = fixed.indexOf('{')
        // This path handles text with junk before the first brace. It also runs when the data
        // starts with a balanced object whose "e" differs; in that case firstBrace is 0 and the
        // same object is returned, and waitForResponse then rejects it by command number.
        if (firstBrace >= 0) {
            var braceCount = 0
            var endIndex = -1
            for (i in firstBrace until fixed.length) {
                when (fixed[i]) {
                    '{' -> braceCount++
                    '}' -> {
                        braceCount--
                        if (braceCount == 0) {
                            endIndex = i + 1
                            break
                        }
                    }
                }
            }
            
            // The condition holds only when a balancing closing brace was found after firstBrace.
            if (endIndex > firstBrace) {
                var extracted = fixed.substring(firstBrace, endIndex)
                // 确保修复了所有问题
                extracted = tryFixCorruptedFieldValues(extracted)
                BleLogger.d(tag, "Extracted JSON object from position $firstBrace to $endIndex")
                return extracted
            }
        }
        
        // 如果无法处理，返回字段修复后的数据（上层会处理解析错误）
        BleLogger.w(tag, "Could not fix corrupted JSON, using original data")
        // The text reaching this point is returned with only the field repairs applied, and the
        // JSONObject constructor in waitForResponse decides whether it parses.
        return fixed
    }
    
    /**
     * 修复JSON字符串中的字段值问题
     * 处理: 
     * 1. ...,"r"SSID","r"":数字 -> ...,"r":数字
     * 2. {..."r"SSID","r"":数字...} -> 重建为 {"s":"...","r":数字...}
     * 3. s字段值带有":数字"后缀的对象：SSID为空或为DIRECT-时列表项被移除（其他对象的s置空），否则重建为 {前缀字段,"s":"SSID","r":数字}
     */
    private fun tryFixCorruptedFieldValues(json: String): String {
        // The three regex passes run in a fixed order, so each pass sees the output of the
        // previous one.
        var fixed = json
        
        // 修复1: 处理 "r"后面跟着SSID值的情况
        // 模式: ","r"SSID","r"":数字 -> ,"r":数字
        val rFieldFix = Regex("\",\"r\"([^\":\\d\\-}]+)\",\"r\"\":(-?\\d+)")
        // Only the number after the second "r" is kept. The SSID-like text between the two "r"
        // markers and the quote before the first one are dropped.
        fixed = rFieldFix.replace(fixed) { matchResult ->
            val rssi = matchResult.groupValues[2]
            ",\"r\":$rssi"
        }
        
        // 修复2: 处理整个响应对象中 "r"后面跟着SSID值的情况
        // 若对象中存在s字段，则以其值重建对象，否则保留r字段之前的内容
        val fullResponseFix = Regex("\\{([^}]*)\"r\"([^\":\\d\\-}]+)\",\"r\"\":(-?\\d+)([^}]*)\\}")
        // For example, {"s":"Home","x":1,"r"Cafe","r"":-50} becomes {"s":"Home","r":-50}. When an
        // "s" value exists before "r", the other fields before "r" are dropped; without one, the
        // text before "r" is kept.
        fixed = fullResponseFix.replace(fixed) { matchResult ->
            val beforeR = matchResult.groupValues[1]
            val rssi = matchResult.groupValues[3]
            val afterR = matchResult.groupValues[4]
            
            // 提取s字段的值（如果存在）
            val sMatch = Regex("\"s\":\"([^\"]+)").find(beforeR)
            val sValue = sMatch?.groupValues?.get(1) ?: ""
            
            if (sValue.isNotEmpty()) {
                "{\"s\":\"$sValue\",\"r\":$rssi$afterR}"
            } else {
                "{$beforeR\"r\":$rssi$afterR}"
            }
        }
        
        // 修复3: 处理s字段值中包含":数字"后缀的情况（清理无效后缀和空SSID）
        // 例如: {"s":":-39","r":-39} -> 移除 (空SSID)
        // 例如: {"s":"DIRECT-:-39","r":-39} -> 移除 (无效的Android WiFi Direct设备)
        val invalidSuffixFix = Regex("\\{([^{}]*)\"s\":\"([^\"]*):(-?\\d+)[^}]*\\}")
        // Greedy matching splits at the last colon followed by digits, so {"s":"Net:-39","r":-39}
        // becomes {"s":"Net","r":-39}. The rebuilt object keeps the fields before s, plus s and r;
        // any fields after s in the match are dropped.
        fixed = invalidSuffixFix.replace(fixed) { matchResult ->
            val prefix = matchResult.groupValues[1]
            val sValue = matchResult.groupValues[2]
            // The rebuilt "r" comes from the digits after the colon in "s", not from the original
            // "r" field. So {"s":"Net:-39","r":-40} becomes {"s":"Net","r":-39}.
            val rssi = matchResult.groupValues[3]
            // 如果SSID值为空或者是DIRECT-前缀（无效的Android WiFi Direct设备），则过滤掉
            if (sValue.isEmpty() || sValue == "DIRECT-") {
                // 空SSID或无效的SSID，过滤掉
                if (prefix.isBlank()) "" else "{$prefix\"s\":\"\",\"r\":$rssi}"
            } else {
                "{$prefix\"s\":\"$sValue\",\"r\":$rssi}"
            }
        }
        
        // Logging happens only when a pass changed the text, with the input and output each
        // truncated to 200 characters.
        if (fixed != json) {
            BleLogger.d(tag, "Fixed corrupted field values in JSON")
            BleLogger.d(tag, "Original: ${json.take(200)}...")
            BleLogger.d(tag, "Fixed: ${fixed.take(200)}...")
        }
        
        return fixed
    }
}
