/*
 * Checks that the settings page keeps its switches between visits. After a fresh state and a
 * login, two switches are clicked on one SettingsFragment. A second, new SettingsFragment must
 * then show them on and leave the discovery switch off. The ask-read choice is also read back
 * through a new UserSettingsManager.
 */
package com.calnolia.xtplushpaper.fragment.my

import android.app.Application
import android.widget.CompoundButton
import org.robolectric.RuntimeEnvironment
import com.calnolia.xtplushpaper.R
import com.calnolia.xtplushpaper.host.CloudStandIn
import com.calnolia.xtplushpaper.host.HostNetwork
import com.calnolia.xtplushpaper.manager.UserSettingsManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SettingsFragmentTest {
    /**
     * The Robolectric application, shared by setUp and the settings reader in the test.
     */
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        // CloudStandIn is started and reset and Wi-Fi is connected before Pages.fresh, so each
        // test begins from the same cloud and network state.
        CloudStandIn.start(); CloudStandIn.reset(); HostNetwork.connectWifi(app)
        Pages.fresh(app)
    }

    @Test
    fun switchesAreKeptForTheNextVisit() {
        Pages.login()
        val page = Pages.show(SettingsFragment())
        page.findViewById<CompoundButton>(R.id.switchAskRead).performClick()
        page.findViewById<CompoundButton>(R.id.switchImageImport).performClick()
        // A new fragment instance has none of the first one's view state, so checked switches here
        // can only come from what was saved.
        val again = Pages.show(SettingsFragment())
        assertTrue(again.findViewById<CompoundButton>(R.id.switchAskRead).isChecked)
        assertTrue(again.findViewById<CompoundButton>(R.id.switchImageImport).isChecked)
        // The discovery switch was never clicked, so it must still be off; this shows the two
        // clicks changed only their own settings.
        assertFalse(again.findViewById<CompoundButton>(R.id.switchDiscovery).isChecked)
        // A freshly built UserSettingsManager reads the value again, which shows the choice
        // reached storage and not only the view.
        assertEquals(true, UserSettingsManager(app).autoOpenAfterAskRead)
    }
}
