package com.calnolia.xtplushpaper.push

import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.view.View
import androidx.core.content.FileProvider
import androidx.fragment.app.Fragment
import com.calnolia.xtplushpaper.CloudTaskFramework
import com.calnolia.xtplushpaper.MainActivity
import com.calnolia.xtplushpaper.R
import com.calnolia.xtplushpaper.base.ServiceHolder
import com.calnolia.xtplushpaper.fragment.my.ImportFragment
import com.calnolia.xtplushpaper.host.CloudStandIn
import com.calnolia.xtplushpaper.host.HostNetwork
import com.calnolia.xtplushpaper.host.ReaderStandIn
import com.calnolia.xtplushpaper.manager.CloudTaskHistoryManager
import com.calnolia.xtplushpaper.manager.AuthManager
import com.calnolia.xtplushpaper.manager.DeviceManager
import com.calnolia.xtplushpaper.manager.TaskQueueManager
import com.calnolia.xtplushpaper.network.DeviceEndpointProvider
import com.calnolia.xtplushpaper.network.NetworkManager
import com.calnolia.xtplushpaper.service.UnifiedBackgroundService
import com.calnolia.xtplushpaper.wifi.WiFiManager
import kotlinx.coroutines.runBlocking
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** Test set-up shared by the push-area tests: stand-ins, a logged-in user with a bound reader, the service bound. */
object ReaderSession {
    val app: Application get() = RuntimeEnvironment.getApplication()

    fun start(phone: String) {
        // Singletons that keep an earlier test's Application (and its system services) start afresh
        for (c in listOf(AuthManager::class.java, WiFiManager::class.java, TaskQueueManager::class.java, CloudTaskFramework::class.java,
                DeviceManager::class.java, CloudTaskHistoryManager::class.java))
            c.declaredFields.first { it.name.equals("instance", ignoreCase = true) }.apply { isAccessible = true }.set(null, null)
        NetworkManager.notifyHotspotDisconnected()
        // Each test gets new app folders, but FileProvider keeps the first ones it saw for the JVM's life
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
        CloudStandIn.start(); CloudStandIn.reset(); HostNetwork.connectWifi(app)
        ReaderStandIn.start(); ReaderStandIn.reset()
        NetworkManager.initialize(app) // as SplashActivity does
        DeviceEndpointProvider.useLanEndpoint("127.0.0.1")
        val auth = AuthManager.getInstance(app)
        runBlocking {
            auth.sendVerificationCode(phone, purpose = "register").getOrThrow()
            auth.register(phone, "secret123", CloudStandIn.lastCode(phone)!!, nickname = "Ann").getOrThrow()
            auth.login(phone, "secret123").getOrThrow()
            auth.bindDevice("{\"device_id\":\"${ReaderStandIn.DEVICE_ID}\",\"brand\":\"XT\"}").getOrThrow()
        }
        app.getSharedPreferences("push_mode_hint_prefs", 0).edit().putBoolean("has_acknowledged", true).commit()
        // ServiceHolder binds once per process: each test's main window binds this test's service afresh
        ServiceHolder::class.java.getDeclaredField("bound").apply { isAccessible = true }.setBoolean(null, false)
        val service = Robolectric.setupService(UnifiedBackgroundService::class.java)
        shadowOf(app).setComponentNameAndServiceForBindService(
            ComponentName(app, UnifiedBackgroundService::class.java), service.onBind(Intent())
        )
    }

    /**
     * The main window on its import page. The layout's bottom navigation has no menu yet (res/menu is missing, the
     * main window's issue), so the import tab is put in place as MainActivity.showTab does.
     */
    fun main(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get().also {
        it.supportFragmentManager.beginTransaction().replace(R.id.fragmentContainer, ImportFragment()).commitNow()
        idle()
    }

    /** Runs the main looper and gives Dispatchers.IO work [ms] of real time, [rounds] times. */
    fun idle(rounds: Int = 1, ms: Long = 300) = repeat(rounds) {
        shadowOf(android.os.Looper.getMainLooper()).idle(); Thread.sleep(ms); shadowOf(android.os.Looper.getMainLooper()).idle()
    }

    /** Waits until [done] holds (up to [maxMs]), running the main looper. */
    fun until(maxMs: Long = 5000, done: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + maxMs
        while (System.currentTimeMillis() < end) { idle(1, 100); if (done()) return true }
        return done()
    }

    fun MainActivity.current(): Fragment? =
        supportFragmentManager.findFragmentById(R.id.fragmentContainer)

    fun MainActivity.tap(id: Int) {
        val v = findViewById<View>(id) ?: error("no view ${resources.getResourceEntryName(id)} on ${current()}")
        v.performClick(); idle()
    }
}
