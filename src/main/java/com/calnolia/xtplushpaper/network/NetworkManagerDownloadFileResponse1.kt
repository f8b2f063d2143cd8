package com.calnolia.xtplushpaper.network

import okhttp3.ResponseBody
import retrofit2.Response

/**
 * 通过 NetworkManager 的 ApiService 下载文件 - 返回 Response<ResponseBody>
 */
suspend fun downloadFileResponse(fileUrl: String): Response<ResponseBody> {
        //直接使用ApiService的异步方法
        return NetworkManager.apiService.downloadFile(fileUrl)
}
