/*
 * Keeps a static handle to the Application for code that has no Context, and defers crash
 * reporting and action tracking until initializeSDKs is called, which takes effect at most once
 * per process through the sdkInitialized flag.
 */
package com.calnolia.xtplushpaper

import android.app.Application
import android.content.Context
import com.calnolia.xtble.BleLogger
import com.calnolia.xtplushpaper.tracker.UserActionTracker
import com.tencent.bugly.crashreport.CrashReport

/**
 * 应用入口：第三方 SDK（Bugly 等）只在用户同意隐私政策后由 initializeSDKs() 初始化
 */
class XtPlusHPaperApplication : Application() {

    override fun onCreate() {
        super.onCreate()
        instance = this
        BleLogger.setContext(this)
    }

    fun initializeSDKs() {
        if (sdkInitialized) return
        CrashReport.initCrashReport(applicationContext)
        UserActionTracker.initialize(this)
        // The flag is set only after both SDKs have started, so an exception during init leaves it
        // false.
        sdkInitialized = true
    }

    companion object {
        private lateinit var instance: XtPlusHPaperApplication

        @Volatile
        private var sdkInitialized = false

        fun getInstance(): Context = instance

        fun isSDKInitialized(): Boolean = sdkInitialized
    }
}
