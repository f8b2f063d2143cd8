/*
 * The Robolectric host for the README's start command; not a test (surefire's default includes leave it out of
 * `mvn test`). It starts the manifest's MAIN/LAUNCHER activity as Android would, with the stand-ins running
 * (CloudStandIn.start(), by reflection when that class is on the class path), follows every activity the app starts
 * or finishes (task flags CLEAR_TASK, CLEAR_TOP, SINGLE_TOP; results to startActivityForResult callers), and runs
 * the steps of the system property `steps`, separated by `;`:
 *   tap:<viewIdName>  tap:text=<visible text, or a link's>  type:<viewIdName>=<text>  check:<viewIdName>  back  wait:<ms>
 *   code:<viewIdName>=<phone or e-mail> (types the last verification code the cloud stand-in sent there)
 *   scan:<text> (the camera reads a code with this text: the decoded result goes to the screen's barcode callback,
 *     the activity's or a shown fragment's)
 *   pick:<path> (the phone's picker or camera that the app opened last answers with this file of the user's, relative
 *     to the directory that holds pom.xml: its file address, or for the camera the picture written to EXTRA_OUTPUT)
 *   share:<mime>=<text or path> (another app sends text, a link or a file; the activity whose filter takes it opens)
 *   open:<uri> (a link opened on the phone: the activity whose filter takes it, else it leaves the app)
 *   clip:<text> (the phone's clipboard holds this text)
 *   shot:<file.png> (relative to the directory that holds pom.xml)  print
 *   enter:<viewIdName> (the keyboard's action key)  swipe:text=<row text> (a finger swipes the row from right to left)
 *   link:<text> (taps the link with this text inside a text)  tag: (the TongCard stand-in is held to the phone's NFC)
 *   location:<lat>,<lng> (a fix from the GPS and network providers)  wifi:<ssid> (the phone joins this Wi-Fi;
 *   E-Paper is the reader's hotspot, Home the network at the start)  restart (the app is closed and started again)
 *   reader:quiet (the LAN drops broadcasts: the reader's announcements no longer reach the phone, its HTTP API still
 *   answers)  reader:loud (they reach it again)
 * type:=<text> types into the top window's focused field, else its only field, else its only empty one (fields the code
 * makes without an id); tap:text= on a row of a list (a list dialog's items) clicks that item as a finger does.
 * A <viewIdName> may end in #<n>: the n-th view with that id (rows). A view that isn't laid out or lies outside a list
 * or scroll view is scrolled into sight first, as a finger would. -Dlocale=zh runs the phone in that language.
 * Taps, typing and back go to the top window of the current activity (a showing dialog or popup, else the activity),
 * as touches and keys would. After the start and after every step it runs the main looper and prints the screen
 * when it changed: the activity, then each of its windows' visible texts (with their links, and the address a WebView
 * loads with the text of its page: the page is fetched and its load reported to the WebViewClient) in view-tree
 * order, any new toast, and a new picture on the TongCard.
 * The user has allowed the app's permissions; Bluetooth, NFC and location are on, the phone's Wi-Fi is "Home"; the
 * reader ReaderStandIn.DEVICE_ID is in reach over BLE (ReaderGattPeer at MAC ReaderDeviceShadow.MAC, seeing the
 * Wi-Fi networks "Home" (password homepass1) and "Office").
 * ReaderStandIn runs too and announces itself on the LAN, where the app's own discovery finds it. The manifest's services
 * are bound as Android binds them: created on the app's bindService, their onBind binder handed to its connection. The
 * phone has a document picker (DocumentsUI) for OPEN_DOCUMENT and GET_CONTENT.
 *   mvn -B -q test -Dtest=StartApp -Dsteps='tap:btnAgree;wait:500'
 */
package com.calnolia.xtplushpaper.host

import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.content.ClipData
import android.content.ClipboardManager
import android.content.ComponentName
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Rect
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import android.nfc.NfcAdapter
import android.os.Looper
import android.os.SystemClock
import android.provider.MediaStore
import android.text.Html
import android.text.Spanned
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.Gravity
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.WindowManagerGlobal
import android.view.inputmethod.EditorInfo
import android.webkit.WebView
import android.widget.AbsListView
import android.widget.AdapterView
import android.widget.Button
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager
import androidx.recyclerview.widget.RecyclerView
import com.calnolia.xtble.ReaderGattPeer
import com.calnolia.xtplushpaper.ble.ReaderDeviceShadow
import com.calnolia.xtplushpaper.tongcard.TongCardStandIn
import com.google.zxing.BarcodeFormat
import com.google.zxing.Result
import com.journeyapps.barcodescanner.BarcodeCallback
import com.journeyapps.barcodescanner.BarcodeResult
import java.io.File
import java.time.Duration
import java.util.Locale
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowNfcAdapter
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp", shadows = [ReaderDeviceShadow::class, TongCardStandIn.IsoDepOnCard::class])
class StartApp {
    private class Entry(val ctl: ActivityController<out Activity>, val intent: Intent, val requestCode: Int) {
        val act: Activity get() = ctl.get()
    }

    private class StepError(message: String) : Exception(message)

    private val app get() = RuntimeEnvironment.getApplication()
    private val stack = ArrayList<Entry>()
    private var shown = ""
    private var toast: Toast? = null
    private val pages = java.util.WeakHashMap<WebView, Pair<String, String?>>()
    private val card by lazy { TongCardStandIn(296, 128) }
    private var cardShown: ByteArray? = null
    private var fix: Pair<Double, Double>? = null
    private var nextFix = 0L
    /** The outside activity (picker, camera) the app opened last, with the entry that opened it. */
    private var asked: Pair<Entry, Intent>? = null

    @Test
    fun run() {
        val steps = System.getProperty("steps", "").split(';').map { it.trim() }.filter { it.isNotEmpty() }
        try {
            runCatching { Class.forName("com.calnolia.xtplushpaper.host.CloudStandIn") }.getOrNull()
                ?.let { it.getMethod("start").invoke(it.getField("INSTANCE").get(null)) }
            ReaderStandIn.start()
            // Android creates a service the manifest declares when the app binds it and hands its onBind binder over
            System.setProperty("robolectric.bindRealServices", "true")
            HostNetwork.joinWifi(app, "Home")
            System.getProperty("locale")?.takeIf { it.isNotBlank() }
                ?.let { RuntimeEnvironment.setQualifiers("+$it"); Locale.setDefault(Locale.forLanguageTag(it)) }
            shadowOf(app).grantPermissions(*app.packageManager.getPackageInfo(app.packageName, PackageManager.GET_PERMISSIONS).requestedPermissions.orEmpty())
            shadowOf(app.packageManager).setCanRequestPackageInstalls(true) // "install unknown apps" (REQUEST_INSTALL_PACKAGES) allowed too
            shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true)
            phoneSensors()
            addPhoneApps()
            ReaderDeviceShadow.peer = ReaderGattPeer(mapOf("Home" to "homepass1", "Office" to "officepass"), ReaderStandIn.DEVICE_ID)
            start(app.packageManager.getLaunchIntentForPackage(app.packageName)
                ?: throw StepError("the manifest names no MAIN/LAUNCHER activity"), -1)
            settle()
            show()
            for (step in steps) {
                println("> $step")
                if (stack.isEmpty() && step != "restart") return println("(the app has no activity left)")
                runStep(step)
                settle()
                show(step == "print")
            }
        } catch (e: Throwable) {
            if (e is StepError) println("! ${e.message}") else e.printStackTrace(System.out)
            throw e
        }
    }

    private fun runStep(step: String) {
        val kind = step.substringBefore(':')
        val arg = step.substringAfter(':', "")
        when (kind) {
            "tap" -> click(if (arg.startsWith("text=")) byText(arg.substring(5)) else byId(arg))
            "type" -> (field(arg.substringBefore('=')) as? EditText ?: throw StepError("${arg.substringBefore('=')} is no EditText"))
                .let { if (it.isEnabled) { it.requestFocus(); it.resetErrorChangedFlag(); it.setText(arg.substringAfter('=', "")); it.hideErrorIfUnchanged() } else println("(disabled: not typed)") } // as the keyboard types
            "code" -> runStep("type:${arg.substringBefore('=')}=" + Class.forName("com.calnolia.xtplushpaper.host.CloudStandIn")
                .let { it.getMethod("lastCode", String::class.java, String::class.java).invoke(it.getField("INSTANCE").get(null), arg.substringAfter('='), null) })
            "scan" -> stack.last().act.let { a ->
                val (holder, field) = (shownFragments(a) + a).firstNotNullOfOrNull { h ->
                    h.javaClass.declaredFields.firstOrNull { BarcodeCallback::class.java.isAssignableFrom(it.type) }?.let { h to it }
                } ?: throw StepError("${a.javaClass.simpleName} scans no codes")
                (field.apply { isAccessible = true }.get(holder) as BarcodeCallback)
                    .barcodeResult(BarcodeResult(Result(arg, null, null, BarcodeFormat.QR_CODE), null))
            }
            "pick" -> pick(projectFile(arg))
            "share" -> share(arg.substringBefore('='), arg.substringAfter('=', ""))
            "open" -> start(Intent(Intent.ACTION_VIEW, Uri.parse(arg)).addCategory(Intent.CATEGORY_BROWSABLE), -1)
            "clip" -> (app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).setPrimaryClip(ClipData.newPlainText(null, arg))
            "check" -> click(byId(arg) as? CompoundButton ?: throw StepError("$arg is no CheckBox/Switch"))
            "back" -> (focused() ?: throw StepError("no window on this screen")).let {
                it.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
                it.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK))
            }
            "wait" -> {
                var left = arg.toLongOrNull() ?: throw StepError("wait takes milliseconds")
                while (left > 0) {
                    val slice = minOf(left, 20L)
                    Thread.sleep(slice)
                    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(slice))
                    if (fix != null && SystemClock.uptimeMillis() >= nextFix) locate()
                    settle()
                    left -= slice
                }
            }
            "shot" -> shot(File(arg).let { if (it.isAbsolute) it else File(System.getProperty("basedir", "."), "../$arg") })
            "print" -> {}
            "enter" -> enter(byId(arg) as? EditText ?: throw StepError("$arg is no EditText"))
            "swipe" -> swipe(arg)
            "link" -> link(arg)
            "tag" -> NfcAdapter.getDefaultAdapter(stack.last().act).let {
                if (shadowOf(it).isInReaderMode) shadowOf(it).dispatchTagDiscovered(card.tag)
                else println("(no app reads NFC tags now: nothing happens)")
            }
            "location" -> arg.split(',').mapNotNull { it.trim().toDoubleOrNull() }.takeIf { it.size == 2 }
                ?.let { (lat, lng) -> fix = lat to lng; locate() }
                ?: throw StepError("location takes <lat>,<lng>")
            "wifi" -> stack.last().ctl.let { it.pause().stop(); HostNetwork.joinWifi(app, arg); it.restart().resume() } // in the phone's settings
            "restart" -> restart()
            "reader" -> ReaderStandIn.heard = when (arg) { "quiet" -> false; "loud" -> true; else -> throw StepError("reader takes quiet or loud") }
            else -> throw StepError("unknown step $step")
        }
    }

    /** Runs the main looper and follows the activities started or finished meanwhile, until nothing changes. */
    private fun settle() {
        do shadowOf(Looper.getMainLooper()).idle() while (follow() || loadPages())
    }

    /** Each WebView fetches the page it was told to load, as Android's would, and tells its client how that went. */
    private fun loadPages(): Boolean {
        fun webViews(v: View): List<View> = if (v is WebView) listOf(v)
            else (v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { webViews(g.getChildAt(it)) } }.orEmpty()
        var loaded = false
        for (w in windows().flatMap(::webViews).map { it as WebView }) {
            val url = shadowOf(w).lastLoadedUrl ?: continue
            if (pages[w]?.first == url) continue
            val html = runCatching { java.net.URL(url).readText() }.onFailure { println("(page $url failed: $it)") }.getOrNull()
            pages[w] = url to html
            if (html != null) shadowOf(w).webViewClient?.run { onPageStarted(w, url, null); onPageFinished(w, url) }
            loaded = true
        }
        return loaded
    }

    private fun follow(): Boolean {
        val started = ArrayList<Pair<Intent, Int>>()
        while (true) {
            val intent = shadowOf(app).nextStartedActivity ?: break
            val forResult = stack.lastOrNull()?.let { shadowOf(it.act).nextStartedActivityForResult }
            started.add(0, intent to (forResult?.requestCode ?: -1))
        }
        started.forEach { (intent, requestCode) -> start(intent, requestCode) }
        var changed = started.isNotEmpty()
        while (true) {
            val e = stack.lastOrNull { it.act.isFinishing } ?: break
            finish(e)
            changed = true
        }
        return changed
    }

    private fun start(intent: Intent, requestCode: Int) {
        val info = app.packageManager.resolveActivity(intent, 0)?.activityInfo
        val name = intent.component?.takeIf { it.packageName == app.packageName }?.className
            ?: info?.takeIf { it.packageName == app.packageName }?.name
            ?: return println("-> leaves the app: $intent" + intent.dataString?.let { " for $it" }.orEmpty()).also { if (stack.isNotEmpty()) asked = stack.last() to intent }
        if (info == null) throw StepError("$name is not declared in the manifest (ActivityNotFoundException)")
        @Suppress("UNCHECKED_CAST") val cls = Class.forName(name) as Class<out Activity>
        val flags = intent.flags
        val found = stack.indexOfLast { it.act.javaClass == cls }
        val clearTask = flags and Intent.FLAG_ACTIVITY_CLEAR_TASK != 0
        val clearTop = flags and Intent.FLAG_ACTIVITY_CLEAR_TOP != 0 && found >= 0
        val singleTop = flags and Intent.FLAG_ACTIVITY_SINGLE_TOP != 0 || info.launchMode == ActivityInfo.LAUNCH_SINGLE_TOP
        val reuse = if (!clearTask && singleTop && found >= 0 && (clearTop || found == stack.lastIndex)) found else -1
        val from = if (clearTask) 0 else if (clearTop) (if (reuse >= 0) found + 1 else found) else stack.size
        val doomed = stack.subList(from, stack.size).toList()
        val prev = stack.lastOrNull()
        prev?.ctl?.pause()
        stack.removeAll(doomed)
        println("-> ${cls.simpleName}" + if (reuse >= 0) " (onNewIntent)" else "")
        if (reuse >= 0) {
            stack[reuse].ctl.newIntent(intent).let { if (stack[reuse] !== prev) it.restart(); it.resume() }
        } else {
            stack.add(Entry(Robolectric.buildActivity(cls, intent).setup(), intent, requestCode))
        }
        if (prev != null && prev !== stack.last()) prev.ctl.stop()
        doomed.forEach { println("<- ${it.act.javaClass.simpleName} finished"); it.ctl.destroy() }
    }

    private fun finish(e: Entry) {
        val wasTop = e === stack.last()
        val caller = stack.getOrNull(stack.indexOf(e) - 1)
        println("<- ${e.act.javaClass.simpleName} finished")
        if (wasTop) e.ctl.pause()
        stack.remove(e)
        if (e.requestCode >= 0 && caller != null) {
            shadowOf(caller.act).receiveResult(e.intent, shadowOf(e.act).resultCode, shadowOf(e.act).resultIntent)
        }
        if (wasTop) { stack.lastOrNull()?.ctl?.restart()?.resume(); e.ctl.stop() }
        e.ctl.destroy()
    }

    /** The windows of the current activity, bottom first: its decor view, then dialogs and popups. */
    private fun windows(): List<View> {
        val top = stack.lastOrNull()?.act ?: return emptyList()
        val owned = WindowManagerGlobal.getInstance().windowViews
            .filter { it !== top.window.decorView && it.isShown && owner(it.context) === top }
        return listOf(top.window.decorView) + owned
    }

    private fun owner(c: Context?): Activity? = c as? Activity ?: (c as? ContextWrapper)?.let { owner(it.baseContext) }

    /**
     * The [n]-th visible view of the top window that [match]es (the first one in sight when [n] is 1). When fewer are
     * laid out, the lists and scroll views of the window are scrolled from their start, most of a screen at a time,
     * as a finger would, until it is; the view found is then scrolled into sight.
     */
    private fun find(what: String, n: Int = 1, match: (View) -> Boolean): View {
        // Touches outside a window that takes no focus (a field's error popup) reach the window beneath it.
        val reach = windows().reversed().let { ws -> ws.take(ws.indexOfFirst { !unfocusable(it) }.let { if (it < 0) ws.size else it + 1 }) }
        for ((i, root) in reach.withIndex()) {
            try { return findIn(root, what, n, match) } catch (e: StepError) { if (i == reach.lastIndex) throw e }
        }
        throw StepError("no visible $what on this screen")
    }

    private fun unfocusable(w: View) =
        (w.layoutParams as? WindowManager.LayoutParams)?.let { it.flags and WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE != 0 } == true

    /** The top window that takes keys: windows that take no focus never get them. */
    private fun focused() = windows().lastOrNull { !unfocusable(it) }

    private fun findIn(root: View, what: String, n: Int, match: (View) -> Boolean): View {
        val found = LinkedHashMap<List<Int>, View>()
        fun walk(v: View) {
            if (v.visibility != View.VISIBLE) return
            if (match(v)) found[position(v, root)] = v
            if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
        }
        walk(root)
        if (n == 1) found.values.firstOrNull { it.getGlobalVisibleRect(Rect()) }?.let { return it }
        if (found.size < n) {
            val lists = ArrayList<View>()
            fun scrollables(v: View) {
                if (v.visibility != View.VISIBLE) return
                if (v.canScrollVertically(1) || v.canScrollVertically(-1)) lists.add(v)
                if (v is ViewGroup) for (i in 0 until v.childCount) scrollables(v.getChildAt(i))
            }
            scrollables(root)
            found.clear()
            for (list in lists) {
                if (list is RecyclerView) list.scrollToPosition(0) else if (list is AbsListView) list.setSelection(0) else list.scrollTo(0, 0)
                frame()
                walk(root)
                while (found.size < n && list.canScrollVertically(1)) {
                    if (list is AbsListView) list.scrollListBy(list.height * 4 / 5) else list.scrollBy(0, list.height * 4 / 5)
                    frame()
                    walk(root)
                }
                if (found.size >= n) break
            }
        }
        val v = found.values.elementAtOrNull(n - 1) ?: throw StepError("no visible $what on this screen")
        if (!v.getGlobalVisibleRect(Rect())) { v.requestRectangleOnScreen(Rect(0, 0, v.width, v.height), true); frame() }
        return v
    }

    /** Where [v] sits under [root]: child indices, with a row's adapter position in a list (rows are recycled). */
    private fun position(v: View, root: View): List<Int> {
        val path = ArrayList<Int>()
        var c = v
        while (c !== root) {
            val p = c.parent as? ViewGroup ?: break
            path.add(0, when (p) { is RecyclerView -> p.getChildAdapterPosition(c); is AdapterView<*> -> p.getPositionForView(c); else -> p.indexOfChild(c) })
            c = p
        }
        return path
    }

    /** One frame: the views scrolled or asked for meanwhile are laid out. */
    private fun frame() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(17))
        settle()
    }

    private fun byId(name: String) = find("view with id $name", name.substringAfter('#', "1").toIntOrNull() ?: 1) {
        idName(it) == name.substringBefore('#')
    }

    private fun links(v: TextView): List<Pair<String, ClickableSpan>> = (v.text as? Spanned)?.let { s ->
        s.getSpans(0, s.length, ClickableSpan::class.java).map { s.subSequence(s.getSpanStart(it), s.getSpanEnd(it)).toString() to it }
    }.orEmpty()

    private fun byText(text: String): View {
        var v: View? = find("text \"$text\"") { it is TextView && it.text.toString() == text }
        while (v != null && !v.isClickable && v.parent !is AdapterView<*>) v = v.parent as? View
        return v ?: throw StepError("nothing clickable holds \"$text\"")
    }

    private fun click(v: View) {
        val list = v.parent as? AdapterView<*>
        if (!v.isEnabled) println("(disabled: the tap does nothing)")
        else if (list != null && !v.isClickable) list.getPositionForView(v).let { list.performItemClick(v, it, list.getItemIdAtPosition(it)) }
        else v.performClick()
    }

    /** The view [name], or without a name the top window's focused field, else its only field, else its only empty one. */
    private fun field(name: String): View {
        if (name.isNotEmpty()) return byId(name)
        val top = focused() ?: throw StepError("no window on this screen")
        (top.findFocus() as? EditText)?.let { return it }
        val fields = ArrayList<EditText>()
        fun walk(v: View) {
            if (v.visibility != View.VISIBLE) return
            if (v is EditText) fields.add(v)
            (v as? ViewGroup)?.let { g -> (0 until g.childCount).forEach { walk(g.getChildAt(it)) } }
        }
        walk(top)
        return fields.singleOrNull() ?: fields.singleOrNull { it.text.isEmpty() }
            ?: throw StepError("no focused field, and ${fields.size} fields on this screen")
    }

    /** The fragments shown in [a], innermost first. */
    private fun shownFragments(a: Activity): List<Any> {
        fun shown(fm: FragmentManager): List<Fragment> = fm.fragments.filter { it.isVisible }.flatMap { shown(it.childFragmentManager) + it }
        return (a as? FragmentActivity)?.let { shown(it.supportFragmentManager) } ?: emptyList()
    }

    /** The phone's document picker (Android's DocumentsUI), which answers OPEN_DOCUMENT and GET_CONTENT. */
    private fun addPhoneApps() {
        val picker = ComponentName("com.android.documentsui", "com.android.documentsui.picker.PickActivity")
        shadowOf(app.packageManager).addActivityIfNotPresent(picker)
        for (action in listOf(Intent.ACTION_OPEN_DOCUMENT, Intent.ACTION_GET_CONTENT)) {
            shadowOf(app.packageManager).addIntentFilterForActivity(picker, IntentFilter(action).apply {
                addCategory(Intent.CATEGORY_DEFAULT); addCategory(Intent.CATEGORY_OPENABLE); addDataType("*/*")
            })
        }
    }

    private fun projectFile(path: String) = File(path).let { if (it.isAbsolute) it else File(System.getProperty("basedir", "."), "../$path") }.canonicalFile

    /** The picker or camera the app opened last returns [file] to its caller, as the phone's does. */
    private fun pick(file: File) {
        val (caller, intent) = asked ?: throw StepError("no picker or camera is open")
        if (!file.isFile) throw StepError("no file $file")
        asked = null
        if (intent.action == MediaStore.ACTION_IMAGE_CAPTURE) {
            @Suppress("DEPRECATION") val out = intent.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)
            out?.let { app.contentResolver.openOutputStream(it)!!.use { o -> file.inputStream().use { i -> i.copyTo(o) } } }
            shadowOf(caller.act).receiveResult(intent, Activity.RESULT_OK, null)
        } else {
            shadowOf(caller.act).receiveResult(intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        }
    }

    /** Another app shares [what] as [mime]: text (or a link) as EXTRA_TEXT, a file of the project's as EXTRA_STREAM. */
    private fun share(mime: String, what: String) {
        val send = Intent(Intent.ACTION_SEND).setType(mime)
        val file = projectFile(what)
        if (mime.startsWith("text/") && !file.isFile) send.putExtra(Intent.EXTRA_TEXT, what)
        else if (file.isFile) send.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file)) else throw StepError("no file $file")
        start(send, -1)
    }

    private fun idName(v: View) = if (v.id == View.NO_ID || v.id ushr 24 == 0) null else runCatching { v.resources.getResourceEntryName(v.id) }.getOrNull()

    /** The keyboard's action key: the field's IME action as the keyboard reads it from the field, else Enter. */
    private fun enter(field: EditText) {
        val info = EditorInfo()
        field.requestFocus()
        field.onCreateInputConnection(info)
        if (info.imeOptions and EditorInfo.IME_FLAG_NO_ENTER_ACTION == 0) return field.onEditorAction(info.imeOptions and EditorInfo.IME_MASK_ACTION)
        field.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER))
        field.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER))
    }

    /** A finger swipes the row (of a list) that holds the text, from right to left, in ten moves over 200 ms. */
    private fun swipe(arg: String) {
        val text = arg.removePrefix("text=").takeIf { arg.startsWith("text=") } ?: throw StepError("swipe takes text=<row text>")
        var row = find("text \"$text\"") { it is TextView && it.text.toString() == text }
        while (true) row = (row.parent as? View)?.takeIf { it !is RecyclerView && it !is AbsListView && it.parent is View } ?: break
        val at = IntArray(2).also { row.getLocationInWindow(it) }
        val y = at[1] + row.height / 2f
        val from = at[0] + row.width * 0.9f
        val to = at[0] + row.width * 0.1f
        val down = SystemClock.uptimeMillis()
        fun touch(action: Int, x: Float) = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, y, 0)
            .let { row.rootView.dispatchTouchEvent(it); it.recycle() }
        touch(MotionEvent.ACTION_DOWN, from)
        for (i in 1..10) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            touch(MotionEvent.ACTION_MOVE, from + (to - from) * i / 10)
        }
        touch(MotionEvent.ACTION_UP, to)
    }

    /** Taps the link (a ClickableSpan) with this text inside a text, as LinkMovementMethod does (else the text takes the tap). */
    private fun link(text: String) {
        val v = find("link \"$text\"") { it is TextView && links(it).any { l -> l.first == text } } as TextView
        if (v.movementMethod is LinkMovementMethod) links(v).first { it.first == text }.second.onClick(v) else click(v)
    }

    /** Location, NFC (without a tag in reach yet) are on. */
    private fun phoneSensors() {
        val lm = app.getSystemService(LocationManager::class.java)
        shadowOf(lm).setLocationEnabled(true)
        listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER).forEach { shadowOf(lm).setProviderEnabled(it, true) }
        ShadowNfcAdapter.setNfcHardwareExists(true)
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_NFC, true)
    }

    /** The GPS and network providers report the fix (the last known location and to every listener); again a second later. */
    private fun locate() {
        val (lat, lng) = fix ?: return
        val lm = app.getSystemService(LocationManager::class.java)
        listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER).forEach {
            shadowOf(lm).simulateLocation(Location(it).apply {
                latitude = lat; longitude = lng; accuracy = 10f
                time = System.currentTimeMillis(); elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
            })
        }
        nextFix = SystemClock.uptimeMillis() + 1000
    }

    /** The user closes the app (it leaves the recent apps: every activity is destroyed) and starts it from the launcher. */
    private fun restart() {
        stack.lastOrNull()?.ctl?.pause()?.stop()
        stack.reversed().forEach { println("<- ${it.act.javaClass.simpleName} finished"); it.ctl.destroy() }
        stack.clear()
        start(app.packageManager.getLaunchIntentForPackage(app.packageName)!!, -1)
    }

    private fun show(always: Boolean = false) {
        val screen = StringBuilder("== ${stack.lastOrNull()?.act?.javaClass?.name ?: "(no activity)"}\n")
        windows().forEachIndexed { i, w ->
            if (i > 0) screen.append("-- " + mapOf("DecorView" to "dialog", "PopupDecorView" to "popup").getOrElse(w.javaClass.simpleName) { "window" } + "\n")
            describe(w, screen)
        }
        if (always || screen.toString() != shown) print(screen)
        shown = screen.toString()
        ShadowToast.getLatestToast()?.takeIf { it !== toast }?.let { toast = it; println("toast: ${ShadowToast.getTextOfLatestToast() ?: it.view?.let(::toastText)}") }
        card.image?.takeIf { it !== cardShown }?.let { image ->
            cardShown = image
            val white = (0 until card.height).sumOf { y -> (0 until card.width).count { x -> card.isWhite(x, y) } }
            println("card: shows a ${card.width}x${card.height} picture, $white of ${card.width * card.height} pixels white")
        }
    }

    private fun describe(v: View, out: StringBuilder) {
        if (v.visibility != View.VISIBLE && !(v is WebView && v.visibility == View.INVISIBLE)) return // a page still loading
        val id = idName(v)?.let { "[$it] " } ?: ""
        fun q(s: CharSequence?) = "\"" + (s ?: "").toString().replace("\n", "\\n") + "\""
        val line = when (v) {
            is EditText -> "edit $id${q(v.text)} hint=${q(v.hint)}" + (v.error?.let { " error=" + q(it) } ?: "")
            is CompoundButton -> (if (v.isChecked) "[x] " else "[ ] ") + id + q(v.text)
            is Button -> "button $id${q(v.text)}"
            is TextView -> if (v.text.isNullOrEmpty()) null else id + q(v.text) +
                links(v).joinToString("") { " link=" + q(it.first) }
            is WebView -> shadowOf(v).let { w -> "web: " + (w.lastLoadedUrl?.let { it + (pages[v]?.second?.let { html -> " " + q(pageText(html)) } ?: "") }
                ?: w.lastLoadDataWithBaseURL?.let { q(pageText(it.data)) }) }
            else -> if (id.isNotEmpty() && v.hasOnClickListeners()) "${id}clickable" + (v.contentDescription?.let { " " + q(it) } ?: "") else null
        }
        if (line != null) out.append("  ").append(line).append(if (v.isEnabled) "" else " (disabled)").append('\n')
        if (v is ViewGroup) for (i in 0 until v.childCount) describe(v.getChildAt(i), out)
    }

    /** The text that a page loaded as HTML shows (its first 300 characters). */
    private fun pageText(html: String) = Html.fromHtml(html.replace(Regex("(?is)<(style|script)\\b.*?</\\1>"), ""), Html.FROM_HTML_MODE_COMPACT)
        .toString().replace(Regex("\\s+"), " ").trim().take(300)

    private fun shot(file: File) {
        val ws = windows()
        val screen = ws.first()
        try {
            val bmp = Bitmap.createBitmap(screen.width, screen.height, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(bmp)
            screen.draw(canvas)
            for (w in ws.drop(1)) {
                val lp = w.layoutParams as? WindowManager.LayoutParams
                if (lp != null && lp.flags and WindowManager.LayoutParams.FLAG_DIM_BEHIND != 0) {
                    canvas.drawColor(Color.argb((lp.dimAmount * 255).toInt(), 0, 0, 0))
                }
                val at = Rect()
                Gravity.apply(lp?.gravity ?: Gravity.CENTER, w.width, w.height, Rect(0, 0, screen.width, screen.height),
                    lp?.x ?: 0, lp?.y ?: 0, at, w.layoutDirection)
                canvas.save()
                canvas.translate(at.left.toFloat(), at.top.toFloat())
                w.draw(canvas)
                canvas.restore()
            }
            file.canonicalFile.parentFile?.mkdirs()
            file.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("(wrote ${file.canonicalPath}, ${bmp.width}x${bmp.height})")
        } catch (e: Throwable) {
            println("(no PNG: drawing failed: $e)")
        }
    }

    /** The app's toasts carry their text in their own view. */
    private fun toastText(view: View): String? = when (view) {
        is TextView -> view.text?.toString()
        is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { toastText(view.getChildAt(it)) }
        else -> null
    }
}
