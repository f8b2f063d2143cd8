/*
 * The cloud stand-in's content endpoints (see CloudStandIn and CloudState): the bookstore (categories, books with
 * filters, paging and keyword search, download and trial URLs, link sources that each account adds, edits and
 * deletes), fonts, wallpapers, word cards, feedback, the OSS-style direct upload (signature, multipart POST to the
 * host the signature names, callback), device locations, and the usage statistics of https://api.paper-sync.example.
 * What it serves is made here: books as TXT and EPUB, covers and wallpapers as PNG, word lists as TXT, fonts copied
 * from /usr/share/fonts at run time with previews drawn by java.awt; all of it and every uploaded file is served from
 * https://api.vendor.example/files/... Everything requests add is kept in memory until CloudState.clear().
 */
package com.calnolia.xtplushpaper.host

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.awt.Color
import java.awt.Font
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.io.File
import java.io.IOException
import java.security.MessageDigest
import java.security.SecureRandom
import java.time.Instant
import java.util.Base64
import java.util.UUID
import java.util.WeakHashMap
import java.util.zip.CRC32
import java.util.zip.DeflaterOutputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import javax.imageio.ImageIO
import kotlin.math.hypot
import kotlin.math.sin
import kotlin.random.Random
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartReader
import okio.Buffer

private val contents = WeakHashMap<CloudState, CloudContent>()

/** The content routes for [cloud] (joined to CloudState.routes); its CloudContent stays reachable as `content`. */
fun contentRoutes(cloud: CloudState): Map<String, (Call) -> Reply> = CloudContent(cloud).also { contents[cloud] = it }.routes

val CloudState.content: CloudContent get() = contents.getValue(this)

class CloudContent(private val cloud: CloudState) {
    class Book(val id: String, val title: String, val author: String, val category: Int, val genre: Int,
               val format: String) { var downloads = 0 }
    class Source(val id: String, val userId: String?, var name: String, var url: String, var remark: String,
                 val createdAt: String = Instant.now().toString())
    class Upload(val key: String, val md5: String, val size: Long, val contentType: String, val policy: String,
                 val until: Long) { var bytes: ByteArray? = null; var filename: String? = null }
    class FontFile(val id: String, val family: String, val style: String, val file: File)

    val feedback = mutableListOf<Map<String, Any?>>()
    val locations = HashMap<String, Map<String, Any?>>()
    val uploads = LinkedHashMap<String, Upload>()
    val statistics = HashMap<String, JsonObject>()
    private val sources = publicSources().toMutableList()
    private var nextSource = 1
    private val secret = ByteArray(20).also(SecureRandom()::nextBytes)
    private val made = HashMap<String, Pair<String, ByteArray>>()

    private val books = (0 until ADJECTIVES.size * NOUNS.size).map { i ->
        Book("book-%03d".format(i + 1), "${ADJECTIVES[i % ADJECTIVES.size]} ${NOUNS[i / ADJECTIVES.size]}",
            AUTHORS[i * 5 % AUTHORS.size], i % CATEGORIES.size, i % GENRES.size, if (i / 4 % 2 == 0) "txt" else "epub")
    }

    /** Font families under /usr/share/fonts (files named Family-Style.ttf), read once. */
    private val fonts: List<List<FontFile>> by lazy {
        File("/usr/share/fonts").walkTopDown().filter { it.isFile && it.extension.lowercase() in setOf("ttf", "otf") }
            .sortedBy { it.name }.groupBy { it.nameWithoutExtension.substringBefore('-') }.values
            .mapIndexed { fi, files ->
                val family = runCatching { Font.createFont(Font.TRUETYPE_FONT, files[0]).family }.getOrNull()
                    ?: files[0].nameWithoutExtension.substringBefore('-')
                files.mapIndexed { i, f ->
                    FontFile("font-${fi + 1}-${i + 1}", family, f.nameWithoutExtension.substringAfter('-', "Regular"), f)
                }
            }
    }

    fun clear() {
        feedback.clear(); locations.clear(); uploads.clear(); statistics.clear()
        sources.clear(); sources += publicSources(); nextSource = 1
        books.forEach { it.downloads = 0 }
    }

    val routes: Map<String, (Call) -> Reply> = mapOf(
        // ---- bookstore ----
        "GET /api/v1/bookstore/categories" to { _ -> ok("categories" to CATEGORIES.indices.map(::category)) },
        "GET /api/v1/bookstore/books" to { c -> bookPage(c) },
        "POST /api/v1/bookstore/books/download" to { c ->
            cloud.accountOf(c, true)
            val b = books.find { it.id == c.need("book_id") } ?: fail(404, "book_not_found", "No book has this id")
            b.downloads++
            ok("download_url" to file("books/${b.id}.${b.format}"), "filename" to "${b.title}.${b.format}",
                "trial_url" to file("books/${b.id}-trial.${b.format}"))
        },
        "GET /api/v1/bookstore/sources" to { c ->
            val a = cloud.accountOf(c, false)
            ok("sources" to sources.filter { it.userId == null || it.userId == a?.id }.map(::source))
        },
        "GET /api/v1/bookstore/sources/detail" to { c ->
            val a = cloud.accountOf(c, false)
            val id = c.query("source_id") ?: fail(400, "invalid_request", "source_id is required")
            ok("source" to source(sources.find { it.id == id && (it.userId == null || it.userId == a?.id) }
                ?: fail(404, "source_not_found", "No book source has this id")))
        },
        "POST /api/v1/bookstore/sources" to { c ->
            val a = cloud.accountOf(c, true)!!
            val name = c.need("name")
            val url = link(c.need("url"))
            val s = Source("src-${nextSource++}", a.id, name, url, c.str("remark").orEmpty())
            sources += s
            ok("source" to source(s), "message" to "Book source added")
        },
        "POST /api/v1/bookstore/sources/update" to { c ->
            val s = own(c)
            val name = c.need("name")
            s.url = link(c.need("url")); s.name = name; s.remark = c.str("remark").orEmpty()
            ok("source" to source(s), "message" to "Book source updated")
        },
        "POST /api/v1/bookstore/sources/delete" to { c -> sources.remove(own(c)); ok("message" to "Book source deleted") },
        // ---- fonts, wallpapers, word cards and the files behind them ----
        "GET /api/v1/font/font_names" to { _ ->
            ok("font_names" to fonts.mapIndexed { i, fs ->
                mapOf("id" to "font-${i + 1}", "name" to fs[0].file.nameWithoutExtension.substringBefore('-'),
                    "display_name" to fs[0].family, "description" to fs.joinToString(", ") { it.style })
            })
        },
        "GET /api/v1/font/fonts" to { c ->
            val id = c.query("font_name_id")?.takeIf { it.isNotBlank() } ?: fail(400, "invalid_request", "font_name_id is required")
            val family = fonts.getOrNull(id.removePrefix("font-").toIntOrNull()?.minus(1) ?: -1)
                ?: fail(404, "font_not_found", "No font family has this id")
            ok("fonts" to family.map { f ->
                mapOf("id" to f.id, "display_name" to "${f.family} ${f.style}", "file_size" to f.file.length(),
                    "file_url" to file("fonts/${f.id}/${f.file.name}"), "filename" to f.file.name, "font_style" to f.style,
                    "width" to PREVIEW_W, "height" to PREVIEW_H, "preview_url" to file("fonts/${f.id}/preview.png"))
            })
        },
        "GET /api/v1/wallpaper/list" to { _ ->
            val list = WALLPAPERS.keys.map { "${W}x${H}_$it.png" }.map { name ->
                mapOf("download_url" to file("wallpapers/$name"), "filename" to name, "mime_type" to "image/png",
                    "size" to served("wallpapers/$name")!!.second.size)
            }
            Reply(200, mapOf("category" to "all", "success" to true, "total" to list.size, "wallpapers" to list))
        },
        "GET /api/v1/word_cards/list" to { _ ->
            val list = WORDS.chunked(WORDS_PER_CARD).indices.map { i ->
                val name = "vocabulary-${i + 1}.txt"
                mapOf("download_url" to file("word_cards/$name"), "filename" to name, "mime_type" to "text/plain",
                    "size" to served("word_cards/$name")!!.second.size)
            }
            Reply(200, mapOf("success" to true, "total" to list.size, "word_cards" to list))
        },
        "GET /files/*" to { c ->
            val path = c.url.pathSegments.drop(1).joinToString("/")
            val upload = uploads[path]?.takeIf { it.bytes != null }
            if (upload != null) Reply(200, Raw(upload.contentType, upload.bytes!!))
            else served(path)?.let { Reply(200, Raw(it.first, it.second)) } ?: fail(404, "not_found", "No file $path")
        },
        // ---- feedback ----
        "GET /api/v1/feedback/categories" to { _ ->
            ok("categories" to FEEDBACK.mapIndexed { i, (id, name, children) ->
                mapOf("id" to id, "name" to name, "sort_order" to i + 1, "children" to children.mapIndexed { j, (cid, cname) ->
                    mapOf("id" to cid, "name" to cname, "sort_order" to j + 1, "parent_id" to id)
                })
            })
        },
        "POST /api/v1/feedback/submit" to { c ->
            val a = cloud.accountOf(c, false)
            val l1 = c.int("l1_category_id") ?: fail(400, "invalid_request", "l1_category_id is required")
            val category = FEEDBACK.find { it.first == l1 } ?: fail(400, "invalid_category", "No feedback category has this id")
            val l2 = c.int("l2_category_id") ?: 0
            if (l2 != 0 && category.third.none { it.first == l2 }) fail(400, "invalid_category", "The subcategory is not under this category")
            val content = c.need("content").trim()
            if (content.length !in 10..500) fail(400, "invalid_content", "The feedback needs 10 to 500 characters")
            val images = c.str("images")?.split(',')?.map { it.trim() }?.filter { it.isNotEmpty() }.orEmpty()
            if (images.any { it.toHttpUrlOrNull() == null }) fail(400, "invalid_images", "images must be comma-separated URLs")
            val id = feedback.size + 1
            feedback += mapOf("id" to id, "user_id" to a?.id, "l1_category_id" to l1, "l2_category_id" to l2,
                "content" to content, "images" to images, "contact_email" to c.str("contact_email"),
                "platform" to c.str("platform"), "phone_model" to c.str("phone_model"),
                "phone_os_version" to c.str("phone_os_version"), "app_version" to c.str("app_version"),
                "created_at" to Instant.now().toString())
            ok("message" to "Thank you for your feedback", "id" to id)
        },
        // ---- OSS-style direct upload ----
        "POST /api/v1/upload/signature" to { c -> signature(c) },
        "POST /oss" to { c -> ossPost(c) },
        "POST /api/v1/upload/callback" to { c ->
            cloud.accountOf(c, false)
            val u = uploads[c.need("key")]?.takeIf { it.bytes != null }
                ?: fail(404, "file_not_found", "Nothing was uploaded under this key")
            if (c.json.get("file_size")?.asLong != u.size || c.need("file_md5").lowercase() != u.md5)
                fail(400, "file_mismatch", "file_size or file_md5 differs from the uploaded file")
            u.filename = c.need("filename")
            ok("key" to u.key, "filename" to u.filename, "download_url" to file(u.key))
        },
        // ---- device location ----
        "POST /api/v1/secondary_screen/device/location" to { c ->
            val a = cloud.accountOf(c, false)
            val id = c.need("device_id")
            val lat = c.need("lat").toDoubleOrNull()?.takeIf { it in -90.0..90.0 }
            val lon = c.need("lon").toDoubleOrNull()?.takeIf { it in -180.0..180.0 }
            if (lat == null || lon == null) fail(400, "invalid_request", "lat and lon must be valid coordinates")
            val bound = cloud.devices[id]
            if (a != null && bound != null && bound.accountId != a.id) fail(403, "device_bound_to_other", "This device is bound to another account")
            locations[id] = mapOf("device_id" to id, "lat" to lat, "lon" to lon, "user_id" to a?.id,
                "updated_at" to Instant.now().toString())
            ok("message" to "Device location saved")
        },
        // ---- usage statistics (https://api.paper-sync.example) ----
        "POST /v1/statistics/upload" to { c ->
            statistics[c.need("userId")] = stats(c.need("statistics"))
            ok("message" to "Statistics uploaded", "syncTime" to System.currentTimeMillis(), "serverVersion" to SERVER_VERSION)
        },
        "GET /v1/statistics/download" to { c ->
            val user = c.query("userId")?.takeIf { it.isNotBlank() } ?: fail(400, "invalid_request", "userId is required")
            Reply(200, statistics[user] ?: fail(404, "not_found", "No statistics are kept for this user"))
        },
        "POST /v1/statistics/sync" to { c ->
            val user = c.need("userId")
            val local = stats(c.need("localStatistics"))
            val old = statistics[user]
            val conflict = old != null && COUNTS.any { old.get(it).asLong != local.get(it).asLong }
            val merged = if (old == null) local else merge(old, local)
            merged.addProperty("userId", user)
            statistics[user] = merged
            ok("message" to "Statistics synced", "syncTime" to System.currentTimeMillis(),
                "mergedStatistics" to merged.toString(), "hasConflict" to conflict,
                "conflictResolution" to if (conflict) "max_of_counts" else "")
        },
        "GET /health" to { _ -> Reply(200, mapOf("status" to "ok", "serverVersion" to SERVER_VERSION)) },
    )

    // ---- bookstore ----

    private fun bookPage(c: Call): Reply {
        val category = c.query("category_id").orEmpty()
        val genre = c.query("genre_id").orEmpty()
        val keyword = c.query("keyword").orEmpty().trim()
        val page = (c.query("page") ?: "1").toIntOrNull()?.takeIf { it >= 1 } ?: fail(400, "invalid_request", "page must be 1 or more")
        val size = (c.query("page_size") ?: "20").toIntOrNull()?.takeIf { it in 1..100 }
            ?: fail(400, "invalid_request", "page_size must be 1 to 100")
        val found = books.filter {
            (category.isEmpty() || CATEGORIES[it.category].first == category) &&
                (genre.isEmpty() || GENRES[it.genre].first == genre) &&
                (keyword.isEmpty() || it.title.contains(keyword, true) || it.author.contains(keyword, true))
        }
        val from = minOf((page - 1L) * size, found.size.toLong()).toInt()
        return ok("books" to found.drop(from).take(size).map(::book), "total" to found.size, "page" to page,
            "page_size" to size)
    }

    private fun category(i: Int) = CATEGORIES[i].let { (id, name, about) ->
        mapOf("id" to id, "name" to id, "display_name" to name, "description" to about,
            "book_count" to books.count { it.category == i }, "gradient_start" to GRADIENTS[i].first,
            "gradient_end" to GRADIENTS[i].second)
    }

    private fun book(b: Book) = mapOf("id" to b.id, "title" to b.title, "description" to chapters(b)[0].second[0].substringBefore('.') + ".",
        "file_format" to b.format, "trial_url" to file("books/${b.id}-trial.${b.format}"), "author" to b.author,
        "category_id" to CATEGORIES[b.category].first, "category_name" to CATEGORIES[b.category].second,
        "cover_url" to file("books/${b.id}-cover.png"), "genre_id" to GENRES[b.genre].first,
        "genre_name" to GENRES[b.genre].second, "is_free" to true, "price" to 0, "download_count" to b.downloads)

    private fun source(s: Source) = mapOf("id" to s.id, "name" to s.name, "display_name" to s.name,
        "description" to s.remark, "url" to s.url, "open_mode" to "browser", "user_id" to s.userId,
        "created_at" to s.createdAt)

    /** The account's own source named by source_id (the public ones are nobody's to change). */
    private fun own(c: Call): Source {
        val a = cloud.accountOf(c, true)!!
        val s = sources.find { it.id == c.need("source_id") && (it.userId == null || it.userId == a.id) }
            ?: fail(404, "source_not_found", "No book source of this account has this id")
        if (s.userId == null) fail(403, "forbidden", "The built-in book sources cannot be changed")
        return s
    }

    /** A web address as the app opens it (https:// is added when no scheme is given). */
    private fun link(url: String): String = url.trim().also {
        val full = if (it.startsWith("http://", true) || it.startsWith("https://", true)) it else "https://$it"
        if (' ' in it || full.toHttpUrlOrNull()?.host?.contains('.') != true) fail(400, "invalid_url", "url is not a web address")
    }

    private fun chapters(b: Book): List<Pair<String, List<String>>> {
        val r = Random(b.id.hashCode())
        fun sentence() = "${SUBJECTS.random(r)} ${VERBS.random(r)} ${OBJECTS.random(r)} ${PLACES.random(r)}."
        return (1..CHAPTERS).map { n -> "Chapter $n" to List(6) { List(4 + r.nextInt(3)) { sentence() }.joinToString(" ") } }
    }

    private fun txt(b: Book, trial: Boolean): ByteArray {
        val chs = chapters(b).let { if (trial) it.take(1) else it }
        val body = chs.joinToString("\n\n") { (t, ps) -> t + "\n\n" + ps.joinToString("\n\n") }
        val end = if (trial) "\n\n(Trial: chapter 1 of $CHAPTERS)\n" else "\n"
        return "${b.title}\n${b.author}\n\n$body$end".toByteArray()
    }

    private fun epub(b: Book, trial: Boolean): ByteArray {
        val chs = chapters(b).let { if (trial) it.take(1) else it }
        val out = ByteArrayOutputStream()
        ZipOutputStream(out).use { zip ->
            val mime = "application/epub+zip".toByteArray()
            zip.putNextEntry(ZipEntry("mimetype").apply {
                method = ZipEntry.STORED; size = mime.size.toLong(); crc = CRC32().apply { update(mime) }.value
            })
            zip.write(mime)
            fun add(name: String, text: String) { zip.putNextEntry(ZipEntry(name)); zip.write(text.toByteArray()) }
            add("META-INF/container.xml", """<?xml version="1.0"?><container version="1.0" xmlns="urn:oasis:names:tc:opendocument:xmlns:container"><rootfiles><rootfile full-path="OEBPS/content.opf" media-type="application/oebps-package+xml"/></rootfiles></container>""")
            val items = chs.indices.joinToString("") { """<item id="ch${it + 1}" href="ch${it + 1}.xhtml" media-type="application/xhtml+xml"/>""" }
            val spine = chs.indices.joinToString("") { """<itemref idref="ch${it + 1}"/>""" }
            add("OEBPS/content.opf", """<?xml version="1.0" encoding="UTF-8"?><package xmlns="http://www.idpf.org/2007/opf" version="2.0" unique-identifier="id"><metadata xmlns:dc="http://purl.org/dc/elements/1.1/"><dc:identifier id="id">urn:xtplus:${b.id}</dc:identifier><dc:title>${b.title}</dc:title><dc:creator>${b.author}</dc:creator><dc:language>en</dc:language></metadata><manifest><item id="ncx" href="toc.ncx" media-type="application/x-dtbncx+xml"/>$items</manifest><spine toc="ncx">$spine</spine></package>""")
            val points = chs.indices.joinToString("") { """<navPoint id="p${it + 1}" playOrder="${it + 1}"><navLabel><text>${chs[it].first}</text></navLabel><content src="ch${it + 1}.xhtml"/></navPoint>""" }
            add("OEBPS/toc.ncx", """<?xml version="1.0" encoding="UTF-8"?><ncx xmlns="http://www.daisy.org/z3986/2005/ncx/" version="2005-1"><head><meta name="dtb:uid" content="urn:xtplus:${b.id}"/></head><docTitle><text>${b.title}</text></docTitle><navMap>$points</navMap></ncx>""")
            chs.forEachIndexed { i, (t, ps) ->
                add("OEBPS/ch${i + 1}.xhtml", """<?xml version="1.0" encoding="UTF-8"?><html xmlns="http://www.w3.org/1999/xhtml"><head><title>$t</title></head><body><h2>$t</h2>${ps.joinToString("") { "<p>$it</p>" }}</body></html>""")
            }
        }
        return out.toByteArray()
    }

    // ---- served files ----

    /** The Content-Type and bytes of a file made here, by its path under /files/, or null. */
    private fun served(path: String): Pair<String, ByteArray>? = made[path] ?: make(path)?.also { made[path] = it }

    private fun make(path: String): Pair<String, ByteArray>? {
        val dir = path.substringBefore('/')
        val name = path.substringAfter('/')
        return when (dir) {
            "books" -> {
                val (id, kind, ext) = Regex("(book-\\d+)(-trial|-cover)?\\.(txt|epub|png)").matchEntire(name)?.destructured ?: return null
                val b = books.find { it.id == id } ?: return null
                when {
                    kind == "-cover" && ext == "png" -> "image/png" to cover(b)
                    kind == "-cover" || ext != b.format -> null
                    ext == "txt" -> "text/plain; charset=utf-8" to txt(b, kind == "-trial")
                    else -> "application/epub+zip" to epub(b, kind == "-trial")
                }
            }
            "wallpapers" -> name.takeIf { it.startsWith("${W}x${H}_") && it.endsWith(".png") }
                ?.let { WALLPAPERS[it.removePrefix("${W}x${H}_").removeSuffix(".png")] }?.let { "image/png" to png(W, H, it) }
            "word_cards" -> WORDS.chunked(WORDS_PER_CARD).getOrNull(name.removePrefix("vocabulary-").removeSuffix(".txt").toIntOrNull()?.minus(1) ?: -1)
                ?.let { ws -> "text/plain; charset=utf-8" to ws.joinToString("") { (w, m) -> "$w\t$m\n" }.toByteArray() }
            "fonts" -> {
                val f = fonts.flatten().find { it.id == name.substringBefore('/') } ?: return null
                when (name.substringAfter('/')) {
                    f.file.name -> (if (f.file.extension.lowercase() == "otf") "font/otf" else "font/ttf") to f.file.readBytes()
                    "preview.png" -> "image/png" to preview(f)
                    else -> null
                }
            }
            else -> null
        }
    }

    private fun cover(b: Book): ByteArray {
        val step = 8 + b.id.hashCode().mod(24)
        return png(120, 160) { x, y -> if (y in 56..104) 250 else if ((x + y * (b.category + 1)) / step % 2 == 0) 60 + b.genre * 60 else 230 }
    }

    /** A sample line drawn in the font [f] (java.awt, headless). */
    private fun preview(f: FontFile): ByteArray {
        val img = BufferedImage(PREVIEW_W, PREVIEW_H, BufferedImage.TYPE_BYTE_GRAY)
        val g = img.createGraphics()
        g.color = Color.WHITE; g.fillRect(0, 0, PREVIEW_W, PREVIEW_H)
        g.color = Color.BLACK; g.font = Font.createFont(Font.TRUETYPE_FONT, f.file).deriveFont(32f)
        g.drawString("AaBbCc 0123 - ${f.style}", 12, (PREVIEW_H + g.fontMetrics.ascent - g.fontMetrics.descent) / 2)
        g.dispose()
        return ByteArrayOutputStream().also { ImageIO.write(img, "png", it) }.toByteArray()
    }

    // ---- upload ----

    private fun signature(c: Call): Reply {
        cloud.accountOf(c, false)
        val name = c.need("filename").replace('/', '_').replace('\\', '_')
        val md5 = c.need("file_md5").lowercase()
        if (!Regex("[0-9a-f]{32}").matches(md5)) fail(400, "invalid_md5", "file_md5 must be 32 hex digits")
        val size = c.json.get("file_size")?.asLong ?: fail(400, "invalid_request", "file_size is required")
        if (size !in 1..MAX_UPLOAD) fail(400, "invalid_size", "file_size must be 1 to $MAX_UPLOAD bytes")
        val prefix = c.str("prefix")?.trim('/') ?: "uploads/misc"
        if (!Regex("[\\w-]+(/[\\w-]+)*").matches(prefix)) fail(400, "invalid_prefix", "prefix must be a plain folder path")
        uploads.values.find { it.md5 == md5 && it.size == size && it.bytes != null }?.let { return signed(it, true) }
        val key = "$prefix/${UUID.randomUUID()}/$name"
        val until = System.currentTimeMillis() + UPLOAD_TTL_MS
        val policy = Base64.getEncoder().encodeToString(JsonObject().apply {
            addProperty("expiration", Instant.ofEpochMilli(until).toString())
            add("conditions", Gson().toJsonTree(listOf(listOf("eq", "\$key", key), listOf("content-length-range", size, size))))
        }.toString().toByteArray())
        val u = Upload(key, md5, size, c.str("content_type") ?: "application/octet-stream", policy, until)
        uploads[key] = u
        return signed(u, false)
    }

    private fun signed(u: Upload, instant: Boolean) = ok("key" to u.key, "policy" to u.policy,
        "access_key_id" to ACCESS_KEY_ID, "signature" to sign(u.policy), "content_type" to u.contentType,
        "host" to OSS_HOST, "download_url" to file(u.key), "instant_upload" to instant)

    private fun sign(policy: String): String = Base64.getEncoder().encodeToString(
        Mac.getInstance("HmacSHA1").apply { init(SecretKeySpec(secret, "HmacSHA1")) }.doFinal(policy.toByteArray()))

    /** The multipart form POST to the signature's host, checked against what was signed, as OSS does. */
    private fun ossPost(c: Call): Reply {
        val boundary = c.type?.toMediaTypeOrNull()?.parameter("boundary")
            ?: return ossError(400, "InvalidArgument", "A multipart/form-data body is required")
        val fields = HashMap<String, ByteArray>()
        try {
            MultipartReader(Buffer().write(c.bytes), boundary).use { r ->
                while (true) {
                    val part = r.nextPart() ?: break
                    val name = Regex("(?:^|;)\\s*name=\"([^\"]*)\"").find(part.headers["Content-Disposition"].orEmpty())?.groupValues?.get(1)
                    part.body.use { if (name != null) fields[name] = it.readByteArray() }
                }
            }
        } catch (e: IOException) {
            return ossError(400, "MalformedPOSTRequest", "The body of the POST request is not well-formed multipart/form-data")
        }
        fun field(name: String) = fields[name]?.toString(Charsets.UTF_8)
        // A key this server never signed gets a 403 here. OSS itself keeps no list of signed keys
        // and accepts any key that the signed policy's conditions allow.
        val u = uploads[field("key")] ?: return ossError(403, "AccessDenied", "No upload was signed for this key")
        if (field("OSSAccessKeyId") != ACCESS_KEY_ID || field("policy") != u.policy || field("signature") != sign(u.policy))
            return ossError(403, "SignatureDoesNotMatch", "The request signature we calculated does not match the signature you provided")
        if (u.until < System.currentTimeMillis()) return ossError(403, "AccessDenied", "Invalid according to Policy: Policy expired")
        val data = fields["file"] ?: return ossError(400, "InvalidArgument", "The file field is missing")
        if (data.size.toLong() != u.size) return ossError(400, "InvalidPolicyDocument", "Your proposed upload size does not match the policy's content-length-range")
        if (md5(data) != u.md5) return ossError(400, "InvalidDigest", "The file's MD5 differs from the signed file_md5")
        u.bytes = data
        // Success is always 204 with an empty body here. OSS answers 200, 201 or 204, as the
        // form's success_action_status asks, and 204 when none is given.
        return Reply(204, Raw(u.contentType, ByteArray(0)))
    }

    // OSS error bodies also carry RequestId and HostId elements. These carry only Code and
    // Message.
    private fun ossError(code: Int, error: String, message: String) = Reply(code, Raw("application/xml",
        "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Error><Code>$error</Code><Message>$message</Message></Error>\n".toByteArray()))

    // ---- usage statistics ----

    /** The statistics JSON the app sends as text, which must hold what UsageStatisticsManager.fromJson reads. */
    private fun stats(text: String): JsonObject {
        val o = JsonParser.parseString(text).asJsonObject
        val missing = STAT_FIELDS.filterNot { o.get(it)?.isJsonPrimitive == true }
        if (missing.isNotEmpty()) fail(400, "invalid_statistics", "The statistics lack $missing")
        return o
    }

    /** The newer record's fields, with the earliest install time and the larger counts of the two. */
    private fun merge(a: JsonObject, b: JsonObject): JsonObject {
        val newer = if (b.get("lastUpdateTime").asLong >= a.get("lastUpdateTime").asLong) b else a
        return newer.deepCopy().apply {
            addProperty("firstInstallTime", minOf(a.get("firstInstallTime").asLong, b.get("firstInstallTime").asLong))
            COUNTS.forEach { addProperty(it, maxOf(a.get(it).asLong, b.get(it).asLong)) }
        }
    }

    private fun ok(vararg fields: Pair<String, Any?>) = Reply(200, mapOf("success" to true, *fields))

    private fun Call.int(name: String): Int? = json.get(name)?.takeIf { it.isJsonPrimitive }?.asInt

    private companion object {
        val FILES = "https://api.vendor.example/files/".toHttpUrl()
        const val OSS_HOST = "https://api.vendor.example/oss"
        const val ACCESS_KEY_ID = "STANDIN-OSS-KEY"
        const val SERVER_VERSION = "1.0.0"
        const val MAX_UPLOAD = 200L * 1024 * 1024
        const val UPLOAD_TTL_MS = 3600_000L
        const val CHAPTERS = 4
        const val W = 480
        const val H = 800
        const val PREVIEW_W = 640
        const val PREVIEW_H = 64
        const val WORDS_PER_CARD = 8
        val STAT_FIELDS = listOf("firstInstallTime", "totalPushCount", "totalPushSizeBytes", "lastUpdateTime", "appVersion", "appVersionCode")
        val COUNTS = listOf("totalPushCount", "totalPushSizeBytes")

        fun file(path: String) = FILES.newBuilder().addPathSegments(path).build().toString()

        fun md5(data: ByteArray) = MessageDigest.getInstance("MD5").digest(data).joinToString("") { "%02x".format(it) }

        /** A grey-scale PNG whose pixel (x, y) has the value [pixel] gives (0 black to 255 white). */
        fun png(w: Int, h: Int, pixel: (Int, Int) -> Int): ByteArray {
            val raw = ByteArrayOutputStream()
            DeflaterOutputStream(raw).use { z -> for (y in 0 until h) { z.write(0); for (x in 0 until w) z.write(pixel(x, y)) } }
            val out = ByteArrayOutputStream()
            val data = DataOutputStream(out)
            data.write(byteArrayOf(-119, 80, 78, 71, 13, 10, 26, 10))
            fun chunk(type: String, body: ByteArray) {
                val typed = type.toByteArray() + body
                data.writeInt(body.size); data.write(typed); data.writeInt(CRC32().apply { update(typed) }.value.toInt())
            }
            chunk("IHDR", ByteArrayOutputStream().also { DataOutputStream(it).apply { writeInt(w); writeInt(h); write(byteArrayOf(8, 0, 0, 0, 0)) } }.toByteArray())
            chunk("IDAT", raw.toByteArray())
            chunk("IEND", ByteArray(0))
            return out.toByteArray()
        }

        fun publicSources() = listOf(
            Source("src-p1", null, "EPUB to XTC", "https://bookconvert.example/", "Convert EPUB books for the reader"),
            Source("src-p2", null, "Public library", "https://library.example/", "Free public-domain books"))

        val CATEGORIES = listOf(
            Triple("classics", "经典名著", "Stories that have stood the test of time"),
            Triple("scifi", "科幻奇幻", "Other worlds, other times"),
            Triple("history", "历史传记", "Lives and ages past"),
            Triple("essays", "散文随笔", "Short prose for a quiet hour"))
        val GRADIENTS = listOf("#7F8C9A" to "#3E4A59", "#5B7FA6" to "#2C3E58", "#A68A5B" to "#58462C", "#6FA67F" to "#2F5838")
        val GENRES = listOf("novel" to "长篇小说", "short" to "短篇故事", "essay" to "随笔")
        val ADJECTIVES = listOf("Silent", "Golden", "Distant", "Hidden", "Northern", "Last", "Paper", "Winter")
        val NOUNS = listOf("River", "Garden", "Lantern", "Mountain", "Letter", "Harbor")
        val AUTHORS = listOf("An Lin", "Bo Chen", "Clara Hu", "Dmitri Wolf", "Eva Stone", "Feng Yu", "Grace Moor")
        val SUBJECTS = listOf("The old keeper", "A quiet girl", "The traveller", "Her brother", "The captain", "A stranger")
        val VERBS = listOf("carried", "found", "remembered", "lost", "painted", "followed")
        val OBJECTS = listOf("a paper lantern", "the silver key", "an unfinished letter", "the last map", "a song", "the winter rain")
        val PLACES = listOf("along the river", "under the bridge", "in the empty hall", "at the edge of town", "before dawn", "across the hills")
        val WALLPAPERS: Map<String, (Int, Int) -> Int> = linkedMapOf(
            "gradient" to { _, y -> 255 * y / H },
            "stripes" to { x, y -> if ((x + y) / 40 % 2 == 0) 235 else 40 },
            "checker" to { x, y -> if ((x / 60 + y / 60) % 2 == 0) 245 else 20 },
            "rings" to { x, y -> if ((hypot(x - W / 2.0, y - H / 2.0) / 30).toInt() % 2 == 0) 240 else 30 },
            "waves" to { x, y -> if (y % 60 < 30 + 20 * sin(x / 40.0)) 25 else 230 },
            "dots" to { x, y -> if (hypot(x % 48 - 24.0, y % 48 - 24.0) < 10) 0 else 255 })
        val FEEDBACK = listOf(
            Triple(1, "功能异常", listOf(101 to "推送失败", 102 to "设备连接", 103 to "闪退卡顿")),
            Triple(2, "产品建议", listOf(201 to "新功能", 202 to "界面优化")),
            Triple(3, "内容问题", listOf(301 to "书城", 302 to "壁纸与字体")),
            Triple(4, "其他", emptyList()))
        val WORDS = listOf("serendipity" to "意外发现美好事物的能力", "ephemeral" to "短暂的，瞬息的", "mellifluous" to "甜美的，悦耳的",
            "petrichor" to "雨后泥土的清香", "wanderlust" to "漫游癖，旅行癖", "nostalgia" to "怀旧，思乡", "ethereal" to "超凡脱俗的",
            "luminous" to "发光的，明亮的", "resilience" to "韧性，恢复力", "serenity" to "宁静，安详", "eloquent" to "雄辩的，有口才的",
            "candid" to "坦率的", "diligent" to "勤奋的", "frugal" to "节俭的", "gregarious" to "爱交际的", "humble" to "谦逊的",
            "meticulous" to "一丝不苟的", "novice" to "新手", "obscure" to "模糊的，鲜为人知的", "pragmatic" to "务实的",
            "reluctant" to "不情愿的", "tranquil" to "平静的", "vivid" to "生动的，鲜艳的", "zealous" to "热情的")
    }
}

/** The logged-in account of [c], with CloudState's own checks; null without a token unless [required]. */
private fun CloudState.accountOf(c: Call, required: Boolean): CloudState.Account? {
    val token = c.token?.takeIf { it.isNotEmpty() } ?: if (required) fail(401, "unauthorized", "Not logged in") else return null
    val s = sessions.find { it.access == token } ?: fail(401, "invalid_token", "The access token is unknown")
    if (s.accessUntil <= System.currentTimeMillis()) fail(401, "token_expired", "The access token has expired")
    return accounts.getValue(s.accountId)
}
