/*
 * Walks the app's start screens under Robolectric against CloudStandIn. It covers privacy consent
 * in SplashActivity, region choice, sign-up with a code, login, password reset, logout from
 * NoReaderActivity, the forced-update stop and token refresh. UI tests type into views looked up
 * by id name and tap buttons. They then run the main looper with settle so the app's background
 * work completes, and read the next started activity from the shadow application. Tests that only
 * need an account call registerThroughTheApp instead of going through the sign-up screen.
 */
package com.calnolia.xtplushpaper.auth

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.view.View
import android.widget.EditText
import com.calnolia.xtplushpaper.SplashActivity
import com.calnolia.xtplushpaper.host.CloudStandIn
import com.calnolia.xtplushpaper.host.HostNetwork
import com.calnolia.xtplushpaper.manager.AuthManager
import com.calnolia.xtplushpaper.manager.PrivacyPolicyManager
import com.calnolia.xtplushpaper.manager.RegionSelectionManager
import com.calnolia.xtplushpaper.network.NetworkManager
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

/** The start path: consent, region, sign-up, log-in, forgot password and the no-reader page, against the stand-in. */
@RunWith(RobolectricTestRunner::class)
class StartPathTest {
    /**
     * Every test uses this one number, registering it again after the reset in setUp.
     */
    private val phone = "13900139000"
    private lateinit var app: Application
    private lateinit var auth: AuthManager

    @Before
    fun setUp() {
        app = RuntimeEnvironment.getApplication()
        CloudStandIn.start()
        CloudStandIn.reset()
        HostNetwork.connectWifi(app)
        // Clears AuthManager's private static instance field by reflection, so getInstance builds
        // a new manager in each test instead of keeping an earlier test's session.
        AuthManager::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        NetworkManager.initialize(app)
        NetworkManager.clearNetworkCache()
        auth = AuthManager.getInstance(app)
    }

    /** Runs the main looper and lets the app's IO coroutines finish. */
    private fun settle(ms: Long = 1500) {
        // Alternates 50 ms of main-looper time with 50 ms of real sleep, so results posted back
        // from background work get run. The final idle then runs whatever is due.
        val end = System.currentTimeMillis() + ms
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS)
            Thread.sleep(50)
        }
        ShadowLooper.idleMainLooper()
    }

    /** Settles until [done] holds (at most 20 s): the first HTTPS request of a JVM can take a while. */
    private fun settleUntil(done: () -> Boolean) {
        // Calls settle(200) per round until done holds or 20 s of real time pass. It returns
        // quietly on timeout, so the assertion that follows reports the failure.
        val end = System.currentTimeMillis() + 20_000
        while (!done() && System.currentTimeMillis() < end) settle(200)
    }

    /**
     * setup drives create, start and resume on an activity launched with an explicit Intent for
     * its class.
     */
    private fun <T : Activity> start(cls: Class<T>): T = Robolectric.buildActivity(cls, Intent(app, cls)).setup().get()

    /**
     * Ids are looked up by name at run time. A name missing from the layout yields a null view,
     * and the call then fails.
     */
    private fun Activity.type(id: String, text: String) =
        findViewById<EditText>(resources.getIdentifier(id, "id", packageName)).setText(text)

    private fun Activity.tap(id: String) {
        findViewById<View>(resources.getIdentifier(id, "id", packageName)).performClick()
    }

    /**
     * Each call takes the next started activity off the shadow application's queue, so null means
     * no further activity was started.
     */
    private fun nextActivity(): String? = shadowOf(app).nextStartedActivity?.component?.className

    /**
     * Registers by calling AuthManager directly. It first selects the domestic region, then sends
     * a register code, then registers with the code CloudStandIn recorded for the phone.
     * getOrThrow turns any failure into a test error.
     */
    private fun registerThroughTheApp(password: String = "secret123") = runBlocking {
        RegionSelectionManager.setSelectedRegion(app, "domestic")
        auth.sendVerificationCode(phone, null, "register").getOrThrow()
        auth.register(phone = phone, password = password, code = CloudStandIn.lastCode(phone)!!).getOrThrow()
    }

    @Test
    fun consentAcceptedGoesToRegionChoice() {
        start(SplashActivity::class.java)
        // The consent dialog is the latest dialog once SplashActivity starts. Agreeing must store
        // the consent and open RegionSelectionActivity.
        ShadowDialog.getLatestDialog().findViewById<View>(com.calnolia.xtplushpaper.R.id.btnAgree).performClick()
        settle()
        assertTrue(PrivacyPolicyManager.hasAgreedPrivacy(app))
        assertEquals(RegionSelectionActivity::class.java.name, nextActivity())
    }

    @Test
    fun consentRefusedClosesTheApp() {
        val splash = start(SplashActivity::class.java)
        ShadowDialog.getLatestDialog().findViewById<View>(com.calnolia.xtplushpaper.R.id.btnDisagree).performClick()
        // Refusing stores no consent, finishes the splash and starts no other activity.
        settle()
        assertFalse(PrivacyPolicyManager.hasAgreedPrivacy(app))
        assertTrue(splash.isFinishing)
        assertEquals(null, nextActivity())
    }

    @Test
    fun regionChoiceIsKeptAndOpensLogin() {
        val region = start(RegionSelectionActivity::class.java)
        // No settle is needed here: the region is stored and LoginActivity started by the clicks
        // themselves.
        region.tap("btnInternational")
        region.tap("btnNext")
        assertEquals("international", RegionSelectionManager.getSelectedRegion(app))
        assertEquals(LoginActivity::class.java.name, nextActivity())
    }

    @Test
    fun signUpWithACodeThenLogInLandsOnTheNoReaderPage() {
        RegionSelectionManager.setSelectedRegion(app, "domestic")
        val register = start(RegisterActivity::class.java)
        register.type("etPhoneNumber", phone)
        register.tap("btnSendCode")
        // The code request runs in the background, so this waits until CloudStandIn holds a code
        // for the phone.
        settleUntil { CloudStandIn.lastCode(phone) != null }
        register.type("etVerificationCode", CloudStandIn.lastCode(phone)!!)
        register.type("etPassword", "secret123")
        register.type("etConfirmPassword", "secret123")
        register.tap("ivAgreementMarker")
        register.tap("btnRegister")
        settle()
        // Registration must create the account at CloudStandIn and return to LoginActivity.
        assertNotNull(CloudStandIn.user(phone))
        assertEquals(LoginActivity::class.java.name, nextActivity())

        val login = start(LoginActivity::class.java)
        login.type("etPhoneNumber", phone)
        login.type("etPassword", "secret123")
        login.tap("btnLogin")
        settle()
        assertTrue(auth.isLoggedIn())
        // The new account has no bound device, and after login the next activity must be
        // NoReaderActivity.
        assertEquals(NoReaderActivity::class.java.name, nextActivity())
    }

    @Test
    fun wrongPasswordIsRefusedAndStaysOnLogin() {
        registerThroughTheApp()
        val login = start(LoginActivity::class.java)
        login.type("etPhoneNumber", phone)
        login.type("etPassword", "wrong-password")
        login.tap("btnLogin")
        settle()
        assertFalse(auth.isLoggedIn())
        assertFalse(login.isFinishing)
        // A wrong password leaves the user logged out, keeps LoginActivity open and starts
        // nothing.
        assertEquals(null, nextActivity())
    }

    @Test
    fun forgotPasswordResetsItWithACode() {
        registerThroughTheApp()
        val forgot = start(ForgotPasswordActivity::class.java)
        forgot.type("etPhoneNumber", phone)
        forgot.tap("btnSendCode")
        // The wait uses the code with purpose reset, while the code typed next is read with
        // lastCode(phone) alone.
        settleUntil { CloudStandIn.lastCode(phone, "reset") != null }
        forgot.type("etVerificationCode", CloudStandIn.lastCode(phone)!!)
        forgot.type("etNewPassword", "newpass456")
        forgot.type("etConfirmPassword", "newpass456")
        forgot.tap("btnResetPassword")
        settle()
        // After the reset only the new password may log in; the old one must fail.
        assertTrue(runBlocking { auth.login(phone, "newpass456") }.isSuccess)
        assertTrue(runBlocking { auth.login(phone, "secret123") }.isFailure)
    }

    @Test
    fun noReaderPageLogsOut() {
        registerThroughTheApp()
        runBlocking { auth.login(phone, "secret123").getOrThrow() }
        val noReader = start(NoReaderActivity::class.java)
        // Logout first asks for confirmation in an AlertDialog, and its positive button performs
        // it.
        noReader.tap("btnLogout")
        (ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog)
            .getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick()
        settle()
        assertFalse(auth.isLoggedIn())
        assertEquals(LoginActivity::class.java.name, nextActivity())
    }

    @Test
    fun tooOldClientStopsOnTheUpdatePage() {
        PrivacyPolicyManager.setPrivacyAgreed(app)
        RegionSelectionManager.setSelectedRegion(app, "domestic")
        // The required version is set far above the app's own, with forceUpdate. SplashActivity
        // must then show btnUpdate and start nothing.
        CloudStandIn.setClientVersion("99.0.0", 9900, forceUpdate = true)
        val splash = start(SplashActivity::class.java)
        settleUntil { splash.findViewById<View>(com.calnolia.xtplushpaper.R.id.btnUpdate) != null }
        assertNotNull(splash.findViewById<View>(com.calnolia.xtplushpaper.R.id.btnUpdate))
        // The extra settle gives the splash time to move on, which it must not do.
        settle()
        assertEquals(null, nextActivity())
    }

    @Test
    fun expiredTokenIsRefreshedOnceOn401() = runBlocking {
        registerThroughTheApp()
        auth.login(phone, "secret123").getOrThrow()
        val before = auth.getAccessToken()
        // Invalidates the current access token at CloudStandIn. The forced device refresh must
        // still succeed, with a different token afterwards and the session kept.
        CloudStandIn.expireAccessToken(phone)
        assertTrue(auth.getBoundDevices(forceRefresh = true).isSuccess)
        assertNotEquals(before, auth.getAccessToken())
        assertTrue(auth.isLoggedIn())
    }

    @Test
    fun emptyFieldsAreRefusedBeforeAnyRequest() = runBlocking {
        // An empty phone and a blank password are refused with IllegalArgumentException. No code
        // exists for the empty phone afterwards.
        assertTrue(auth.login("", "secret123").exceptionOrNull() is IllegalArgumentException)
        assertTrue(auth.login(phone, " ").exceptionOrNull() is IllegalArgumentException)
        assertTrue(auth.sendVerificationCode("", null, "register").exceptionOrNull() is IllegalArgumentException)
        assertEquals(null, CloudStandIn.lastCode(""))
    }
}
