package com.calnolia.xtplushpaper.discover

import android.app.Application
import android.view.View
import android.widget.EditText
import org.robolectric.RuntimeEnvironment
import com.calnolia.xtplushpaper.MainActivity
import com.calnolia.xtplushpaper.R
import com.calnolia.xtplushpaper.fragment.my.AskReadFragment
import com.calnolia.xtplushpaper.host.CloudStandIn
import com.calnolia.xtplushpaper.host.HostNetwork
import com.calnolia.xtplushpaper.host.ReaderStandIn
import com.calnolia.xtplushpaper.manager.AuthManager
import com.calnolia.xtplushpaper.network.DeviceEndpointProvider
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertTrue
import com.calnolia.xtplushpaper.network.NetworkManager
import com.calnolia.xtplushpaper.manager.RegionSelectionManager
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class AskReadTest {
    private val app: Application = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        CloudStandIn.start(); CloudStandIn.reset(); HostNetwork.connectWifi(app)
        ReaderStandIn.start(); ReaderStandIn.reset()
        DeviceEndpointProvider.useLanEndpoint("127.0.0.1")
        AuthManager::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        NetworkManager.initialize(app)
        NetworkManager.clearNetworkCache()
        RegionSelectionManager.setSelectedRegion(app, "domestic")
        val auth = AuthManager.getInstance(app)
        runBlocking {
            auth.sendVerificationCode("13800138000", purpose = "register").getOrThrow()
            auth.register("13800138000", "secret123", CloudStandIn.lastCode("13800138000")!!).getOrThrow()
            auth.login("13800138000", "secret123").getOrThrow()
            auth.bindDevice("{\"device_id\":\"XT-1\",\"brand\":\"XT\"}").getOrThrow()
        }
    }

    private fun settle(ms: Long = 1500) {
        repeat((ms / 100).toInt()) { ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS); Thread.sleep(100) }
        ShadowLooper.idleMainLooper()
    }

    @Test
    fun articleGeneratedAndDownloaded() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        activity.supportFragmentManager.beginTransaction().replace(R.id.fragmentContainer, AskReadFragment.newInstance()).commitNow()
        activity.findViewById<EditText>(R.id.etQuestion).setText("Why is the sky blue?")
        activity.findViewById<View>(R.id.btnSubmit).performClick()
        settle(4000)
        // The push step that follows needs the bound background service, which does not connect here yet
        val got = app.getExternalFilesDir(null)!!.walk().filter { it.isFile && it.extension == "txt" }.toList()
        assertTrue(got.toString(), got.any { it.readText().contains("sky", ignoreCase = true) })
    }
}
