package com.calnolia.xtplushpaper.fragment.my

import android.app.Application
import android.content.DialogInterface
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import org.robolectric.RuntimeEnvironment
import com.calnolia.xtplushpaper.BuildConfig
import com.calnolia.xtplushpaper.R
import com.calnolia.xtplushpaper.auth.LoginActivity
import com.calnolia.xtplushpaper.host.CloudStandIn
import com.calnolia.xtplushpaper.host.HostNetwork
import com.calnolia.xtplushpaper.manager.AuthManager
import com.calnolia.xtplushpaper.manager.ThemeManager
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class AppSettingsFragmentTest {
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        CloudStandIn.start(); CloudStandIn.reset(); HostNetwork.connectWifi(app)
        Pages.fresh(app)
    }

    @Test
    fun themeSwitchedIsKeptForTheNextPage() {
        // The theme is read before the click so the test can prove the click changed it.
        val before = ThemeManager.getInstance(app).getCurrentTheme()
        Pages.show(AppSettingsFragment()).findViewById<android.view.View>(R.id.btnThemeSetting).performClick()
        val after = ThemeManager.getInstance(app).getCurrentTheme()
        assertTrue(before != after)
        // A second, new page has to read the stored theme, so its status text must match the
        // current display name and the theme must still be the switched one.
        val page = Pages.show(AppSettingsFragment())
        assertEquals(ThemeManager.getInstance(app).getThemeDisplayName(app),
            page.findViewById<android.widget.TextView>(R.id.tvThemeStatus).text.toString())
        assertEquals(after, ThemeManager.getInstance(app).getCurrentTheme())
    }

    @Test
    fun updateCheckOffersANewerVersionAndSaysLatestForTheSame() {
        val page = Pages.show(AppSettingsFragment())
        CloudStandIn.setClientVersion(BuildConfig.VERSION_NAME, 1)
        page.findViewById<android.view.View>(R.id.btnCheckUpdate).performClick()
        assertTrue(Pages.until { Pages.toast() == app.getString(R.string.version_is_latest) })
        // With a higher version name advertised, the same button must open a dialog whose
        // tvVersion shows 99.0.0.
        CloudStandIn.setClientVersion("99.0.0", 9900)
        page.findViewById<android.view.View>(R.id.btnCheckUpdate).performClick()
        assertTrue(Pages.until { ShadowDialog.getLatestDialog()?.findViewById<android.widget.TextView>(R.id.tvVersion)
            ?.text?.contains("99.0.0") == true })
    }

    @Test
    fun accountDeletedWithTheCodeThenLoginIsRefused() {
        Pages.login()
        val page = Pages.show(AppSettingsFragment())
        page.findViewById<android.view.View>(R.id.btnDeleteAccount).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // The code dialog appears asynchronously after the confirmation, so the test waits until
        // the latest dialog holds an EditText before using it.
        assertTrue(Pages.until { (ShadowDialog.getLatestDialog() as AlertDialog).window!!.decorView.findEditText() != null })
        val codeDialog = ShadowDialog.getLatestDialog() as AlertDialog
        codeDialog.window!!.decorView.findEditText()!!.setText(CloudStandIn.lastCode("13800138000", "delete_account"))
        codeDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        assertTrue(Pages.until { CloudStandIn.user("13800138000") == null })
        // After deletion the page must start LoginActivity; nextStartedActivity is polled because
        // the start happens asynchronously.
        assertTrue(Pages.until { shadowOf(page).nextStartedActivity?.component?.className == LoginActivity::class.java.name })
        assertFalse(AuthManager.getInstance(app).isLoggedIn())
        assertTrue(runBlocking { AuthManager.getInstance(app).login("13800138000", "secret123") }.isFailure)
    }

    @Test
    fun deleteAccountWithAWrongCodeKeepsTheAccount() {
        Pages.login()
        val page = Pages.show(AppSettingsFragment())
        page.findViewById<android.view.View>(R.id.btnDeleteAccount).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        assertTrue(Pages.until { (ShadowDialog.getLatestDialog() as AlertDialog).window!!.decorView.findEditText() != null })
        val codeDialog = ShadowDialog.getLatestDialog() as AlertDialog
        // Uses 000000 unless it equals the issued code, in which case it uses 111111, so the
        // entered code always differs from the real one.
        codeDialog.window!!.decorView.findEditText()!!.setText("000000".takeIf { it != CloudStandIn.lastCode("13800138000", "delete_account") } ?: "111111")
        codeDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Formatting the failure string with an empty argument and trimming it leaves its fixed
        // prefix, so any reason appended after it still matches.
        assertTrue(Pages.until { Pages.toast()?.startsWith(app.getString(R.string.delete_account_failed, "").trim()) == true })
        assertTrue(CloudStandIn.user("13800138000") != null)
        assertTrue(AuthManager.getInstance(app).isLoggedIn())
    }
}

/**
 * Depth-first search that returns the first EditText under this view, or null when there is none.
 */
private fun android.view.View.findEditText(): EditText? = when (this) {
    is EditText -> this
    is android.view.ViewGroup -> (0 until childCount).firstNotNullOfOrNull { getChildAt(it).findEditText() }
    else -> null
}
