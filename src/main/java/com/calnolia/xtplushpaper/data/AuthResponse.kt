/*
 * Auth reply with optional message and error text, each null when its key is absent.
 */
package com.calnolia.xtplushpaper.data

import com.google.gson.annotations.SerializedName

data class AuthResponse(
    @SerializedName("message")
    val message: String? = null,
    
    @SerializedName("error")
    val error: String? = null
)
