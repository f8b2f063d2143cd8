/*
 * Keeps an in-memory log of user actions, capped at 50 entries, and copies the newest ones into
 * Bugly crash-report user data. Each companion tracking helper sets a type label, builds a param
 * map and calls the singleton's private trackAction. That method stamps an id and a time, appends
 * the record to the list and writes the last 10 records as a JSON array under
 * "last_action_history". Call initialize first: until then context is null, so records are kept
 * but nothing reaches Bugly. History can be read as a copy, cleared, or sent in full with
 * reportToBugly.
 */
package com.calnolia.xtplushpaper.tracker

import android.content.Context
import com.tencent.bugly.crashreport.CrashReport
import com.calnolia.xtplushpaper.utils.Logger
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicInteger
import org.json.JSONArray
import org.json.JSONObject

/**
 * 用户操作追踪器
 * 记录关键操作步骤，并写入 Bugly 的用户数据
 */
class UserActionTracker private constructor() {

    /**
     * 操作记录数据类
     */
    data class ActionRecord(
        val id: Int,
        val timestamp: Long,
        val type: String,
        val name: String,
        val params: Map<String, Any> = emptyMap()
    ) {
        /**
         * Produces "[type] name", adding ", 参数: " and the map's own toString only when params is
         * non-empty, e.g. "[步骤] upload, 参数: {size=3}".
         */
        override fun toString(): String {
            val paramsStr = if (params.isNotEmpty()) ", 参数: $params" else ""
            return "[$type] $name$paramsStr"
        }

        /**
         * Every param value is turned into a string with toString, so numbers and booleans reach
         * Bugly as strings and nested maps as their text form.
         */
        fun toJson(): JSONObject {
            val json = JSONObject()
            json.put("id", id)
            json.put("timestamp", timestamp)
            json.put("type", type)
            json.put("name", name)
            val paramsJson = JSONObject()
            params.forEach { (key, value) ->
                paramsJson.put(key, value.toString())
            }
            json.put("params", paramsJson)
            return json
        }
    }

    // 单例实例
    companion object {
        /**
         * Volatile and the second null check inside synchronized form double-checked locking.
         * Reads skip the lock, and two racing threads cannot each create an instance.
         */
        @Volatile
        private var instance: UserActionTracker? = null

        fun getInstance(): UserActionTracker {
            return instance ?: synchronized(this) {
                instance ?: UserActionTracker().also { instance = it }
            }
        }

        /**
         * 记录页面进入
         */
        fun trackPageEnter(pageName: String, params: Map<String, Any> = emptyMap()) {
            getInstance().trackAction(
                type = "页面进入",
                name = pageName,
                params = params
            )
        }

        /**
         * 记录页面离开
         */
        fun trackPageLeave(pageName: String) {
            getInstance().trackAction(
                type = "页面离开",
                name = pageName
            )
        }

        /**
         * 记录用户操作
         */
        fun trackAction(actionName: String, params: Map<String, Any> = emptyMap()) {
            getInstance().trackAction(
                type = "操作",
                name = actionName,
                params = params
            )
        }

        /**
         * 记录步骤（可用于多步骤流程）
         */
        fun trackStep(stepName: String, params: Map<String, Any> = emptyMap()) {
            getInstance().trackAction(
                type = "步骤",
                name = stepName,
                params = params
            )
        }

        /**
         * 记录错误操作
         */
        fun trackError(actionName: String, error: String, params: Map<String, Any> = emptyMap()) {
            // Copies the caller's map before adding keys, so the caller's map is not changed.
            // "error" is written last and replaces any "error" entry the caller passed.
            val errorParams = params.toMutableMap()
            errorParams["error"] = error
            getInstance().trackAction(
                type = "错误",
                name = actionName,
                params = errorParams
            )
        }

        /**
         * 记录网络请求
         */
        fun trackNetworkRequest(url: String, method: String, params: Map<String, Any> = emptyMap()) {
            // "url" and "method" replace caller entries with the same keys, and the url also
            // serves as the record name.
            val requestParams = params.toMutableMap()
            requestParams["url"] = url
            requestParams["method"] = method
            getInstance().trackAction(
                type = "网络请求",
                name = url,
                params = requestParams
            )
        }

        /**
         * 记录 WiFi 操作
         */
        fun trackWiFiAction(action: String, params: Map<String, Any> = emptyMap()) {
            // The action appears both as the record name and as the "action" param, which replaces
            // any caller value.
            val wifiParams = params.toMutableMap()
            wifiParams["action"] = action
            getInstance().trackAction(
                type = "WiFi操作",
                name = action,
                params = wifiParams
            )
        }

        /**
         * 记录文件推送
         */
        fun trackFilePush(fileType: String, fileName: String, params: Map<String, Any> = emptyMap()) {
            // fileType and fileName replace same-named caller params, and fileName becomes the
            // record name.
            val pushParams = params.toMutableMap()
            pushParams["fileType"] = fileType
            pushParams["fileName"] = fileName
            getInstance().trackAction(
                type = "文件推送",
                name = fileName,
                params = pushParams
            )
        }

        /**
         * 初始化
         */
        fun initialize(context: Context) {
            getInstance().init(context)
        }

        /**
         * 获取操作历史
         */
        fun getActionHistory(): List<ActionRecord> {
            return getInstance().getHistory()
        }

        /**
         * 清空操作历史
         */
        fun clearHistory() {
            getInstance().clear()
        }
    }

    // 操作历史记录
    private val actionHistory = CopyOnWriteArrayList<ActionRecord>()
    
    // 最大记录数量
    private val maxHistorySize = 50
    
    // 操作计数器
    private val actionIdCounter = AtomicInteger(0)
    
    // 应用上下文
    private var context: Context? = null
    
    /**
     * 初始化
     */
    fun init(context: Context) {
        // Stores the application context so this process-wide singleton does not hold on to an
        // Activity.
        this.context = context.applicationContext
        Logger.d("UserActionTracker", "✅ 用户操作追踪器已初始化")
        
        // 在 Bugly 中设置初始信息
        CrashReport.putUserData(context, "last_action_history", getHistoryAsJsonString())
    }
    
    /**
     * 记录操作
     */
    private fun trackAction(type: String, name: String, params: Map<String, Any> = emptyMap()) {
        // The atomic counter gives concurrent callers distinct, rising ids starting at 1. clear
        // does not reset it, so ids keep climbing after a clear.
        val action = ActionRecord(
            id = actionIdCounter.incrementAndGet(),
            timestamp = System.currentTimeMillis(),
            type = type,
            name = name,
            params = params
        )
        
        // 添加到历史记录
        synchronized(actionHistory) {
            actionHistory.add(action)
            // 限制历史记录数量
            if (actionHistory.size > maxHistorySize) {
                // Each call adds exactly one record under the lock, so dropping the oldest keeps
                // the size at 50 at most. For example, record 51 evicts id 1.
                actionHistory.removeAt(0)
            }
        }
        
        // 实时更新到 Bugly（保持最新的 N 条记录）
        synchronized(actionHistory) {
            // Serializes up to the last 10 records and replaces the previous value under the same
            // Bugly key. The nested lock taken in getRecentHistory is reentrant, so it cannot
            // deadlock here.
            val recentHistory = getRecentHistory(10) // 最近10条
            // Before init this is null, so the record is stored locally but Bugly is not updated.
            context?.let {
                CrashReport.putUserData(it, "last_action_history", recentHistory)
            }
        }
        
        Logger.d("UserActionTracker", "📝 记录操作: $action")
    }
    
    /**
     * 获取操作历史
     */
    fun getHistory(): List<ActionRecord> {
        synchronized(actionHistory) {
            // Returns a copy, so callers cannot change the internal list and later tracking does
            // not change what they hold.
            return actionHistory.toList()
        }
    }
    
    /**
     * 获取最近的操作历史
     */
    private fun getRecentHistory(count: Int): String {
        val recent = synchronized(actionHistory) {
            // takeLast returns fewer than count items when the history is shorter, and an empty
            // list when it is empty.
            actionHistory.takeLast(count)
        }
        
        val jsonArray = JSONArray()
        recent.forEach { action ->
            jsonArray.put(action.toJson())
        }
        
        return jsonArray.toString()
    }
    
    /**
     * 获取操作历史为 JSON 字符串
     */
    private fun getHistoryAsJsonString(): String {
        // Takes a copy under the lock and builds the JSON outside it, which keeps the lock held
        // only briefly.
        val history = synchronized(actionHistory) {
            actionHistory.toList()
        }
        
        val jsonArray = JSONArray()
        history.forEach { action ->
            jsonArray.put(action.toJson())
        }
        
        return jsonArray.toString()
    }
    
    /**
     * 清空操作历史
     */
    fun clear() {
        synchronized(actionHistory) {
            // Ids are not reset, and Bugly keeps its last "last_action_history" value until the
            // next trackAction overwrites it.
            actionHistory.clear()
        }
        Logger.d("UserActionTracker", "🗑️ 操作历史已清空")
    }
    
    /**
     * 手动上报操作历史到 Bugly
     */
    fun reportToBugly(reason: String) {
        // Does nothing before init. Otherwise it writes the full history, up to 50 records, under
        // a separate "action_history" key next to the reason, leaving "last_action_history"
        // unchanged.
        context?.let { ctx ->
            val historyJson = getHistoryAsJsonString()
            
            // 上报用户数据
            CrashReport.putUserData(ctx, "manual_report_reason", reason)
            CrashReport.putUserData(ctx, "action_history", historyJson)
            
            Logger.d("UserActionTracker", "📤 手动上报操作历史到Bugly: $reason")
        }
    }
    
}
