/*
 * Runs BleBindingActivity under Robolectric, with ReaderDeviceShadow supplying a ReaderGattPeer
 * for the Bluetooth link and CloudStandIn serving the account. setUp clears the AuthManager
 * singleton, grants scan, connect and camera permissions, enables the adapter, and registers and
 * logs in an account. Each test opens the activity with a QR payload or a bare MAC and waits until
 * the Wi-Fi list shows both networks. It then picks one and types a password. Finally it checks
 * the next fragment, the commands the peer received (by their e field) and the devices
 * CloudStandIn stores for the phone.
 */
package com.calnolia.xtplushpaper.ble

import android.Manifest
import android.app.Application
import android.bluetooth.BluetoothAdapter
import android.content.Intent
import android.os.Looper
import android.widget.Button
import android.widget.EditText
import androidx.recyclerview.widget.RecyclerView
import com.calnolia.xtble.ReaderGattPeer
import com.calnolia.xtplushpaper.MainActivity
import com.calnolia.xtplushpaper.R
import com.calnolia.xtplushpaper.host.CloudStandIn
import com.calnolia.xtplushpaper.host.HostNetwork
import com.calnolia.xtplushpaper.manager.AuthManager
import com.calnolia.xtplushpaper.network.NetworkManager
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.util.concurrent.TimeUnit

/** Reader set-up from the scanned QR: bind, BLE link by its MAC, Wi-Fi list, password, device id, usage guide. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ReaderDeviceShadow::class])
class BleBindingTest {
    private val phone = "13800138000"
    /**
     * The QR names XT-1 and the shadow's MAC, while the peer reports XT-9. The bound id therefore
     * shows whether it came from the QR or from the reader.
     */
    private val qr = """{"device_id":"XT-1","ble_mac":"${ReaderDeviceShadow.MAC}","version":"XTOS 1.0","brand":"calnolia_ble"}"""
    private lateinit var app: Application
    private lateinit var peer: ReaderGattPeer

    @Before
    fun setUp() {
        app = RuntimeEnvironment.getApplication()
        CloudStandIn.start()
        CloudStandIn.reset()
        HostNetwork.connectWifi(app)
        AuthManager::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        NetworkManager.initialize(app)
        NetworkManager.clearNetworkCache()
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.CAMERA)
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true)
        // The peer knows Home and Office in that order, reports XT-9 as its id, and is given
        // replyDelayMs = 100.
        peer = ReaderGattPeer(mapOf("Home" to "homepass1", "Office" to "officepass"), "XT-9", replyDelayMs = 100)
        ReaderDeviceShadow.peer = peer
        runBlocking {
            val auth = AuthManager.getInstance(app)
            auth.sendVerificationCode(phone, null, "register").getOrThrow()
            auth.register(phone, "secret123", CloudStandIn.lastCode(phone)!!, nickname = "Ann").getOrThrow()
            auth.login(phone, "secret123").getOrThrow()
        }
    }

    /** Runs the main looper (its clock 10x faster than real time) until [done], or fails after [ms] real ms. */
    private fun until(ms: Long = 8000, done: () -> Boolean) {
        // Fails once ms real milliseconds pass. Each round advances the main looper by 200 ms but
        // sleeps only 20 ms, which gives the 10x clock.
        val end = System.currentTimeMillis() + ms
        while (!done()) {
            assertTrue("timed out", System.currentTimeMillis() < end)
            shadowOf(Looper.getMainLooper()).idleFor(200, TimeUnit.MILLISECONDS)
            Thread.sleep(20)
        }
    }

    /** Opens the binding screen as the scan screen does, and waits for the reader's Wi-Fi list. */
    private fun openToWifiList(qrContent: String?, mac: String? = null): BleBindingActivity {
        // Both extras are always put, even when null: a QR with no MAC, or a MAC with no QR.
        val intent = Intent(app, BleBindingActivity::class.java)
            .putExtra("extra_qr_content", qrContent).putExtra("extra_ble_mac", mac)
        val a = Robolectric.buildActivity(BleBindingActivity::class.java, intent).setup().get()
        // Waits for BleConnectingWifiFragment, then for its list to hold exactly the peer's 2
        // networks.
        until { a.supportFragmentManager.findFragmentById(R.id.fragmentContainer) is BleConnectingWifiFragment }
        val list = a.supportFragmentManager.findFragmentById(R.id.fragmentContainer) as BleConnectingWifiFragment
        until { list.requireView().findViewById<RecyclerView>(R.id.recyclerView).adapter!!.itemCount == 2 }
        return a
    }

    private fun choose(a: BleBindingActivity, network: Int, password: String): BleWiFiPasswordFragment {
        val rv = a.supportFragmentManager.findFragmentById(R.id.fragmentContainer)!!.requireView().findViewById<RecyclerView>(R.id.recyclerView)
        // Measuring and laying out the list creates its view holders, so the row at that position
        // can be found and clicked.
        rv.measure(0, 0); rv.layout(0, 0, 1000, 2000)
        // network is an adapter position: 0 is Home and 1 is Office, in the peer's order.
        rv.findViewHolderForAdapterPosition(network)!!.itemView.performClick()
        until { a.supportFragmentManager.findFragmentById(R.id.fragmentContainer) is BleWiFiPasswordFragment }
        val page = a.supportFragmentManager.findFragmentById(R.id.fragmentContainer) as BleWiFiPasswordFragment
        page.requireView().findViewById<EditText>(R.id.etPassword).setText(password)
        page.requireView().findViewById<Button>(R.id.btnJoin).performClick()
        return page
    }

    @Test
    fun scannedReaderIsBoundAndJoinsTheChosenNetwork() {
        val a = openToWifiList(qr)
        // By the time the list shows, CloudStandIn holds exactly one device, with the QR's id, and
        // the peer has received only the list command e 0.
        assertEquals("XT-1", CloudStandIn.devices(phone).single()["device_id"])
        assertEquals(listOf(0), peer.commands.map { it.getInt("e") })
        choose(a, 0, "homepass1")
        until { a.supportFragmentManager.findFragmentById(R.id.fragmentContainer) is DeviceUsageGuideFragment }
        assertEquals("Home", peer.joined)
    }

    @Test
    fun wrongPasswordLeavesTheReaderOffTheNetwork() {
        val a = openToWifiList(qr)
        val page = choose(a, 0, "wrongpass")
        // Waits until the join command e 1 was sent and Join is enabled again, which marks the
        // failed attempt as finished.
        until { peer.commands.any { it.getInt("e") == 1 } && page.requireView().findViewById<Button>(R.id.btnJoin).isEnabled }
        assertNull(peer.joined)
        assertTrue(a.supportFragmentManager.findFragmentById(R.id.fragmentContainer) is BleWiFiPasswordFragment)
    }

    @Test
    fun readerReachedByMacAloneIsBoundByTheIdItReports() {
        // No QR content, only the MAC. The reader is then asked for its id with e 3, and the
        // account ends up bound to XT-9.
        val a = openToWifiList(null, ReaderDeviceShadow.MAC)
        choose(a, 1, "officepass")
        until { a.supportFragmentManager.findFragmentById(R.id.fragmentContainer) is DeviceUsageGuideFragment }
        assertTrue(peer.commands.any { it.getInt("e") == 3 })
        assertEquals("XT-9", CloudStandIn.devices(phone).single()["device_id"])
    }
}
