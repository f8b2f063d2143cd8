/*
 * Checks that parseDeviceInfo returns the reader's JSON for each accepted form of the payload, and
 * null for codes that carry no such JSON.
 */
package com.calnolia.xtplushpaper.utils

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.net.URLEncoder

/** The reader's QR payload: JSON as is, percent-encoded, or in the v= parameter of a URL; anything else is foreign. */
@RunWith(RobolectricTestRunner::class)
class QRCodeDecoderTest {
    private val json = """{"device_id":"XT-1","ble_mac":"AA:BB:CC:DD:EE:01","version":"XTOS 1.0","brand":"calnolia_ble"}"""

    @Test
    fun readerPayloadGivesItsDeviceInfo() {
        val encoded = URLEncoder.encode(json, "UTF-8")
        // The same JSON in three forms: raw, URLEncoder-encoded, and encoded as the v= value of a
        // URL. Each form must give back the same fields.
        for (code in listOf(json, encoded, "https://active.example/q?v=$encoded")) {
            val info = JSONObject(QRCodeDecoder.parseDeviceInfo(code)!!)
            assertEquals("AA:BB:CC:DD:EE:01", info.getString("ble_mac"))
            assertEquals("calnolia_ble", info.getString("brand"))
        }
    }

    @Test
    fun foreignCodeGivesNothing() {
        assertNull(QRCodeDecoder.parseDeviceInfo("https://shop.example/item?id=7"))
        assertNull(QRCodeDecoder.parseDeviceInfo("hello world"))
        // A URL whose v= value holds no JSON object gives null as well.
        assertNull(QRCodeDecoder.parseDeviceInfo("https://active.example/q?v=Zm9vYmFy"))
    }
}
