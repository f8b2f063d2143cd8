/*
 * Describes a user whose properties Gson binds through @SerializedName to snake_case JSON keys
 * such as phone_number and avatar_url. The id and phoneNumber fields are required, and the others
 * are nullable or carry defaults.
 */
package com.calnolia.xtplushpaper.data

import com.google.gson.annotations.SerializedName

data class User(
    @SerializedName("id")
    val id: String,
    @SerializedName("phone_number")
    val phoneNumber: String,
    @SerializedName("username")
    val username: String? = null,
    @SerializedName("email")
    val email: String? = null,
    @SerializedName("nickname")
    val nickname: String? = null,
    @SerializedName("avatar_url")
    val avatarUrl: String? = null,
    @SerializedName("is_active")
    val isActive: Boolean = true,
    @SerializedName("role")
    val role: String = "user",
    @SerializedName("created_at")
    val createdAt: String? = null,
    @SerializedName("updated_at")
    val updatedAt: String? = null
)
