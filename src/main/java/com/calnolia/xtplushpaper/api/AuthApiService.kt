/*
 * Retrofit declaration of the account and device-binding endpoints. Each suspend method maps to
 * one path and returns the raw Response, so HTTP error codes do not throw: callers check
 * isSuccessful and read the error body themselves, while network failures still throw. Requests go
 * out as bodies of the shared data classes.
 */
package com.calnolia.xtplushpaper.api

import com.calnolia.xtplushpaper.data.AuthResponse
import com.calnolia.xtplushpaper.data.BindDeviceRequest
import com.calnolia.xtplushpaper.data.BindDeviceResponse
import com.calnolia.xtplushpaper.data.ChangePasswordRequest
import com.calnolia.xtplushpaper.data.DeleteAccountRequest
import com.calnolia.xtplushpaper.data.ForgotPasswordRequest
import com.calnolia.xtplushpaper.data.GetBoundDevicesResponse
import com.calnolia.xtplushpaper.data.LoginRequest
import com.calnolia.xtplushpaper.data.LoginResponse
import com.calnolia.xtplushpaper.data.RefreshTokenRequest
import com.calnolia.xtplushpaper.data.RegisterRequest
import com.calnolia.xtplushpaper.data.RegisterResponse
import com.calnolia.xtplushpaper.data.ResetPasswordRequest
import com.calnolia.xtplushpaper.data.SendEmailVerificationCodeRequest
import com.calnolia.xtplushpaper.data.SendVerificationCodeRequest
import com.calnolia.xtplushpaper.data.SendVerificationCodeResponse
import com.calnolia.xtplushpaper.data.UnbindDeviceRequest
import com.calnolia.xtplushpaper.data.UpdateDeviceBindingRequest
import com.calnolia.xtplushpaper.data.User
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST

/**
 * 账号与设备绑定接口（认证服务）
 */
interface AuthApiService {
    /**
     * Paths start with "/", so Retrofit resolves them against the host of the base URL and drops
     * any path segment the base URL has.
     */
    @POST("/api/v1/auth/login")
    suspend fun login(@Body request: LoginRequest): Response<LoginResponse>

    @POST("/api/v1/auth/register")
    suspend fun register(@Body request: RegisterRequest): Response<RegisterResponse>

    /**
     * The send-code, send-email-code and forgot-password calls all return
     * SendVerificationCodeResponse.
     */
    @POST("/api/v1/auth/send-code")
    suspend fun sendVerificationCode(@Body request: SendVerificationCodeRequest): Response<SendVerificationCodeResponse>

    @POST("/api/v1/auth/send-email-code")
    suspend fun sendEmailVerificationCode(@Body request: SendEmailVerificationCodeRequest): Response<SendVerificationCodeResponse>

    @POST("/api/v1/auth/forgot-password")
    suspend fun forgotPassword(@Body request: ForgotPasswordRequest): Response<SendVerificationCodeResponse>

    @POST("/api/v1/auth/reset-password")
    suspend fun resetPassword(@Body request: ResetPasswordRequest): Response<AuthResponse>

    @POST("/api/v1/auth/change-password")
    suspend fun changePassword(@Body request: ChangePasswordRequest): Response<AuthResponse>

    @POST("/api/v1/auth/refresh")
    suspend fun refreshToken(@Body request: RefreshTokenRequest): Response<LoginResponse>

    /**
     * logout sends no body.
     */
    @POST("/api/v1/auth/logout")
    suspend fun logout(): Response<AuthResponse>

    @POST("/api/v1/auth/delete-account")
    suspend fun deleteAccount(@Body request: DeleteAccountRequest): Response<AuthResponse>

    /**
     * Takes no parameters; the user is identified only by what the HTTP client attaches to the
     * request.
     */
    @GET("/api/v1/auth/me")
    suspend fun getCurrentUser(): Response<User>

    @GET("/api/v1/devices")
    suspend fun getBoundDevices(): Response<GetBoundDevicesResponse>

    /**
     * bind and update both return BindDeviceResponse, while unbind returns the plain AuthResponse.
     */
    @POST("/api/v1/devices/bind")
    suspend fun bindDevice(@Body request: BindDeviceRequest): Response<BindDeviceResponse>

    @POST("/api/v1/devices/unbind")
    suspend fun unbindDevice(@Body request: UnbindDeviceRequest): Response<AuthResponse>

    @POST("/api/v1/devices/update")
    suspend fun updateDeviceBinding(@Body request: UpdateDeviceBindingRequest): Response<BindDeviceResponse>
}
