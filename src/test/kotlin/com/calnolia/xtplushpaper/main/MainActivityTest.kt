package com.calnolia.xtplushpaper.main

import android.content.ComponentName
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.calnolia.xtplushpaper.BuildConfig
import com.calnolia.xtplushpaper.MainActivity
import com.calnolia.xtplushpaper.R
import com.calnolia.xtplushpaper.auth.LoginActivity
import com.calnolia.xtplushpaper.fragment.HotNewsFragment
import com.calnolia.xtplushpaper.fragment.bookstore.BookStoreFragment
import com.calnolia.xtplushpaper.fragment.my.ImportFragment
import com.calnolia.xtplushpaper.fragment.my.UserFragment
import com.calnolia.xtplushpaper.fragment.vision.VisionFragment
import com.calnolia.xtplushpaper.fragment.wallpaper.WallpaperLibraryFragment
import com.calnolia.xtplushpaper.host.CloudStandIn
import com.calnolia.xtplushpaper.host.HostNetwork
import com.calnolia.xtplushpaper.host.ReaderStandIn
import com.calnolia.xtplushpaper.manager.AuthManager
import com.calnolia.xtplushpaper.manager.RegionSelectionManager
import com.calnolia.xtplushpaper.network.DeviceEndpointProvider
import com.calnolia.xtplushpaper.network.NetworkManager
import com.calnolia.xtplushpaper.service.UnifiedBackgroundService
import java.time.Duration
import com.google.android.material.bottomnavigation.BottomNavigationView
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * A getter, so every use reads the current application instead of one captured when the test
     * object was built.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    private val auth get() = AuthManager.getInstance(app)
    /**
     * One phone number for every test; loginWithReader registers, logs in and binds with it.
     */
    private val phone = "13800138000"

    @Before
    fun setUp() {
        CloudStandIn.start()
        CloudStandIn.reset()
        ReaderStandIn.start()
        HostNetwork.connectWifi(app)
        NetworkManager.initialize(app)
        // The reader's endpoint is set to the local address, 127.0.0.1.
        DeviceEndpointProvider.useLanEndpoint("127.0.0.1")
        // The background service as Android would bind it
        val service = Robolectric.buildService(UnifiedBackgroundService::class.java).create().get()
        shadowOf(app).setComponentNameAndServiceForBindService(
            ComponentName(app, UnifiedBackgroundService::class.java), service.onBind(Intent(app, UnifiedBackgroundService::class.java)))
    }

    /**
     * Order matters: the verification code is requested, then read back from CloudStandIn to
     * register, then used to log in, then reader XT-1 is bound. getOrThrow fails the test at the
     * first failed step.
     */
    private fun loginWithReader() = runBlocking {
        auth.sendVerificationCode(phone, purpose = "register").getOrThrow()
        auth.register(phone, "secret123", CloudStandIn.lastCode(phone)!!).getOrThrow()
        auth.login(phone, "secret123").getOrThrow()
        auth.bindDevice("{\"device_id\":\"XT-1\",\"brand\":\"XT\"}").getOrThrow()
    }

    /** Runs the main looper while background work (Dispatchers.IO, the stand-ins) finishes. */
    private fun settle(ms: Long = 1500, until: () -> Boolean = { false }) {
        // The deadline is in real time: background threads need actual time to run, so the loop
        // sleeps as well as advancing the looper.
        val end = System.currentTimeMillis() + ms
        do {
            // Each round runs 50 ms of looper time and then checks the condition, so ms = 1500
            // allows about fifteen rounds. When time runs out, a final idle runs any remaining
            // queued tasks.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            if (until()) return
            Thread.sleep(50)
        } while (System.currentTimeMillis() < end)
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun open(intent: Intent = Intent(app, MainActivity::class.java)): MainActivity =
        Robolectric.buildActivity(MainActivity::class.java, intent).setup().get().also { settle(500) }

    private fun MainActivity.page(): Fragment? = supportFragmentManager.findFragmentById(R.id.fragmentContainer)

    private fun MainActivity.tap(id: Int) {
        findViewById<View>(id).performClick()
        // This waits up to 1.5 s for the page in the container to have its view, since fragment
        // changes finish after the click.
        settle(1500) { page()?.view != null }
    }

    @Test
    fun loginWithBoundReaderOpensMainWindowAndEachTabShowsItsPage() {
        loginWithReader()
        // Logging out after the account and binding are created means the login screen below
        // starts from a signed-out state with a known account.
        runBlocking { auth.logout() }
        RegionSelectionManager.setSelectedRegion(app, "domestic")
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        login.findViewById<EditText>(R.id.etPhoneNumber).setText(phone)
        login.findViewById<EditText>(R.id.etPassword).setText("secret123")
        login.findViewById<View>(R.id.btnLogin).performClick()
        var next: Intent? = null
        // nextStartedActivity removes the intent from the queue, so the condition keeps it in next
        // the first time one appears.
        settle(5000) { shadowOf(app).nextStartedActivity?.also { next = it } != null }
        assertEquals(MainActivity::class.java.name, next?.component?.className)

        val main = open(next!!)
        // After login, the main window opens on the import page.
        assertTrue(main.page() is ImportFragment)
        for ((tab, page) in listOf(R.id.nav_wallpaper to WallpaperLibraryFragment::class.java,
                R.id.nav_bookstore to BookStoreFragment::class.java, R.id.nav_user to UserFragment::class.java,
                R.id.nav_import to ImportFragment::class.java)) {
            main.tap(tab)
            assertTrue("tab shows ${page.simpleName}", page.isInstance(main.page()))
            // A page that is only added but not yet inflated has no view, so this also checks that
            // the page was created.
            assertNotNull(main.page()?.view)
        }
    }

    @Test
    fun usageDialogOnTheUserTabShowsTheAppVersion() {
        loginWithReader()
        val main = open()
        main.tap(R.id.nav_user)
        main.findViewById<View>(R.id.btnUsageStats).performClick()
        val version = { ShadowDialog.getLatestDialog()?.findViewById<TextView>(R.id.tvAppVersion)?.text?.toString() }
        // The dialog may fill in its fields later, so the test waits for the version to match
        // before asserting.
        settle(3000) { version() == BuildConfig.VERSION_NAME }
        assertEquals(BuildConfig.VERSION_NAME, version())
    }

    @Test
    fun discoverShowsVisionInDomesticRegionAndHotNewsInInternationalOneWithBoundReader() {
        loginWithReader()
        RegionSelectionManager.setSelectedRegion(app, "domestic")
        val main = open()
        main.tap(R.id.nav_discover)
        assertTrue(main.page() is VisionFragment)
        assertEquals(main.getString(R.string.main_nav_vision),
            main.findViewById<BottomNavigationView>(R.id.bottomNavigation).menu.findItem(R.id.nav_discover).title)

        RegionSelectionManager.setSelectedRegion(app, "international")
        // The switch is triggered directly after the region changes, without going through another
        // tab.
        main.checkAndSwitchDiscoverFragmentIfNeeded()
        // The fragment swap finishes asynchronously, so the test waits until HotNewsFragment is in
        // place and has a view.
        settle(2000) { main.page() is HotNewsFragment && main.page()?.view != null }
        assertTrue(main.page() is HotNewsFragment)
        assertEquals(main.getString(R.string.main_nav_hot_news),
            main.findViewById<BottomNavigationView>(R.id.bottomNavigation).menu.findItem(R.id.nav_discover).title)
    }

    private fun MainActivity.taskTitle() = findViewById<TextView>(R.id.tvGlobalTaskTitle).text.toString()

    @Test
    fun sharedTextWithUrlReachesUrlImportOfImportPage() {
        loginWithReader()
        val share = Intent(Intent.ACTION_SEND).setType("text/plain")
            .putExtra(Intent.EXTRA_TEXT, "Read this https://text.example/article today")
        val main = open(share)
        settle(6000) { main.taskTitle() == "https://text.example" }
        assertTrue(main.page() is ImportFragment)
        assertEquals("https://text.example", main.taskTitle())
    }

    @Test
    fun xtpaperShareLinkReachesUrlImportOfImportPage() {
        loginWithReader()
        // The link is given as a new intent to a window that is already running, so the activity
        // handles an intent it receives while open.
        val main = Robolectric.buildActivity(MainActivity::class.java).setup()
            .newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("xtpaper://share?url=https%3A%2F%2Flink.example%2Fbook")))
            .get()
        settle(6000) { main.taskTitle() == "https://link.example" }
        assertTrue(main.page() is ImportFragment)
        assertEquals("https://link.example", main.taskTitle())
        DeviceEndpointProvider.useLanEndpoint("127.0.0.1")
    }
}
