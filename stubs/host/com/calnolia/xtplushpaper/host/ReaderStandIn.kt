/*
 * Stand-in for the e-paper reader's HTTP API (the device the app reaches at http://192.168.3.3 on its hotspot or at
 * http://e-paper.local on the LAN), which cannot be had here. It is an HTTP server on this machine (okhttp's
 * MockWebServer on 127.0.0.1, port 80 unless start is given another) over a real folder tree in a temp directory
 * ([root]), answering the paths api.DeviceAPI calls: /list, /createDir, /upload, /openFile, /delFile, /downloadFile,
 * /moveDir, /copyFile (files and folders), /systemSet, /status, /statusFast, /Read_fileSync, /Set and /. Device paths ("/Pushed Books/a.txt",
 * directories with or without a trailing "/") name files under [root]; query values are form-decoded. An /upload of
 * the path that the last one wrote as a full 500 KB part is the file's next part, and is appended.
 * Like the reader on a LAN it announces itself: every 200 ms a UDP datagram {"mark":"XTELINK","mDnsName":"e-paper",
 * "id":...} goes from 127.0.0.1 to port 8888, where LanReachabilityChecker listens, so LAN detection finds it there;
 * while [heard] is false they don't reach the phone, as on a router that drops broadcasts, and LAN detection fails
 * (the stand-in answers no mDNS query at any time) while the HTTP API still answers.
 * The app reaches it through settings only: DeviceEndpointProvider.useLanEndpoint("127.0.0.1") makes the base URL
 * http://e-paper.local (port 80, the only port the app's URLs can name); the JVM hosts file stubs/host/hosts maps that
 * name to 127.0.0.1 for the default client, and DeviceEndpointProvider.createLanDns() maps it to the given IP. On the
 * hotspot the app's fixed address is replaced by the system property xtplushpaper.device.ip (127.0.0.1 in the build).
 * Tests seed what the reader itself writes as plain files under [root]: /XTcache/bookmark/{txt,epub}/<book>/bookmark.txt
 * (one bookmark per line) and /XTcache/readTime/{txt,epub}/<book>/readTime.txt (one whole number).
 */
package com.calnolia.xtplushpaper.host

import com.google.gson.GsonBuilder
import com.google.gson.JsonParser
import java.io.File
import java.lang.reflect.InvocationTargetException
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.nio.file.Files
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeUnit
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartReader
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer

object ReaderStandIn {
    /** The storage card's size: /status reports it, /Read_fileSync reports it less the bytes under [root]. */
    const val CAPACITY = 8L shl 30
    const val DEVICE_ID = "XT-STANDIN-0001"
    /** The most one /upload request carries (DeviceAPI sends a larger file in parts of this size, one after another). */
    private const val UPLOAD_PART = 500 * 1024

    /** What GET /systemSet answers before any PUT: every key DeviceSystemSettings reads, at its defaults. */
    const val DEFAULT_SETTINGS = """{"language":0,"sdFrequency":1,"sleepTime":0,"shutdownTime":0,"wallpaperMode":1,""" +
        """"readProgress":0,"onTime":0,"readNight":0,"zdfy_second":0,"sleepImage":"","readFont":""}"""

    private val gson = GsonBuilder().disableHtmlEscaping().create()
    private var server: MockWebServer? = null
    private val dir: File by lazy { Files.createTempDirectory("reader-standin").toFile().canonicalFile }
    @Volatile private var settingsJson = DEFAULT_SETTINGS
    private val sets = CopyOnWriteArrayList<Map<String, String>>()
    @Volatile private var openedPath: String? = null
    @Volatile private var announcementsHeard = true
    /** The path and size of the last upload: a full 500 KB part of a path is followed by the next part of that file. */
    @Volatile private var lastUpload: Pair<String, Int>? = null

    /**
     * This object as the JVM's system class loader holds it, when that is another copy: Robolectric loads the test
     * classes anew in each sandbox, so every call goes to that one copy and one server and folder tree serve the JVM.
     */
    private val home: Any? = runCatching { Class.forName(javaClass.name, true, ClassLoader.getSystemClassLoader()) }
        .getOrNull()?.takeIf { it != javaClass }?.getField("INSTANCE")?.get(null)

    @Suppress("UNCHECKED_CAST")
    private fun <T> via(name: String, vararg args: Any?, here: () -> T): T = if (home == null) here() else try {
        home.javaClass.methods.first { it.name == name && it.parameterCount == args.size }.invoke(home, *args) as T
    } catch (e: InvocationTargetException) {
        throw e.cause ?: e
    }

    /** The reader's storage: device path "/a/b.txt" is root/a/b.txt. */
    val root: File get() = via("getRoot") { dir }

    /** The port the server listens on (-1 before start). */
    val port: Int get() = via("getPort") { server?.port ?: -1 }

    /** The settings JSON that GET /systemSet answers: the body of the last PUT /systemSet, or [DEFAULT_SETTINGS]. */
    var settings: String
        get() = via("getSettings") { settingsJson }
        set(value) = via("setSettings", value) { settingsJson = value }

    /** The query of every /Set call since the last reset, oldest first (name/val, or SSID/PASSWORD). */
    val setCalls: List<Map<String, String>> get() = via("getSetCalls") { sets.toList() }

    /** The query of the last /Set call, or null. */
    val lastSet: Map<String, String>? get() = setCalls.lastOrNull()

    /** The device path the last /openFile opened on the reader's screen, or null. */
    val opened: String? get() = via("getOpened") { openedPath }

    /** Whether the reader's UDP announcements reach the phone (false: the LAN drops broadcasts); reset makes it true. */
    var heard: Boolean
        get() = via("getHeard") { announcementsHeard }
        set(value) = via("setHeard", value) { announcementsHeard = value }

    /** Starts the server once per JVM on 127.0.0.1:[port] (later calls return at once); the folder tree is kept. */
    @JvmOverloads
    fun start(port: Int = 80): ReaderStandIn = apply { via<Any?>("start", port) { startHere(port) } }

    /** Stops the server; the folder tree stays. */
    fun stop() = via("stop") { synchronized(this) { server?.shutdown(); server = null } }

    /** Empties the folder tree and forgets the settings, /Set calls and opened file. */
    fun reset() = via("reset") {
        dir.listFiles()?.forEach { it.deleteRecursively() }
        settingsJson = DEFAULT_SETTINGS
        sets.clear()
        openedPath = null
        lastUpload = null
        announcementsHeard = true
    }

    @Synchronized
    private fun startHere(port: Int) {
        if (server != null) return
        server = MockWebServer().apply {
            dispatcher = object : Dispatcher() {
                override fun dispatch(request: RecordedRequest) = answer(request)
            }
            start(InetAddress.getLoopbackAddress(), port)
        }
        val hello = gson.toJson(linkedMapOf("mark" to "XTELINK", "mDnsName" to "e-paper", "id" to DEVICE_ID,
            "deviceType" to "XT", "version" to "1.0")).toByteArray()
        Thread {
            DatagramSocket(0, InetAddress.getLoopbackAddress()).use { socket ->
                while (server != null) {
                    if (announcementsHeard) runCatching { socket.send(DatagramPacket(hello, hello.size, InetAddress.getLoopbackAddress(), 8888)) }
                    Thread.sleep(200)
                }
            }
        }.apply { isDaemon = true; name = "reader-standin-udp" }.start()
    }

    /** Thrown by a route to answer [code] with [message] as plain text. */
    private class Refused(val code: Int, message: String) : Exception(message)

    private fun refuse(code: Int, message: String): Nothing = throw Refused(code, message)

    private fun answer(request: RecordedRequest): MockResponse {
        // MockWebServer queues every request it records; dropping it here keeps a long run's memory flat.
        server?.takeRequest(0, TimeUnit.MILLISECONDS)
        val url = request.requestUrl!!
        val method = request.method ?: "GET"
        fun arg(name: String) = url.queryParameter(name)
        val response = try {
            when (url.encodedPath) {
                "/" -> text("XTPlusPaper reader stand-in")
                "/list" -> list(arg("dir") ?: "/")
                "/createDir" -> createDir(need(arg("path")))
                "/upload" -> if (method == "POST") upload(request) else refuse(405, "POST only")
                "/openFile" -> openFile(need(arg("filename")))
                "/delFile" -> delete(need(arg("filename")))
                "/downloadFile" -> download(need(arg("filename")))
                "/moveDir" -> move(need(arg("path")), need(arg("path2")))
                "/copyFile" -> copy(need(arg("path")), need(arg("path2")))
                "/systemSet" -> when (method) {
                    "GET", "HEAD" -> json(settingsJson)
                    "PUT" -> saveSettings(request.body.readUtf8())
                    else -> refuse(405, "GET or PUT only")
                }
                "/status", "/statusFast" -> json(gson.toJson(status()))
                "/Read_fileSync" -> text((CAPACITY - used()).toString())
                "/Set" -> set(url.queryParameterNames.associateWith { arg(it) ?: "" })
                else -> refuse(404, "no such path: ${url.encodedPath}")
            }
        } catch (e: Refused) {
            MockResponse().setResponseCode(e.code).setHeader("Content-Type", "text/plain; charset=utf-8")
                .setBody(e.message ?: "")
        }
        // A HEAD reply carries no body, or the client would read it as the next response on the connection.
        return if (method == "HEAD") response.setBody("") else response
    }

    private fun text(body: String) =
        MockResponse().setHeader("Content-Type", "text/plain; charset=utf-8").setBody(body)

    private fun json(body: String) =
        MockResponse().setHeader("Content-Type", "application/json; charset=utf-8").setBody(body)

    private fun need(value: String?): String = value?.takeIf { it.isNotEmpty() } ?: refuse(400, "ARGS 错误")

    /** The file under [dir] that device path [path] names; a path leaving [dir] is refused. */
    private fun file(path: String): File {
        val f = File(dir, path.trim('/')).canonicalFile
        if (f != dir && !f.path.startsWith(dir.path + File.separator)) refuse(400, "PATH 错误")
        return f
    }

    private fun used(): Long = dir.walk().filter { it.isFile }.sumOf { it.length() }

    private fun status() = linkedMapOf(
        "type" to "SD", "isOk" to true, "totalBytes" to CAPACITY, "usedBytes" to used(), "id" to DEVICE_ID
    )

    /** A JSON array of {"name","type":"dir"|"file","size","lastModified" (ms)}, directories first. */
    private fun list(path: String): MockResponse {
        val folder = file(path)
        if (!folder.isDirectory) refuse(404, "PATH 错误")
        val entries = (folder.listFiles() ?: emptyArray()).sortedWith(compareBy({ !it.isDirectory }, { it.name }))
            .map {
                linkedMapOf(
                    "name" to it.name, "type" to if (it.isDirectory) "dir" else "file",
                    "size" to if (it.isDirectory) 0L else it.length(), "lastModified" to it.lastModified()
                )
            }
        return json(gson.toJson(entries))
    }

    /** Makes the directory and any missing parents; an existing directory is fine. */
    private fun createDir(path: String): MockResponse {
        val f = file(path)
        if (f.isFile) refuse(500, "路径下有同名文件")
        if (!f.mkdirs() && !f.isDirectory) refuse(500, "cannot create $path")
        return text("OK")
    }

    /**
     * Multipart field "file" whose filename is the full device path; the part's bytes become that file's whole
     * content (each POST writes the file anew). Its folder must exist already, as on the reader's card.
     */
    private fun upload(request: RecordedRequest): MockResponse {
        val boundary = request.getHeader("Content-Type")?.toMediaTypeOrNull()?.parameter("boundary")
            ?: refuse(400, "not multipart/form-data")
        var written: String? = null
        MultipartReader(request.body, boundary).use { reader ->
            while (true) {
                val part = reader.nextPart() ?: break
                val disposition = part.headers["Content-Disposition"] ?: continue
                if (dispositionParam(disposition, "name") != "file") continue
                val path = dispositionParam(disposition, "filename")?.let { if (it.startsWith("/")) it else "/$it" }
                if (path == null || path.endsWith("/")) refuse(400, "ARGS 错误")
                val target = file(path)
                if (target.isDirectory) refuse(500, "$path is a directory")
                if (target.parentFile?.isDirectory != true) refuse(500, "no folder for $path")
                val bytes = part.body.readByteArray()
                if (bytes.size > CAPACITY - used() + (if (target.isFile) target.length() else 0L)) {
                    refuse(500, "no space left for $path")
                }
                if (lastUpload == path to UPLOAD_PART) target.appendBytes(bytes) else target.writeBytes(bytes)
                lastUpload = path to bytes.size
                written = path
            }
        }
        return text("上传成功: ${written ?: refuse(400, "no file part")}")
    }

    /** A parameter of a Content-Disposition header, undoing the %22/%0A/%0D escapes okhttp writes in quoted names. */
    private fun dispositionParam(header: String, name: String): String? =
        Regex("""(?:^|;)\s*$name="([^"]*)"""").find(header)?.groupValues?.get(1)
            ?.replace("%22", "\"")?.replace("%0A", "\n")?.replace("%0D", "\r")

    private fun openFile(path: String): MockResponse {
        if (!file(path).isFile) refuse(404, "文件不存在")
        openedPath = path
        return text("OK")
    }

    /** Deletes a file or an empty directory; the card's root and non-empty directories are refused. */
    private fun delete(path: String): MockResponse {
        val f = file(path)
        if (f == dir) refuse(500, "系统文件无法删除")
        if (!f.exists()) refuse(404, "文件不存在")
        if (f.isDirectory && !f.listFiles().isNullOrEmpty()) refuse(500, "文件内有文件")
        if (!f.delete()) refuse(500, "cannot delete $path")
        return text("OK")
    }

    private fun download(path: String): MockResponse {
        val f = file(path)
        if (!f.isFile) refuse(404, "文件不存在")
        return MockResponse().setHeader("Content-Type", "application/octet-stream").setBody(Buffer().write(f.readBytes()))
    }

    /** Moves or renames a file or directory; the target must not exist and its folder must. */
    private fun move(from: String, to: String): MockResponse {
        val (src, dst) = file(from) to file(to)
        if (!src.exists()) refuse(404, "文件不存在")
        if (dst.exists()) refuse(500, "$to exists")
        if (dst.parentFile?.isDirectory != true || dst.path.startsWith(src.path + File.separator)) refuse(500, "PATH 错误")
        if (!src.renameTo(dst)) refuse(500, "cannot move $from to $to")
        return text("OK")
    }

    /** Copies a file or a folder with all it holds; the target must not exist and its folder must. */
    private fun copy(from: String, to: String): MockResponse {
        val (src, dst) = file(from) to file(to)
        if (!src.exists()) refuse(404, "文件不存在")
        if (dst.exists()) refuse(500, "$to exists")
        if (dst.parentFile?.isDirectory != true || dst.path.startsWith(src.path + File.separator)) refuse(500, "PATH 错误")
        if (src.walk().sumOf { it.length() } > CAPACITY - used()) refuse(500, "no space left for $to")
        src.copyRecursively(dst)
        return text("OK")
    }

    private fun saveSettings(body: String): MockResponse {
        if (!runCatching { JsonParser.parseString(body).isJsonObject }.getOrDefault(false)) {
            refuse(400, "not a JSON object")
        }
        settingsJson = body.trim()
        return text("OK")
    }

    /** Records a setting (name + val) or the Wi-Fi to join (SSID + PASSWORD). */
    private fun set(query: Map<String, String>): MockResponse {
        if (!(query.containsKey("name") && query.containsKey("val")) && query["SSID"].isNullOrEmpty()) {
            refuse(400, "ARGS 错误")
        }
        sets.add(query)
        return text("OK")
    }
}
