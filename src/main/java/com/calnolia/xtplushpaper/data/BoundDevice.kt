package com.calnolia.xtplushpaper.data

import com.google.gson.annotations.SerializedName
import com.calnolia.xtplushpaper.config.DeviceDisplayConfig
import com.calnolia.xtplushpaper.config.DeviceProfile

/**
 * 已绑定的设备
 */
data class BoundDevice(
    @SerializedName("id")
    val id: String,
    @SerializedName("device_id")
    val deviceId: String,
    @SerializedName("device_type")
    val deviceType: String,
    @SerializedName("brand")
    val brand: String,
    @SerializedName("version")
    val version: String? = null,
    @SerializedName("user_id")
    val userId: String,
    @SerializedName("created_at")
    val createdAt: String? = null,
    @SerializedName("updated_at")
    val updatedAt: String? = null,
    @SerializedName("ble_mac")
    val bleMac: String? = null,
    @SerializedName("nickname")
    val nickname: String? = null,
    @SerializedName("selected")
    val selected: Boolean? = null
) {
    /** 大写 BLE MAC */
    val bleMacUppercase: String? get() = bleMac?.uppercase()

    /** 与 [DeviceDisplayConfig] 中 getProfileFor 一致；无匹配时 null */
    val displayProfile: DeviceProfile?
        get() = DeviceDisplayConfig.getProfileFor(deviceType)

    /** 展示用设备型号名称 */
    val displayName: String
        get() = displayProfile?.displayName ?: deviceType

    /** 展示用宽度，未知型号时回退默认 profile */
    val displayWidth: Int
        get() = (displayProfile ?: DeviceDisplayConfig.getDefaultProfile()).width

    /** 展示用高度，未知型号时回退默认 profile */
    val displayHeight: Int
        get() = (displayProfile ?: DeviceDisplayConfig.getDefaultProfile()).height
}
