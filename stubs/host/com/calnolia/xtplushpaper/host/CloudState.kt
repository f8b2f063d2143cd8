/*
 * The cloud stand-in's state and routes (see CloudStandIn): accounts with salted PBKDF2 password hashes,
 * verification codes per identifier and purpose, sessions of opaque access and refresh tokens with expiry, the
 * devices bound to each account, the Android client version and the HMT region check, all kept in memory while the
 * stand-in runs. JSON field names and status codes follow the app's callers (api/AuthApiService and the data
 * classes): errors answer {"success":false,"error":..,"message":..}, and 401 is only for a missing, unknown or
 * expired token or a failed login. New endpoints go into [routes] as "METHOD /path" to a handler.
 */
package com.calnolia.xtplushpaper.host

import java.security.MessageDigest
import java.security.SecureRandom
import java.time.Instant
import java.util.Base64
import java.util.UUID
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec

class CloudState {
    class Account(val id: String, val phone: String?, val email: String?, val region: String?, val nickname: String?,
                  var salt: ByteArray, var hash: ByteArray, val createdAt: String, var updatedAt: String)
    class Session(val accountId: String, var access: String, var accessUntil: Long, var refresh: String,
                  var refreshUntil: Long)
    class Device(val id: String, val deviceId: String, val accountId: String, val createdAt: String) {
        var type = "ESP32C3"; var brand = "CALNOLIA"; var version: String? = null; var bleMac: String? = null
        var bleName: String? = null; var nickname: String? = null; var selected = false; var updatedAt = createdAt
    }
    data class ClientVersion(val version: String = "1.0.0", val versionCode: Int = 1, val forceUpdate: Boolean = false,
                             val description: String? = null, val downloadUrl: String? = null,
                             val setAt: String = Instant.now().toString())
    private class Code(val code: String, val until: Long)

    val accounts = LinkedHashMap<String, Account>()
    val sessions = mutableListOf<Session>()
    val devices = LinkedHashMap<String, Device>()
    var version = ClientVersion()
    private val codes = HashMap<String, Code>()
    private val lastCodes = HashMap<String, String>()
    private val random = SecureRandom()
    val services = CloudServices(this)

    fun clear() {
        accounts.clear(); sessions.clear(); devices.clear(); codes.clear(); lastCodes.clear(); content.clear()
        version = ClientVersion()
        services.clear()
    }

    val routes: Map<String, (Call) -> Reply> = services.routes + contentRoutes(this) + mapOf(
        "POST /api/v1/auth/send-code" to { c ->
            sendCode(c.str("phone_number") ?: c.str("email") ?: c.need("phone_number"), c.str("purpose") ?: "register")
        },
        "POST /api/v1/auth/send-email-code" to { c -> sendCode(c.need("email"), c.str("purpose") ?: "register") },
        "POST /api/v1/auth/register" to { c -> register(c) },
        "POST /api/v1/auth/login" to { c ->
            val a = find(c.need("identifier"))
            if (a == null || !matches(a, c.need("password"))) fail(401, "invalid_credentials", "Wrong account or password")
            tokens(a)
        },
        "POST /api/v1/auth/refresh" to { c ->
            val token = c.need("refresh_token")
            val s = sessions.find { it.refresh == token && it.refreshUntil > now() }
                ?: fail(401, "invalid_refresh_token", "The refresh token is unknown or has expired; log in again")
            sessions.remove(s)
            tokens(accounts.getValue(s.accountId))
        },
        "POST /api/v1/auth/logout" to { c -> sessions.remove(session(c)); ok("Logged out") },
        "POST /api/v1/auth/forgot-password" to { c ->
            sendCode(c.str("phone_number") ?: c.str("email") ?: c.need("phone_number"), "reset")
        },
        "POST /api/v1/auth/reset-password" to { c ->
            val id = c.str("phone_number") ?: c.str("email") ?: c.need("phone_number")
            val a = find(id) ?: fail(404, "account_not_found", "No account has this phone number or e-mail")
            val password = password(c.need("new_password"))
            useCode(id, "reset", c.need("verification_code"))
            setPassword(a, password)
            sessions.removeAll { it.accountId == a.id }
            ok("Password reset")
        },
        "POST /api/v1/auth/change-password" to { c ->
            val a = account(c)
            if (!matches(a, c.need("old_password"))) fail(400, "invalid_password", "The old password is wrong")
            setPassword(a, password(c.need("new_password")))
            ok("Password changed")
        },
        "POST /api/v1/auth/delete-account" to { c ->
            val a = account(c)
            val code = c.need("verification_code")
            val id = listOfNotNull(a.phone, a.email).find { codes[codeKey(it, "delete_account")]?.code == code }
            useCode(id ?: a.phone ?: a.email!!, "delete_account", code)
            accounts.remove(a.id)
            sessions.removeAll { it.accountId == a.id }
            devices.values.removeAll { it.accountId == a.id }
            ok("Account deleted")
        },
        "GET /api/v1/auth/me" to { c -> Reply(200, user(account(c))) },
        "GET /api/v1/devices" to { c ->
            val a = account(c)
            Reply(200, mapOf("success" to true, "data" to devices.values.filter { it.accountId == a.id }.map(::device)))
        },
        "POST /api/v1/devices/bind" to { c -> bind(c) },
        "POST /api/v1/devices/unbind" to { c ->
            devices.remove(mine(c).deviceId)
            ok("Device unbound")
        },
        "POST /api/v1/devices/update" to { c ->
            val d = mine(c)
            if (c.json.has("nickname")) d.nickname = c.str("nickname")
            c.bool("selected")?.let { sel ->
                if (sel) devices.values.filter { it.accountId == d.accountId }.forEach { it.selected = false }
                d.selected = sel
            }
            d.updatedAt = Instant.now().toString()
            Reply(200, mapOf("success" to true, "data" to device(d), "message" to "Device updated"))
        },
        "GET /api/v1/client/version/android" to {
            val v = version
            Reply(200, mapOf("success" to true, "cached" to false, "data" to mapOf(
                "id" to "android-${v.versionCode}", "platform" to "android", "version" to v.version,
                "version_code" to v.versionCode, "description" to v.description, "download_url" to v.downloadUrl,
                "force_update" to v.forceUpdate, "is_active" to true, "created_at" to v.setAt, "updated_at" to v.setAt)))
        },
        "GET /api/v1/geo/check-hmt-region" to { c ->
            val lat = c.query("lat")?.toDoubleOrNull()?.takeIf { it in -90.0..90.0 }
            val lng = c.query("lng")?.toDoubleOrNull()?.takeIf { it in -180.0..180.0 }
            if (lat == null || lng == null) fail(400, "invalid_request", "lat and lng must be valid coordinates")
            val type = regionType(lat, lng)
            Reply(200, mapOf("success" to true, "data" to mapOf("region_type" to type),
                "message" to listOf("mainland China", "Hong Kong, Macau or Taiwan", "outside China")[type]))
        },
    )

    // ---- hooks for CloudStandIn ----

    fun lastCode(identifier: String, purpose: String?): String? =
        if (purpose == null) lastCodes[key(identifier)] else codes[codeKey(identifier, purpose)]?.code

    fun userOf(identifier: String) = find(identifier)?.let(::user)

    fun devicesOf(identifier: String) =
        find(identifier)?.let { a -> devices.values.filter { it.accountId == a.id }.map(::device) }.orEmpty()

    fun expireTokens(identifier: String, refreshToo: Boolean) {
        val a = find(identifier) ?: throw IllegalArgumentException("No account $identifier")
        sessions.filter { it.accountId == a.id }.forEach { it.accessUntil = 0; if (refreshToo) it.refreshUntil = 0 }
    }

    // ---- accounts, codes and tokens ----

    private fun now() = System.currentTimeMillis()
    private fun key(identifier: String) = identifier.trim().let { if ('@' in it) it.lowercase() else it }
    private fun purpose(p: String) = if (p in setOf("forgot_password", "reset_password", "reset")) "reset" else p
    private fun codeKey(identifier: String, purpose: String) = purpose(purpose) + "|" + key(identifier)
    fun useUpQuota(identifier: String, endpoint: String) = find(identifier)?.let { services.useUpQuota(it.id, endpoint) }

    private fun find(identifier: String) = key(identifier).let { id -> accounts.values.find { it.phone == id || it.email == id } }
    private fun ok(message: String) = Reply(200, mapOf("message" to message))
    private fun randomToken(bytes: Int) =
        Base64.getUrlEncoder().withoutPadding().encodeToString(ByteArray(bytes).also(random::nextBytes))

    private fun sendCode(identifier: String, purpose: String): Reply {
        val id = key(identifier)
        if ('@' in id) { if (!Regex("[^@\\s]+@[^@\\s]+\\.[^@\\s]+").matches(id)) fail(400, "invalid_email", "Invalid e-mail address") }
        else if (!Regex("\\+?\\d{5,15}").matches(id)) fail(400, "invalid_phone", "Invalid phone number")
        val p = purpose(purpose)
        val exists = find(id) != null
        if (p == "register" && exists) fail(400, "account_exists", "This phone number or e-mail is already registered")
        if (p in setOf("reset", "delete_account") && !exists) fail(404, "account_not_found", "No account has this phone number or e-mail")
        val code = "%06d".format(random.nextInt(1_000_000))
        codes[codeKey(id, p)] = Code(code, now() + CODE_TTL_MS)
        lastCodes[id] = code
        return Reply(200, mapOf("message" to "Verification code sent", "biz_id" to randomToken(9),
            "request_id" to UUID.randomUUID().toString()))
    }

    private fun useCode(identifier: String, purpose: String, code: String) {
        val k = codeKey(identifier, purpose)
        val c = codes[k]
        if (c == null || c.until < now() || c.code != code.trim()) fail(400, "invalid_code", "The verification code is wrong or has expired")
        codes.remove(k)
    }

    private fun register(c: Call): Reply {
        val phone = c.str("phone_number")?.let(::key)
        val email = c.str("email")?.let(::key)
        val id = phone ?: email ?: fail(400, "invalid_request", "phone_number or email is required")
        val password = password(c.need("password"))
        if (listOfNotNull(phone, email).any { find(it) != null }) fail(400, "account_exists", "This phone number or e-mail is already registered")
        useCode(id, "register", c.need("verification_code"))
        val at = Instant.now().toString()
        val nickname = c.str("nickname") ?: ("User" + (phone?.takeLast(4) ?: email!!.substringBefore('@')))
        val a = Account(UUID.randomUUID().toString(), phone, email, c.str("region"), nickname, ByteArray(0), ByteArray(0), at, at)
        setPassword(a, password)
        accounts[a.id] = a
        return tokens(a)
    }

    private fun password(p: String) = p.also { if (it.length < 6) fail(400, "invalid_password", "The password needs at least 6 characters") }

    private fun hash(password: String, salt: ByteArray): ByteArray =
        SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
            .generateSecret(PBEKeySpec(password.toCharArray(), salt, 10_000, 256)).encoded

    private fun setPassword(a: Account, password: String) {
        a.salt = ByteArray(16).also(random::nextBytes)
        a.hash = hash(password, a.salt)
        a.updatedAt = Instant.now().toString()
    }

    private fun matches(a: Account, password: String) = MessageDigest.isEqual(a.hash, hash(password, a.salt))

    private fun tokens(a: Account): Reply {
        val s = Session(a.id, randomToken(32), now() + ACCESS_TTL_MS, randomToken(32), now() + REFRESH_TTL_MS)
        sessions += s
        return Reply(200, mapOf("access_token" to s.access, "refresh_token" to s.refresh, "token_type" to "bearer",
            "expires_in" to ACCESS_TTL_MS / 1000, "user" to user(a)))
    }

    private fun session(c: Call): Session {
        val token = c.token ?: fail(401, "unauthorized", "Not logged in")
        val s = sessions.find { it.access == token } ?: fail(401, "invalid_token", "The access token is unknown")
        if (s.accessUntil <= now()) fail(401, "token_expired", "The access token has expired")
        return s
    }

    private fun account(c: Call) = accounts.getValue(session(c).accountId)

    private fun user(a: Account) = mapOf("id" to a.id, "phone_number" to (a.phone ?: ""), "username" to (a.phone ?: a.email),
        "email" to a.email, "nickname" to a.nickname, "is_active" to true, "role" to "user", "region" to a.region,
        "created_at" to a.createdAt, "updated_at" to a.updatedAt)

    // ---- devices ----

    private fun bind(c: Call): Reply {
        val a = account(c)
        val id = c.need("device_id")
        val old = devices[id]
        if (old != null && old.accountId != a.id) fail(400, "device_bound_to_other", "This device is bound to another account")
        val d = old ?: Device(UUID.randomUUID().toString(), id, a.id, Instant.now().toString()).also {
            it.selected = devices.values.none { o -> o.accountId == a.id && o.selected }
            devices[id] = it
        }
        c.str("device_type")?.let { d.type = it }
        c.str("brand")?.let { d.brand = it }
        c.str("version")?.let { d.version = it }
        c.str("ble_mac")?.let { d.bleMac = it }
        c.str("ble_name")?.let { d.bleName = it }
        d.updatedAt = Instant.now().toString()
        return Reply(200, mapOf("success" to true, "data" to device(d), "message" to "Device bound"))
    }

    private fun mine(c: Call): Device {
        val a = account(c)
        return devices[c.need("device_id")]?.takeIf { it.accountId == a.id }
            ?: fail(404, "device_not_found", "This device is not bound to this account")
    }

    private fun device(d: Device) = mapOf("id" to d.id, "device_id" to d.deviceId, "device_type" to d.type,
        "brand" to d.brand, "version" to d.version, "user_id" to d.accountId, "created_at" to d.createdAt,
        "updated_at" to d.updatedAt, "ble_mac" to d.bleMac, "ble_name" to d.bleName, "nickname" to d.nickname,
        "selected" to d.selected)

    // ---- geo: plain bounding boxes (lat from, lat to, lng from, lng to) ----

    private fun regionType(lat: Double, lng: Double): Int {
        fun inBox(b: DoubleArray) = lat in b[0]..b[1] && lng in b[2]..b[3]
        return when {
            HMT_BOXES.any(::inBox) -> 1
            inBox(MAINLAND_BOX) -> 0
            else -> 2
        }
    }

    companion object {
        const val CODE_TTL_MS = 5 * 60_000L
        const val ACCESS_TTL_MS = 2 * 3600_000L
        const val REFRESH_TTL_MS = 30 * 24 * 3600_000L
        private val HMT_BOXES = listOf(
            doubleArrayOf(22.13, 22.58, 113.82, 114.45), // Hong Kong
            doubleArrayOf(22.10, 22.22, 113.52, 113.61), // Macau
            doubleArrayOf(21.85, 25.35, 119.30, 122.10), // Taiwan and Penghu
        )
        private val MAINLAND_BOX = doubleArrayOf(18.0, 53.6, 73.5, 135.1)
    }
}
