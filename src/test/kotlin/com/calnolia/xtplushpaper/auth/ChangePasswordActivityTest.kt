/*
 * Exercises ChangePasswordActivity under Robolectric against CloudStandIn. Each test fills the
 * three password fields and taps the button. It then checks the toast or inline error, whether the
 * page finished, and which password AuthManager.login accepts afterwards. setUp resets
 * CloudStandIn and calls Pages.fresh, and the tests that submit call Pages.login first.
 */
package com.calnolia.xtplushpaper.auth

import android.app.Application
import android.widget.EditText
import org.robolectric.RuntimeEnvironment
import com.calnolia.xtplushpaper.R
import com.calnolia.xtplushpaper.fragment.my.Pages
import com.calnolia.xtplushpaper.host.CloudStandIn
import com.calnolia.xtplushpaper.host.HostNetwork
import com.calnolia.xtplushpaper.manager.AuthManager
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ChangePasswordActivityTest {
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        CloudStandIn.start(); CloudStandIn.reset(); HostNetwork.connectWifi(app)
        Pages.fresh(app)
    }

    /**
     * confirm defaults to new, so a mismatch must be passed in explicitly. Every call builds its
     * own activity instance.
     */
    private fun submit(old: String, new: String, confirm: String = new): ChangePasswordActivity {
        val a = Robolectric.buildActivity(ChangePasswordActivity::class.java).setup().get()
        a.findViewById<EditText>(R.id.etOldPassword).setText(old)
        a.findViewById<EditText>(R.id.etNewPassword).setText(new)
        a.findViewById<EditText>(R.id.etConfirmPassword).setText(confirm)
        a.findViewById<android.view.View>(R.id.btnChangePassword).performClick()
        return a
    }

    @Test
    fun passwordChangedThenLoginWorksWithTheNewOneOnly() {
        Pages.login()
        val a = submit("secret123", "newpass456")
        // The change completes asynchronously, so Pages.until polls until the activity finishes
        // before the toast is read.
        assertTrue(Pages.until { a.isFinishing })
        assertEquals(app.getString(R.string.change_password_success), Pages.toast())
        val auth = AuthManager.getInstance(app)
        // The old password must now fail and the new one succeed, which shows the change reached
        // the account, not just the screen.
        assertTrue(runBlocking { auth.login("13800138000", "secret123") }.isFailure)
        assertTrue(runBlocking { auth.login("13800138000", "newpass456") }.isSuccess)
    }

    @Test
    fun wrongOldPasswordOrMismatchIsRefusedAndThePasswordStays() {
        Pages.login()
        val mismatch = submit("secret123", "newpass456", "other456")
        // The mismatch message is read right after the click with no waiting, so it comes from the
        // page's own checks before any request.
        assertEquals(app.getString(R.string.change_password_new_mismatch),
            mismatch.findViewById<android.widget.TextView>(R.id.tvConfirmPasswordError).text.toString())
        val wrongOld = submit("wrong999", "newpass456")
        // The wrong-old-password case is matched against a literal toast text, not a string
        // resource, and the page must stay open.
        assertTrue(Pages.until { Pages.toast() == "The old password is wrong" })
        assertTrue(!wrongOld.isFinishing)
        // After both refusals, the original password still logs in.
        assertTrue(runBlocking { AuthManager.getInstance(app).login("13800138000", "secret123") }.isSuccess)
    }

    @Test
    fun withoutASessionThePageCloses() {
        // Without Pages.login there is no session, and the page is already finishing once setup
        // returns.
        val a = Robolectric.buildActivity(ChangePasswordActivity::class.java).setup().get()
        assertTrue(a.isFinishing)
    }
}
