/*
 * Passes a stock validation request to the dialog's API service from a coroutine.
 */
package com.calnolia.xtplushpaper.dialog

import com.calnolia.xtplushpaper.data.StockValidateRequest
import com.calnolia.xtplushpaper.data.StockValidateResponse
import retrofit2.Response

/**
 * Returns the raw Retrofit Response, so callers must check the HTTP status and body themselves.
 */
private suspend fun AddSubscriptionSourceDialog.validateStockResponse(
    request: StockValidateRequest
): Response<StockValidateResponse> = apiService.validateStock(request)
