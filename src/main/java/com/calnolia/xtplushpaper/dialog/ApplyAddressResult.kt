/*
 * Turns the address lookup response into dialog state: the city name fills etRssUrl with a success
 * toast, while a missing name, failed call or false success flag clears the field and shows a
 * failure toast.
 */
package com.calnolia.xtplushpaper.dialog

import com.calnolia.xtplushpaper.R
import com.calnolia.xtplushpaper.data.WidgetDataResponse
import com.calnolia.xtplushpaper.utils.Logger
import com.calnolia.xtplushpaper.utils.ToastUtils
import retrofit2.Response

/**
 * 处理地址获取响应
 */
internal fun AddSubscriptionSourceDialog.applyAddressResult(result: Response<WidgetDataResponse>) {
    // Done before any branch, so every outcome leaves the location button usable again.
    btnLocation.isEnabled = true
    val body = result.body()
    
    if (result.isSuccessful && body != null && body.success) {
        val cityName = body.weather?.data?.city?.name
        if (!cityName.isNullOrBlank()) {
            etRssUrl.setText(cityName)
            Logger.d("AddSubscriptionSourceDialog", "✅ 获取城市名称成功: $cityName")
            ToastUtils.showToast(requireContext(), getString(R.string.weather_address_get_success))
        } else {
            etRssUrl.setText("")
            ToastUtils.showToast(requireContext(), getString(R.string.weather_address_get_failed))
        }
    } else {
        etRssUrl.setText("")
        // Uses the message from the parsed body, or the HTTP status message when the body is null.
        val errorMsg = body?.message ?: result.message()
        Logger.e("AddSubscriptionSourceDialog", "❌ 获取地址失败: $errorMsg")
        ToastUtils.showToast(requireContext(), getString(R.string.weather_address_get_failed_with_error, errorMsg))
    }
}
