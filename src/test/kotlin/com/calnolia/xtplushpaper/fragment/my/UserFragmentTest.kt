/*
 * Checks the user page for one logged-in account: its profile and push count, the usage dialog,
 * the links to device binding and settings, and logging out. Each test starts from a fresh state
 * with phone 13800138301 logged in. Results that load in the background are awaited with
 * Pages.until rather than read at once.
 */
package com.calnolia.xtplushpaper.fragment.my

import android.widget.TextView
import com.calnolia.xtplushpaper.R
import com.calnolia.xtplushpaper.auth.LoginActivity
import com.calnolia.xtplushpaper.ble.BleBindingActivity
import com.calnolia.xtplushpaper.host.CloudStandIn
import com.calnolia.xtplushpaper.host.HostNetwork
import com.calnolia.xtplushpaper.manager.AuthManager
import com.calnolia.xtplushpaper.manager.UsageStatisticsManager
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class UserFragmentTest {
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        CloudStandIn.start(); CloudStandIn.reset(); HostNetwork.connectWifi(app)
        Pages.fresh(app)
        // Every test in the class runs as this account, so the profile name and the statistics
        // below belong to it.
        Pages.login("13800138301")
    }

    @Test
    fun profileShowsTheUserAndThePushesMade() {
        // One push of 4096 bytes is recorded before the page is built, so the page's count should
        // read "1" once it loads.
        runBlocking { UsageStatisticsManager(app).recordFilePush(4096, "/Pushed Books/a.txt") }
        val page = Pages.show(UserFragment())
        // The count is filled in asynchronously, so the test polls until it shows "1" instead of
        // reading it right after show.
        assertTrue(Pages.until { page.findViewById<TextView>(R.id.tvPushCount).text == "1" })
        // The name shown for this logged-in account is expected to be "Ann".
        assertEquals("Ann", page.findViewById<TextView>(R.id.tvUserName).text.toString())
        page.findViewById<android.view.View>(R.id.btnUsageStats).performClick()
        // The usage dialog loads its totals on its own, so the test polls the latest dialog until
        // its total push count contains "1".
        assertTrue(Pages.until { ShadowDialog.getLatestDialog()?.findViewById<TextView>(R.id.tvTotalPushCount)?.text?.contains("1") == true })
    }

    @Test
    fun bleBindingAndSettingsOpenTheirPages() {
        val page = Pages.show(UserFragment())
        page.findViewById<android.view.View>(R.id.btnBleBinding).performClick()
        // nextStartedActivity removes the started intent from the shadow queue, so each started
        // activity can be checked only once.
        assertEquals(BleBindingActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
        page.findViewById<android.view.View>(R.id.btnSettings).performClick()
        // Settings opens as a fragment in the same activity, not as a new activity, so the test
        // waits for the container to hold a SettingsFragment.
        assertTrue(Pages.until { page.supportFragmentManager.findFragmentById(R.id.fragmentContainer) is SettingsFragment })
    }

    @Test
    fun logOutEndsTheSessionAndOpensLogIn() {
        val page = Pages.show(UserFragment())
        page.findViewById<android.view.View>(R.id.btnLogout).performClick()
        (ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick()
        // The session is cleared first, and then the login screen is started; both steps are
        // polled because they complete asynchronously.
        assertTrue(Pages.until { !AuthManager.getInstance(app).isLoggedIn() })
        assertTrue(Pages.until { shadowOf(app).nextStartedActivity?.component?.className == LoginActivity::class.java.name })
    }
}
