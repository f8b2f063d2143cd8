package com.calnolia.xtplushpaper.data

// 图像缩放请求
data class ImageResizeRequest(
    val image_url: String
)
