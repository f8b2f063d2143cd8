/*
 * The cloud stand-in's service endpoints (see CloudStandIn and CloudState), with their state kept in memory while it
 * runs: the subscription sources and each account's subscriptions; RSS parsing (the feed is fetched and read with the
 * JDK's XML parser); stock code checks; weather and widget data computed from the coordinates (a few cities, else a
 * 0.5° grid cell) and the date; plain stand-ins for the AI endpoints (an article and a chat answer built from the
 * question, web page and PDF to text, text to a .txt file, images scaled to the 480×800 screen and made black and
 * white with and without Floyd–Steinberg dithering, and packed as XTG and XTH, see packed()); per-account daily
 * quotas of the endpoints QuotaConfig names; each account's device cloud tasks; and the sensitive word list. No JVM
 * library here writes EPUB from MOBI or XTC, so mobi2epub and convert_xtc(_and_submit) hand back the source file as it
 * is, under the expected file name.
 * Files are fetched from the stand-in's own hosts only (there is no outside network). It serves what it makes at
 * https://api.vendor.example: an RSS 2.0 feed at /feeds/NAME.xml, HTML articles at /articles/NAME.html, PNG template
 * previews and icons at /images/KIND/NAME.png and every file it produces at /files/out/ID/NAME.
 */
package com.calnolia.xtplushpaper.host

import com.google.gson.JsonElement
import com.google.gson.JsonObject
import java.awt.Color
import java.awt.RenderingHints
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.security.MessageDigest
import java.time.Duration
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.ZoneOffset
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.time.format.TextStyle
import java.util.Locale
import java.util.UUID
import java.util.zip.InflaterInputStream
import javax.imageio.ImageIO
import javax.xml.parsers.DocumentBuilderFactory
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.roundToInt
import kotlin.math.sign
import kotlin.math.sin
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import org.w3c.dom.Element

class CloudServices(private val cloud: CloudState) {
    class Source(val id: String, val source: String, val name: String, val description: String, val templates: List<String>)
    class Subscription(val id: String, val accountId: String, val source: Source, val createdAt: String) {
        var personal: JsonElement? = null; var sync: JsonElement? = null; var display: JsonElement? = null
        var active = false; var deviceId: String? = null; var deviceType: String? = null
    }
    class Task(val id: String, val accountId: String, val deviceId: String?, val type: String, var status: String,
               val resultUrl: String, val fileUrl: String?, val savePath: String?, val metadata: JsonElement?)
    private class City(val name: String, val province: String, val lat: Double, val lon: Double)

    private val subscriptions = LinkedHashMap<String, Subscription>()
    private val tasks = LinkedHashMap<String, Task>()
    private val used = HashMap<String, Int>() // "account|endpoint|day" -> calls that day
    private val files = HashMap<String, Raw>() // encoded path -> file
    private val plainTexts = HashMap<String, Pair<String, String>>() // page URL -> (download URL, file name)
    private val startedAt = Instant.now().toString()
    var words = DEFAULT_WORDS

    fun clear() {
        subscriptions.clear(); tasks.clear(); used.clear(); files.clear(); plainTexts.clear(); words = DEFAULT_WORDS
    }

    val routes: Map<String, (Call) -> Reply> = mapOf(
        "GET /api/v1/subscription/sources" to { c ->
            val a = runCatching { accountId(c) }.getOrNull()
            val list = SOURCES.map { s -> source(s, mine(a).find { it.source == s }?.let(::template)) }
            Reply(200, mapOf("success" to true, "data" to list, "total" to list.size))
        },
        "GET /api/v1/subscription/my" to { c ->
            val list = mine(accountId(c)).map(::subscription)
            Reply(200, mapOf("success" to true, "data" to list, "total" to list.size))
        },
        "POST /api/v1/subscription/subscribe" to { c ->
            val a = accountId(c)
            val src = SOURCES.find { it.id == c.need("source_id") } ?: fail(404, "source_not_found", "No subscription source has this id")
            if (mine(a).any { it.source == src }) fail(400, "already_subscribed", "This source is already subscribed")
            val s = Subscription(UUID.randomUUID().toString(), a, src, Instant.now().toString())
            s.personal = c.json.value("personal_config"); s.sync = c.json.value("sync_config")
            s.display = c.json.value("display_config"); s.active = mine(a).none { it.active }
            subscriptions[s.id] = s
            Reply(200, mapOf("success" to true, "data" to subscription(s), "message" to "Subscribed"))
        },
        "POST /api/v1/subscription/my/update" to { c ->
            val a = accountId(c)
            val items = (c.array ?: fail(400, "invalid_request", "The body must be a list of subscriptions")).map { it.asJsonObject }
            items.map { o -> mySubscription(a, o.text("id")) to o }.forEach { (s, o) ->
                if (o.has("personal_config")) s.personal = o.value("personal_config")
                if (o.has("sync_config")) s.sync = o.value("sync_config")
                if (o.has("display_config")) s.display = o.value("display_config")
                o.get("is_active")?.takeIf { it.isJsonPrimitive }?.let { s.active = it.asBoolean }
                o.text("device_id")?.let { s.deviceId = it }
                o.text("device_type")?.let { s.deviceType = it }
            }
            Reply(200, mapOf("success" to true, "data" to mine(a).map(::subscription), "message" to "Subscriptions updated"))
        },
        "DELETE /api/v1/subscription/my/{subscription_id}" to { c ->
            subscriptions.remove(mySubscription(accountId(c), c.url.pathSegments.last()).id)
            Reply(200, mapOf("success" to true, "message" to "Unsubscribed"))
        },
        "POST /api/v1/rss/parse" to { c ->
            val url = c.need("rss_url")
            val feed = fetch(url).bytes
            val doc = runCatching {
                DocumentBuilderFactory.newInstance().apply {
                    setFeature("http://apache.org/xml/features/disallow-doctype-decl", true)
                }.newDocumentBuilder().apply { setErrorHandler(null) }.parse(feed.inputStream())
            }.getOrElse { fail(422, "invalid_feed", "$url is no RSS or Atom feed: ${it.message}") }
            val items = listOf("item", "entry").flatMap { tag ->
                doc.getElementsByTagName(tag).let { list -> (0 until list.length).map { list.item(it) as Element } }
            }
            Reply(200, mapOf("articles" to items.map { mapOf("title" to it.first("title"), "link" to it.first("link")) }))
        },
        "POST /api/v1/stock/validate" to { c -> stock(c.need("stock_code").trim().uppercase(), c.need("stock_type")) },
        "GET /api/v1/secondary_screen/weather" to { c ->
            weather(c.query("latitude")?.toDoubleOrNull(), c.query("longitude")?.toDoubleOrNull())
        },
        "POST /api/v1/secondary_screen/widget_data" to { c ->
            weather(c.json.get("lat")?.asDouble, c.json.get("lon")?.asDouble)
        },
        "POST /api/v1/ai/generate_article" to { c ->
            val started = System.nanoTime()
            val question = c.need("question").trim()
            val text = article(question)
            val name = fileName(question, "txt")
            Reply(200, mapOf("success" to true, "download_url" to put(name, text.toByteArray()), "filename" to name,
                "article_length" to text.length, "generation_time" to (System.nanoTime() - started) / 1e9))
        },
        "POST /api/v1/ai/ecom_chat" to { c ->
            val message = c.need("message").trim()
            val words = wordsOf(message)
            val answer = "You asked: “$message” (${message.length} characters, ${words.size} distinct words: " +
                "${words.joinToString(", ")}). This is the cloud stand-in, which has no language model to answer it."
            Reply(200, mapOf("success" to true, "answer" to answer,
                "meta" to mapOf("api_base_url" to BASE, "model" to "none", "provider" to "cloud stand-in")))
        },
        "POST /api/v1/ai/url_plain" to { c ->
            val url = c.need("url")
            val cached = plainTexts[url]
            val (link, name) = cached ?: plainText(url).also { plainTexts[url] = it }
            Reply(200, mapOf("success" to true, "cache" to (cached != null), "download_url" to link, "filename" to name))
        },
        "POST /api/v1/ai/url_plain_text_and_submit" to { c ->
            val a = accountId(c)
            val (link, name) = plainText(c.need("url"))
            val t = addTask(a, c.need("device_id"), "url", link, c.str("device_save_path") ?: name, null)
            Reply(200, mapOf("success" to true, "message" to "$name was sent to device task ${t.id}"))
        },
        "POST /api/v1/ai/pdf2txt" to { c ->
            val src = c.need("pdf_url")
            val text = pdfText(fetch(src).bytes).ifBlank { fail(422, "no_text", "No text could be read from this PDF") }
            val name = baseName(src).substringBeforeLast('.') + ".txt"
            Reply(200, mapOf("success" to true, "download_url" to put(name, text.toByteArray()), "txt_filename" to name))
        },
        "POST /api/v1/ai/mobi2epub" to { c ->
            val src = c.need("mobi_url").also { fetch(it) }
            Reply(200, mapOf("success" to true, "download_url" to src,
                "epub_filename" to baseName(src).substringBeforeLast('.') + ".epub"))
        },
        "POST /api/v1/ai/convert_xtc" to { c ->
            metered(c) {
                val src = c.need("source_url").also { fetch(it) }
                Reply(200, mapOf("success" to true, "input_type" to c.need("input_type"), "source_url" to src,
                    "download_url" to src, "result_filename" to baseName(src).substringBeforeLast('.') + ".xtc"))
            }
        },
        "POST /api/v1/ai/convert_xtc_and_submit" to { c ->
            metered(c) { a ->
                val src = c.need("source_url").also { fetch(it) }
                val save = c.str("device_save_path") ?: (baseName(src).substringBeforeLast('.') + ".xtc")
                val t = addTask(a, c.need("device_id"), "comic_" + c.need("input_type"), src, save, null)
                Reply(200, mapOf("success" to true, "message" to "Submitted to the device", "task_id" to t.id,
                    "download_url" to src))
            }
        },
        "POST /api/v1/ai/image_resize" to { c ->
            val src = c.need("image_url")
            val image = ImageIO.read(fetch(src).bytes.inputStream())
                ?: fail(415, "unsupported_image", "$src is no PNG, JPEG, GIF or BMP image")
            val screen = screen(image)
            val base = baseName(src).substringBeforeLast('.')
            val fs = "${base}_fs.png"
            val bw = "${base}_bw.png"
            val xtg = "${base}_xtg.xtg"
            val xth = "${base}_xth.xth"
            val dithered = blackWhite(screen, true)
            Reply(200, mapOf("success" to true, "download_url_fs" to put(fs, png(dithered)), "filename_fs" to fs,
                "download_url_none" to put(bw, png(blackWhite(screen, false))), "filename_none" to bw,
                "download_url_xtg" to put(xtg, packed(dithered, 1)), "filename_xtg" to xtg,
                "download_url_xth" to put(xth, packed(screen, 2)), "filename_xth" to xth))
        },
        "POST /api/v1/ai/text2txt" to { c ->
            val text = c.need("text")
            val name = fileName(text.trim().lineSequence().first(), "txt")
            Reply(200, mapOf("success" to true, "download_url" to put(name, text.toByteArray()), "filename" to name))
        },
        "POST /api/v1/quota/status" to { c ->
            val endpoint = c.need("endpoint")
            val next = LocalDate.now(ZONE).plusDays(1).atStartOfDay(ZONE)
            Reply(200, mapOf("endpoint" to endpoint, "default_quota" to (QUOTAS[endpoint] ?: DEFAULT_QUOTA),
                "remaining" to remaining(accountId(c), endpoint),
                "reset_in_seconds" to Duration.between(ZonedDateTime.now(ZONE), next).seconds))
        },
        "GET /api/v1/device/tasks" to { c ->
            val a = accountId(c)
            val device = c.query("device_id") ?: fail(400, "invalid_request", "device_id is required")
            val status = c.query("status")?.takeUnless { it == "all" }
            val list = tasks.values.reversed()
                .filter { it.accountId == a && (it.deviceId == null || it.deviceId == device) && (status == null || it.status == status) }
                .take(c.query("limit")?.toIntOrNull() ?: Int.MAX_VALUE)
            Reply(200, mapOf("success" to true, "tasks" to list.map(::task)))
        },
        "POST /api/v1/device/tasks" to { c ->
            val a = accountId(c)
            val id = c.need("task_id")
            if (tasks[id]?.accountId.let { it != null && it != a }) fail(409, "task_exists", "Another account has a task with this id")
            // "succeeded" means the cloud work is done: the task then waits for its device as "pending"
            val t = addTask(a, c.str("device_id"), c.need("type"), c.need("result_url"), c.str("save_path"),
                c.json.value("metadata"), id, c.str("status")?.takeUnless { it == "succeeded" } ?: "pending", c.str("file_url"))
            Reply(200, mapOf("success" to true, "task_id" to t.id, "message" to "Task submitted"))
        },
        "POST /api/v1/device/tasks/{task_id}/complete" to { c ->
            val t = myTask(c)
            t.status = c.str("status") ?: "completed"
            Reply(200, mapOf("success" to true, "message" to "Task ${t.id} is ${t.status}"))
        },
        "DELETE /api/v1/device/tasks/{task_id}/delete" to { c ->
            tasks.remove(myTask(c).id)
            Reply(200, mapOf("success" to true, "message" to "Task deleted"))
        },
        "GET /api/v1/admin/sensitive-words/all" to { c ->
            val version = MessageDigest.getInstance("SHA-256").digest(words.joinToString("\n").toByteArray())
                .joinToString("") { "%02x".format(it) }.take(12)
            val update = c.query("version") != version
            Reply(200, mapOf("success" to true, "need_update" to update, "version" to version,
                "words" to words.takeIf { update }, "count" to words.size))
        },
        "GET /feeds/{name}" to { c -> Reply(200, Raw("application/rss+xml; charset=utf-8", feed(c.url.pathSegments.last()).toByteArray())) },
        "GET /articles/{name}" to { c -> Reply(200, Raw("text/html; charset=utf-8", page(c.url.pathSegments.last()).toByteArray())) },
        "GET /privacy-policy.html" to {
            Reply(200, Raw("text/html; charset=utf-8", ("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>Privacy Policy</title>" +
                "</head><body><h1>Privacy Policy</h1><p>The app keeps your account and reader data only to do what you ask of it.</p></body></html>").toByteArray()))
        },
        "GET /images/{kind}/{name}" to { c ->
            val (w, h) = if (c.url.pathSegments[1] == "templates") 240 to 400 else 64 to 64
            Reply(200, Raw("image/png", png(preview(c.url.pathSegments.last(), w, h))))
        },
        "GET /files/out/{id}/{name}" to { c ->
            Reply(200, files[c.url.encodedPath] ?: fail(404, "not_found", "No file at ${c.url.encodedPath}"))
        },
    )

    /** Serves [bytes] as the file [name] at a new URL, which it returns. */
    fun put(name: String, bytes: ByteArray): String {
        val url = BASE.toHttpUrl().newBuilder().addPathSegments("files/out")
            .addPathSegment(UUID.randomUUID().toString().take(12)).addPathSegment(name).build()
        val type = TYPES[name.substringAfterLast('.').lowercase()] ?: "application/octet-stream"
        files[url.encodedPath] = Raw(type, bytes)
        return url.toString()
    }

    // ---- accounts, subscriptions, tasks and quotas ----

    private fun accountId(c: Call): String {
        val token = c.token ?: fail(401, "unauthorized", "Not logged in")
        val s = cloud.sessions.find { it.access == token } ?: fail(401, "invalid_token", "The access token is unknown")
        if (s.accessUntil <= System.currentTimeMillis()) fail(401, "token_expired", "The access token has expired")
        return s.accountId
    }

    private fun mine(a: String?) = subscriptions.values.filter { it.accountId == a }

    private fun mySubscription(a: String, id: String?) = subscriptions[id]?.takeIf { it.accountId == a }
        ?: fail(404, "subscription_not_found", "This account has no subscription $id")

    private fun template(s: Subscription) = (s.personal as? JsonObject)?.text("template_code")

    private fun source(s: Source, selected: String?) = mapOf("id" to s.id, "source" to s.source, "source_name" to s.name,
        "description" to s.description, "icon_url" to "$BASE/images/icons/${s.source}.png", "is_active" to true,
        "created_at" to startedAt, "available_templates" to s.templates.map {
            mapOf("template_code" to it, "example_image_url" to "$BASE/images/templates/$it.png",
                "select" to (it == (selected ?: s.templates.first())))
        })

    private fun subscription(s: Subscription) = mapOf("id" to s.id, "user_id" to s.accountId, "source_id" to s.source.id,
        "subscription_type" to s.source.source, "personal_config" to s.personal, "sync_config" to s.sync,
        "display_config" to s.display, "subscribed_at" to s.createdAt, "is_active" to s.active, "device_id" to s.deviceId,
        "device_type" to s.deviceType, "selected_template_code" to template(s), "created_at" to s.createdAt,
        "source" to source(s.source, template(s)))

    private fun addTask(a: String, device: String?, type: String, resultUrl: String, savePath: String?, metadata: JsonElement?,
                        id: String = UUID.randomUUID().toString(), status: String = "pending", fileUrl: String? = null) =
        Task(id, a, device, type, status, resultUrl, fileUrl, savePath, metadata).also { tasks[id] = it }

    private fun myTask(c: Call): Task {
        val a = accountId(c)
        val id = c.url.pathSegments[4]
        return tasks[id]?.takeIf { it.accountId == a } ?: fail(404, "task_not_found", "This account has no task $id")
    }

    private fun task(t: Task): Map<String, Any?> {
        val name = t.savePath?.substringAfterLast('/') ?: baseName(t.resultUrl)
        return mapOf("task_id" to t.id, "type" to t.type, "status" to t.status, "result_url" to t.resultUrl,
            "file_name" to name, "file_extension" to name.substringAfterLast('.', "").ifEmpty { null },
            "file_url" to t.fileUrl, "save_path" to t.savePath, "pushable" to (t.status == "pending"), "metadata" to t.metadata)
    }

    private fun quotaKey(a: String, endpoint: String) = "$a|$endpoint|${LocalDate.now(ZONE)}"

    /** Counts today's whole quota of [endpoint] as used by the account [a]. */
    fun useUpQuota(a: String, endpoint: String) { used[quotaKey(a, endpoint)] = QUOTAS[endpoint] ?: DEFAULT_QUOTA }

    private fun remaining(a: String, endpoint: String) = (QUOTAS[endpoint] ?: DEFAULT_QUOTA) - (used[quotaKey(a, endpoint)] ?: 0)

    /** Runs [work] for the caller's account if its quota of this endpoint is not used up, and counts the call. */
    private fun metered(c: Call, work: (String) -> Reply): Reply {
        val a = accountId(c)
        val endpoint = c.url.encodedPath
        if (remaining(a, endpoint) <= 0) fail(429, "quota_exceeded", "Today's quota of $endpoint is used up")
        return work(a).also { used.merge(quotaKey(a, endpoint), 1, Int::plus) }
    }

    // ---- fetching and converting ----

    /** The file at [url], which must be served by the stand-in itself: this machine has no outside network. */
    private fun fetch(url: String): Raw {
        val u = url.trim().toHttpUrlOrNull() ?: fail(400, "invalid_url", "$url is no http(s) URL")
        if (u.host !in CloudStandIn.HOSTS) {
            fail(400, "unreachable_url", "${u.host} cannot be reached: the stand-in fetches only from ${CloudStandIn.HOSTS}")
        }
        val route = cloud.routes.match("GET", u.encodedPath) ?: fail(404, "not_found", "Nothing is served at $url")
        val reply = try { route(Call("GET", u, JsonObject(), null)) } catch (e: Fail) {
            fail(404, "not_found", "$url: ${e.message}")
        }
        return reply.body as? Raw ?: fail(422, "not_a_file", "$url serves no file")
    }

    private fun baseName(url: String) =
        url.toHttpUrlOrNull()?.pathSegments?.lastOrNull()?.takeIf { it.isNotBlank() } ?: "file"

    private fun fileName(title: String, ext: String) =
        title.trim().replace(Regex("[\\\\/:*?\"<>|\\s]+"), "_").take(40).ifEmpty { "file" } + ".$ext"

    private fun wordsOf(text: String) = text.split(Regex("[\\s\\p{Punct}，。？！、；：]+")).filter { it.isNotBlank() }.distinct()

    /** Fetches the web page [url], strips it to text, serves that as a .txt and returns (its URL, its file name). */
    private fun plainText(url: String): Pair<String, String> {
        val html = String(fetch(url).bytes)
        val options = setOf(RegexOption.IGNORE_CASE, RegexOption.DOT_MATCHES_ALL)
        val title = Regex("<title[^>]*>(.*?)</title>", options).find(html)?.groupValues?.get(1)?.let(::entities)?.trim()
        val text = entities(html.replace(Regex("<(script|style|head|noscript)\\b.*?</\\1\\s*>", options), " ")
            .replace(Regex("<br\\s*/?>|</?(p|div|h[1-6]|li|tr|section|article|header|footer)\\b[^>]*>", RegexOption.IGNORE_CASE), "\n")
            .replace(Regex("<[^>]*>"), " "))
            .lines().map { it.replace(Regex("\\s+"), " ").trim() }.filter { it.isNotEmpty() }.joinToString("\n")
        if (text.isEmpty()) fail(422, "no_text", "$url has no text")
        val head = title?.takeIf { it.isNotEmpty() } ?: text.lineSequence().first()
        val name = fileName(head, "txt")
        return put(name, (if (text.startsWith(head)) text else "$head\n\n$text").toByteArray()) to name
    }

    private fun entities(s: String) = Regex("&(#[0-9]+|#x[0-9a-fA-F]+|amp|lt|gt|quot|apos|nbsp);").replace(s) { m ->
        when (val e = m.groupValues[1]) {
            "amp" -> "&"; "lt" -> "<"; "gt" -> ">"; "quot" -> "\""; "apos" -> "'"; "nbsp" -> " "
            else -> String(Character.toChars(if (e[1] == 'x') e.drop(2).toInt(16) else e.drop(1).toInt()))
        }
    }

    /** The text of a PDF's content streams (plain or Flate): the strings its Tj, TJ, ' and " operators show. */
    private fun pdfText(pdf: ByteArray): String {
        val s = String(pdf, Charsets.ISO_8859_1)
        val str = """\(((?:\\.|[^\\)])*)\)"""
        val ops = Regex("""\[((?:$str|[^\]])*)]\s*TJ|$str\s*(Tj|'|")|\bT\*|\bT[dD]\b|\bET\b""")
        val out = StringBuilder()
        fun newLine() { if (out.isNotEmpty() && out.last() != '\n') out.append('\n') }
        for (m in Regex("(?<!end)stream\r?\n").findAll(s)) {
            val end = s.indexOf("endstream", m.range.last).takeIf { it > 0 } ?: continue
            val raw = pdf.copyOfRange(m.range.last + 1, end)
            val data = if ("FlateDecode" !in s.substring(s.lastIndexOf(" obj", m.range.first).coerceAtLeast(0), m.range.first)) raw
                else runCatching { InflaterInputStream(raw.inputStream()).readBytes() }.getOrNull() ?: continue
            for (t in ops.findAll(String(data, Charsets.ISO_8859_1))) when {
                t.value.endsWith("TJ") -> Regex(str).findAll(t.groupValues[1]).forEach { out.append(unescape(it.groupValues[1])) }
                t.value.startsWith("(") -> { if (t.groupValues[4] != "Tj") newLine(); out.append(unescape(t.groupValues[3])) }
                else -> newLine()
            }
        }
        return out.toString().trim()
    }

    private fun unescape(s: String) = Regex("""\\([0-7]{1,3}|\r?\n|.)""").replace(s) { m ->
        when (val e = m.groupValues[1]) {
            "n" -> "\n"; "r" -> "\r"; "t" -> "\t"; "b" -> "\b"; "f" -> "\u000c"
            else -> if (e[0] in '0'..'7') e.toInt(8).toChar().toString() else e.trim('\r', '\n')
        }
    }

    /** [image] in gray, scaled to cover the 480×800 screen (800×480 when it is wider than high) and centred. */
    private fun screen(image: BufferedImage): BufferedImage {
        val (w, h) = if (image.width > image.height) 800 to 480 else 480 to 800
        val scale = max(w.toDouble() / image.width, h.toDouble() / image.height)
        val sw = (image.width * scale).roundToInt()
        val sh = (image.height * scale).roundToInt()
        return BufferedImage(w, h, BufferedImage.TYPE_BYTE_GRAY).also {
            val g = it.createGraphics()
            g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR)
            g.drawImage(image, (w - sw) / 2, (h - sh) / 2, sw, sh, null)
            g.dispose()
        }
    }

    /** [gray] in black and white: each pixel against mid-gray, with Floyd–Steinberg error diffusion if [diffuse]. */
    private fun blackWhite(gray: BufferedImage, diffuse: Boolean): BufferedImage {
        val w = gray.width
        val h = gray.height
        val v = FloatArray(w * h) { gray.raster.getSample(it % w, it / w, 0).toFloat() }
        val out = BufferedImage(w, h, BufferedImage.TYPE_BYTE_BINARY)
        for (y in 0 until h) for (x in 0 until w) {
            val i = y * w + x
            val white = v[i] >= 128
            out.raster.setSample(x, y, 0, if (white) 1 else 0)
            if (!diffuse) continue
            val e = v[i] - if (white) 255 else 0
            if (x + 1 < w) v[i + 1] += e * 7 / 16
            if (y + 1 < h) {
                if (x > 0) v[i + w - 1] += e * 3 / 16
                v[i + w] += e * 5 / 16
                if (x + 1 < w) v[i + w + 1] += e / 16
            }
        }
        return out
    }

    /**
     * XTG and XTH in a plain packing of this stand-in's own: width and height (two bytes each, big-endian), then the
     * rows top to bottom, each pixel's level from the high bits of a byte on, a row padded to whole bytes. XTG has one
     * bit a pixel (of the dithered black and white picture, 1 white), XTH two (four grays of [image], 0 black, 3 white).
     */
    private fun packed(image: BufferedImage, bits: Int): ByteArray {
        val out = ByteArrayOutputStream()
        listOf(image.width, image.height).forEach { out.write(it shr 8); out.write(it and 0xff) }
        for (y in 0 until image.height) {
            var byte = 0
            for (x in 0 until image.width) {
                byte = byte shl bits or (image.raster.getSample(x, y, 0) shr if (bits == 1) 0 else 6)
                if ((x + 1) * bits % 8 == 0) out.write(byte).also { byte = 0 }
            }
            if (image.width * bits % 8 != 0) out.write(byte shl (8 - image.width * bits % 8))
        }
        return out.toByteArray()
    }

    private fun png(image: BufferedImage) = ByteArrayOutputStream().also { ImageIO.write(image, "png", it) }.toByteArray()

    // ---- content the stand-in makes ----

    /** A template preview or icon: a frame and as many bars as [name] picks, so each name looks its own. */
    private fun preview(name: String, w: Int, h: Int) = BufferedImage(w, h, BufferedImage.TYPE_BYTE_GRAY).also {
        val g = it.createGraphics()
        g.color = Color.WHITE; g.fillRect(0, 0, w, h)
        g.color = Color.BLACK; g.drawRect(0, 0, w - 1, h - 1)
        val bars = 2 + name.hashCode().mod(5)
        for (i in 0 until bars) g.fillRect(w / 10, h * (2 * i + 1) / (2 * bars + 1), w * (5 + (i + name.length) % 4) / 10, h / (3 * bars + 3))
        g.dispose()
    }

    /** An RSS 2.0 feed named after [file] (e.g. tech.xml) with five items that link to the stand-in's articles. */
    private fun feed(file: String): String {
        val topic = file.substringBeforeLast('.')
        val now = ZonedDateTime.now(ZoneOffset.UTC)
        val items = (1..5).joinToString("") { i ->
            "<item><title>${xml(topic)} story $i</title><link>$BASE/articles/${xml(topic)}-$i.html</link>" +
                "<description>Story $i of the ${xml(topic)} feed</description><guid>${xml(topic)}-$i</guid>" +
                "<pubDate>${now.minusHours(i.toLong()).format(DateTimeFormatter.RFC_1123_DATE_TIME)}</pubDate></item>"
        }
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><rss version=\"2.0\"><channel><title>${xml(topic)}</title>" +
            "<link>$BASE/feeds/${xml(file)}</link><description>The ${xml(topic)} feed of the cloud stand-in</description>$items</channel></rss>"
    }

    /** An HTML article named after [file] (e.g. 1.html), with a script and a style that plain text leaves out. */
    private fun page(file: String): String {
        val name = xml(file.substringBeforeLast('.'))
        val paragraphs = (1..3).joinToString("") { "<p>Paragraph $it of article $name &amp; its ${it * 100} words.</p>" }
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>Article $name</title><style>p{margin:0}</style>" +
            "<script>var hidden = '<p>not text</p>';</script></head><body><h1>Article $name</h1>$paragraphs</body></html>"
    }

    private fun xml(s: String) = s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")

    private fun article(question: String) = buildString {
        val words = wordsOf(question)
        append(question).append("\n\n")
        append("The cloud stand-in wrote this from the question alone (${question.length} characters, ${words.size} ")
        append("distinct words); it has no language model.\n")
        words.forEachIndexed { i, w ->
            append("\n${i + 1}. $w\n“$w” comes ${Regex.fromLiteral(w).findAll(question).count()} time(s) in the question, ")
            append("first at character ${question.indexOf(w) + 1}.\n")
        }
    }

    // ---- stocks and weather ----

    private fun stock(code: String, type: String): Reply {
        val ts = when (type) {
            "A-shares" -> Regex("(\\d{6})(?:\\.(SH|SZ|BJ))?").matchEntire(code)?.let { m ->
                val exchange = m.groupValues[2].ifEmpty { EXCHANGES[m.groupValues[1][0]].orEmpty() }
                if (exchange.isEmpty()) null else m.groupValues[1] + "." + exchange
            }
            "H-shares" -> Regex("(\\d{1,5})(?:\\.HK)?").matchEntire(code)?.let { it.groupValues[1].padStart(5, '0') + ".HK" }
            "U.S-stocks" -> Regex("[A-Z]{1,5}(?:\\.[A-Z])?").matchEntire(code)?.value
            else -> fail(400, "invalid_stock_type", "stock_type must be A-shares, H-shares or U.S-stocks")
        } ?: fail(400, "invalid_stock_code", "$code is no valid $type code")
        val name = if (type == "U.S-stocks") "美股 $ts" else MARKETS.getValue(ts.substringAfter('.')) + " " + ts.substringBefore('.')
        var day = LocalDate.now(ZONE)
        while (day.dayOfWeek.value > 5) day = day.minusDays(1)
        return Reply(200, mapOf("success" to true, "valid" to true, "message" to "$ts is valid",
            "data" to listOf(mapOf("ts_code" to ts, "name" to name, "trade_date" to day.format(DateTimeFormatter.BASIC_ISO_DATE)))))
    }

    /** Weather computed from the place (a listed city within 0.5°, else the 0.5° grid cell), the season and the hour. */
    private fun weather(lat: Double?, lon: Double?): Reply {
        if (lat == null || lon == null || lat !in -90.0..90.0 || lon !in -180.0..180.0) {
            fail(400, "invalid_request", "latitude and longitude must be valid coordinates")
        }
        val city = CITIES.minByOrNull { hypot(it.lat - lat, it.lon - lon) }?.takeIf { hypot(it.lat - lat, it.lon - lon) < 0.5 }
        val cellLat = floor((city?.lat ?: lat) * 2)
        val cellLon = floor((city?.lon ?: lon) * 2)
        val cityId = (cellLat.toInt() + 180) * 1000 + cellLon.toInt() + 360
        val name = city?.name ?: String.format(Locale.ROOT, "%.2f°%s %.2f°%s", abs(cellLat / 2 + 0.25), if (lat < 0) "S" else "N",
            abs(cellLon / 2 + 0.25), if (lon < 0) "W" else "E")
        val zone: ZoneId = if (city != null) ZONE else ZoneOffset.ofHours((lon / 15).roundToInt())
        val now = ZonedDateTime.now(zone)
        val season = cos(2 * PI * (now.dayOfYear - 196) / 365.25) * sign(lat)
        val temp = (28 - 0.4 * abs(lat) + 0.25 * abs(lat) * season + 4 * sin(2 * PI * (now.hour - 9) / 24)).roundToInt()
        val skyIndex = (cityId + now.dayOfYear) % SKIES.size
        val sky = if (temp <= 0 && SKIES[skyIndex].endsWith("雨")) "小雪" else SKIES[skyIndex]
        val condition = mapOf("condition" to sky, "conditionId" to "$skyIndex", "temp" to "$temp", "realFeel" to "${temp - 1}",
            "humidity" to "${40 + (cityId + now.dayOfYear * 7) % 50}", "windDir" to WINDS[(cityId / 7 + now.dayOfYear) % WINDS.size],
            "windLevel" to "${1 + (cityId + now.hour) % 4}", "updatetime" to now.format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")))
        val place = mapOf("cityId" to cityId, "name" to name, "pname" to city?.province, "counname" to city?.let { "中国" },
            "timezone" to now.offset.id, "ianatimezone" to zone.id)
        return Reply(200, mapOf("success" to true,
            "weather" to mapOf("code" to 0, "msg" to "success", "rc" to mapOf("c" to 0, "p" to "success"),
                "data" to mapOf("city" to place, "condition" to condition)),
            "date" to mapOf("year" to now.year, "month" to now.monthValue, "day" to now.dayOfMonth,
                "weekday" to now.dayOfWeek.getDisplayName(TextStyle.FULL, Locale.CHINA),
                "date_str" to now.toLocalDate().toString(), "time_str" to now.format(DateTimeFormatter.ofPattern("HH:mm")))))
    }

    companion object {
        const val BASE = "https://api.vendor.example"
        const val DEFAULT_QUOTA = 1000
        val QUOTAS = mapOf("/api/v1/ai/convert_xtc" to 30, "/api/v1/ai/convert_xtc_and_submit" to 30)
        val DEFAULT_WORDS = listOf("赌博", "毒品", "诈骗", "gambling", "narcotics")
        private val ZONE: ZoneId = ZoneId.of("Asia/Shanghai")
        val SOURCES = listOf(
            Source("src_shenqing", "shenqing", "深擎资讯", "热点资讯，按频道订阅", listOf("shenqing_list", "shenqing_card")),
            Source("src_weather", "weatherscape", "天气", "所选城市的天气", listOf("weather_simple", "weather_detail")),
            Source("src_rss", "rss", "RSS 订阅", "所选 RSS 源的最新文章", listOf("rss_list", "rss_digest")),
            Source("src_stock", "stock-watchlist", "自选股", "自选股票的行情", listOf("stock_list", "stock_table")),
        )
        private val TYPES = mapOf("txt" to "text/plain; charset=utf-8", "png" to "image/png", "jpg" to "image/jpeg",
            "jpeg" to "image/jpeg", "pdf" to "application/pdf", "epub" to "application/epub+zip",
            "html" to "text/html; charset=utf-8", "xml" to "application/xml", "apk" to "application/vnd.android.package-archive")
        private val EXCHANGES = mapOf('6' to "SH", '9' to "SH", '0' to "SZ", '2' to "SZ", '3' to "SZ", '4' to "BJ", '8' to "BJ")
        private val MARKETS = mapOf("SH" to "沪市", "SZ" to "深市", "BJ" to "北交所", "HK" to "港股")
        private val SKIES = listOf("晴", "多云", "阴", "小雨", "阵雨")
        private val WINDS = listOf("北风", "东北风", "东风", "东南风", "南风", "西南风", "西风", "西北风")
        private val CITIES = listOf(City("北京", "北京市", 39.90, 116.40), City("上海", "上海市", 31.23, 121.47),
            City("广州", "广东省", 23.13, 113.26), City("深圳", "广东省", 22.54, 114.06),
            City("杭州", "浙江省", 30.27, 120.15), City("成都", "四川省", 30.57, 104.07))
    }
}

private fun JsonObject.text(name: String) = get(name)?.takeIf { it.isJsonPrimitive }?.asString?.takeIf { it.isNotBlank() }
private fun JsonObject.value(name: String) = get(name)?.takeUnless { it.isJsonNull }
private fun Element.first(tag: String) = (getElementsByTagName(tag).item(0) as? Element)
    ?.let { it.getAttribute("href").ifEmpty { it.textContent } }?.trim().orEmpty()
