/*
 * Sends the request through the dialog's apiService and returns the raw Response; the caller
 * checks whether it succeeded.
 */
package com.calnolia.xtplushpaper.dialog

import com.calnolia.xtplushpaper.data.WidgetDataRequest
import com.calnolia.xtplushpaper.data.WidgetDataResponse
import retrofit2.Response

/**
 * 发起地址反查请求
 */
internal suspend fun AddSubscriptionSourceDialog.fetchAddress(
    request: WidgetDataRequest
): Response<WidgetDataResponse> {
    return apiService.getAddressFromLocation(request)
}
