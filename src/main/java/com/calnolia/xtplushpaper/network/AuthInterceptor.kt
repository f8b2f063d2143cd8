/*
 * OkHttp interceptor that attaches a bearer token to cloud requests and retries once after a 401
 * by refreshing the token. Local device requests skip auth, and requests to the refresh endpoint
 * go through unchanged with logging only, so the refresh call never re-enters the 401 path. Other
 * requests take the token from AuthManager. On a 401, the interceptor locks authManager.lock401 so
 * concurrent 401s share one refresh. If the refresh fails, it forces logout and returns the
 * original 401.
 */
package com.calnolia.xtplushpaper.network

import com.calnolia.xtplushpaper.manager.AuthManager
import com.calnolia.xtplushpaper.manager.Refresh401Result
import com.calnolia.xtplushpaper.utils.Logger
import kotlinx.coroutines.runBlocking
import okhttp3.Interceptor
import okhttp3.Response

/**
 * 认证拦截器
 * 
 * 功能：
 * 1. 在云端请求中自动添加 access_token
 * 2. 排除刷新 token 请求本身（避免循环）
 * 3. 收到401响应时自动刷新Token并重试
 * 4. 刷新失败时强制登出
 */
class AuthInterceptor(
    private val authManager: AuthManager
) : Interceptor {
    
    private val TAG = "AuthInterceptor"
    
    override fun intercept(chain: Interceptor.Chain): Response {
        val originalRequest = chain.request()
        val url = originalRequest.url.toString()
        
        // 本地设备请求不需要 Token
        if (SmartNetworkSelector.isDeviceApi(url)) {
            Logger.d(TAG, "本地设备请求，跳过鉴权: $url")
            return chain.proceed(originalRequest)
        }
        
        // 排除刷新 token 请求本身
        if (url.contains("/auth/refresh")) {
            Logger.d(TAG, "刷新Token请求，跳过自动添加access_token: $url")
            val response = chain.proceed(originalRequest)
            try {
                Logger.d(TAG, "🌐 云端响应: code=${response.code}, url=$url")
                if (!response.isSuccessful) {
                    // peekBody copies up to 64 KB without consuming the body, so the caller can
                    // still read the full response.
                    val body = response.peekBody(1024 * 64).string()
                    Logger.e(TAG, "🌐 云端错误体: $body")
                }
            } catch (e: Throwable) {
                Logger.e(TAG, "记录云端响应失败: ${e.message}", e)
            }
            return response
        }
        
        // 添加 Authorization Header
        val accessToken = authManager.getAccessToken()
        // Without a token the request goes out unsigned, and any 401 it gets is returned as is,
        // with no refresh attempt.
        if (accessToken.isEmpty()) {
            // 如果没有token，直接执行请求
            Logger.w(TAG, "Token为空，不添加Authorization头")
            return chain.proceed(originalRequest)
        }
        
        val newRequest = originalRequest.newBuilder()
            .header("Authorization", "Bearer $accessToken")
            .build()
        
        // 执行请求
        val response = chain.proceed(newRequest)
        try {
            Logger.d(TAG, "🌐 云端响应: code=${response.code}, url=$url")
            if (!response.isSuccessful) {
                val body = response.peekBody(1024 * 64).string()
                Logger.e(TAG, "🌐 云端错误体: $body")
            }
        } catch (e: Throwable) {
            Logger.e(TAG, "记录云端响应失败: ${e.message}", e)
        }
        if (response.code != 401) {
            return response
        }

        // 收到401响应，触发刷新
        synchronized(authManager.lock401) {
            // Compares with the token that was sent: if another thread refreshed while this one
            // waited for the lock, that new token is reused instead of refreshing again.
            val currentToken = authManager.getAccessToken()
            // 双重检查：拿到锁后若 Token 已被其他线程刷新，直接用新 Token 重试
            if (currentToken != accessToken) {
                // The 401 response is closed before proceeding again so its connection is
                // released.
                response.close()
                return chain.proceed(
                    originalRequest.newBuilder()
                        .header("Authorization", "Bearer $currentToken")
                        .build()
                )
            }
            // runBlocking holds this OkHttp thread, and the lock, until the suspend refresh
            // finishes, so other threads with a 401 wait here. The retried response is returned
            // without a further 401 check.
            when (val result = runBlocking { authManager.doRefreshFor401() }) {
                is Refresh401Result.Tokens -> {
                    response.close()
                    return chain.proceed(
                        originalRequest.newBuilder()
                            .header("Authorization", "Bearer ${result.accessToken}")
                            .build()
                    )
                }
                is Refresh401Result.Error -> {
                    Logger.e(TAG, "❌ 401 刷新失败: ${result.message}")
                    // The 401 is returned only after logout is triggered, so callers still see the
                    // failed status.
                    authManager.forceLogoutAndRedirectToLogin(result.message)
                    return response  // 返回 401 响应给调用方
                }
            }
        }
    }
}
