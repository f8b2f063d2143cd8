/*
 * Holds one account client per process. Each network method goes through call, which runs the
 * request on IO and returns a Result that fails with ApiException (HTTP code and server message)
 * or with the thrown exception. Login and token refresh write the access token, refresh token and
 * user JSON to SharedPreferences through saveSession. Logout, account deletion and forced logout
 * remove them through clearSession. The bound-device list is cached in memory and cleared after
 * any binding change or session clear.
 */
package com.calnolia.xtplushpaper.manager

import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import com.calnolia.xtplushpaper.api.AuthApiService
import com.calnolia.xtplushpaper.auth.LoginActivity
import com.calnolia.xtplushpaper.data.BindDeviceRequest
import com.calnolia.xtplushpaper.data.BoundDevice
import com.calnolia.xtplushpaper.data.ChangePasswordRequest
import com.calnolia.xtplushpaper.data.DeleteAccountRequest
import com.calnolia.xtplushpaper.data.ForgotPasswordRequest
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
import com.calnolia.xtplushpaper.network.NetworkManager
import com.calnolia.xtplushpaper.utils.Logger
import com.calnolia.xtplushpaper.utils.ToastUtils
import com.google.gson.Gson
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import retrofit2.Response

/**
 * 账号管理：登录/注册/验证码/密码、Token 保存与 401 刷新、已绑定阅读器
 *
 * Token 与用户信息保存在 SharedPreferences；所有网络方法返回 kotlin.Result。
 */
class AuthManager private constructor(context: Context) {

    /**
     * Holds the application context, so the singleton never keeps an Activity alive.
     */
    private val appContext = context.applicationContext
    private val prefs = appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    private val gson = Gson()

    /** AuthInterceptor 在此对象上同步 401 刷新 */
    val lock401 = Any()

    /**
     * Null means not loaded yet; volatile, so a set or clear on one thread is seen on others.
     */
    @Volatile
    private var boundDevicesCache: List<BoundDevice>? = null

    /**
     * Looked up on each access, so it always uses the service NetworkManager currently returns.
     */
    private val api: AuthApiService
        get() = NetworkManager.getAuthApiService()

    /**
     * Renamed because the getter of a Boolean property named isLoggedIn would clash with the
     * isLoggedIn() function on the JVM.
     */
    @get:JvmName("isLoggedInValue")
    val isLoggedIn: Boolean
        get() = isLoggedIn()

    /**
     * Only checks that a stored access token is non-empty, not whether it has expired.
     */
    fun isLoggedIn(): Boolean = getAccessToken().isNotEmpty()

    fun getAccessToken(): String = prefs.getString(KEY_ACCESS_TOKEN, null) ?: ""

    /**
     * Malformed stored JSON gives null instead of an exception.
     */
    fun getCurrentUser(): User? =
        prefs.getString(KEY_USER, null)?.let { runCatching { gson.fromJson(it, User::class.java) }.getOrNull() }

    suspend fun login(identifier: String, password: String): Result<LoginResponse> {
        // The identifier is trimmed before sending, but the password is sent exactly as typed.
        if (identifier.isBlank() || password.isBlank()) {
            return Result.failure(IllegalArgumentException("identifier and password are required"))
        }
        // onSuccess stores the session and returns the same Result unchanged.
        return call { api.login(LoginRequest(identifier.trim(), password)) }
            .onSuccess { saveSession(it.accessToken, it.refreshToken, it.user) }
    }

    suspend fun register(
        phone: String,
        password: String,
        code: String,
        region: String? = null,
        nickname: String? = null
    ): Result<RegisterResponse> {
        if (phone.isBlank() || password.isBlank() || code.isBlank()) {
            return Result.failure(IllegalArgumentException("phone, password and code are required"))
        }
        // Unlike login, registration does not store the returned tokens.
        return call {
            api.register(RegisterRequest(phoneNumber = phone.trim(), password = password, verificationCode = code.trim(),
                region = region, nickname = nickname))
        }
    }

    suspend fun registerByEmail(
        email: String,
        password: String,
        code: String,
        inviteCode: String? = null,
        nickname: String? = null
    ): Result<RegisterResponse> {
        if (email.isBlank() || password.isBlank() || code.isBlank()) {
            return Result.failure(IllegalArgumentException("email, password and code are required"))
        }
        return call {
            api.register(RegisterRequest(email = email.trim(), password = password, verificationCode = code.trim(),
                inviteCode = inviteCode, nickname = nickname))
        }
    }

    suspend fun sendVerificationCode(
        phone: String,
        region: String? = null,
        purpose: String
    ): Result<SendVerificationCodeResponse> {
        if (phone.isBlank()) return Result.failure(IllegalArgumentException("phone is required"))
        return call { api.sendVerificationCode(SendVerificationCodeRequest(phoneNumber = phone.trim(), purpose = purpose)) }
    }

    suspend fun sendEmailVerificationCode(email: String, purpose: String): Result<SendVerificationCodeResponse> {
        if (email.isBlank()) return Result.failure(IllegalArgumentException("email is required"))
        return call { api.sendEmailVerificationCode(SendEmailVerificationCodeRequest(email.trim(), purpose)) }
    }

    /**
     * There is no local check here; either value may be null, and the server decides.
     */
    suspend fun forgotPassword(phone: String?, email: String?): Result<SendVerificationCodeResponse> =
        call { api.forgotPassword(ForgotPasswordRequest(phone, email)) }

    suspend fun resetPassword(phone: String?, email: String?, code: String, newPassword: String): Result<Unit> =
        call { api.resetPassword(ResetPasswordRequest(phone, email, code, newPassword)) }.map { }

    suspend fun changePassword(oldPassword: String, newPassword: String): Result<Unit> =
        call { api.changePassword(ChangePasswordRequest(oldPassword, newPassword)) }.map { }

    suspend fun deleteAccount(code: String): Result<Unit> =
        call { api.deleteAccount(DeleteAccountRequest(code)) }.map { clearSession() }

    /**
     * 退出登录：服务端失败也清除本地会话
     */
    suspend fun logout(): Result<Unit> {
        // The server's logout result is ignored, and no request is sent without a token; the local
        // session is cleared either way.
        if (isLoggedIn()) call { api.logout() }
        clearSession()
        return Result.success(Unit)
    }

    suspend fun getBoundDevices(forceRefresh: Boolean = false): Result<List<BoundDevice>> {
        // The cached list is returned unless forceRefresh is set; an empty list is cached too and
        // counts as loaded.
        boundDevicesCache?.takeIf { !forceRefresh }?.let { return Result.success(it) }
        // A false success flag becomes a failure whose message is error, then message, then a
        // fixed fallback.
        return call { api.getBoundDevices() }.mapCatching { response ->
            if (!response.success) throw IllegalStateException(response.error ?: response.message ?: "get devices failed")
            (response.data ?: emptyList()).also { boundDevicesCache = it }
        }
    }

    fun clearBoundDevicesCache() {
        boundDevicesCache = null
    }

    /**
     * 绑定阅读器：qrContent 为二维码解析出的 JSON（device_id/brand/version/ble_mac），否则整体作为设备 ID
     */
    suspend fun bindDevice(qrContent: String): Result<BoundDevice> {
        // Text that is not JSON is used whole as the device id: "ABC123" gives deviceId "ABC123",
        // while {"id":"X"} gives "X" through the id fallback.
        val json = runCatching { JSONObject(qrContent) }.getOrNull()
        val request = if (json != null) {
            BindDeviceRequest(
                deviceId = json.optString("device_id").ifBlank { json.optString("id") },
                deviceType = json.optString("device_type").ifBlank { null },
                brand = json.optString("brand").ifBlank { null },
                version = json.optString("version").ifBlank { null },
                bleName = json.optString("ble_name").ifBlank { null },
                bleMac = json.optString("ble_mac").ifBlank { null }
            )
        } else {
            BindDeviceRequest(deviceId = qrContent.trim())
        }
        // Catches JSON that has neither id key and plain text that is blank.
        if (request.deviceId.isBlank()) return Result.failure(IllegalArgumentException("device id missing"))
        return call { api.bindDevice(request) }.mapCatching { response ->
            clearBoundDevicesCache()
            response.data?.takeIf { response.success }
                ?: throw IllegalStateException(response.error ?: response.message ?: "bind failed")
        }
    }

    suspend fun unbindDevice(deviceId: String): Result<Unit> =
        call { api.unbindDevice(UnbindDeviceRequest(deviceId)) }.map { clearBoundDevicesCache() }

    suspend fun updateDeviceBinding(deviceId: String, nickname: String?, selected: Boolean?): Result<BoundDevice?> =
        call { api.updateDeviceBinding(UpdateDeviceBindingRequest(deviceId, nickname, selected)) }
            .map { response -> clearBoundDevicesCache(); response.data }

    /**
     * 401 后刷新 Token（AuthInterceptor 在 lock401 内调用）
     */
    suspend fun doRefreshFor401(): Refresh401Result {
        // Without a stored refresh token, this returns an Error with a null code and sends no
        // request.
        val refreshToken = prefs.getString(KEY_REFRESH_TOKEN, null)
            ?: return Refresh401Result.Error(null, "no refresh token")
        // If the refresh reply has no user, the stored user is kept. The error code is the HTTP
        // status for ApiException and null for other exceptions, such as network errors.
        return call { api.refreshToken(RefreshTokenRequest(refreshToken)) }.fold(
            onSuccess = {
                saveSession(it.accessToken, it.refreshToken, it.user ?: getCurrentUser())
                Refresh401Result.Tokens(it.accessToken, it.refreshToken)
            },
            onFailure = { Refresh401Result.Error((it as? ApiException)?.code?.toString(), it.message ?: "refresh failed") }
        )
    }

    /**
     * 刷新失败：清除会话并回到登录页
     */
    fun forceLogoutAndRedirectToLogin(message: String?) {
        // The session is cleared right away, so isLoggedIn is false before the posted UI work
        // runs.
        clearSession()
        // Posting to the main looper lets this be called from any thread. NEW_TASK is needed to
        // start an activity from the application context, and CLEAR_TASK removes the existing back
        // stack.
        Handler(Looper.getMainLooper()).post {
            message?.let { ToastUtils.showToast(appContext, it) }
            appContext.startActivity(Intent(appContext, LoginActivity::class.java).apply {
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
            })
        }
    }

    private fun saveSession(accessToken: String, refreshToken: String, user: User?) {
        // apply updates the in-memory prefs at once, so getAccessToken sees the new token
        // immediately; a null user passed to putString removes the stored user.
        prefs.edit()
            .putString(KEY_ACCESS_TOKEN, accessToken)
            .putString(KEY_REFRESH_TOKEN, refreshToken)
            .putString(KEY_USER, user?.let { gson.toJson(it) })
            .apply()
    }

    private fun clearSession() {
        // Removes every key in this prefs file.
        prefs.edit().clear().apply()
        clearBoundDevicesCache()
    }

    /** 服务端错误：HTTP 状态码与服务端给出的 message/error */
    class ApiException(val code: Int, message: String) : Exception(message)

    // 在 IO 线程取 API 与请求：NetworkManager 在主线程不会为热点(AP)模式申请移动网络
    private suspend fun <T> call(request: suspend () -> Response<T>): Result<T> = try {
        val response = withContext(Dispatchers.IO) { request() }
        val body = response.body()
        /**
         * Success needs both a 2xx status and a non-null body; a 2xx reply with no body goes to
         * the failure branch.
         */
        if (response.isSuccessful && body != null) {
            Result.success(body)
        } else {
            val error = response.errorBody()?.string()
            // The message comes from the JSON "message" key, then "error", then "HTTP <code>": a
            // 400 reply of {"error":"bad code"} gives ApiException(400, "bad code"), and a
            // non-JSON body gives "HTTP 400".
            val message = runCatching { JSONObject(error ?: "") }.getOrNull()?.let { json ->
                json.optString("message").ifBlank { json.optString("error") }.ifBlank { null }
            } ?: "HTTP ${response.code()}"
            Logger.w(TAG, "请求失败: ${response.code()} $message")
            Result.failure(ApiException(response.code(), message))
        }
    } catch (e: Exception) {
        // Exceptions thrown by the request or while reading the body become failures and do not
        // propagate.
        Logger.e(TAG, "请求异常: ${e.message}", e)
        Result.failure(e)
    }

    companion object {
        private const val TAG = "AuthManager"
        private const val PREFS_NAME = "auth_prefs"
        private const val KEY_ACCESS_TOKEN = "access_token"
        private const val KEY_REFRESH_TOKEN = "refresh_token"
        private const val KEY_USER = "user"

        /**
         * Double-checked singleton: the volatile read skips the lock once built, and the second
         * check inside the lock prevents two instances.
         */
        @Volatile
        private var instance: AuthManager? = null

        fun getInstance(context: Context): AuthManager =
            instance ?: synchronized(this) { instance ?: AuthManager(context).also { instance = it } }
    }
}
