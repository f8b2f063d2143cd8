/*
 * Request body for resetting a password with a verification code; phone number and email are
 * optional, and Gson uses snake_case keys.
 */
package com.calnolia.xtplushpaper.data

import com.google.gson.annotations.SerializedName

data class ResetPasswordRequest(
    @SerializedName("phone_number")
    val phoneNumber: String? = null,
    @SerializedName("email")
    val email: String? = null,
    @SerializedName("verification_code")
    val verificationCode: String,
    @SerializedName("new_password")
    val newPassword: String
)
