/*
 * Declares the backend's HTTP endpoints as a Retrofit interface, so Retrofit creates the
 * implementation at runtime and callers only call these suspend methods from a coroutine. Each
 * method returns a Retrofit Response wrapper, so a non-2xx status does not throw; callers must
 * check isSuccessful() and the status code before they read body(), which can be null. Network
 * failures do throw from the suspend call. Every fixed path starts with a slash, so it resolves
 * against the host root of the base URL, not against any path segment in it. Retrofit leaves a
 * nullable @Query argument out of the request when it is null, as in getCloudTasks and
 * getSensitiveWords. downloadFile takes a full URL and streams the body without buffering it, so
 * the caller must read and close the ResponseBody.
 */
package com.calnolia.xtplushpaper.data

import com.calnolia.xtplushpaper.upload.UploadCallbackRequest
import com.calnolia.xtplushpaper.upload.UploadCallbackResponse
import com.calnolia.xtplushpaper.upload.UploadSignatureRequest
import com.calnolia.xtplushpaper.upload.UploadSignatureResponse
import com.calnolia.xtplushpaper.wallpaper.WallpaperResponse

import kotlin.ReplaceWith

import okhttp3.MultipartBody
import okhttp3.ResponseBody

import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.Path
import retrofit2.http.Query
import retrofit2.http.Streaming
import retrofit2.http.Url

/**
 * API服务接口
 */
interface ApiService {
    
    /**
     * 上传图片接口（已废弃，请使用 UploadService.uploadFileDirect()）
     * POST /api/v1/upload
     * @deprecated 使用 [com.calnolia.xtplushpaper.upload.UploadService.uploadFileDirect] 替代
     */
    @Deprecated(
        message = "使用 UploadService.uploadFileDirect 替代",
        replaceWith = ReplaceWith("UploadService.uploadFileDirect()")
    )
    @Multipart
    @POST("/api/v1/upload")
    suspend fun uploadFile(@Part file: MultipartBody.Part): Response<UploadResponse>
    
    /**
     * 获取图片上传签名
     * POST /api/v1/upload/signature
     */
    @POST("/api/v1/upload/signature")
    suspend fun getUploadSignature(
        @Body request: UploadSignatureRequest
    ): Response<UploadSignatureResponse>
    
    /**
     * 上传回调接口
     * POST /api/v1/upload/callback
     */
    @POST("/api/v1/upload/callback")
    suspend fun uploadCallback(
        @Body request: UploadCallbackRequest
    ): Response<UploadCallbackResponse>
    
    /**
     * 获取壁纸列表
     * GET /api/v1/wallpaper/list
     */
    @GET("/api/v1/wallpaper/list")
    suspend fun getWallpaperList(): Response<WallpaperResponse>
    
    /**
     * URL转纯文本接口
     * POST /api/v1/ai/url_plain
     */
    @POST("/api/v1/ai/url_plain")
    suspend fun submitUrl(
        @Body request: UrlRequest
    ): Response<UrlResponse>

    /**
     * Audio transcription (ASR) for the audio at the given URL.
     * POST /api/v1/xtelink/asr/transcribe
     */
    @POST("/api/v1/xtelink/asr/transcribe")
    suspend fun audio2txt(@Body request: Audio2TxtRequest): Response<Audio2TxtResponse>

    /**
     * 字体名称列表
     * GET /api/v1/font/font_names
     */
    @GET("/api/v1/font/font_names")
    suspend fun getBookFontNames(): Response<BookFontNamesResponse>

    /**
     * 字体列表
     * GET /api/v1/font/fonts
     */
    @GET("/api/v1/font/fonts")
    suspend fun getBookFontsList(@Query("font_name_id") fontNameId: String): Response<BookFontsListResponse>

    /**
     * AI问答 - 电商平台问答
     * POST /api/v1/ai/ecom_chat
     */
    @POST("/api/v1/ai/ecom_chat")
    suspend fun aiChat(
        @Body request: AiChatRequest
    ): Response<AiChatResponse>
    
    /**
     * 手机锁屏发送天气
     * GET /api/v1/secondary_screen/weather
     */
    @GET("/api/v1/secondary_screen/weather")
    suspend fun getWeatherByLocation(
        @Query("latitude") latitude: String,
        @Query("longitude") longitude: String
    ): Response<WeatherResponse>
    
    /**
     * 手机锁屏发送定位并获取城市天气
     * POST /api/v1/secondary_screen/device/location
     * @deprecated 使用 getWeatherByLocation 替代
     */
    @Deprecated("使用 getWeatherByLocation 替代")
    @POST("/api/v1/secondary_screen/device/location")
    suspend fun setDeviceLocation(
        @Body request: DeviceLocationRequest
    ): Response<DeviceLocationResponse>
    
    /**
     * 手机锁屏发送天气
     * POST /api/v1/secondary_screen/widget_data
     * @deprecated 使用 getWeatherByLocation 替代
     */
    @Deprecated("使用 getWeatherByLocation 替代")
    @POST("/api/v1/secondary_screen/widget_data")
    suspend fun getAddressFromLocation(
        @Body request: WidgetDataRequest
    ): Response<WidgetDataResponse>
    
    /**
     * 获取反馈类型列表
     * GET /api/v1/feedback/categories
     */
    @GET("/api/v1/feedback/categories")
    suspend fun getFeedbackCategories(): Response<FeedbackCategoriesResponse>
    
    /**
     * 提交用户反馈
     * POST /api/v1/feedback/submit
     */
    @POST("/api/v1/feedback/submit")
    suspend fun submitFeedback(
        @Body request: FeedbackSubmitRequest
    ): Response<FeedbackSubmitResponse>
    
    /**
     * 提交URL网页内容并发布到云任务
     * POST /api/v1/ai/url_plain_text_and_submit
     */
    @POST("/api/v1/ai/url_plain_text_and_submit")
    suspend fun submitUrlPlainTextAndSubmit(
        @Body request: UrlPlainTextAndSubmitRequest
    ): Response<UrlPlainTextAndSubmitResponse>
    
    /**
     * 生成文章接口
     * POST /api/v1/ai/generate_article
     */
    @POST("/api/v1/ai/generate_article")
    suspend fun generateArticle(
        @Body request: GenerateArticleRequest
    ): Response<GenerateArticleResponse>

    /**
     * 提交PDF文件URL进行处理
     * POST /api/v1/ai/pdf2txt
     */
    @POST("/api/v1/ai/pdf2txt")
    suspend fun processPdf(
        @Body request: PdfRequest
    ): Response<PdfResponse>

    /**
     * 文本转txt文件
     * POST /api/v1/ai/text2txt
     */
    @POST("/api/v1/ai/text2txt")
    suspend fun text2txt(
        @Body request: Text2TxtRequest
    ): Response<Text2TxtResponse>

    /**
     * 添加订阅
     * POST /api/v1/subscription/subscribe
     */
    @POST("/api/v1/subscription/subscribe")
    suspend fun subscribe(
        @Body request: SubscribeRequest
    ): Response<SubscribeResponse>

    /**
     * 获取我的订阅列表
     * GET /api/v1/subscription/my
     */
    @GET("/api/v1/subscription/my")
    suspend fun getSubscriptionMy(): Response<SubscriptionMyResponse>

    /**
     * 更新订阅
     * POST /api/v1/subscription/my/update
     */
    @POST("/api/v1/subscription/my/update")
    suspend fun updateSubscription(
        @Body request: List<SubscriptionMy>
    ): Response<UpdateSubscriptionResponse>

    /**
     * 取消订阅（删除 订阅源）
     * DELETE /api/v1/subscription/my/{subscription_id}
     */
    @DELETE("/api/v1/subscription/my/{subscription_id}")
    suspend fun unsubscribe(
        @Path("subscription_id") subscriptionId: String
    ): Response<DeleteSubscriptionResponse>

    /**
     * 获取订阅源列表
     * GET /api/v1/subscription/sources
     */
    @GET("/api/v1/subscription/sources")
    suspend fun getSubscriptionSources(): Response<SubscriptionSourcesResponse>

    /**
     * RSS解析接口
     * POST /api/v1/rss/parse
     */
    @POST("/api/v1/rss/parse")
    suspend fun parseRss(
        @Body request: RssParseRequest
    ): Response<RssParseResponse>

    /**
     * 获取敏感词列表
     * GET /api/v1/admin/sensitive-words/all
     * 可选 version
     */
    @GET("/api/v1/admin/sensitive-words/all")
    suspend fun getSensitiveWords(
        @Query("version") version: String? = null
    ): Response<SensitiveWordsResponse>

    /**
     * 获取 Android 客户端版本配置
     * GET /api/v1/client/version/android
     */
    @GET("/api/v1/client/version/android")
    suspend fun getAndroidClientVersion(): Response<ClientVersionResponse>
    
    /**
     * 获取词卡列表
     * GET /api/v1/word_cards/list
     */
    @GET("/api/v1/word_cards/list")
    suspend fun getWordCardList(): Response<WordCardListResponse>
    
    /**
     * mobi文件转epub
     * POST /api/v1/ai/mobi2epub
     */
    @POST("/api/v1/ai/mobi2epub")
    suspend fun convertMobiToEpub(
        @Body request: Mobi2EpubRequest
    ): Response<Mobi2EpubResponse>
    
    /**
     * 电子书转xtc
     * POST /api/v1/ai/convert_xtc
     */
    @POST("/api/v1/ai/convert_xtc")
    suspend fun convertXtc(
        @Body request: ConvertXtcRequest
    ): Response<ConvertXtcResponse>
    
    /**
     * 下载文件
     * GET /{file_url}
     */
    @GET
    @Streaming
    suspend fun downloadFile(
        @Url fileUrl: String
    ): Response<ResponseBody>
    
    /**
     * 个人书城 - 获取书源列表
     * GET /api/v1/bookstore/sources
     */
    @GET("/api/v1/bookstore/sources")
    suspend fun getBookSources(): Response<BookSourcesResponse>
    
    /**
     * 个人书城 - 获取书源详情
     * GET /api/v1/bookstore/sources/detail
     */
    @GET("/api/v1/bookstore/sources/detail")
    suspend fun getBookSourceDetail(
        @Query("source_id") sourceId: String
    ): Response<BookSourceDetailResponse>
    
    /**
     * 个人书城 - 获取书籍分类
     * GET /api/v1/bookstore/categories
     */
    @GET("/api/v1/bookstore/categories")
    suspend fun getBookCategories(): Response<BookCategoriesResponse>
    
    /**
     * 个人书城 - 获取书籍列表
     * GET /api/v1/bookstore/books
     */
    @GET("/api/v1/bookstore/books")
    suspend fun getBookList(
        @Query("category_id") categoryId: String,
        @Query("genre_id") genreId: String = "",
        @Query("keyword") keyword: String = "",
        @Query("page") page: Int,
        @Query("page_size") pageSize: Int
    ): Response<BookListResponse>
    
    /**
     * 个人书城 - 获取书籍下载链接
     * POST /api/v1/bookstore/books/download
     */
    @POST("/api/v1/bookstore/books/download")
    suspend fun getBookDownloadUrl(
        @Body request: BookDownloadUrlRequest
    ): Response<BookDownloadUrlResponse>
    
    /**
     * 添加自定义书源
     * POST /api/v1/bookstore/sources
     */
    @POST("/api/v1/bookstore/sources")
    suspend fun postBookSource(
        @Body request: PostBookSourceRequest
    ): Response<PostBookSourceResponse>
    
    /**
     * 更新自定义书源
     * POST /api/v1/bookstore/sources/update
     */
    @POST("/api/v1/bookstore/sources/update")
    suspend fun updateBookSource(
        @Body request: UpdateBookSourceRequest
    ): Response<PostBookSourceResponse>
    
    /**
     * 删除自定义书源
     * POST /api/v1/bookstore/sources/delete
     */
    @POST("/api/v1/bookstore/sources/delete")
    suspend fun deleteBookSource(
        @Body request: BookDeleteSourceRequest
    ): Response<BookDeleteSourceResponse>
    
    // ---------- 云任务相关 API ----------

    /**
     * 查询任务列表
     * GET /api/v1/device/tasks?device_id=xxx&limit=N&status=pending
     */
    @GET("/api/v1/device/tasks")
    suspend fun getCloudTasks(
        @Query("device_id") deviceId: String,
        @Query("limit") limit: Int? = null,
        @Query("status") status: String? = null
    ): Response<CloudTaskListApiResponse>

    /**
     * 完成任务
     * POST /api/v1/device/tasks/{task_id}/complete
     */
    @POST("/api/v1/device/tasks/{task_id}/complete")
    suspend fun completeTask(
        @Path("task_id") taskId: String,
        @Body request: CloudTaskCompleteRequest
    ): Response<CloudTaskCompleteResponse>

    /**
     * 删除任务
     * DELETE /api/v1/device/tasks/{task_id}/delete
     */
    @DELETE("/api/v1/device/tasks/{task_id}/delete")
    suspend fun deleteTask(
        @Path("task_id") taskId: String
    ): Response<CloudTaskDeleteResponse>

    /**
     * 提交云任务
     * POST /api/v1/device/tasks
     */
    @POST("/api/v1/device/tasks")
    suspend fun submitCloudTask(
        @Body request: CloudTaskSubmitApiRequest
    ): Response<CloudTaskSubmitApiResponse>

    /**
     * 检查坐标是否在港澳台地区
     * GET /api/v1/geo/check-hmt-region?lat={lat}&lng={lng}
     */
    @GET("/api/v1/geo/check-hmt-region")
    suspend fun checkHmtRegion(
        @Query("lat") lat: Double,
        @Query("lng") lng: Double
    ): Response<CheckHmtRegionResponse>

    /**
     * 校验库存
     * POST /api/v1/stock/validate
     */
    @POST("/api/v1/stock/validate")
    suspend fun validateStock(
        @Body request: StockValidateRequest
    ): Response<StockValidateResponse>

    /**
     * 转换为 XTC 并提交
     * POST /api/v1/ai/convert_xtc_and_submit
     */
    @POST("/api/v1/ai/convert_xtc_and_submit")
    suspend fun convertXtcAndSubmit(
        @Body request: ConvertXtcAndSubmitRequest
    ): Response<ConvertXtcAndSubmitResponse>

    /**
     * 图片尺寸调整
     * POST /api/v1/ai/image_resize
     */
    @POST("/api/v1/ai/image_resize")
    suspend fun resizeImage(
        @Body request: ImageResizeRequest
    ): Response<ImageResizeResponse>

    /**
     * 查询配额状态
     * POST /api/v1/quota/status
     */
    @POST("/api/v1/quota/status")
    suspend fun getQuotaStatus(
        @Body request: QuotaStatusRequest
    ): Response<QuotaStatusResponse>
}
