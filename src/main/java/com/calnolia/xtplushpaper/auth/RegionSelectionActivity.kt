/*
 * Shows a screen where the user picks between a "domestic" and an "international" region, styled
 * by ThemeManager's dark-mode flag. onCreate applies the theme, inflates the layout, sets up the
 * status bar, binds views, styles the cards, wires the clicks, and then preselects a region from
 * the device locale. The selectedRegion string is the shared state: selectRegion writes it, and
 * updateMarkerDrawables reads it to decide which marker looks selected. Next stores the choice
 * through RegionSelectionManager and opens LoginActivity while this screen stays on the back
 * stack.
 */
package com.calnolia.xtplushpaper.auth

import android.content.Intent
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.ImageView

import com.calnolia.xtplushpaper.R
import com.calnolia.xtplushpaper.base.BaseActivity
import com.calnolia.xtplushpaper.manager.RegionSelectionManager
import com.calnolia.xtplushpaper.manager.ThemeManager
import com.calnolia.xtplushpaper.utils.Logger

/**
 * 区域选择页面
 * 用户选择使用国内版还是国际版
 */
class RegionSelectionActivity : BaseActivity() {

    private val tag = "RegionSelectionActivity"

    override fun initStatusBar() {
        // Status bar is set up by setupImmersiveStatusBar in onCreate
    }

    private lateinit var btnDomestic: View
    private lateinit var btnInternational: View
    private lateinit var cardDomestic: View
    private lateinit var cardInternational: View
    private lateinit var ivDomesticIcon: ImageView
    private lateinit var ivInternationalIcon: ImageView
    private lateinit var ivDomesticMarker: ImageView
    private lateinit var ivInternationalMarker: ImageView
    private lateinit var btnNext: View

    /**
     * Holds "domestic" or "international" once set; null only until onCreate's first selectRegion
     * call.
     */
    private var selectedRegion: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        // 适配主题
        setTheme(ThemeManager.getInstance(this).getRegionSelectionThemeResId())
        // The theme is set just above this call so that it is in place before the window and the
        // layout are created from it.
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_region_selection)

        setupImmersiveStatusBar()
        // Views must be bound here before applyCardTheme and setupClickListeners run, since both
        // use the lateinit fields.
        initViews()
        applyCardTheme()
        setupClickListeners()

        // 根据系统语言默认选中区域
        val defaultRegion = getDefaultRegionByLocale()
        // Preselecting means a region is already set and Next is already enabled when the screen
        // first appears.
        selectRegion(defaultRegion)
        Logger.d(activityTag, "根据系统语言默认选择区域: $defaultRegion (语言: ${java.util.Locale.getDefault().language})")
    }

    private fun setupImmersiveStatusBar() {
        val themeManager = ThemeManager.getInstance(this)
        // If there is no window, status bar setup is skipped.
        val window = window ?: return
        
        // 1. 根据深/浅色模式设置状态栏颜色
        window.statusBarColor = if (themeManager.isDarkMode()) Color.parseColor("#1E1E24") else Color.parseColor("#F2F2F7")

        // 2. 根据系统版本设置沉浸式布局
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // Android 11+：允许应用内容绘制到系统栏背后
            window.setDecorFitsSystemWindows(false)
            
            // 浅色模式下使用浅色状态栏外观（深色图标），深色模式下清除
            val isLightMode = !themeManager.isDarkMode()
            // The second argument is a mask, so only the light-status-bar bit changes. Passing 0
            // as the appearance clears that bit in dark mode, which keeps status bar icons light
            // on the dark bar colour.
            window.insetsController?.setSystemBarsAppearance(
                if (isLightMode) android.view.WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS else 0,
                android.view.WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS
            )
        } else {
            // Fallback for Android 10 and below: legacy system UI visibility flags
            @Suppress("DEPRECATION")
            window.decorView.systemUiVisibility = (
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        or if (themeManager.isDarkMode()) {
                            0 // 暗黑模式下清除亮色状态栏标志，让文本/图标变白
                        } else {
                            View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR // 浅色模式下设置亮色状态栏标志，让文本/图标变深
                        }
            )
        }
    }

    /**
     * 根据深/浅色模式应用对应的卡片和图标
     */
    private fun applyCardTheme() {
        // The same background resource goes on both cards, so only the marker shows which card is
        // chosen.
        val isDark = ThemeManager.getInstance(this).isDarkMode()
        val cardBg = if (isDark) R.drawable.bg_region_selection_card_dark else R.drawable.bg_region_selection_card
        cardDomestic.setBackgroundResource(cardBg)
        cardInternational.setBackgroundResource(cardBg)
        ivDomesticIcon.setImageResource(if (isDark) R.drawable.ic_region_china_d else R.drawable.ic_region_china)
        ivInternationalIcon.setImageResource(if (isDark) R.drawable.ic_region_global_d else R.drawable.ic_region_global)
        // 同步应用 marker 图标
        updateMarkerDrawables()
    }

    /**
     * 根据当前选中状态和深/浅色模式更新 marker 图标
     * 选中: 深色模式使用 _dark 版本
     */
    private fun updateMarkerDrawables() {
        val isDark = ThemeManager.getInstance(this).isDarkMode()
        // Any value other than "domestic", including null, counts as international here.
        val domesticSelected = selectedRegion == "domestic"
        val selectedDrawable = if (isDark) R.drawable.ic_region_selection_marker_selected_dark
                               else R.drawable.ic_region_selection_marker_selected
        val unselectedDrawable = R.drawable.ic_region_selection_marker_unselected
        ivDomesticMarker.setImageResource(if (domesticSelected) selectedDrawable else unselectedDrawable)
        // The two branches are mirrored, so exactly one marker gets the selected drawable.
        ivInternationalMarker.setImageResource(if (domesticSelected) unselectedDrawable else selectedDrawable)
    }

    private fun initViews() {
        btnDomestic = findViewById(R.id.btnDomestic)
        btnInternational = findViewById(R.id.btnInternational)
        cardDomestic = findViewById(R.id.cardDomestic)
        cardInternational = findViewById(R.id.cardInternational)
        ivDomesticIcon = findViewById(R.id.ivDomesticIcon)
        ivInternationalIcon = findViewById(R.id.ivInternationalIcon)
        ivDomesticMarker = findViewById(R.id.ivDomesticMarker)
        ivInternationalMarker = findViewById(R.id.ivInternationalMarker)
        btnNext = findViewById(R.id.btnNext)
    }

    private fun setupClickListeners() {
        // 国内版点击
        btnDomestic.setOnClickListener {
            selectRegion("domestic")
        }

        // 国际版点击
        btnInternational.setOnClickListener {
            selectRegion("international")
        }

        // 下一步按钮
        btnNext.setOnClickListener {
            // Nothing happens on click while no region is chosen.
            selectedRegion?.let { region ->
                // 保存用户选择的地区
                RegionSelectionManager.setSelectedRegion(this, region)
                Logger.d(tag, "✅ 用户选择区域: $selectedRegion")

                // 跳转到登录页面
                val intent = Intent(this, LoginActivity::class.java)
                startActivity(intent)
                // 不调用 finish()，允许用户按返回键回到此页面
            }
        }
    }

    private fun selectRegion(region: String) {
        selectedRegion = region
        val isDomestic = (region == "domestic")

        // 更新选中状态
        ivDomesticIcon.isSelected = false
        ivInternationalIcon.isSelected = false
        ivDomesticMarker.isSelected = isDomestic
        // The markers' selected flags mirror the chosen region, while both icons are always left
        // unselected.
        ivInternationalMarker.isSelected = !isDomestic

        // 更新 marker 图片资源
        updateMarkerDrawables()

        // 启用下一步按钮
        btnNext.isEnabled = true
        // Every selection re-enables Next at full opacity, whatever state it had before.
        btnNext.alpha = 1.0f

        Logger.d(tag, "选择区域: $region")
    }

    /**
     * 根据系统语言返回默认区域
     * - 简体中文 (zh-CN) → domestic
     * - 其他所有语言 → international
     */
    private fun getDefaultRegionByLocale(): String {
        // The locale is read each time this runs, so it reflects the default locale at that
        // moment.
        val locale = java.util.Locale.getDefault()
        val language = locale.language
        val country = locale.country

        // Both language and country must match. For example, zh with CN gives "domestic", while zh
        // with TW, zh with no country, or en with US all give "international".
        return when {
            // 简体中文用户默认选中国内版
            language == "zh" && country == "CN" -> "domestic"
            // 其他所有语言默认选中国际版
            else -> "international"
        }
    }
}
