/*
 * Drives WallpaperEditFragment through a full own-photo job. The user picks the portrait template
 * and chooses the album in its dialog. The content resolver serves a red PNG as the picked photo.
 * The real UCropActivity runs on the intent the page started, and its result is handed back. The
 * test then moves the grayscale bar to 100 and confirms the name dialog. It expects a non-empty
 * wallpaper_portrait.png in the cache and the task-submitted toast.
 */
package com.calnolia.xtplushpaper.fragment.wallpaper

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.calnolia.xtplushpaper.R
import com.calnolia.xtplushpaper.fragment.my.Pages
import com.calnolia.xtplushpaper.host.CloudStandIn
import com.calnolia.xtplushpaper.host.HostNetwork
import com.yalantis.ucrop.UCropActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream

@RunWith(RobolectricTestRunner::class)
class WallpaperEditFragmentTest {
    private val app: Application = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        CloudStandIn.start(); CloudStandIn.reset(); HostNetwork.connectWifi(app)
        Pages.fresh(app)
    }

    /**
     * Depth-first search through the view tree for the first TextView whose text contains part; it
     * returns null when no view matches.
     */
    private fun View.withText(part: String): View? = when {
        this is TextView && text.contains(part) -> this
        this is ViewGroup -> (0 until childCount).firstNotNullOfOrNull { getChildAt(it).withText(part) }
        else -> null
    }

    @Test
    fun ownPhotoIsPickedCroppedToTheReaderAndFiltered() {
        // A solid red 900×600 bitmap, compressed as PNG at quality 100, gives a real image that
        // the cropper can decode.
        val photo = Bitmap.createBitmap(900, 600, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.rgb(200, 40, 40)) }
        val bytes = ByteArrayOutputStream().also { photo.compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()
        val uri = Uri.parse("content://com.calnolia.test.photos/own.png")
        // Each time the page opens this uri, the supplier returns a new stream over the same
        // bytes, so repeated reads by the page and the cropper all see the whole image.
        shadowOf(app.contentResolver).registerInputStreamSupplier(uri) { ByteArrayInputStream(bytes) }

        val page = Pages.show(WallpaperEditFragment())
        page.findViewById<View>(R.id.card_template_portrait).performClick()
        // The condition is never true, so the call only lets time pass while the template dialog
        // appears.
        Pages.until(200) { false }
        // The matching view is the option's label; its parent is clicked because the whole row
        // carries the click handler.
        ShadowDialog.getLatestDialog().window!!.decorView.withText(app.getString(R.string.wallpaper_option_from_album))!!.let { it.parent as View }.performClick()
        val pick = shadowOf(page).nextStartedActivityForResult
        // This answers the gallery request with RESULT_OK and the registered uri, as a gallery app
        // would.
        shadowOf(page).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(uri))

        val crop = shadowOf(page).nextStartedActivityForResult
        // The cropper is built from the exact intent the page started, so it gets the source,
        // destination and options the page chose.
        val cropper = Robolectric.buildActivity(UCropActivity::class.java, crop.intent).setup().get()
        assertTrue(Pages.until { cropper.isFinishing })
        // If the crop does not return RESULT_OK, uCrop's error extra becomes the assertion
        // message.
        assertEquals(shadowOf(cropper).resultIntent.extras?.get("com.yalantis.ucrop.Error").toString(), Activity.RESULT_OK, shadowOf(cropper).resultCode)
        // The cropper's result code and intent go back under the page's original crop request, so
        // the page matches them to that request.
        shadowOf(page).receiveResult(crop.intent, shadowOf(cropper).resultCode, shadowOf(cropper).resultIntent)
        // The next button is shown only after the cropped image has been loaded, so its visibility
        // marks the end of the crop step.
        assertTrue(Pages.until { page.findViewById<View>(R.id.btn_next).visibility == View.VISIBLE })
        assertEquals(View.VISIBLE, page.findViewById<View>(R.id.layout_preview).visibility)
        // the user drags the grayscale bar all the way
        android.widget.ProgressBar::class.java.getDeclaredMethod("setProgressInternal", Int::class.java,
            Boolean::class.java, Boolean::class.java).apply { isAccessible = true }
            .invoke(page.findViewById(R.id.seekbar_grayscale), 100, true, false)
        // This pause gives the grayscale change time to reach the preview before the next step.
        Pages.until(300) { false }
        page.findViewById<View>(R.id.btn_next).performClick()
        Pages.until(200) { false }
        val nameDialog = ShadowDialog.getLatestDialog()
        nameDialog.findViewById<View>(R.id.btnConfirm).performClick()
        // Submission runs in the background; this waits up to 8 s for the task-submitted toast,
        // and the assertions below check the outcome.
        Pages.until(8000) { Pages.toast() == app.getString(R.string.wallpaper_edit_task_submitted) }
        // A non-empty portrait PNG in the cache shows that the filtered image was written out
        // before submission.
        assertTrue(java.io.File(app.cacheDir, "wallpaper_portrait.png").length() > 0)
        assertEquals(app.getString(R.string.wallpaper_edit_task_submitted), Pages.toast())
    }
}
