package com.calnolia.xtplushpaper.fragment.my

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.widget.EditText
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView
import org.robolectric.RuntimeEnvironment
import com.calnolia.xtplushpaper.R
import com.calnolia.xtplushpaper.fragment.my.feedback.FeedbackDetailFragment
import com.calnolia.xtplushpaper.host.CloudStandIn
import com.calnolia.xtplushpaper.host.HostNetwork
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream

@RunWith(RobolectricTestRunner::class)
class FeedbackFragmentTest {
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        CloudStandIn.start(); CloudStandIn.reset(); HostNetwork.connectWifi(app)
        Pages.fresh(app)
    }

    /** Settings → feedback → first category → first sub-category: the detail page. */
    private fun openDetail(): AppCompatActivity {
        val a = Pages.show(AppSettingsFragment())
        a.findViewById<android.view.View>(R.id.btnFeedback).performClick()
        // Level 0 uses the category list and level 1 the sub-category list, and each click waits
        // for its list to have rows.
        repeat(2) { level ->
            val list = if (level == 0) R.id.recyclerViewCategories else R.id.recyclerViewSubCategories
            assertTrue(Pages.until { (a.findViewById<RecyclerView>(list)?.childCount ?: 0) > 0 })
            a.findViewById<RecyclerView>(list).getChildAt(0).performClick()
            // A condition that is never true turns until into a 200 ms run of the main looper so
            // the click's navigation can settle.
            Pages.until(200) { false }
        }
        assertTrue(Pages.until { a.supportFragmentManager.findFragmentById(R.id.fragmentContainer) is FeedbackDetailFragment })
        return a
    }

    @Test
    fun feedbackWithAnImageIsSubmittedAndTheImageStored() {
        Pages.login()
        val a = openDetail()
        val red = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }
        // The PNG bytes are kept so the upload can be compared byte for byte at the end.
        val png = ByteArrayOutputStream().also { red.compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()
        val shot = Uri.parse("content://com.calnolia.test.photos/shot.png")
        shadowOf(app.contentResolver).registerInputStreamSupplier(shot) { ByteArrayInputStream(png) }
        // Clicking the first image slot must launch a picker for a result; the test takes that
        // launch and feeds back RESULT_OK with the registered Uri.
        a.findViewById<RecyclerView>(R.id.recyclerViewImages).getChildAt(0).performClick()
        val pick = shadowOf(a).nextStartedActivityForResult
        shadowOf(a).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(shot))
        a.findViewById<EditText>(R.id.etContent).setText("The push to my reader stops halfway.")
        a.findViewById<android.view.View>(R.id.btnSubmit).performClick()
        // Waits up to 8 seconds, since the image upload and the feedback submission both have to
        // finish.
        assertTrue(Pages.until(8000) { CloudStandIn.feedback().isNotEmpty() })
        val sent = CloudStandIn.feedback().single()
        assertEquals("The push to my reader stops halfway.", sent["content"])
        val url = (sent["images"] as List<*>).single().toString()
        // The stored file's key is the part of the URL after /files/; for example a URL ending in
        // /files/a.png gives "a.png", and its bytes must equal the PNG sent.
        assertArrayEquals(png, CloudStandIn.uploadedFile(url.substringAfter("/files/")))
    }

    @Test
    fun tooShortFeedbackIsRefusedBeforeSending() {
        val a = openDetail()
        a.findViewById<EditText>(R.id.etContent).setText("   short  ")
        a.findViewById<android.view.View>(R.id.btnSubmit).performClick()
        // Runs the main looper for 300 ms so the validation result can show.
        Pages.until(300) { false }
        assertEquals(app.getString(R.string.feedback_content_min_length),
            a.findViewById<com.google.android.material.textfield.TextInputLayout>(R.id.tilContent).error.toString())
        assertTrue(CloudStandIn.feedback().isEmpty())
    }
}
