/*
 * Resolves a stock validation response into one outcome: HTTP failure, rejection, duplicate, or a
 * save through onSaveListener followed by dismissal. Unlike the RSS path, it saves the server's
 * returned ts_code and name, and it checks duplicates by code plus selectedMarket.
 */
package com.calnolia.xtplushpaper.dialog

import com.calnolia.xtplushpaper.R
import com.calnolia.xtplushpaper.data.StockValidateResponse
import com.calnolia.xtplushpaper.utils.Logger
import com.calnolia.xtplushpaper.utils.ToastUtils
import retrofit2.Response

/**
 * 处理股票代码验证请求的响应
 */
internal fun AddSubscriptionSourceDialog.handleStockCodeValidationSuccess(
    originalText: String,
    response: Response<StockValidateResponse>,
    stockCode: String,
    sourceName: String?,
    description: String
) {
    btnSave.isEnabled = true
    btnSave.text = originalText
    
    if (response.isSuccessful) {
        val body = response.body()
        // valid must be exactly true; a null or false valid, or a null body, goes to the rejection
        // branch.
        if (body != null && body.valid == true) {
            // 验证成功，使用接口返回的ts_code
            val validatedTsCode = body.data?.firstOrNull()?.ts_code ?: stockCode
            val stockName = body.data?.firstOrNull()?.name
            Logger.d("AddSubscriptionSourceDialog", "✅ 股票代码验证成功: 输入=$stockCode, 验证返回ts_code=$validatedTsCode, name=$stockName, 市场: $selectedMarket")
            
            // 验证成功，检查是否已存在（使用ts_code + 市场类型作为唯一标识）
            val existingKey = "$validatedTsCode:$selectedMarket"
            // Keys look like "code:market", so the same code under a different selectedMarket is
            // not a duplicate.
            if (existingStockCodes.contains(existingKey)) {
                Logger.w("AddSubscriptionSourceDialog", "❌ 股票代码已存在: $existingKey")
                tilRssUrl.error = getString(R.string.subscription_stock_code_exists)
                ToastUtils.showToast(requireContext(), getString(R.string.subscription_stock_code_exists))
            } else {
                // 验证成功，保存数据（包含股票名称）
                onSaveListener?.onSave(sourceName ?: "", validatedTsCode, description, selectedMarket, stockName)
                dismiss()
            }
        } else {
            // 验证失败，使用服务器返回的错误消息
            val errorMsg = body?.message ?: getString(R.string.stock_code_invalid)
            Logger.w("AddSubscriptionSourceDialog", "❌ 股票代码验证失败：$errorMsg")
            // The server's message is shown as is; the localized fallback applies only when the
            // body or its message is null.
            tilRssUrl.error = errorMsg
            ToastUtils.showToast(requireContext(), errorMsg)
        }
    } else {
        val errorMsg = "HTTP ${response.code()} - ${response.message()}"
        Logger.e("AddSubscriptionSourceDialog", "❌ 股票代码验证失败: $errorMsg")
        tilRssUrl.error = getString(R.string.stock_code_validation_failed)
        ToastUtils.showToast(requireContext(), getString(R.string.stock_code_validation_failed))
    }
}
