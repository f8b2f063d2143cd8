/*
 * Drives BleConfigProtocol over a NordicUartService wired to a ReaderGattPeer under Robolectric.
 * It checks both the replies the protocol parses and the JSON commands it writes. connect builds a
 * fresh peer, service and protocol for every test. The peer knows two networks with passwords and
 * one device id, keeps each command it receives in commands, and sets joined when a network is
 * joined.
 */
package com.calnolia.xtble

import android.Manifest
import org.robolectric.RuntimeEnvironment
import android.app.Application
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BleConfigProtocolTest {
    private lateinit var peer: ReaderGattPeer
    private lateinit var protocol: BleConfigProtocol

    @Before
    fun connect() {
        val app = RuntimeEnvironment.getApplication()
        // The connect permission is granted before the service is built and enabled on the peer's
        // gatt.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT)
        peer = ReaderGattPeer(mapOf("Home" to "secret1", "Office" to "pass2"), deviceId = "XT-0042")
        val uart = NordicUartService(app, peer.gatt)
        // The peer and the service refer to each other, so the peer receives the uart only after
        // the service has been built on the peer's gatt.
        peer.uart = uart
        // enable must return true before the protocol is created and any protocol call is made.
        assertTrue(runBlocking { uart.enable() })
        protocol = BleConfigProtocol(uart)
    }

    @Test
    fun listsNetworksJoinsOneAndReadsTheDeviceId() = runBlocking {
        // Each protocol call is followed by a check of peer.commands.last(), which pins the wire
        // form. e 0 lists networks, e 1 carries s and p to join, and e 3 asks for the id.
        assertEquals(listOf("Home", "Office"), protocol.getWiFiList(timeout = 5000).map { it.ssid })
        assertEquals("""{"e":0}""", peer.commands.last().toString())

        assertTrue(protocol.configureWiFi("Office", "pass2", timeout = 5000))
        assertEquals("Office", peer.joined)
        assertEquals("""{"e":1,"s":"Office","p":"pass2"}""", peer.commands.last().toString())

        assertEquals("XT-0042", protocol.getDeviceId(timeout = 5000))
        assertEquals("""{"e":3}""", peer.commands.last().toString())
    }

    @Test
    fun wrongPasswordIsReportedAsFailure() = runBlocking {
        assertFalse(protocol.configureWiFi("Home", "wrong", timeout = 5000))
        // A wrong password must leave joined null, not only make configureWiFi return false.
        assertEquals(null, peer.joined)
    }

    @Test
    fun aNetworkSentWithItsSignalAfterTheNameIsListedByName() = runBlocking {
        val app = RuntimeEnvironment.getApplication()
        // The entry named Net:-39 must come back as Net, with everything from the colon onward
        // dropped. Office is listed unchanged after it.
        val suffixed = ReaderGattPeer(mapOf("Net:-39" to "", "Office" to "pass2"), deviceId = "XT-0042")
        val uart = NordicUartService(app, suffixed.gatt).also { suffixed.uart = it }
        assertTrue(uart.enable())
        assertEquals(listOf("Net", "Office"), BleConfigProtocol(uart).getWiFiList(timeout = 5000).map { it.ssid })
    }
}
