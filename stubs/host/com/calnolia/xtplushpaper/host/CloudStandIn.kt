/*
 * Stand-in for the app's cloud backend (https://api-prod.domestic.example, https://api-prod.international.example,
 * https://api.vendor.example and https://api.paper-sync.example), which cannot be reached from here. It is an
 * HTTPS server on this machine's port 443 (okhttp's MockWebServer with a Dispatcher that routes to CloudState).
 * The app's own code reaches it at its usual URLs through settings only: the JVM hosts file stubs/host/hosts
 * (-Djdk.net.hosts.file, in surefire's argLine) maps the four names to 127.0.0.1, and start() makes a CA and a
 * server certificate for those names with okhttp-tls, then trusts that CA in this JVM (javax.net.ssl.trustStore
 * holding it beside the JDK's own CAs, and the default SSLContext). Tests and the start runner call start() before
 * the app builds its first HTTP client (a client keeps the trust it was built with), and drive the stand-in
 * through this object (reset, lastCode, expireAccessToken, setClientVersion, user, devices, putFile,
 * setSensitiveWords, and CloudContent's feedback, deviceLocation, uploadedFile, statistics). The system properties
 * cloud.clientVersion and cloud.forceUpdate set the client version that it reports from the start, with a description
 * and the download address of a stand-in package.
 */
package com.calnolia.xtplushpaper.host

import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.io.File
import java.lang.reflect.InvocationTargetException
import java.net.InetAddress
import java.security.KeyStore
import java.security.cert.X509Certificate
import java.util.concurrent.TimeUnit
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager
import okhttp3.HttpUrl
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate
import okio.Buffer

/**
 * One request as the routes see it: [json] is the body (empty for none or a multipart form), [array] the body when
 * it is a JSON list, [token] the Bearer token, [bytes] the raw body and [type] its Content-Type.
 */
class Call(val method: String, val url: HttpUrl, val json: JsonObject, val token: String?, val array: JsonArray? = null,
           val bytes: ByteArray = ByteArray(0), val type: String? = null) {
    fun str(name: String): String? =
        json.get(name)?.takeIf { it.isJsonPrimitive }?.asString?.takeIf { it.isNotBlank() }
    fun need(name: String): String = str(name) ?: fail(400, "invalid_request", "$name is required")
    fun bool(name: String): Boolean? = json.get(name)?.takeIf { it.isJsonPrimitive }?.asBoolean
    fun query(name: String): String? = url.queryParameter(name)
}

/** What a route answers: an HTTP status and a body that Gson writes as JSON, or a [Raw] body sent as it is. */
class Reply(val code: Int, val body: Any?)

/** A body that is no JSON (a file the stand-in serves): its content type and bytes. */
class Raw(val type: String, val bytes: ByteArray)

/**
 * The route for [method] [path]: the exact key, else a key whose {name} parts each stand for one path segment, else a
 * key ending in "/" and "*" that serves every path under it (stored files).
 */
fun Map<String, (Call) -> Reply>.match(method: String, path: String): ((Call) -> Reply)? {
    val key = "$method $path"
    return this[key] ?: entries.firstOrNull { (k, _) ->
        '{' in k && Regex(k.split(Regex("\\{[^/}]+}")).joinToString("[^/]+") { Regex.escape(it) }).matches(key)
    }?.value ?: entries.find { it.key.endsWith("/*") && key.startsWith(it.key.dropLast(1)) }?.value
}

/** Thrown by a route to answer [code] with {"success":false,"error":error,"message":message}. */
class Fail(val code: Int, val error: String, message: String) : Exception(message)

fun fail(code: Int, error: String, message: String): Nothing = throw Fail(code, error, message)

object CloudStandIn {
    val HOSTS = listOf("api-prod.domestic.example", "api-prod.international.example", "api.vendor.example",
        "api.paper-sync.example")
    const val PORT = 443

    private val state = CloudState()
    private val gson = Gson()
    private var server: MockWebServer? = null

    /**
     * This object as the JVM's system class loader holds it, when that is another copy: Robolectric loads the test
     * classes anew in each sandbox, so every call goes to that one copy and one server and state serve the JVM.
     */
    private val home: Any? = runCatching { Class.forName(javaClass.name, true, ClassLoader.getSystemClassLoader()) }
        .getOrNull()?.takeIf { it != javaClass }?.getField("INSTANCE")?.get(null)

    @Suppress("UNCHECKED_CAST")
    private fun <T> via(name: String, vararg args: Any?, here: () -> T): T = if (home == null) here() else try {
        home.javaClass.methods.first { it.name == name && it.parameterCount == args.size }.invoke(home, *args) as T
    } catch (e: InvocationTargetException) {
        throw e.cause ?: e
    }

    /** Starts the server once per JVM (later calls return at once); the state is kept. */
    fun start(): CloudStandIn = apply { via<Any?>("start") { startHere() } }

    /** Stops the server (the start runner's exit); the trust and hosts settings stay. */
    fun stop() = via("stop") { synchronized(this) { server?.shutdown(); server = null } }

    /** Forgets every account, session, code, device and CloudContent's kept data; restores the client version. */
    fun reset() = via("reset") { synchronized(state) { state.clear() } }

    /** The last verification code sent to [identifier] (phone or e-mail), for [purpose] if given. */
    fun lastCode(identifier: String, purpose: String? = null): String? =
        via("lastCode", identifier, purpose) { synchronized(state) { state.lastCode(identifier, purpose) } }

    /** Makes every access token of the account [identifier] expired, so its next call gets a 401. */
    fun expireAccessToken(identifier: String) =
        via("expireAccessToken", identifier) { synchronized(state) { state.expireTokens(identifier, false) } }

    /** Makes every refresh token (and access token) of the account [identifier] expired. */
    fun expireRefreshToken(identifier: String) =
        via("expireRefreshToken", identifier) { synchronized(state) { state.expireTokens(identifier, true) } }

    /** The account [identifier] as GET /api/v1/auth/me shows it, or null when there is none. */
    fun user(identifier: String): Map<String, Any?>? =
        via("user", identifier) { synchronized(state) { state.userOf(identifier) } }

    /** The devices bound to the account [identifier], as GET /api/v1/devices lists them. */
    fun devices(identifier: String): List<Map<String, Any?>> =
        via("devices", identifier) { synchronized(state) { state.devicesOf(identifier) } }

    /** Uses up today's quota of [endpoint] (e.g. "/api/v1/ai/convert_xtc") for the account [identifier]. */
    fun useUpQuota(identifier: String, endpoint: String) =
        via("useUpQuota", identifier, endpoint) { synchronized(state) { state.useUpQuota(identifier, endpoint) } }

    /** Serves [bytes] as the file [name] from the stand-in and returns its https URL (e.g. for pdf2txt to fetch). */
    fun putFile(name: String, bytes: ByteArray): String =
        via("putFile", name, bytes) { synchronized(state) { state.services.put(name, bytes) } }

    /** The word list that GET /api/v1/admin/sensitive-words/all serves (its version follows the words). */
    fun setSensitiveWords(words: List<String>) =
        via("setSensitiveWords", words) { synchronized(state) { state.services.words = words.toList() } }

    /** The version that GET /api/v1/client/version/android reports. */
    fun setClientVersion(version: String, versionCode: Int, forceUpdate: Boolean = false,
                         description: String? = null, downloadUrl: String? = null) =
        via("setClientVersion", version, versionCode, forceUpdate, description, downloadUrl) {
            synchronized(state) {
                state.version = CloudState.ClientVersion(version, versionCode, forceUpdate, description, downloadUrl)
            }
        }

    /** Every feedback submitted through POST /api/v1/feedback/submit, oldest first. */
    fun feedback(): List<Map<String, Any?>> = via("feedback") { synchronized(state) { state.content.feedback.toList() } }

    /** The last location POST /api/v1/secondary_screen/device/location stored for [deviceId]. */
    fun deviceLocation(deviceId: String): Map<String, Any?>? =
        via("deviceLocation", deviceId) { synchronized(state) { state.content.locations[deviceId] } }

    /** The bytes stored by the OSS-style upload under [key] (as the upload signature named it). */
    fun uploadedFile(key: String): ByteArray? =
        via("uploadedFile", key) { synchronized(state) { state.content.uploads[key]?.bytes } }

    /** The usage statistics (JSON text) kept for [userId] on https://api.paper-sync.example. */
    fun statistics(userId: String): String? =
        via("statistics", userId) { synchronized(state) { state.content.statistics[userId]?.toString() } }

    /** The server's certificate, made and trusted once, so that a server started again is trusted as before. */
    private val tls by lazy {
        val ca = HeldCertificate.Builder().certificateAuthority(0).commonName("XtPlus cloud stand-in CA").build()
        val cert = HeldCertificate.Builder().commonName(HOSTS[0])
            .apply { HOSTS.forEach { addSubjectAlternativeName(it) } }.signedBy(ca).build()
        trust(ca.certificate)
        HandshakeCertificates.Builder().heldCertificate(cert, ca.certificate).build()
    }

    @Synchronized
    private fun startHere() {
        if (server != null) return
        checkHosts()
        // Its settings (the start command): -Dcloud.clientVersion=2.0.0 reports a newer client, -Dcloud.forceUpdate=true
        // forces it; its download is a plain stand-in package (text) that the stand-in serves
        System.getProperty("cloud.clientVersion")?.let { v ->
            val apk = state.services.put("xtplushpaper-$v.apk", ("Stand-in package of client $v from the cloud stand-in, " +
                "no real APK: the update's download address serves this file.\n").toByteArray())
            state.version = CloudState.ClientVersion(v, v.split('.').fold(0) { code, part -> code * 100 + (part.toIntOrNull() ?: 0) },
                System.getProperty("cloud.forceUpdate").toBoolean(), "Client $v, served by the cloud stand-in.", apk)
        }
        server = MockWebServer().apply {
            useHttps(tls.sslSocketFactory(), false)
            dispatcher = object : Dispatcher() {
                override fun dispatch(request: RecordedRequest) = answer(request)
            }
            start(InetAddress.getLoopbackAddress(), PORT)
        }
    }

    private fun answer(request: RecordedRequest): MockResponse {
        // MockWebServer queues every request it records; dropping it here keeps a long run's memory flat.
        server?.takeRequest(0, TimeUnit.MILLISECONDS)
        val url = request.requestUrl!!
        val route = state.routes.match(request.method!!, url.encodedPath)
        val reply = try {
            val bytes = request.body.readByteArray()
            val type = request.getHeader("Content-Type")
            val text = String(bytes, Charsets.UTF_8)
            val body = if (text.isBlank() || type?.startsWith("multipart/") == true) JsonObject()
                else JsonParser.parseString(text)
            val json = if (body.isJsonArray) JsonObject() else body.asJsonObject
            val token = request.getHeader("Authorization")?.removePrefix("Bearer ")?.trim()
            route ?: fail(404, "not_found", "No route for ${request.method} ${url.encodedPath}")
            synchronized(state) { route(Call(request.method!!, url, json, token, body as? JsonArray, bytes, type)) }
        } catch (e: Fail) {
            Reply(e.code, mapOf("success" to false, "error" to e.error, "message" to e.message))
        } catch (e: RuntimeException) { // unparsable JSON or a field of the wrong type
            Reply(400, mapOf("success" to false, "error" to "invalid_request", "message" to e.toString()))
        }
        val body = reply.body
        return if (body is Raw) MockResponse().setResponseCode(reply.code).setHeader("Content-Type", body.type)
            .setBody(Buffer().write(body.bytes))
        else MockResponse().setResponseCode(reply.code)
            .setHeader("Content-Type", "application/json; charset=utf-8").setBody(gson.toJson(body))
    }

    /** The four names must resolve here: the hosts file is read when the JVM first resolves a name. */
    private fun checkHosts() {
        if (System.getProperty("jdk.net.hosts.file") == null) {
            val file = File.createTempFile("standin-hosts", "").apply { deleteOnExit() }
            file.writeText((listOf("localhost") + HOSTS).joinToString("") { "127.0.0.1 $it\n" })
            System.setProperty("jdk.net.hosts.file", file.path)
        }
        val wrong = HOSTS.filterNot { runCatching { InetAddress.getByName(it).isLoopbackAddress }.getOrDefault(false) }
        check(wrong.isEmpty()) {
            "$wrong do not resolve to this machine: start the JVM with -Djdk.net.hosts.file=stubs/host/hosts"
        }
    }

    /** Trusts [ca] beside the CAs this JVM already trusts, for new and default TLS contexts alike. */
    private fun trust(ca: X509Certificate) {
        val store = KeyStore.getInstance("PKCS12").apply { load(null, null) }
        defaultTrustManager().acceptedIssuers.forEachIndexed { i, c -> store.setCertificateEntry("jdk-$i", c) }
        store.setCertificateEntry("standin-ca", ca)
        val password = "standin"
        val file = File.createTempFile("standin-trust", ".p12").apply { deleteOnExit() }
        file.outputStream().use { store.store(it, password.toCharArray()) }
        System.setProperty("javax.net.ssl.trustStore", file.path)
        System.setProperty("javax.net.ssl.trustStorePassword", password)
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12")
        SSLContext.setDefault(SSLContext.getInstance("TLS").apply { init(null, arrayOf(defaultTrustManager()), null) })
    }

    private fun defaultTrustManager(): X509TrustManager =
        TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm()).apply { init(null as KeyStore?) }
            .trustManagers.filterIsInstance<X509TrustManager>().first()
}
