package com.calnolia.xtplushpaper.network

import okhttp3.ResponseBody
import retrofit2.Response

/**
 * 为下载到File对象获取下载响应
 */
suspend fun downloadFileToFileResponse2(fileUrl: String): Response<ResponseBody> {
        //直接使用ApiService的异步方法
        return NetworkManager.apiService.downloadFile(fileUrl)
}
