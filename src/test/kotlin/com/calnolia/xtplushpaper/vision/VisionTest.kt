/*
 * Drives the Vision (discover) tab of MainActivity under Robolectric, with CloudStandIn answering
 * every request. Before each test, setUp resets the cloud and the manager singletons, then
 * registers, logs in and binds a device. Each test then starts the activity and taps through the
 * UI: the source list, a source's page, the add sheet with its input check, the template row, the
 * swipe delete and the selection popup. At the end it reads SubscriptionManager to see what was
 * stored. Between taps, settle lets the main looper and background work catch up. Rows are looked
 * up by adapter position only after lay has measured the list.
 */
package com.calnolia.xtplushpaper.vision

import android.app.Application
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.robolectric.RuntimeEnvironment
import com.calnolia.xtplushpaper.MainActivity
import com.calnolia.xtplushpaper.R
import com.calnolia.xtplushpaper.fragment.vision.VisionFragment
import com.calnolia.xtplushpaper.host.CloudStandIn
import com.calnolia.xtplushpaper.host.HostNetwork
import com.calnolia.xtplushpaper.manager.AuthManager
import com.calnolia.xtplushpaper.manager.SubscriptionManager
import androidx.lifecycle.lifecycleScope
import com.calnolia.xtplushpaper.setupBottomNavigation
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import android.widget.EditText
import com.calnolia.xtplushpaper.dialog.AddSubscriptionSourceDialog
import com.google.android.material.textfield.TextInputLayout
import java.util.concurrent.TimeUnit
import android.Manifest
import android.content.Context
import android.location.Location
import android.location.LocationManager
import com.calnolia.xtplushpaper.dialog.AddWeatherAddressDialog
import com.calnolia.xtplushpaper.network.NetworkManager
import com.calnolia.xtplushpaper.manager.RegionSelectionManager
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class VisionTest {
    private val app: Application = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        // CloudStandIn is started and reset, and Wi-Fi is marked connected through HostNetwork,
        // before any manager is built.
        CloudStandIn.start(); CloudStandIn.reset(); HostNetwork.connectWifi(app)
        // The private static instance fields of both managers are set to null by reflection. The
        // getInstance calls below then start from null, not from the object an earlier test left.
        SubscriptionManager::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        AuthManager::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        NetworkManager.initialize(app)
        NetworkManager.clearNetworkCache()
        RegionSelectionManager.setSelectedRegion(app, "domestic")
        val auth = AuthManager.getInstance(app)
        // Each step needs the one before it. register reads the code CloudStandIn recorded for the
        // number in sendVerificationCode, and bindDevice comes after login. getOrThrow turns any
        // failed Result into a setUp failure.
        runBlocking {
            auth.sendVerificationCode("13800138000", purpose = "register").getOrThrow()
            auth.register("13800138000", "secret123", CloudStandIn.lastCode("13800138000")!!).getOrThrow()
            auth.login("13800138000", "secret123").getOrThrow()
            auth.bindDevice("{\"device_id\":\"XT-1\",\"brand\":\"XT\"}").getOrThrow()
        }
    }

    /**
     * Advances the main looper in 100 ms slices and sleeps 100 ms of real time after each, so work
     * on other threads can post back. The default 1500 gives 15 slices, 300 gives 3, and any value
     * under 100 gives none. The last call runs whatever is then due.
     */
    private fun settle(ms: Long = 1500) {
        repeat((ms / 100).toInt()) { ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS); Thread.sleep(100) }
        ShadowLooper.idleMainLooper()
    }

    /**
     * Searches depth-first, taking children in index order, for the first TextView whose whole
     * text equals [text]. Gives null when none matches.
     */
    private fun find(v: View, text: String): View? = when {
        v is TextView && v.text.toString() == text -> v
        v is ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { find(v.getChildAt(it), text) }
        else -> null
    }

    /** Opens the page of the [row]th source from the Vision list. */
    private fun openSource(row: Int): MainActivity {
        val activity = discover()
        val list = activity.findViewById<RecyclerView>(R.id.recyclerViewSources)
        // Until the list is laid out it has no bound rows, so findViewHolderForAdapterPosition
        // would give null and the !! would throw.
        lay(list)
        // Row numbers as the tests use them: 0 opens src_shenqing, 1 weather, 2 RSS and 3 stock.
        list.findViewHolderForAdapterPosition(row)!!.itemView.performClick()
        settle()
        return activity
    }

    /** Fills and saves the add-source sheet opened by btnAddSource; returns it. */
    private fun addSource(activity: MainActivity, name: String?, value: String): AddSubscriptionSourceDialog {
        activity.findViewById<View>(R.id.btnAddSource).performClick()
        settle(300)
        // The sheet is found by its fragment tag, only after the click has settled.
        val sheet = activity.supportFragmentManager.findFragmentByTag("AddSubscriptionSourceDialog") as AddSubscriptionSourceDialog
        val v = sheet.requireView()
        // A null [name] leaves etSourceName as the sheet set it. The stock test passes null.
        name?.let { v.findViewById<EditText>(R.id.etSourceName).setText(it) }
        v.findViewById<EditText>(R.id.etRssUrl).setText(value)
        v.findViewById<View>(R.id.btnSave).performClick()
        // The 2000 ms give the save's check time to answer. Returning the sheet lets a test read
        // its error and save again in the same view.
        settle(2000)
        return sheet
    }

    /**
     * An unknown sourceId, a missing data entry or a data value that is not a List all give an
     * empty list. An element that is not a Map throws ClassCastException.
     */
    private fun items(sourceId: String): List<Map<*, *>> =
        (SubscriptionManager.getInstance(app).findSubscriptionBySourceId(sourceId)?.personalConfig?.get("data") as? List<*>)
            .orEmpty().map { it as Map<*, *> }

    /** Taps the swipe menu's delete action of the first row of [list]. */
    private fun deleteFirst(list: RecyclerView) {
        lay(list)
        // The delete label is found inside the first row's view. Climbing parents from it reaches
        // the nearest view with a click listener, and that view is tapped. If neither the label
        // nor a clickable ancestor is found, v is null and !! throws.
        var v: View? = find(list.getChildAt(0), app.getString(R.string.subscription_delete_action))
        while (v != null && !v.hasOnClickListeners()) v = v.parent as? View
        v!!.performClick()
        settle()
    }

    /** Lays [v] out on a 1080x5000 screen, so a list binds all its rows. */
    private fun lay(v: View) {
        v.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(5000, View.MeasureSpec.EXACTLY))
        v.layout(0, 0, 1080, 5000)
    }

    /**
     * Collects the text of every TextView, EditText and Button included, depth-first. A
     * RecyclerView met on the way is laid out first, so its rows are children when they are read.
     */
    private fun texts(v: View): List<String> = when (v) {
        is TextView -> listOf(v.text.toString())
        is ViewGroup -> { if (v is RecyclerView) lay(v); (0 until v.childCount).flatMap { texts(v.getChildAt(it)) } }
        else -> emptyList()
    }

    private fun discover(): MainActivity {
        // setup() takes the activity through create, start and resume.
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        activity.lifecycleScope.launch { activity.setupBottomNavigation() } // the discover tab's listener (the bar has no menu yet)
        settle()
        return activity
    }

    @Test
    fun sourcesListedAndActiveOneSwitched() {
        val subs = SubscriptionManager.getInstance(app)
        runBlocking {
            // Two items are added through the manager before the UI opens, so RSS and stock
            // subscriptions already exist.
            subs.addItemToSubscription("src_rss", mapOf("rss_link" to "https://api.vendor.example/feeds/tech.xml"), null).getOrThrow()
            subs.addItemToSubscription("src_stock", mapOf("stock_code" to "600519"), null).getOrThrow()
        }
        val activity = discover()
        val fragment = activity.supportFragmentManager.findFragmentById(R.id.fragmentContainer) as VisionFragment
        val shown = texts(fragment.requireView().findViewById<RecyclerView>(R.id.recyclerViewSources))
        // All four row labels must be shown, in any order. On failure the message is the whole
        // list of texts.
        assertTrue(shown.toString(), shown.containsAll(listOf("深擎资讯", "天气", "RSS 订阅", "自选股")))

        fragment.requireView().findViewById<View>(R.id.cardViewSelection).performClick()
        settle(300)
        // The selection list opens in a PopupWindow, so it is reached through Robolectric's latest
        // popup, not through the activity's views.
        val rows = shadowOf(app).latestPopupWindow.contentView.findViewById<RecyclerView>(R.id.recyclerViewSelection)
        lay(rows)
        rows.findViewHolderForAdapterPosition(3)!!.itemView.performClick() // 自选股
        settle()
        // After the tap, exactly one subscription is active, and it is src_stock.
        assertEquals(listOf("src_stock"), subs.subscriptions.filter { it.isActive }.map { it.sourceId })
    }

    @Test
    fun rssSourceAddedAfterFeedCheckAndDeleted() {
        val activity = openSource(2)
        // A page address ending in .html is refused. The sheet shows rss_invalid_url on tilRssUrl
        // and stays open, so the same view is corrected and saved again.
        val wrong = addSource(activity, "Tech", "https://api.vendor.example/articles/tech-1.html")
        assertEquals(app.getString(R.string.rss_invalid_url), wrong.requireView().findViewById<TextInputLayout>(R.id.tilRssUrl).error)
        wrong.requireView().findViewById<EditText>(R.id.etRssUrl).setText("https://api.vendor.example/feeds/tech.xml")
        wrong.requireView().findViewById<View>(R.id.btnSave).performClick()
        settle(2500)
        // Only the corrected link is stored; the refused address never reached the subscription.
        assertEquals(listOf("https://api.vendor.example/feeds/tech.xml"), items("src_rss").map { it["rss_link"] })
        val list = activity.findViewById<RecyclerView>(R.id.recyclerViewRssSources)
        assertTrue(texts(list).contains("Tech"))

        // Deleting the only row empties the data list of src_rss.
        deleteFirst(list)
        assertEquals(emptyList<Any>(), items("src_rss"))
    }

    /** Taps the first template of the open source page, which subscribes to the source with that template. */
    private fun pickTemplate(activity: MainActivity) {
        val row = activity.findViewById<RecyclerView>(R.id.recyclerViewTemplates)
        lay(row)
        // After lay, getChildAt(0) is the first template card in the row.
        row.getChildAt(0).findViewById<View>(R.id.cardTemplate).performClick()
        settle()
    }

    @Test
    fun shenqingSubscribedByPickingATemplate() {
        pickTemplate(openSource(0))
        val sub = SubscriptionManager.getInstance(app).findSubscriptionBySourceId("src_shenqing")!!
        // Picking the template stores its code under template_code in personalConfig.
        assertEquals("shenqing_list", sub.personalConfig?.get("template_code"))
    }

    @Test
    fun stockAddedAfterCodeCheckAndDeleted() {
        val activity = openSource(3)
        // The stock sheet uses the same etRssUrl and tilRssUrl ids as the RSS sheet. The input
        // 12345 is refused with stock_invalid_code, and 600519 is then accepted.
        val wrong = addSource(activity, null, "12345")
        assertEquals(app.getString(R.string.stock_invalid_code), wrong.requireView().findViewById<TextInputLayout>(R.id.tilRssUrl).error)
        wrong.requireView().findViewById<EditText>(R.id.etRssUrl).setText("600519")
        wrong.requireView().findViewById<View>(R.id.btnSave).performClick()
        settle(2500)
        assertEquals(listOf("600519"), items("src_stock").map { it["stock_code"] })
        deleteFirst(activity.findViewById(R.id.recyclerViewStockSources))
        assertEquals(emptyList<Any>(), items("src_stock"))
    }

    @Test
    fun weatherPlaceLocatedAddedAndDeleted() {
        // The location permission, an enabled GPS provider and a last known fix at 31.23, 121.47
        // stamped with the current time are all set before the page opens.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val lm = app.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, Location(LocationManager.GPS_PROVIDER).apply {
            latitude = 31.23; longitude = 121.47; time = System.currentTimeMillis()
        })
        val activity = openSource(1)
        activity.findViewById<View>(R.id.btnAddSource).performClick()
        settle(300)
        val sheet = activity.supportFragmentManager.findFragmentByTag("AddWeatherAddressDialog") as AddWeatherAddressDialog
        // btnLocate fills the sheet from that fix. The save that follows must store the place with
        // city_name 上海.
        sheet.requireView().findViewById<View>(R.id.btnLocate).performClick()
        settle()
        sheet.requireView().findViewById<View>(R.id.btnSave).performClick()
        settle()
        assertEquals(listOf("上海"), items("src_weather").map { it["city_name"] })
        deleteFirst(activity.findViewById(R.id.recyclerViewWeatherSources))
        assertEquals(emptyList<Any>(), items("src_weather"))
    }
}
