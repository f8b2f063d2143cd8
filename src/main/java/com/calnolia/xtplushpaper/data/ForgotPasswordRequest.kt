/*
 * Holds a password-reset request identified by phone number or email, which Gson serializes under
 * snake_case names.
 */
package com.calnolia.xtplushpaper.data

import com.google.gson.annotations.SerializedName

data class ForgotPasswordRequest(
    @SerializedName("phone_number")
    val phoneNumber: String? = null,
    @SerializedName("email")
    val email: String? = null
)
