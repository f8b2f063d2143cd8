package com.calnolia.xtplushpaper.upload

/**
 * 上传流程各步骤的失败：签名、签名响应、OSS 地址、OSS 上传、上传回调
 */
sealed class UploadError(message: String) : Exception(message) {
    class SignatureFailed(message: String) : UploadError(message)
    class InvalidResponse(message: String) : UploadError(message)
    class InvalidURL(message: String) : UploadError(message)
    class UploadFailed(message: String) : UploadError(message)
    class CallbackFailed(message: String) : UploadError(message)
}
