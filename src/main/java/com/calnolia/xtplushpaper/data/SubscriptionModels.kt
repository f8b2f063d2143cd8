package com.calnolia.xtplushpaper.data

// ============ 订阅相关数据类 ============
// 主要类：
// - SubscriptionSource.kt: 数据源信息
// - SubscriptionMy.kt: 用户的订阅记录
// - SubscriptionMyResponse.kt: 订阅列表响应
// - SubscribeRequest.kt: 订阅请求
// - SubscribeResponse.kt: 订阅响应
