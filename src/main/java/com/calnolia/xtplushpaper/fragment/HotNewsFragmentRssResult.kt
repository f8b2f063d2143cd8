/*
 * Turns an RSS load result into screen state: articles fill the list, an empty feed or a failure
 * shows an error or a login prompt picked by matching the error text, and the refresh spinner
 * stops either way.
 */
package com.calnolia.xtplushpaper.fragment

import com.calnolia.xtplushpaper.R
import com.calnolia.xtplushpaper.data.RssParseResponse
import com.calnolia.xtplushpaper.data.HotNews
import com.calnolia.xtplushpaper.utils.Logger

internal fun HotNewsFragment.showRssResult(result: Result<RssParseResponse>) {
    if (!isAdded) return
    
    result.fold(
        onSuccess = { parseResponse ->
            Logger.d("HotNewsFragment", "RSS加载成功，获取到 ${parseResponse.articles.size} 篇文章")
            
            if (parseResponse.articles.isNotEmpty()) {
                // 转换RSS数据为HotNews对象
                val hotNewsList = parseResponse.articles.mapIndexed { index, article ->
                    HotNews.fromRssArticle(article, index + 1)
                }
                // Items are numbered from 1 in feed order, so the third article gets 3.
                hotNewsAdapter.submitList(hotNewsList)
                showContentState()
            } else {
                // A successful but empty feed is shown as an error; the adapter is not updated on
                // this path.
                showErrorState(getString(R.string.hot_news_no_content))
            }
            swipeRefreshLayout.isRefreshing = false
        },
        onFailure = { error ->
            Logger.e("HotNewsFragment", "RSS加载失败", error)
            
            // 区分错误类型：如果是401错误且未登录，显示登录提示
            val errorMessage = error.message ?: ""
            val isAuthError = errorMessage.contains("401") || 
                             errorMessage.contains("Unauthorized") ||
                             errorMessage.contains("未授权")
            
            if (isAuthError && !authManager.isLoggedIn()) {
                // 401错误且未登录：显示登录提示
                Logger.w("HotNewsFragment", "401错误且未登录，显示登录提示")
                // Only when the text mentions 401, Unauthorized or 未授权 and nobody is logged in;
                // logged-in users get the messages below.
                showLoginPrompt()
            } else {
                // 其他错误：显示错误信息
                val errorMsg = when {
                    // First match wins, so text with both 网络 and HTTP gives the network message; a
                    // null message becomes empty and gets the generic one.
                    errorMessage.contains("网络") -> getString(R.string.hot_news_error_network)
                    errorMessage.contains("超时") -> getString(R.string.hot_news_error_timeout)
                    errorMessage.contains("HTTP") -> getString(R.string.hot_news_error_server)
                    else -> getString(R.string.hot_news_error_load_failed)
                }
                showErrorState(errorMsg)
            }
            swipeRefreshLayout.isRefreshing = false
        }
    )
}
