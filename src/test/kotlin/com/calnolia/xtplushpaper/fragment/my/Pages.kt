package com.calnolia.xtplushpaper.fragment.my

import android.app.Application
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import org.robolectric.RuntimeEnvironment
import com.calnolia.xtplushpaper.R
import com.calnolia.xtplushpaper.host.CloudStandIn
import com.calnolia.xtplushpaper.manager.AuthManager
import com.calnolia.xtplushpaper.network.NetworkManager
import kotlinx.coroutines.runBlocking
import org.robolectric.Robolectric
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast

/** Shared steps of the my-pages tests: a user logged in through the app's AuthManager, a page shown, waits. */
object Pages {
    /** The app's singletons bound to this test's application (Robolectric makes a new one per test). */
    fun fresh(app: Application) {
        AuthManager::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        NetworkManager.initialize(app)
        NetworkManager.clearNetworkCache()
    }

    fun login(phone: String = "13800138000", password: String = "secret123"): AuthManager = runBlocking {
        val auth = AuthManager.getInstance(RuntimeEnvironment.getApplication())
        auth.sendVerificationCode(phone, null, "register").getOrThrow()
        auth.register(phone, password, CloudStandIn.lastCode(phone)!!, nickname = "Ann").getOrThrow()
        auth.login(phone, password).getOrThrow()
        auth
    }

    fun show(fragment: Fragment): AppCompatActivity {
        val controller = Robolectric.buildActivity(AppCompatActivity::class.java)
        val a = controller.get().apply { setTheme(R.style.Theme_XtPlusHPaper_NoActionBar) }
        controller.setup()
        // The container gets the id the transaction replaces into, and commitNow attaches the
        // fragment synchronously, so the returned activity already shows the fragment's views.
        a.setContentView(FrameLayout(a).apply { id = R.id.fragmentContainer })
        a.supportFragmentManager.beginTransaction().replace(R.id.fragmentContainer, fragment).commitNow()
        return a
    }

    /** The text of the last toast; the app's toasts carry it in their own view. */
    fun toast(): String? = ShadowToast.getLatestToast()?.let { t ->
        ShadowToast.getTextOfLatestToast() ?: t.view?.let(::firstText)
    }

    /**
     * Returns the text of the first TextView found depth-first, or null if the view holds none.
     */
    private fun firstText(v: View): String? = when (v) {
        is TextView -> v.text.toString()
        is ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { firstText(v.getChildAt(it)) }
        else -> null
    }

    /**
     * Runs the main looper before each check and returns true as soon as done holds, or false
     * after ms, 5000 by default, with 20 ms sleeps between tries; callers wrap it in assertTrue,
     * or use a condition that is never true to pass time.
     */
    fun until(ms: Long = 5000, done: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + ms
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper()
            if (done()) return true
            Thread.sleep(20)
        }
        return false
    }
}
