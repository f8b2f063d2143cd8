/*
 * Gson deserializer that turns one category JSON object into a CategoryRes and tolerates
 * inconsistent field types. id and user_id are normalised to strings by their own when-blocks.
 * Every other field goes through two local helpers. String helpers yield null and the int helper
 * yields 0 whenever a key is missing or holds the wrong JSON type, so a malformed field does not
 * stop the rest of the object from parsing.
 */
package com.calnolia.xtplushpaper.data

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import java.lang.reflect.Type

/**
 * 自定义反序列化器：处理 id 字段类型不一致的问题
 * 可能是字符串（如 "mock-1"）或数字（如 1, 123）
 * 同时处理 open_mode 字段：非字符串时为 null
 */
class CategoryResDeserializer : JsonDeserializer<CategoryRes> {
    /**
     * Gson calls this for each CategoryRes once the deserializer is registered on its builder,
     * including elements nested in lists.
     */
    override fun deserialize(
        json: JsonElement,
        typeOfT: Type,
        context: JsonDeserializationContext
    ): CategoryRes {
        // A top-level value that is not a JSON object throws here instead of producing a partial
        // CategoryRes.
        val jsonObject = json.asJsonObject
        
        // 处理 id 字段
        val id = jsonObject.get("id")?.let { idElement ->
            when {
                // Numbers go through asInt, so a decimal id such as 1.9 comes out as "1".
                idElement.isJsonPrimitive && idElement.asJsonPrimitive.isNumber -> {
                    // 数字类型，转换为字符串
                    idElement.asJsonPrimitive.asInt.toString()
                }
                // In the fallback below, an explicit JSON null becomes the text "null" and true
                // becomes "true", while a missing key gives "".
                idElement.isJsonPrimitive && idElement.asJsonPrimitive.isString -> {
                    // 字符串类型，直接使用
                    idElement.asJsonPrimitive.asString
                }
                else -> {
                    // 其他情况，尝试作为字符串处理
                    idElement.toString().trim('"')
                }
            }
        } ?: ""
        
        // 安全地处理 user_id 字段：可能是数字、字符串、null 等
        val userId = jsonObject.get("user_id")?.let { userIdElement ->
            when {
                // Unlike id, an explicit null user_id stays null rather than becoming the text
                // "null".
                userIdElement.isJsonNull -> null
                userIdElement.isJsonPrimitive && userIdElement.asJsonPrimitive.isNumber -> {
                    // 数字类型，转换为字符串
                    userIdElement.asJsonPrimitive.asInt.toString()
                }
                userIdElement.isJsonPrimitive && userIdElement.asJsonPrimitive.isString -> {
                    // 字符串类型
                    val str = userIdElement.asJsonPrimitive.asString
                    // Empty or whitespace-only strings such as "  " are stored as null, the same
                    // as a missing user_id.
                    if (str.isNullOrBlank()) null else str
                }
                else -> {
                    // 其他情况（对象、数组等），返回 null
                    null
                }
            }
        }
        
        // 辅助函数：安全获取字符串字段（可为空）
        fun deserializeStr(obj: JsonObject, key: String): String? {
            // Only JSON strings count, so "name": 5 or "url": true yields null instead of a
            // coerced value.
            return obj.get(key)?.takeIf { it.isJsonPrimitive }?.asJsonPrimitive?.takeIf { 
                it.isString 
            }?.asString
        }
        
        // 辅助函数：安全获取整数字段
        fun deserializeInt(obj: JsonObject, key: String): Int {
            // A missing key, null, or a quoted number such as "5" all give 0; a decimal such as
            // 2.7 is cut to 2.
            return obj.get(key)?.takeIf { it.isJsonPrimitive }?.asJsonPrimitive?.takeIf { 
                it.isNumber 
            }?.asInt ?: 0
        }
        
        // gradientStart and the other colour fields stay raw strings here, with no format check.
        return CategoryRes(
            id = id,
            name = deserializeStr(jsonObject, "name"),
            displayName = deserializeStr(jsonObject, "display_name"),
            description = deserializeStr(jsonObject, "description"),
            iconUrl = deserializeStr(jsonObject, "icon_url"),
            url = deserializeStr(jsonObject, "url"),
            customId = deserializeInt(jsonObject, "customId"),
            openMode = deserializeStr(jsonObject, "open_mode"),
            userId = userId,
            gradientStart = deserializeStr(jsonObject, "gradient_start"),
            gradientEnd = deserializeStr(jsonObject, "gradient_end"),
            darkGradientStart = deserializeStr(jsonObject, "dark_gradient_start"),
            darkGradientEnd = deserializeStr(jsonObject, "dark_gradient_end")
        )
    }
}
