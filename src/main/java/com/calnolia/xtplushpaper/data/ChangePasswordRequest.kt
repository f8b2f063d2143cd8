/*
 * Request body holding a user's old and new password, sent as snake_case JSON keys.
 */
package com.calnolia.xtplushpaper.data

import com.google.gson.annotations.SerializedName

data class ChangePasswordRequest(
    @SerializedName("old_password") val oldPassword: String,
    @SerializedName("new_password") val newPassword: String
)
