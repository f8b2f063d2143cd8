/*
 * Opens the scan screen with a scan mode and flags, feeds decoded QR text straight into its
 * private barcode callback, and checks where the screen goes next. In BLE networking mode, a
 * reader code starts BLE binding and keeps the screen open. In device binding mode, the screen
 * returns the code as its result. With a region chosen, codes whose version does not match it are
 * ignored.
 */
package com.calnolia.xtplushpaper.scan

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.Intent
import com.calnolia.xtplushpaper.ble.BleBindingActivity
import com.calnolia.xtplushpaper.host.CloudStandIn
import com.calnolia.xtplushpaper.host.HostNetwork
import com.calnolia.xtplushpaper.manager.RegionSelectionManager
import com.google.zxing.BarcodeFormat
import com.google.zxing.Result
import com.journeyapps.barcodescanner.BarcodeCallback
import com.journeyapps.barcodescanner.BarcodeResult
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The scan screen: a decoded code handed to its own barcode callback (no camera here). */
@RunWith(RobolectricTestRunner::class)
class CustomScanActivityTest {
    private lateinit var app: Application
    /**
     * A reader code that carries a BLE MAC, used for the BLE networking case.
     */
    private val reader = """{"device_id":"XT-1","ble_mac":"AA:BB:CC:DD:EE:01","version":"XTOS 1.0","brand":"calnolia_ble"}"""

    @Before
    fun setUp() {
        app = RuntimeEnvironment.getApplication()
        CloudStandIn.start()
        CloudStandIn.reset()
        HostNetwork.connectWifi(app)
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
    }

    private fun open(mode: String, fromNoReader: Boolean): CustomScanActivity {
        // Every screen is opened with return-to-scan set; only the mode and the no-reader flag
        // change between tests.
        val intent = Intent(app, CustomScanActivity::class.java).putExtra(CustomScanActivity.EXTRA_SCAN_MODE, mode)
            .putExtra(CustomScanActivity.EXTRA_RETURN_TO_SCAN, true).putExtra(CustomScanActivity.EXTRA_FROM_NO_READER, fromNoReader)
        return Robolectric.buildActivity(CustomScanActivity::class.java, intent).setup().get()
    }

    private fun scan(a: CustomScanActivity, text: String) {
        val callback = CustomScanActivity::class.java.getDeclaredField("callback").apply { isAccessible = true }.get(a) as BarcodeCallback
        // The Result has no raw bytes or points; only the text and the QR format are given.
        callback.barcodeResult(BarcodeResult(Result(text, null, null, BarcodeFormat.QR_CODE), null))
    }

    @Test
    fun readerCodeScannedForSetUpOpensBleBinding() {
        val a = open(CustomScanActivity.SCAN_MODE_BLE_NETWORKING, fromNoReader = true)
        scan(a, reader)
        val started = shadowOf(a).nextStartedActivity
        assertEquals(BleBindingActivity::class.java.name, started.component!!.className)
        // The raw QR text is passed on unchanged under extra_qr_content.
        assertEquals(reader, started.getStringExtra("extra_qr_content"))
        // The scan screen is not finished, so it stays beneath the binding screen.
        assertFalse(a.isFinishing)
    }

    @Test
    fun plainReaderCodeScannedForBindingReturnsToTheList() {
        val code = """{"device_id":"XT-2","version":"XTOS 1.0","brand":"calnolia"}"""
        val a = open(CustomScanActivity.SCAN_MODE_DEVICE_BINDING, fromNoReader = false)
        scan(a, code)
        assertTrue(a.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(a).resultCode)
        // The result carries the exact scanned text.
        assertEquals(code, shadowOf(a).resultIntent.getStringExtra(CustomScanActivity.EXTRA_SCAN_RESULT))
    }

    @Test
    fun readerOfTheOtherRegionIsIgnoredUntilAMatchingOne() {
        RegionSelectionManager.setSelectedRegion(app, "domestic")
        val a = open(CustomScanActivity.SCAN_MODE_DEVICE_BINDING, fromNoReader = false)
        // With domestic selected, a version of XT 2.0 is ignored and the screen stays open; XTOS
        // 2.0 is accepted and finishes it.
        scan(a, """{"device_id":"XT-3","version":"XT 2.0","brand":"calnolia"}""")
        assertFalse(a.isFinishing)
        scan(a, """{"device_id":"XT-4","version":"XTOS 2.0","brand":"calnolia"}""")
        assertTrue(a.isFinishing)
    }
}
