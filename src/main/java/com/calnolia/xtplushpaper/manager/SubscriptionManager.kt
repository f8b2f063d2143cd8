package com.calnolia.xtplushpaper.manager

import android.content.Context
import com.calnolia.xtplushpaper.data.SubscribeRequest
import com.calnolia.xtplushpaper.data.SubscriptionMy
import com.calnolia.xtplushpaper.data.UpdateSubscriptionResponse
import com.calnolia.xtplushpaper.network.NetworkManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import retrofit2.Response

/**
 * 订阅管理器：缓存 GET /subscription/my 的订阅列表，并把单个订阅的改动写回服务器。
 * 订阅项存放在 personal_config["data"] 中，各用一个字段作键（rss_link、stock_code、city_code、shenqing_id）；
 * 选中的模板存放在 personal_config["template_code"]。每次改动都把整个列表提交到 /subscription/my/update，
 * 然后重新拉取列表，返回服务器保存后的那条订阅。
 */
class SubscriptionManager private constructor() {

    companion object {
        @Volatile
        private var instance: SubscriptionManager? = null

        fun getInstance(context: Context): SubscriptionManager {
            return instance ?: synchronized(this) {
                instance ?: SubscriptionManager().also { instance = it }
            }
        }
    }

    /** 最近一次从服务器拉取的订阅列表 */
    @Volatile
    var subscriptions: List<SubscriptionMy> = emptyList()
        private set

    suspend fun refreshFromApi(): Result<List<SubscriptionMy>> = runCatching {
        NetworkManager.prepareNetworkForApiRequest()
        val response = withContext(Dispatchers.IO) { NetworkManager.getApiService().getSubscriptionMy() }
        val body = response.body()
        if (!response.isSuccessful || body == null || !body.success) throw Exception("获取订阅失败: HTTP ${response.code()}")
        // Gson leaves data null when the key is missing
        (body.data as List<SubscriptionMy>?).orEmpty().also { subscriptions = it }
    }

    fun findSubscriptionBySourceId(sourceId: String): SubscriptionMy? = subscriptions.find { it.sourceId == sourceId }

    suspend fun updateSubscriptionsToApi(list: List<SubscriptionMy>): Response<UpdateSubscriptionResponse> =
        withContext(Dispatchers.IO) { NetworkManager.getApiService().updateSubscription(list) }

    suspend fun updatePersonalConfig(subscriptionId: String, config: Map<String, Any>): Result<SubscriptionMy> =
        update(subscriptionId) { it.copy(personalConfig = config) }

    suspend fun updateSelectedTemplate(subscriptionId: String, templateCode: String): Result<SubscriptionMy> =
        update(subscriptionId) { it.copy(personalConfig = config(it) + ("template_code" to templateCode)) }

    /** 选中一项时取消其他项，与列表页的单选一致 */
    suspend fun updateItemSelected(subscriptionId: String, key: String, selected: Boolean, keyField: String): Result<SubscriptionMy> =
        update(subscriptionId) { sub ->
            withItems(sub, items(sub).map {
                if (it[keyField] == key) it + ("selected" to selected) else if (selected) it + ("selected" to false) else it
            })
        }

    suspend fun addStockSource(subscriptionId: String, item: Map<String, Any>): Result<SubscriptionMy> =
        update(subscriptionId) { withItems(it, items(it) + item) }

    /**
     * 删除 keyField 等于 key 的订阅项；没有剩余项时取消整个订阅并返回 null。
     */
    suspend fun removeItemFromSubscription(subscriptionId: String, keyField: String, key: String): Result<SubscriptionMy?> {
        val sub = subscriptions.find { it.id == subscriptionId }
        if (sub == null || items(sub).any { it[keyField] != key }) return removeItems(subscriptionId, keyField, key)
        return runCatching {
            NetworkManager.prepareNetworkForApiRequest()
            val response = withContext(Dispatchers.IO) { NetworkManager.getApiService().unsubscribe(subscriptionId) }
            val body = response.body()
            if (!response.isSuccessful || body?.success != true) throw Exception(body?.message ?: "HTTP ${response.code()}")
            refreshFromApi()
            null
        }
    }

    /**
     * 把 item 加到该数据源的订阅中；还没有订阅时先订阅（personal_config 只含这一项）。
     */
    suspend fun addItemToSubscription(sourceId: String, item: Map<String, Any>, templateCode: String?): Result<SubscriptionMy> {
        val template = if (templateCode.isNullOrEmpty()) emptyMap() else mapOf("template_code" to templateCode)
        if (subscriptions.isEmpty()) refreshFromApi().onFailure { return Result.failure(it) }
        findSubscriptionBySourceId(sourceId)?.let { existing ->
            return update(existing.id) { withItems(it, items(it) + item).let { s -> s.copy(personalConfig = config(s) + template) } }
        }
        return runCatching {
            NetworkManager.prepareNetworkForApiRequest()
            val request = SubscribeRequest(sourceId, mapOf("data" to listOf(item)) + template)
            val response = withContext(Dispatchers.IO) { NetworkManager.getApiService().subscribe(request) }
            val body = response.body()
            if (!response.isSuccessful || body?.success != true) throw Exception(body?.message ?: "HTTP ${response.code()}")
            refreshFromApi().getOrThrow()
            findSubscriptionBySourceId(sourceId) ?: body.data ?: throw Exception("未找到订阅")
        }
    }

    suspend fun updateIsActive(sourceId: String, active: Boolean): Result<SubscriptionMy> {
        val sub = findSubscriptionBySourceId(sourceId) ?: return Result.failure(Exception("未找到订阅"))
        return update(sub.id) { it.copy(isActive = active) }
    }

    private fun config(sub: SubscriptionMy): Map<String, Any> = sub.personalConfig ?: emptyMap()

    @Suppress("UNCHECKED_CAST")
    private fun items(sub: SubscriptionMy): List<Map<String, Any>> = config(sub)["data"] as? List<Map<String, Any>> ?: emptyList()

    private fun withItems(sub: SubscriptionMy, items: List<Map<String, Any>>) = sub.copy(personalConfig = config(sub) + ("data" to items))

    private suspend fun removeItems(subscriptionId: String, keyField: String, key: String?) =
        update(subscriptionId) { sub -> withItems(sub, items(sub).filterNot { it[keyField] == key }) }

    private suspend fun update(subscriptionId: String, change: (SubscriptionMy) -> SubscriptionMy) =
        push(subscriptionId) { list -> list.map { if (it.id == subscriptionId) change(it) else it } }

    /** 提交改动后的整个订阅列表，重新拉取，返回 id 对应的订阅 */
    private suspend fun push(subscriptionId: String, change: (List<SubscriptionMy>) -> List<SubscriptionMy>): Result<SubscriptionMy> = runCatching {
        if (subscriptions.none { it.id == subscriptionId }) refreshFromApi().getOrThrow()
        if (subscriptions.none { it.id == subscriptionId }) throw Exception("未找到订阅")
        NetworkManager.prepareNetworkForApiRequest()
        val response = updateSubscriptionsToApi(change(subscriptions))
        val body = response.body()
        if (!response.isSuccessful || body?.success != true) throw Exception(body?.message ?: "HTTP ${response.code()}")
        refreshFromApi().getOrThrow().find { it.id == subscriptionId } ?: throw Exception("未找到订阅")
    }
}
