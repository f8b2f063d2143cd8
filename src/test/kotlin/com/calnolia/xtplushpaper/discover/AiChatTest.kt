package com.calnolia.xtplushpaper.discover

import android.app.Application
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.robolectric.RuntimeEnvironment
import com.calnolia.xtplushpaper.MainActivity
import com.calnolia.xtplushpaper.R
import com.calnolia.xtplushpaper.fragment.my.Pages
import com.calnolia.xtplushpaper.host.CloudStandIn
import com.calnolia.xtplushpaper.host.HostNetwork
import com.calnolia.xtplushpaper.manager.AuthManager
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import com.calnolia.xtplushpaper.network.NetworkManager
import com.calnolia.xtplushpaper.manager.RegionSelectionManager
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class AiChatTest {
    private val app: Application = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        CloudStandIn.start(); CloudStandIn.reset(); HostNetwork.connectWifi(app)
        // Clears AuthManager's static instance field by reflection, as Pages.fresh does, so the
        // getInstance call below works with this test's application and not a manager left from an
        // earlier test.
        AuthManager::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        NetworkManager.initialize(app)
        NetworkManager.clearNetworkCache()
        RegionSelectionManager.setSelectedRegion(app, "domestic")
        val auth = AuthManager.getInstance(app)
        runBlocking {
            auth.sendVerificationCode("13800138000", purpose = "register").getOrThrow()
            auth.register("13800138000", "secret123", CloudStandIn.lastCode("13800138000")!!).getOrThrow()
            auth.login("13800138000", "secret123").getOrThrow()
        }
    }

    /** Lays [v] out on a 1080x5000 screen, so a list binds all its rows. */
    private fun lay(v: View) {
        v.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(5000, View.MeasureSpec.EXACTLY))
        v.layout(0, 0, 1080, 5000)
    }

    /**
     * Collects the text of every TextView under v depth-first, with children in index order; a
     * RecyclerView is laid out first so its rows exist as children before the walk reaches them,
     * and any view that is neither a TextView nor a group adds nothing.
     */
    private fun texts(v: View): List<String> = when (v) {
        is TextView -> listOf(v.text.toString())
        is ViewGroup -> { if (v is RecyclerView) lay(v); (0 until v.childCount).flatMap { texts(v.getChildAt(it)) } }
        else -> emptyList()
    }

    /**
     * Each of the 20 rounds advances the main looper by 100 ms and then sleeps 100 ms of real
     * time, about two seconds in all, so posted UI work and results coming back from other threads
     * can both land before the next step.
     */
    private fun MainActivity.tap(id: Int) {
        findViewById<View>(id).performClick()
        repeat(20) { ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS); Thread.sleep(100) }
    }

    @Test
    fun questionsFromTheUserTabAnsweredInTheChat() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        activity.tap(R.id.nav_user)
        activity.tap(R.id.btnAiChat)
        activity.tap(R.id.btnSend)
        // A send with nothing typed must only show the enter-message toast; it adds no chat row,
        // which the count of three below relies on.
        assertEquals(activity.getString(R.string.ai_chat_enter_message), Pages.toast())
        // The sample button followed by send must produce a row for sample question 1, which the
        // loop at the end looks for.
        activity.tap(R.id.btnSample1)
        activity.tap(R.id.btnSend)
        for (asked in listOf("Which reader fits a pocket?", "How long does the battery last?")) {
            activity.findViewById<EditText>(R.id.textInputEditText).setText(asked)
            activity.tap(R.id.btnSend)
        }
        val shown = texts(activity.findViewById<RecyclerView>(R.id.recyclerViewChat))
        // Three rows are expected: the sample plus the two typed questions. The full list of texts
        // is the failure message, so a wrong count shows what was on screen.
        assertEquals(shown.toString(), 3, shown.count { it.startsWith("You asked:") })
        for (asked in listOf(activity.getString(R.string.ai_chat_sample_question_1), "Which reader fits a pocket?", "How long does the battery last?"))
            assertTrue(shown.toString(), shown.any { it.startsWith("You asked:") && asked in it })
        val battery = "How long does the battery last?"
        // Splitting on the battery question gives 2 pieces only when the text contains it exactly
        // once; if the last question row held it twice, the split would give 3.
        assertEquals("asked once in the prompt", 2, shown.last { it.startsWith("You asked:") }.split(battery).size)
    }
}
