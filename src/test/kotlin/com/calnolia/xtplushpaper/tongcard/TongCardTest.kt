package com.calnolia.xtplushpaper.tongcard

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.net.Uri
import android.nfc.NfcAdapter
import android.view.View
import com.calnolia.xtplushpaper.R
import com.calnolia.xtplushpaper.auth.NoReaderActivity
import com.calnolia.xtplushpaper.fragment.my.Pages
import com.calnolia.xtplushpaper.host.CloudStandIn
import com.calnolia.xtplushpaper.host.HostNetwork
import com.yalantis.ucrop.UCropActivity
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowNfcAdapter
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [TongCardStandIn.IsoDepOnCard::class])
@GraphicsMode(GraphicsMode.Mode.NATIVE) // real pixels: the card gets the picture's own
class TongCardTest {
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        CloudStandIn.start(); CloudStandIn.reset(); HostNetwork.connectWifi(app)
        Pages.fresh(app)
        Pages.login("13800138231")
        // NFC hardware and the NFC feature are both reported present, and image reading is
        // allowed, so the album needs no permission prompt.
        ShadowNfcAdapter.setNfcHardwareExists(true)
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_NFC, true)
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES)
    }

    @Test
    fun pictureFromTheAlbumIsWrittenToTheCard() {
        // From the no-reader page to TongCard
        val noReader = Robolectric.buildActivity(NoReaderActivity::class.java).setup().get()
        noReader.findViewById<View>(R.id.btnTongCard).performClick()
        val tongCard = Robolectric.buildActivity(TongCardActivity::class.java, shadowOf(noReader).nextStartedActivity).setup().get()
        // A condition that is always false makes until just run the looper for 300 ms.
        Pages.until(300) { false }
        tongCard.findViewById<View>(R.id.cardTongCardFromAlbum).performClick()
        Pages.until(300) { false }

        // The album opens at once; the user picks a picture, black on the left, white on the right
        val photo = Bitmap.createBitmap(600, 600, Bitmap.Config.ARGB_8888).apply {
            eraseColor(Color.WHITE)
            // The left half, from x 0 to 300, is black; the right half stays white.
            Canvas(this).drawRect(0f, 0f, 300f, 600f, Paint().apply { color = Color.BLACK })
        }
        val bytes = ByteArrayOutputStream().also { photo.compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()
        val uri = Uri.parse("content://com.calnolia.test.photos/card.png")
        shadowOf(app.contentResolver).registerInputStreamSupplier(uri) { ByteArrayInputStream(bytes) }
        val pick = shadowOf(tongCard).nextStartedActivityForResult
        assertEquals(Intent.ACTION_PICK, pick.intent.action)
        // The picked picture's URI is handed back, and the app then starts a crop, which is read
        // next.
        shadowOf(tongCard).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(uri))
        val crop = shadowOf(tongCard).nextStartedActivityForResult
        val cropper = Robolectric.buildActivity(UCropActivity::class.java, crop.intent).setup().get()
        assertTrue(Pages.until { cropper.isFinishing })
        // The cropper's own result code and intent are forwarded to the TongCard screen.
        shadowOf(tongCard).receiveResult(crop.intent, shadowOf(cropper).resultCode, shadowOf(cropper).resultIntent)
        Pages.until(500) { false }

        // Mirror it, write, then hold the card to the phone
        tongCard.findViewById<View>(R.id.btnTransformFlipHorizontal).performClick()
        tongCard.findViewById<View>(R.id.btnWriteToCard).performClick()
        // A 296 x 128 card, the same size the expected bytes are scaled to below.
        val card = TongCardStandIn(296, 128)
        shadowOf(NfcAdapter.getDefaultAdapter(tongCard)).dispatchTagDiscovered(card.tag)
        assertTrue(Pages.until(10000) { Pages.toast() == app.getString(R.string.tongcard_write_success) })

        // The card shows the mirrored picture: white left, black right, exactly as the app packs it
        assertTrue(card.isWhite(20, 64) && !card.isWhite(276, 64))
        // single fails unless exactly one cropped file is in the cache.
        val cropped = BitmapFactory.decodeFile(app.cacheDir.listFiles()!!.single { it.name.startsWith("tongcard_cropped_") }.path)
        val info = TongCardManager.getInstance(app).currentCardInfo!!
        // The steps are mirror, scale to 296 x 128 with filtering, dither, then pack with the
        // card's own info, in the order the card's bytes must match.
        val packed = TongCardImageProcessor.applyScanningMode(TongCardImageProcessor.floydSteinberg(
            Bitmap.createScaledBitmap(TongCardBitmapTransform.horizontalMirror(cropped), 296, 128, true), info.deviceType, true, 50), info)
        assertArrayEquals(packed, card.image)
    }
}
