package com.calnolia.xtplushpaper.utils

import android.content.res.Resources
import java.util.Locale
import java.util.regex.Pattern

object LocaleUtils {

    
    /**
     * 判断当前系统语言是否为简体中文
     */
    fun isSimplifiedChinese(resources: Resources): Boolean {
        // Only the first entry of the configuration's locale list, which has the highest priority,
        // is considered.
        val locale = resources.configuration.locales[0]
        return isSimplifiedChinese(locale)
    }
    
    /**
     * 判断指定Locale是否为简体中文
     */
    fun isSimplifiedChinese(locale: Locale?): Boolean {
        // A null locale counts as not simplified Chinese.
        if (locale == null) return false
        
        // 检查语言代码
        val language = locale.language
        if (!language.equals("zh", ignoreCase = true)) {
            return false
        }
        
        // 检查脚本代码（Script）
        val script = locale.script
        // An explicit script decides on its own: zh-Hant-CN gives false despite the CN country,
        // and zh-Hans-TW gives true. Without a script, zh-CN, zh-SG and a bare zh count as
        // simplified, while zh-TW or zh-HK give false.
        if (!script.isNullOrEmpty()) {
            // 简体中文使用Hans脚本
            return script.equals("Hans", ignoreCase = true)
        }
        
        // 如果没有脚本代码，检查国家/地区代码
        val country = locale.country
        // CN = 中国大陆, SG = 新加坡（通常使用简体中文）
        return country.equals("CN", ignoreCase = true) || 
               country.equals("SG", ignoreCase = true) ||
               country.isEmpty() // 如果没有国家代码，默认认为是简体中文
    }
    
    /**
     * 获取当前系统语言Locale
     */
    fun getCurrentLocale(context: android.content.Context): Locale {
        val resources = context.resources
        // The !! asserts that the first locale entry is non-null, so a null entry throws a
        // NullPointerException instead of returning.
        return resources.configuration.locales[0]!!
    }
    
    /**
     * 解码Unicode编码的字符串
     * 例如：\u6709\u6548\u7684\u9a8c\u8bc1\u7801 -> 有效的验证码
     */
    fun decodeUnicode(unicodeString: String?): String {
        // Null or blank input yields an empty string, so text made only of whitespace is not kept.
        if (unicodeString.isNullOrBlank()) return ""
        
        return try {
            // 使用正则表达式匹配所有 \uXXXX 格式的Unicode编码
            val pattern = Pattern.compile("\\\\u([0-9a-fA-F]{4})")
            val matcher = pattern.matcher(unicodeString)
            val result = StringBuffer()
            
            while (matcher.find()) {
                val hexCode = matcher.group(1) ?: continue
                // Four hex digits fit in one UTF-16 char, since the maximum is 0xFFFF. For
                // example, "0041" parses to 65, which becomes 'A'. A surrogate pair written as two
                // escapes is joined again in the output.
                val unicodeChar = hexCode.toInt(16).toChar()
                // appendReplacement treats '$' and '\' in the replacement as special. An escape
                // that decodes to either one throws, and the catch then returns the whole input
                // undecoded.
                matcher.appendReplacement(result, unicodeChar.toString())
            }
            
            // appendTail copies the text after the last match, so input with no escapes comes back
            // unchanged.
            matcher.appendTail(result)
            result.toString()
        } catch (e: Exception) {
            // 如果解码失败，返回原字符串
            unicodeString
        }
    }
    
    /**
     * 根据当前语言本地化错误消息
     * 如果错误消息是Unicode编码的中文，且当前语言不是中文，则尝试解码或转换为对应语言
     */
    fun localizeErrorMessage(context: android.content.Context, errorMessage: String?): String {
        // Null becomes "", while a blank non-null message is returned as it is, unlike
        // decodeUnicode, which would return "" for it.
        if (errorMessage.isNullOrBlank()) return errorMessage ?: ""
        
        // 首先尝试解码Unicode编码
        val decoded = decodeUnicode(errorMessage)
        
        // 获取当前语言
        val currentLocale = getCurrentLocale(context)
        // Any zh locale counts as Chinese, traditional variants included. The isSimplifiedChinese
        // check therefore never changes the result, because it can only be true when the language
        // is zh.
        val isChinese = isSimplifiedChinese(currentLocale) || 
                       currentLocale.language.equals("zh", ignoreCase = true)
        
        // 如果当前语言不是中文，且错误消息包含中文，尝试转换为对应语言
        if (!isChinese && containsChinese(decoded)) {
            return translateErrorMessage(decoded, currentLocale)
        }
        
        return decoded
    }
    
    /**
     * 检查字符串是否包含中文
     */
    private fun containsChinese(text: String): Boolean {
        // Each code point is tested separately, and one match is enough.
        return text.indices.any { index ->
            val code = text.codePointAt(index)
            // CJK统一汉字范围
            (code in 0x4E00..0x9FFF) ||
            (code in 0x3400..0x4DBF) ||
            (code in 0x20000..0x2A6DF) ||
            (code in 0x2A700..0x2B73F) ||
            (code in 0x2B740..0x2B81F) ||
            (code in 0xF900..0xFAFF) ||
            (code in 0x2F800..0x2FA1F)
        }
    }
    
    /**
     * 将中文错误消息转换为对应语言
     * 这是一个简单的映射表
     */
    private fun translateErrorMessage(message: String, targetLocale: Locale): String {
        val lang = targetLocale.language.lowercase()
        
        // 常见错误消息映射
        val errorMappings = mapOf(
            "用户注册成功" to "User registered successfully",
            "验证码已发送" to "Verification code has been sent",
            "验证码错误" to "Invalid verification code",
            "验证码已过期" to "Verification code expired",
            "手机号已被注册" to "Phone number already registered",
            "邮箱已被注册" to "Email already registered",
            "用户名或密码错误" to "Invalid username or password",
            "手机号或密码错误" to "Invalid phone number or password",
            "邮箱或密码错误" to "Invalid email or password",
            "网络连接失败" to "Network connection failed",
            "服务器错误" to "Server error",
            "请求超时" to "Request timeout",
            "缺少必需字段" to "Missing required fields",
            "手机号格式不正确" to "Invalid phone number format",
            "邮箱格式不正确" to "Invalid email format",
            "密码长度不足" to "Password too short",
            "密码过于简单" to "Password too simple"
        )
        
        // 如果找到映射，使用对应语言的消息
        for ((chinese, english) in errorMappings) {
            // Phrases are checked by substring in map order, and the first hit replaces the whole
            // message. For example, "错误: 服务器错误" becomes just "Server error", and any surrounding
            // text is dropped.
            if (message.contains(chinese)) {
                // For example, "ja" with "验证码已发送" has no Japanese entry and returns the English
                // text, and a "de" locale always gets English.
                return when (lang) {
                    "en" -> english
                    "ja" -> translateToJapanese(chinese, english)
                    else -> english // 默认使用英文
                }
            }
        }
        
        // 如果没有找到映射，返回原消息
        return message
    }
    
    /**
     * 将中文转换为日文（简化版本，未收录时使用英文）
     */
    private fun translateToJapanese(chinese: String, english: String): String {
        val japaneseMappings = mapOf(
            "验证码错误" to "確認コードが間違っています",
            "验证码已过期" to "確認コードの有効期限が切れています",
            "手机号已被注册" to "電話番号は既に登録されています",
            "邮箱已被注册" to "メールアドレスは既に登録されています",
            "用户名或密码错误" to "ユーザー名またはパスワードが間違っています",
            "网络连接失败" to "ネットワーク接続に失敗しました",
            "服务器错误" to "サーバーエラー"
        )
        
        // The lookup uses the exact phrase that matched in translateErrorMessage, so any phrase
        // missing from this table falls back to its English text.
        return japaneseMappings[chinese] ?: english
    }
}
