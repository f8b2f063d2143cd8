package com.calnolia.xtplushpaper.utils

/**
 * 设备信息
 * 
 * @property ip 设备IP地址
 * @property hostname 设备主机名
 * @property openPorts 开放的端口列表
 * @property isCurrentDevice 是否为当前设备本机
 */
data class DeviceInfo(
    val ip: String,
    val hostname: String,
    val openPorts: List<Int>,
    val isCurrentDevice: Boolean
) {
    /**
     * 生成设备的易读字符串表示
     */
    override fun toString(): String {
        // With no ports the text reads 无开放端口; otherwise ports join with commas, e.g. "22,80".
        val portsStr = if (openPorts.isEmpty()) "无开放端口" else openPorts.joinToString(",")
        return "$ip ($hostname)${if (isCurrentDevice) " (本机)" else ""} - 端口: $portsStr"
    }
}
