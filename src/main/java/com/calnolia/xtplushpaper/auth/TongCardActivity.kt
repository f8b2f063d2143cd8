/*
 * Hosts TongCardFragment in a themed screen, and Back leads to MainActivity instead of the
 * previous screen.
 */
package com.calnolia.xtplushpaper.auth

import android.content.Intent
import android.os.Bundle
import com.calnolia.xtplushpaper.MainActivity
import com.calnolia.xtplushpaper.R
import com.calnolia.xtplushpaper.base.BaseActivity
import com.calnolia.xtplushpaper.fragment.wallpaper.tongcard.TongCardFragment
import com.calnolia.xtplushpaper.manager.ThemeManager

class TongCardActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        // The theme is applied before super.onCreate so that the inflated views pick it up.
        ThemeManager.getInstance(this).applyTheme(this)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_tong_card)

        // Skipping this when a fragment already exists avoids adding a duplicate after recreation
        // restores it.
        if (supportFragmentManager.findFragmentById(R.id.fragmentContainer) == null) {
            supportFragmentManager.beginTransaction()
                .replace(R.id.fragmentContainer, TongCardFragment.newInstance(true))
                .commit()
        }
    }

    override fun onBackPressed() {
        finishAndGoToMain()
    }

    fun finishAndGoToMain() {
        val intent = Intent(this, MainActivity::class.java).apply {
            // CLEAR_TOP finishes the activities above an existing MainActivity instead of stacking
            // a new one.
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
        }
        startActivity(intent)
        finish()
    }
}
