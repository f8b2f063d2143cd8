package com.calnolia.xtplushpaper.fragment.my

import android.app.Application
import android.content.DialogInterface
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView
import com.calnolia.xtplushpaper.R
import com.calnolia.xtplushpaper.host.CloudStandIn
import com.calnolia.xtplushpaper.host.HostNetwork
import com.calnolia.xtplushpaper.manager.AuthManager
import com.calnolia.xtplushpaper.network.NetworkManager
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper

/** My readers: the bound readers listed, one selected, renamed and unbound against the stand-in. */
@RunWith(RobolectricTestRunner::class)
class DeviceBindingFragmentTest {
    private val phone = "13800138000"
    private lateinit var app: Application
    private lateinit var page: DeviceBindingFragment
    private lateinit var list: RecyclerView

    @Before
    fun setUp() {
        app = RuntimeEnvironment.getApplication()
        CloudStandIn.start()
        CloudStandIn.reset()
        HostNetwork.connectWifi(app)
        // Clears the cached AuthManager by reflection, as Pages.fresh does, so the manager used
        // below belongs to this test's application.
        AuthManager::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        NetworkManager.initialize(app)
        NetworkManager.clearNetworkCache()
        runBlocking {
            val auth = AuthManager.getInstance(app)
            auth.sendVerificationCode(phone, null, "register").getOrThrow()
            auth.register(phone, "secret123", CloudStandIn.lastCode(phone)!!, nickname = "Ann").getOrThrow()
            auth.login(phone, "secret123").getOrThrow()
            auth.bindDevice("""{"device_id":"XT-0001","version":"XTOS 1.0","brand":"calnolia"}""").getOrThrow()
            auth.bindDevice("""{"device_id":"XT-0002","version":"XTOS 1.0","brand":"calnolia"}""").getOrThrow()
        }
        val controller = Robolectric.buildActivity(AppCompatActivity::class.java)
        // The theme is set on the activity instance before setup runs its lifecycle, so views
        // inflated later resolve the app's theme attributes.
        val host = controller.get().apply { setTheme(R.style.Theme_XtPlusHPaper_NoActionBar) }
        controller.setup()
        // Gives the activity a container with the id the transaction below replaces into.
        host.setContentView(FrameLayout(host).apply { id = R.id.fragmentContainer })
        page = DeviceBindingFragment()
        // commitNow attaches the fragment synchronously, so requireView on the next line already
        // has a view.
        host.supportFragmentManager.beginTransaction().replace(R.id.fragmentContainer, page).commitNow()
        list = page.requireView().findViewById(R.id.recyclerViewDevices)
        until { list.adapter!!.itemCount == 2 }
    }

    /**
     * Unlike Pages.until, this version fails the test with "timed out" instead of returning false;
     * it checks first, then runs the main looper and sleeps 20 ms, for at most 5 seconds by
     * default.
     */
    private fun until(ms: Long = 5000, done: () -> Boolean) {
        val end = System.currentTimeMillis() + ms
        while (!done()) {
            assertTrue("timed out", System.currentTimeMillis() < end)
            ShadowLooper.idleMainLooper()
            Thread.sleep(20)
        }
    }

    private fun row(id: String): android.view.View {
        // measure(0, 0) passes unspecified specs in both directions; the layout to 1000x2000 is
        // what makes the rows exist as children.
        list.measure(0, 0); list.layout(0, 0, 1000, 2000)
        // Matches a row when its tvDeviceInfo text ends with the id's last character, so "XT-0002"
        // looks for "2"; first throws if no row matches.
        return (0 until list.childCount).map { list.getChildAt(it) }
            .first { it.findViewById<TextView>(R.id.tvDeviceInfo).text.toString().endsWith(id.takeLast(1)) }
    }

    private fun device(id: String) = CloudStandIn.devices(phone).firstOrNull { it["device_id"] == id }

    @Test
    fun choosingAReaderSelectsIt() {
        row("XT-0002").performClick()
        until { device("XT-0002")?.get("selected") == true }
        assertEquals(false, device("XT-0001")!!["selected"])
    }

    @Test
    fun renameStoresTheNewName() {
        row("XT-0001").findViewById<TextView>(R.id.btnRename).performClick()
        val sheet = ShadowDialog.getLatestDialog()
        sheet.findViewById<EditText>(R.id.etDeviceName).setText("Bedside")
        sheet.findViewById<TextView>(R.id.btnConfirm).performClick()
        until { device("XT-0001")?.get("nickname") == "Bedside" }
    }

    @Test
    fun unbindRemovesTheReader() {
        row("XT-0001").findViewById<TextView>(R.id.btnUnbind).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        until { device("XT-0001") == null && list.adapter!!.itemCount == 1 }
    }
}
