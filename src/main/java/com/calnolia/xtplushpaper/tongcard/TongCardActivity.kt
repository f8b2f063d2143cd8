/*
 * Hosts TongCardFragment in the fragment container after applying the theme, and sends back
 * presses through the fragment back stack before closing itself. finishAndGoToMain lets callers
 * leave for MainActivity instead.
 */
package com.calnolia.xtplushpaper.tongcard

import android.content.Intent
import android.os.Bundle
import androidx.activity.OnBackPressedCallback
import com.calnolia.xtplushpaper.MainActivity
import com.calnolia.xtplushpaper.R
import com.calnolia.xtplushpaper.base.BaseActivity
import com.calnolia.xtplushpaper.fragment.wallpaper.tongcard.TongCardFragment
import com.calnolia.xtplushpaper.manager.ThemeManager

/**
 * 纯控制器Activity
 * 只负责管理 TongCardFragment 的生命周期
 * 不包含任何业务逻辑和数据
 */
class TongCardActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        // The theme is applied before super.onCreate and setContentView so the layout inflates
        // with it.
        ThemeManager.getInstance(this).applyTheme(this)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_tong_card)

        // On recreation the fragment manager restores the old fragment, so this check avoids
        // adding a second one.
        if (supportFragmentManager.findFragmentById(R.id.fragmentContainer) == null) {
            supportFragmentManager.beginTransaction()
                .replace(R.id.fragmentContainer, TongCardFragment.newInstance(true))
                .commit()
        }

        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                // Back stack entries are popped first; the activity finishes only when none
                // remain.
                if (supportFragmentManager.backStackEntryCount > 0) {
                    supportFragmentManager.popBackStack()
                } else {
                    finish()
                }
            }
        })
    }

    /**
     * 主动销毁迷你卡页面，返回主界面
     */
    fun finishAndGoToMain() {
        val mainIntent = Intent(this, MainActivity::class.java)
        // CLEAR_TOP reuses an existing MainActivity and removes activities above it in the task.
        mainIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
        startActivity(mainIntent)
        finish()
    }
}
