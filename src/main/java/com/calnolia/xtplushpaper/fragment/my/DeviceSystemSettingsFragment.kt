/*
 * Shows the device's system settings (language, page-turn speed, sleep and shutdown timers,
 * power-button mode, two reading switches and auto page turn) as form controls, and loads and
 * saves them through the background service by submitting tasks to TaskQueueManager. The controls
 * start disabled. Once the service connects, a load task fetches a DeviceSystemSettings, stores it
 * in currentSettings and calls updateUI, which maps its integer codes onto the radio groups and
 * switches. Saving runs the other way: createSettingsFromUI turns the checked controls back into
 * codes read from integer resources, copies the fields that have no control from currentSettings,
 * and a task passes the object to the service. The rest is a set of Wi-Fi dialogs: a
 * connection-progress dialog whose views live in nullable fields, and several ways to choose or
 * type an SSID and password, each ending in sendWiFiConfigToDevice.
 */
package com.calnolia.xtplushpaper.fragment.my

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.provider.Settings
import android.text.InputType
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.Spinner
import android.widget.Switch
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.lifecycleScope
import com.calnolia.xtplushpaper.R
import com.calnolia.xtplushpaper.api.DeviceAPI
import com.calnolia.xtplushpaper.base.BaseAuthFragment
import com.calnolia.xtplushpaper.manager.GlobalProgressManager
import com.calnolia.xtplushpaper.manager.TaskPriority
import com.calnolia.xtplushpaper.manager.TaskQueueManager
import com.calnolia.xtplushpaper.model.DeviceSystemSettings
import com.calnolia.xtplushpaper.network.DeviceEndpointProvider
import com.calnolia.xtplushpaper.service.UnifiedBackgroundService
import com.calnolia.xtplushpaper.utils.Logger
import com.calnolia.xtplushpaper.utils.ToastUtils
import com.calnolia.xtplushpaper.utils.WiFiConnectionAnimation
import com.calnolia.xtplushpaper.wifi.WiFiConfig
import com.calnolia.xtplushpaper.wifi.WiFiManager
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * 设备系统设置Fragment
 * 负责显示和管理系统设置
 */
class DeviceSystemSettingsFragment : BaseAuthFragment() {

    // UI组件
    private lateinit var btnBack: ImageButton
    /**
     * Internal rather than private so that other code in the module can reach it. It is enabled
     * and disabled separately from setControlsEnabled, which never touches it.
     */
    internal lateinit var btnSave: TextView
    /**
     * The selected position doubles as the language code. updateUI selects position
     * settings.language, and createSettingsFromUI reads the code back from the selected position.
     */
    private lateinit var spinnerLanguage: Spinner
    /**
     * Holds two options, high and ultra. An sdFrequency matching neither is shown as high.
     */
    private lateinit var radioGroupPageSpeed: RadioGroup
    /**
     * Sleep time options are 5 minutes, 15 minutes and never. Any other device value is shown as
     * never.
     */
    private lateinit var radioGroupSleepTime: RadioGroup
    /**
     * Shutdown time options are 20 minutes, 60 minutes and never. Any other device value is shown
     * as never.
     */
    private lateinit var radioGroupShutdownTime: RadioGroup
    /**
     * Power-button mode, short or long, mapped to and from the onTime field. Any unknown value is
     * shown as short.
     */
    private lateinit var radioGroupPowerButton: RadioGroup
    /**
     * First half of the auto page turn choice (options 1 to 5). setupAutoPageTurnRadioGroups keeps
     * at most one button checked across this group and radioGroupAutoPageTurn2.
     */
    private lateinit var radioGroupAutoPageTurn: RadioGroup
    /**
     * Second half of the auto page turn choice: options 6 to 9 plus the off button, which is also
     * the fallback for any unknown zdfySecond.
     */
    private lateinit var radioGroupAutoPageTurn2: RadioGroup
    /**
     * Checked exactly when readProgress equals the switch-on integer resource. Saving writes the
     * switch-on or switch-off resource value.
     */
    private lateinit var switchReadProgress: Switch
    /**
     * Checked exactly when readNight equals the switch-on integer resource. Saved the same way as
     * switchReadProgress.
     */
    private lateinit var switchReadNight: Switch

    // 语言选项TextView
    private lateinit var tvLanguageValue: TextView

    // 当前设置
    internal var currentSettings: DeviceSystemSettings? = null

    // WiFi连接动画
    private val wifiAnimation = WiFiConnectionAnimation()
    /**
     * This field and the five below it stay null until showWiFiConnectionDialog inflates the
     * dialog layout. Until then showWiFiConnectionStatus and updateStepIndicator do nothing,
     * because each call goes through a safe call.
     */
    private var wifiProgressBar: ProgressBar? = null
    private var wifiTvStatus: TextView? = null
    private var wifiBtnCancel: Button? = null
    private var stepConnect: LinearLayout? = null
    private var stepLoad: LinearLayout? = null
    private var stepComplete: LinearLayout? = null

    // WiFi连接对话框
    internal var wifiConnectionDialog: AlertDialog? = null

    /**
     * Feature name handed to BaseAuthFragment, read from a string resource so that it follows the
     * app locale.
     */
    override fun getFeatureName(): String = getString(R.string.device_settings_feature_name)

    /**
     * Short alias for safeContext. Callers use its null result to skip work when the fragment has
     * no context.
     */
    private fun ctxOrNull(): Context? = safeContext()

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_device_system_settings, container, false)
    }

    /**
     * Order matters here. initViews must run before setupSpinners, setupClickListeners and
     * setControlsEnabled, because each of those reads lateinit views and would throw if they were
     * unassigned.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Also installs the auto page turn listeners, so they are in place before updateUI checks
        // any button.
        initViews(view)
        setupSpinners()
        setupClickListeners()
        // 设置默认禁用状态
        setControlsEnabled(false)
        
        // 调用父类onViewCreated
        super.onViewCreated(view, savedInstanceState)
    }
    
    /**
     * Loading starts here rather than in onViewCreated because loadSystemSettings returns at once
     * while backgroundService is still null.
     */
    override fun onServiceConnected(service: UnifiedBackgroundService) {
        super.onServiceConnected(service)
        // service已连接，可以安全地加载系统设置
        loadSystemSettings()
    }

    /**
     * 初始化视图组件
     */
    private fun initViews(view: View) {
        btnBack = view.findViewById(R.id.btnBack)
        btnSave = view.findViewById(R.id.btnSave)
        spinnerLanguage = view.findViewById(R.id.spinnerLanguage)
        radioGroupPageSpeed = view.findViewById(R.id.radioGroupPageSpeed)
        radioGroupSleepTime = view.findViewById(R.id.radioGroupSleepTime)
        radioGroupShutdownTime = view.findViewById(R.id.radioGroupShutdownTime)
        radioGroupPowerButton = view.findViewById(R.id.radioGroupPowerButton)
        radioGroupAutoPageTurn = view.findViewById(R.id.radioGroupAutoPageTurn)
        radioGroupAutoPageTurn2 = view.findViewById(R.id.radioGroupAutoPageTurn2)
        switchReadProgress = view.findViewById(R.id.switchReadProgress)
        switchReadNight = view.findViewById(R.id.switchReadNight)
        tvLanguageValue = view.findViewById(R.id.tvLanguageValue)

        // 设置RadioGroup互斥逻辑
        setupAutoPageTurnRadioGroups()
    }

    /**
     * 设置自动翻页RadioGroup的互斥逻辑
     */
    private fun setupAutoPageTurnRadioGroups() {
        // 第一个RadioGroup（选项1-5）
        radioGroupAutoPageTurn.setOnCheckedChangeListener { group, checkedId ->
            if (checkedId != -1 && group.findViewById<RadioButton>(checkedId).isChecked) {
                // clearCheck on the other group fires that group's listener first with the id of the
                // button it unchecks, then with -1. Acting only for a checked button on both sides
                // stops the two groups from clearing each other (or the choice just made). With it,
                // at most one auto page turn option is ever checked across both groups.
                radioGroupAutoPageTurn2.clearCheck()
            }
        }

        // 第二个RadioGroup（选项6-9及关闭）
        radioGroupAutoPageTurn2.setOnCheckedChangeListener { group, checkedId ->
            if (checkedId != -1 && group.findViewById<RadioButton>(checkedId).isChecked) {
                // Same guard as in the first group, in the other direction. Because of it,
                // updateUI can check a button in one group, and any stale choice left in the other
                // group is cleared.
                radioGroupAutoPageTurn.clearCheck()
            }
        }
    }

    /**
     * 设置语言下拉列表
     */
    private fun setupSpinners() {
        // With no context, the spinner gets no adapter. The method logs the reason and returns.
        val ctx = ctxOrNull()
        if (ctx == null) {
            Logger.w(getFragmentTag(), "Context不可用，跳过初始化语言下拉")
            return
        }
        // 语言下拉列表
        val languages = arrayOf(
            getString(R.string.device_settings_language_simplified_chinese),
            getString(R.string.device_settings_language_english),
            getString(R.string.device_settings_language_traditional_chinese),
            getString(R.string.device_settings_language_japanese)
        )

        // The adapter keeps the order of languages: simplified Chinese, English, traditional
        // Chinese, Japanese. That order defines which language code each position stands for.
        val languageAdapter = ArrayAdapter(
            ctx,
            android.R.layout.simple_spinner_item,
            languages
        )
        languageAdapter.setDropDownViewResource(
            android.R.layout.simple_spinner_dropdown_item
        )
        spinnerLanguage.setAdapter(languageAdapter)

        // 添加监听器，当选择变化时更新TextView
        spinnerLanguage.setOnItemSelectedListener(object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                // position indexes the same languages array the adapter shows, so the label always
                // matches the spinner entry. This also replaces the text updateUI set whenever the
                // spinner reports a selection.
                tvLanguageValue.setText(languages[position])
            }
            override fun onNothingSelected(parent: AdapterView<*>?) {}
        })
    }

    /**
     * 设置点击监听器
     */
    private fun setupClickListeners() {
        // 返回按钮
        btnBack.setOnClickListener {
            requireActivity().onBackPressed()
        }

        // 保存按钮
        btnSave.setOnClickListener {
            // saveSystemSettings itself refuses to run until a load has filled currentSettings and
            // the service is connected.
            saveSystemSettings()
        }
    }

    /**
     * 加载系统设置
     * UI只负责提交Task
     * 
     * @param retryCount 重试次数，默认0
     */
    internal fun loadSystemSettings(retryCount: Int = 0) {
        // 检查Fragment是否仍然附加到Activity
        val ctx = safeContext()
        // Returns before touching any view or the task queue. Without a context, neither the queue
        // nor the string resources can be reached.
        if (ctx == null) {
            Logger.w(getFragmentTag(), "Fragment未附着，无法加载系统设置")
            return
        }

        // The task body below runs later, inside TaskQueueManager, not during this call. The
        // method returns as soon as the task is queued.
        Logger.d(getFragmentTag(), "📂 使用Task加载系统设置")

        // Also checked inside the task. If backgroundService is null when the task runs, the `!!`
        // throws, the catch block below handles it, and the task reports false.
        if (backgroundService == null) {
            Logger.e(getFragmentTag(), "❌ backgroundService未初始化，无法加载")
            return
        }

        // 禁用控件，防止加载期间用户操作
        setControlsEnabled(false)
        // The save button is handled apart from setControlsEnabled. After a failed load it stays
        // disabled, because only the success path turns it back on.
        btnSave.isEnabled = false

        // Task ids are the prefix plus the current epoch milliseconds, so loads started in
        // different milliseconds get different ids.
        val taskId = "load_system_settings_${System.currentTimeMillis()}"
        // Falls back to a fixed English label if the resource lookup throws, so the task is still
        // queued with a readable name.
        val taskName =
            try {
                ctx.getString(R.string.device_settings_system_settings_title)
            } catch (e: Exception) {
                "System Settings"
            }

        // The block's Boolean result tells the queue whether the task succeeded: true after a
        // non-null load, false for a null result or any exception.
        TaskQueueManager.getInstance(ctx).submitTask(
            taskId,
            GlobalProgressManager.TaskType.SYSTEM_SETTINGS,
            taskName,
            TaskPriority.URGENT,
            3
        ) { _ ->
            Logger.d(getFragmentTag(), "========== Task执行：加载系统设置 ==========")
            try {
                val service = backgroundService
                // A null return from the service counts as a failed load. Only a non-null settings
                // object reaches the UI.
                val settings = service!!.getSystemSettings()
                
                if (settings != null) {
                    // 加载成功
                    Logger.d(getFragmentTag(), "✅ 系统设置加载成功")
                    // Logs only language, sdFrequency and sleepTime as a sample of the loaded
                    // values.
                    Logger.d(getFragmentTag(), "设置详情: language=${settings.language}, sdFrequency=${settings.sdFrequency}, sleepTime=${settings.sleepTime}")
                    
                    // 在主线程更新UI
                    lifecycleScope.launch(Dispatchers.Main) {
                        // currentSettings is set only on this success path, and on the main thread
                        // together with the UI update. saveSystemSettings uses it as the "loaded"
                        // flag and as the source of wallpaperMode and sleepImage.
                        currentSettings = settings
                        // Runs before the controls are re-enabled, so the user never sees editable
                        // controls still holding their default checks.
                        updateUI(settings)
                        setControlsEnabled(true)
                        btnSave.isEnabled = true
                    }
                    true
                } else {
                    // Null result: the controls and the save button both stay disabled, since they
                    // were disabled before the task was queued.
                    Logger.e(getFragmentTag(), "❌ 系统设置加载失败：返回null")
                    lifecycleScope.launch(Dispatchers.Main) {
                        // 加载失败，保持控件禁用
                        setControlsEnabled(false)
                    }
                    false
                }
            } catch (e: Exception) {
                // Exceptions are caught and returned as false rather than passed to the queue.
                // This includes a NullPointerException from the `!!` above.
                Logger.e(getFragmentTag(), "❌ 加载系统设置异常", e)
                lifecycleScope.launch(Dispatchers.Main) {
                    // 加载失败，保持控件禁用
                    setControlsEnabled(false)
                }
                false
            }
        }

        Logger.d(getFragmentTag(), "✅ Task已提交到队列，任务ID: $taskId")
    }


    /**
     * 更新UI
     */
    fun updateUI(settings: DeviceSystemSettings) {

        // 检查Fragment是否仍然附加
        val ctx = safeContext()
        // updateUI can be reached from a coroutine after the fragment has detached. These two
        // checks make it a no-op then, instead of calling getString or touching views that no
        // longer exist.
        if (ctx == null) {
            Logger.w(getFragmentTag(), "Fragment未附着，跳过更新UI")
            return
        }

        // A context alone is not enough: after onDestroyView the fragment may still be attached
        // but have no view, and the lateinit widgets would point at a discarded layout.
        if (!isAdded || view == null) {
            Logger.w(getFragmentTag(), "Fragment视图已销毁，跳过更新UI")
            return
        }

        // 设置语言
        spinnerLanguage.setSelection(settings.language)

        // 更新语言TextView - 使用动态获取的字符串资源
        val languageSimplifiedChinese = try {
            ctx.getString(R.string.device_settings_language_simplified_chinese)
        } catch (e: Exception) {
            ctx.resources.getString(R.string.device_settings_language_simplified_chinese)
        }
        val languageEnglish = try {
            ctx.getString(R.string.device_settings_language_english)
        } catch (e: Exception) {
            "English"
        }
        val languageTraditionalChinese = try {
            ctx.getString(R.string.device_settings_language_traditional_chinese)
        } catch (e: Exception) {
            ctx.resources.getString(R.string.device_settings_language_traditional_chinese)
        }
        val languageJapanese = try {
            ctx.getString(R.string.device_settings_language_japanese)
        } catch (e: Exception) {
            ctx.resources.getString(R.string.device_settings_language_japanese)
        }
        val languageUnknown = try {
            ctx.getString(R.string.device_settings_language_unknown)
        } catch (e: Exception) {
            ctx.resources.getString(R.string.device_settings_language_unknown)
        }

        val resources = ctx.resources
        // The language codes come from integer resources rather than literals, so the mapping can
        // be changed without touching this code. A code matching none of them shows the unknown
        // label.
        val langSimplifiedChinese = resources.getInteger(R.integer.device_settings_language_simplified_chinese)
        val langEnglish = resources.getInteger(R.integer.device_settings_language_english)
        val langTraditionalChinese = resources.getInteger(R.integer.device_settings_language_traditional_chinese)
        val langJapanese = resources.getInteger(R.integer.device_settings_language_japanese)

        // Example: if settings.language equals the English integer resource, the label becomes the
        // English string. Any unmatched code falls to languageUnknown.
        val languageText = when (settings.language) {
            langSimplifiedChinese -> languageSimplifiedChinese
            langEnglish -> languageEnglish
            langTraditionalChinese -> languageTraditionalChinese
            langJapanese -> languageJapanese
            else -> languageUnknown
        }
        tvLanguageValue.setText(languageText)

        // 设置翻页速度
        val pageSpeedHigh = resources.getInteger(R.integer.device_settings_page_speed_high)
        val pageSpeedUltra = resources.getInteger(R.integer.device_settings_page_speed_ultra)

        // Example: if sdFrequency equals neither resource value, high is checked. Saving without
        // touching this group then writes the high value back to the device.
        val isHigh = settings.sdFrequency == pageSpeedHigh
        val isUltra = settings.sdFrequency == pageSpeedUltra

        if (isHigh) {
            radioGroupPageSpeed.check(R.id.radioPageSpeedHigh)
        } else if (isUltra) {
            radioGroupPageSpeed.check(R.id.radioPageSpeedUltra)
        } else {
            // 默认为高速
            radioGroupPageSpeed.check(R.id.radioPageSpeedHigh)
        }

        // 设置休眠时间
        val sleepTime5Minutes = resources.getInteger(R.integer.device_settings_sleep_time_5_minutes)
        val sleepTime15Minutes = resources.getInteger(R.integer.device_settings_sleep_time_15_minutes)
        resources.getInteger(R.integer.device_settings_sleep_time_never)

        // Only exact matches with the 5- and 15-minute resources pick those buttons. Every other
        // value, including the never code, checks the never button.
        val isSleep5 = settings.sleepTime == sleepTime5Minutes
        val isSleep15 = settings.sleepTime == sleepTime15Minutes

        if (isSleep5) {
            radioGroupSleepTime.check(R.id.radioSleepTime5)
        } else if (isSleep15) {
            radioGroupSleepTime.check(R.id.radioSleepTime15)
        } else {
            // 默认为从不
            radioGroupSleepTime.check(R.id.radioSleepTimeNever)
        }

        // 设置关机时间
        val shutdownTime20Minutes = resources.getInteger(R.integer.device_settings_shutdown_time_20_minutes)
        val shutdownTime60Minutes = resources.getInteger(R.integer.device_settings_shutdown_time_60_minutes)
        resources.getInteger(R.integer.device_settings_shutdown_time_never)

        // Same rule as sleep time: only the 20- and 60-minute codes are matched, and everything
        // else checks the never button.
        val isShutdown20 = settings.shutdownTime == shutdownTime20Minutes
        val isShutdown60 = settings.shutdownTime == shutdownTime60Minutes

        if (isShutdown20) {
            radioGroupShutdownTime.check(R.id.radioShutdownTime20)
        } else if (isShutdown60) {
            radioGroupShutdownTime.check(R.id.radioShutdownTime60)
        } else {
            // 默认为从不
            radioGroupShutdownTime.check(R.id.radioShutdownTimeNever)
        }

        // 设置记忆阅读进度
        val switchOn = resources.getInteger(R.integer.device_settings_switch_on)
        // readProgress is compared only with the switch-on code, so any other value, including one
        // outside the on and off codes, shows the switch off.
        switchReadProgress.isChecked = settings.readProgress == switchOn

        // 设置电源键功能
        val powerButtonShort = resources.getInteger(R.integer.device_settings_power_button_short)
        val powerButtonLong = resources.getInteger(R.integer.device_settings_power_button_long)

        // onTime carries the power-button mode. An unmatched value falls back to short, the same
        // default createSettingsFromUI uses when nothing is checked.
        val isPowerShort = settings.onTime == powerButtonShort
        val isPowerLong = settings.onTime == powerButtonLong

        if (isPowerShort) {
            radioGroupPowerButton.check(R.id.radioPowerButtonShort)
        } else if (isPowerLong) {
            radioGroupPowerButton.check(R.id.radioPowerButtonLong)
        } else {
            // 默认为短按
            radioGroupPowerButton.check(R.id.radioPowerButtonShort)
        }

        // 设置阅读夜间模式
        switchReadNight.isChecked = settings.readNight == switchOn

        // 设置自动翻页
        val autoPageTurn1 = resources.getInteger(R.integer.device_settings_auto_page_turn_1)
        val autoPageTurn2 = resources.getInteger(R.integer.device_settings_auto_page_turn_2)
        val autoPageTurn3 = resources.getInteger(R.integer.device_settings_auto_page_turn_3)
        val autoPageTurn4 = resources.getInteger(R.integer.device_settings_auto_page_turn_4)
        val autoPageTurn5 = resources.getInteger(R.integer.device_settings_auto_page_turn_5)
        val autoPageTurn6 = resources.getInteger(R.integer.device_settings_auto_page_turn_6)
        val autoPageTurn7 = resources.getInteger(R.integer.device_settings_auto_page_turn_7)
        val autoPageTurn8 = resources.getInteger(R.integer.device_settings_auto_page_turn_8)
        val autoPageTurn9 = resources.getInteger(R.integer.device_settings_auto_page_turn_9)
        resources.getInteger(R.integer.device_settings_auto_page_turn_off)

        // Each flag compares zdfySecond with one auto page turn resource value. The if chain below
        // checks them in order 1 to 9, so if two resources shared a value, the lower option would
        // win.
        val isPage1 = settings.zdfySecond == autoPageTurn1
        val isPage2 = settings.zdfySecond == autoPageTurn2
        val isPage3 = settings.zdfySecond == autoPageTurn3
        val isPage4 = settings.zdfySecond == autoPageTurn4
        val isPage5 = settings.zdfySecond == autoPageTurn5
        val isPage6 = settings.zdfySecond == autoPageTurn6
        val isPage7 = settings.zdfySecond == autoPageTurn7
        val isPage8 = settings.zdfySecond == autoPageTurn8
        val isPage9 = settings.zdfySecond == autoPageTurn9

        // Options 1 to 5 are checked in the first group and 6 to 9 in the second. Checking a
        // button fires that group's listener, which clears the other group, so a value left over
        // from an earlier load cannot stay checked in both.
        if (isPage1) {
            radioGroupAutoPageTurn.check(R.id.radioAutoPageTurn1)
        } else if (isPage2) {
            radioGroupAutoPageTurn.check(R.id.radioAutoPageTurn2)
        } else if (isPage3) {
            radioGroupAutoPageTurn.check(R.id.radioAutoPageTurn3)
        } else if (isPage4) {
            radioGroupAutoPageTurn.check(R.id.radioAutoPageTurn4)
        } else if (isPage5) {
            radioGroupAutoPageTurn.check(R.id.radioAutoPageTurn5)
        } else if (isPage6) {
            radioGroupAutoPageTurn2.check(R.id.radioAutoPageTurn6)
        } else if (isPage7) {
            radioGroupAutoPageTurn2.check(R.id.radioAutoPageTurn7)
        } else if (isPage8) {
            radioGroupAutoPageTurn2.check(R.id.radioAutoPageTurn8)
        } else if (isPage9) {
            radioGroupAutoPageTurn2.check(R.id.radioAutoPageTurn9)
        } else {
            // Any zdfySecond matching none of options 1 to 9 selects the off button in the second
            // group.
            radioGroupAutoPageTurn2.check(R.id.radioAutoPageTurnOff)
        }
    }

    /**
     * 保存系统设置
     * UI只负责提交Task
     */
    fun saveSystemSettings() {
        // Guards against saving before a successful load. Without it, the controls' default checks
        // would be written to the device, and wallpaperMode and sleepImage would fall back to
        // defaults.
        if (currentSettings == null) {
            Logger.w(getFragmentTag(), "系统设置未加载完成")
            return
        }

        if (backgroundService == null) {
            Logger.e(getFragmentTag(), "服务未连接")
            return
        }

        // 从UI获取设置值
        val settings = createSettingsFromUI()

        // ✅ 禁用UI控件，防止Task执行期间用户操作
        setControlsEnabled(false)
        // Disabled until the task finishes. On failure both this button and the controls are
        // re-enabled below. On success the follow-up is left to applySavedSettings.
        btnSave.isEnabled = false

        // 提交Task保存设置
        val taskId = "save_system_settings_${System.currentTimeMillis()}"

        // 提取taskName到局部变量
        val ctx = ctxOrNull()
        // Reached only after the controls have already been disabled. The context is needed for
        // both the task queue and the task name.
        if (ctx == null) {
            Logger.w(getFragmentTag(), "Fragment未附着，无法保存系统设置")
            return
        }

        // Both branches read the same resource, the second through resources, in case the first
        // call throws.
        val taskName =
            try {
                ctx.getString(R.string.device_settings_save)
            } catch (e: Exception) {
                ctx.resources.getString(R.string.device_settings_save)
            }

        // `settings` is captured now, on the main thread, so the task saves exactly what the
        // controls showed when the button was pressed, even if they change later.
        TaskQueueManager.getInstance(ctx).submitTask(
            taskId,
            GlobalProgressManager.TaskType.SYSTEM_SETTINGS,
            taskName,
            TaskPriority.URGENT,
            3
        ) { _ ->
            Logger.d(getFragmentTag(), "========== Task执行：保存系统设置 ==========")
            try {
                val service = backgroundService
                // The service's Boolean result decides the branch. A null backgroundService at run
                // time throws here and lands in the catch block.
                val saved = service!!.saveSystemSettings(settings)
                
                if (saved) {
                    // 保存成功
                    Logger.d(getFragmentTag(), "✅ 系统设置保存成功")
                    lifecycleScope.launch(Dispatchers.Main) {
                        // Applying the saved values is left to applySavedSettings, run on the main
                        // thread. currentSettings is not assigned in this method.
                        applySavedSettings(settings)
                    }
                    true
                } else {
                    Logger.e(getFragmentTag(), "❌ 系统设置保存失败")
                    lifecycleScope.launch(Dispatchers.Main) {
                        // On failure the controls are re-enabled with the user's edits kept, so
                        // the save can be retried.
                        setControlsEnabled(true)
                        btnSave.isEnabled = true
                    }
                    false
                }
            } catch (e: Exception) {
                // Treated the same as a false result: the error is logged, the controls are
                // re-enabled, and the task reports failure to the queue.
                Logger.e(getFragmentTag(), "❌ 保存系统设置异常", e)
                lifecycleScope.launch(Dispatchers.Main) {
                    setControlsEnabled(true)
                    btnSave.isEnabled = true
                }
                false
            }
        }

        Logger.d(getFragmentTag(), "✅ Task已提交到队列，任务ID: $taskId")
    }

    /**
     * 从UI创建系统设置
     */
    private fun createSettingsFromUI(): DeviceSystemSettings {
        // Fragment.getResources needs an attached fragment. Callers reach this only after the
        // currentSettings and service checks, from the save button.
        val resources = getResources()

        // 获取休眠时间
        val sleepTime5Minutes = resources.getInteger(R.integer.device_settings_sleep_time_5_minutes)
        val sleepTime15Minutes = resources.getInteger(R.integer.device_settings_sleep_time_15_minutes)
        val sleepTimeNever = resources.getInteger(R.integer.device_settings_sleep_time_never)
        // Each radio group is mapped from its checked button id to an integer resource. A group
        // with nothing checked (-1) falls to the else branch, which uses the same default updateUI
        // shows for unknown values.
        val sleepTime = when (radioGroupSleepTime.getCheckedRadioButtonId()) {
            R.id.radioSleepTime5 -> sleepTime5Minutes
        R.id.radioSleepTime15 -> sleepTime15Minutes
        R.id.radioSleepTimeNever -> sleepTimeNever
        else -> sleepTimeNever
        }

        // 获取关机时间
        val shutdownTime20Minutes = resources.getInteger(R.integer.device_settings_shutdown_time_20_minutes)
        val shutdownTime60Minutes = resources.getInteger(R.integer.device_settings_shutdown_time_60_minutes)
        val shutdownTimeNever = resources.getInteger(R.integer.device_settings_shutdown_time_never)
        val shutdownTime = when (radioGroupShutdownTime.getCheckedRadioButtonId()) {
            R.id.radioShutdownTime20 -> shutdownTime20Minutes
        R.id.radioShutdownTime60 -> shutdownTime60Minutes
        R.id.radioShutdownTimeNever -> shutdownTimeNever
        else -> shutdownTimeNever
        }

        // 获取电源键功能
        val powerButtonShort = resources.getInteger(R.integer.device_settings_power_button_short)
        val powerButtonLong = resources.getInteger(R.integer.device_settings_power_button_long)
        // Only two power-button modes exist. An unchecked group saves the short value, matching
        // the display default in updateUI.
        val onTime = when (radioGroupPowerButton.getCheckedRadioButtonId()) {
            R.id.radioPowerButtonShort -> powerButtonShort
        R.id.radioPowerButtonLong -> powerButtonLong
        else -> powerButtonShort // 默认短按
        }

        // 获取翻页速度
        val pageSpeedHigh = resources.getInteger(R.integer.device_settings_page_speed_high)
        val pageSpeedUltra = resources.getInteger(R.integer.device_settings_page_speed_ultra)
        // An unchecked page-speed group saves the high value, the same default updateUI uses.
        val sdFrequency = when (radioGroupPageSpeed.getCheckedRadioButtonId()) {
            R.id.radioPageSpeedHigh -> pageSpeedHigh
        R.id.radioPageSpeedUltra -> pageSpeedUltra
        else -> pageSpeedHigh
        }

        // 获取自动翻页
        val autoPageTurn1 = resources.getInteger(R.integer.device_settings_auto_page_turn_1)
        val autoPageTurn2 = resources.getInteger(R.integer.device_settings_auto_page_turn_2)
        val autoPageTurn3 = resources.getInteger(R.integer.device_settings_auto_page_turn_3)
        val autoPageTurn4 = resources.getInteger(R.integer.device_settings_auto_page_turn_4)
        val autoPageTurn5 = resources.getInteger(R.integer.device_settings_auto_page_turn_5)
        val autoPageTurn6 = resources.getInteger(R.integer.device_settings_auto_page_turn_6)
        val autoPageTurn7 = resources.getInteger(R.integer.device_settings_auto_page_turn_7)
        val autoPageTurn8 = resources.getInteger(R.integer.device_settings_auto_page_turn_8)
        val autoPageTurn9 = resources.getInteger(R.integer.device_settings_auto_page_turn_9)
        val autoPageTurnOff = resources.getInteger(R.integer.device_settings_auto_page_turn_off)

        // The first group is consulted first. Since the listeners keep at most one button checked
        // across both groups, only one branch applies. Example: with option 7 checked in the
        // second group and the first group at -1, zdfySecond becomes the option 7 resource value.
        val zdfySecond = when {
            radioGroupAutoPageTurn.getCheckedRadioButtonId() != -1 -> {
                when (radioGroupAutoPageTurn.getCheckedRadioButtonId()) {
                    R.id.radioAutoPageTurn1 -> autoPageTurn1
                R.id.radioAutoPageTurn2 -> autoPageTurn2
                R.id.radioAutoPageTurn3 -> autoPageTurn3
                R.id.radioAutoPageTurn4 -> autoPageTurn4
                R.id.radioAutoPageTurn5 -> autoPageTurn5
                else -> autoPageTurnOff
                }
            }
            // Reached only when the first group has no checked button. If neither group has one,
            // the outer else saves off.
            radioGroupAutoPageTurn2.getCheckedRadioButtonId() != -1 -> {
                when (radioGroupAutoPageTurn2.getCheckedRadioButtonId()) {
                    R.id.radioAutoPageTurn6 -> autoPageTurn6
                R.id.radioAutoPageTurn7 -> autoPageTurn7
                R.id.radioAutoPageTurn8 -> autoPageTurn8
                R.id.radioAutoPageTurn9 -> autoPageTurn9
                R.id.radioAutoPageTurnOff -> autoPageTurnOff
                else -> autoPageTurnOff
                }
            }
            else -> autoPageTurnOff
        }

        // 获取壁纸模式和开关值
        val wallpaperModeCustom = resources.getInteger(R.integer.device_settings_wallpaper_mode_custom) // 自定义
        // The two switches save the on or off code from these resources. wallpaperMode and
        // sleepImage have no control on this screen, so they are copied from currentSettings, with
        // the custom wallpaper mode and the empty-string resource used when currentSettings is
        // null.
        val switchOn = resources.getInteger(R.integer.device_settings_switch_on)
        val switchOff = resources.getInteger(R.integer.device_settings_switch_off)

        // 构建设置数据对象
        val settings = DeviceSystemSettings(
            language = spinnerLanguage.getSelectedItemPosition(),
            sdFrequency = sdFrequency,
            sleepTime = sleepTime,
            shutdownTime = shutdownTime,
            wallpaperMode = currentSettings?.wallpaperMode ?: wallpaperModeCustom,
            readProgress = if (switchReadProgress.isChecked()) switchOn else switchOff,
            onTime = onTime,
            readNight = if (switchReadNight.isChecked()) switchOn else switchOff,
            zdfySecond = zdfySecond,
            sleepImage = currentSettings?.sleepImage ?: getString(R.string.empty_string)
        )
        // The language code is the spinner position, so the spinner's item order must stay in step
        // with the language integer resources.
        return settings
    }

    /**
     * 设置控件启用/禁用状态
     */
    fun setControlsEnabled(enabled: Boolean) {
        // 检查Fragment是否仍然附加到Activity
        val context = getContext()
        // Called from the load and save tasks through coroutines, so it may run after detach. It
        // then returns without touching any view.
        if (context == null) {
            Logger.w(getFragmentTag(), "⚠️ Fragment未附加到Context，跳过setControlsEnabled")
            return
        }

        // 检查Fragment是否已附加
        if (!isAdded) {
            Logger.w(getFragmentTag(), "⚠️ Fragment未附加，跳过setControlsEnabled")
            return
        }

        // Resources are read from the checked context rather than from the fragment, so no lookup
        // can throw because the fragment has detached.
        val resources = context.resources

        // 根据启用状态设置透明度
        val alpha = if (enabled) {
            // The alpha resources are whole percentages divided by 100. For example, a resource
            // value of 40 gives an alpha of 0.4f.
            resources.getInteger(R.integer.device_settings_alpha_enabled) / 100f
        } else {
            resources.getInteger(R.integer.device_settings_alpha_disabled) / 100f
        }

        // Only the editable controls change here. btnBack stays usable at all times, and btnSave
        // is set by the callers.
        spinnerLanguage.setEnabled(enabled)
        spinnerLanguage.setAlpha(alpha)

        // 设置所有RadioGroup子按钮的启用状态和透明度
        // RadioGroup的启用状态不会传递给子View，需要逐个设置其子View
        val radioGroups = arrayOf(
            radioGroupPageSpeed,
            radioGroupSleepTime,
            radioGroupShutdownTime,
            radioGroupPowerButton,
            radioGroupAutoPageTurn,
            radioGroupAutoPageTurn2
        )

        // Enabling a RadioGroup does not reach its buttons, so every child view of each group is
        // enabled and faded one at a time.
        for (radioGroup in radioGroups) {
            // 遍历RadioGroup的所有子View并设置启用状态和透明度
            for (i in 0 until radioGroup.getChildCount()) {
                radioGroup.getChildAt(i).setEnabled(enabled)
                radioGroup.getChildAt(i).setAlpha(alpha)
            }
        }

        // Switches are single views, so they are set directly.
        switchReadProgress.setEnabled(enabled)
        switchReadProgress.setAlpha(alpha)
        switchReadNight.setEnabled(enabled)
        switchReadNight.setAlpha(alpha)
    }

    /**
     * 显示WiFi连接对话框
     */
    private fun showWiFiConnectionDialog(isSaving: Boolean = false) {
        // Inflates a fresh layout each time and reassigns all six nullable view fields. Any
        // earlier dialog's fields are replaced and no longer reachable through them.
        val ctx = ctxOrNull()
        if (ctx == null) {
            Logger.w(getFragmentTag(), "Context不可用，跳过显示WiFi连接对话框")
            return
        }

        val dialogView = LayoutInflater.from(ctx).inflate(R.layout.dialog_system_settings_wifi, null)
        wifiProgressBar = dialogView.findViewById(R.id.progressBar)
        wifiTvStatus = dialogView.findViewById(R.id.tvStatus)
        wifiBtnCancel = dialogView.findViewById(R.id.btnCancel)
        stepConnect = dialogView.findViewById(R.id.stepConnect)
        stepLoad = dialogView.findViewById(R.id.stepLoad)
        stepComplete = dialogView.findViewById(R.id.stepComplete)

        // Not cancelable, so back presses and outside taps leave it open. Only the cancel button
        // or the connection flow's outcome closes it.
        wifiConnectionDialog = AlertDialog.Builder(ctx)
            .setView(dialogView)
            .setCancelable(false)
            .create()

        // 取消按钮
        wifiBtnCancel?.setOnClickListener {
            // The animation is stopped before dismissing, so it does not keep running against
            // views that are no longer shown.
            wifiAnimation.stopAnimation()
            wifiConnectionDialog?.dismiss()
        }

        // 显示进度条
        wifiProgressBar?.setVisibility(View.VISIBLE)
        // The status text and the step indicator are reset to step 0 before the dialog is shown.
        // The fields they use were assigned just above, so these calls take effect.
        wifiProgressBar?.setProgress(0)
        val statusMessage =
            getString(R.string.dialog_system_settings_wifi_status)
        showWiFiConnectionStatus(statusMessage)
        updateStepIndicator(0)
        wifiConnectionDialog?.show()

        // 启动WiFi连接流程
        startWiFiConnectionFlow(isSaving)
    }

    /**
     * 启动WiFi连接流程
     */
    private fun startWiFiConnectionFlow(isSaving: Boolean) {
        // The service is read once into a local, so the coroutine below works with the same
        // instance even if the field changes.
        val service = backgroundService
        if (service == null) {
            Logger.e(getFragmentTag(), "后台服务未连接")
            val errorMessage =
                getString(R.string.dialog_system_settings_wifi_status_service_unavailable)
            // Without a service the error shows in red, then after 2000 ms the dialog is
            // dismissed, provided the fragment is still added.
            showWiFiConnectionStatus(errorMessage, isError = true)
            lifecycleScope.launch {
                // 检查Fragment是否仍然附加
                if (!isAdded) {
                    return@launch
                }
                // lifecycleScope is cancelled when the lifecycle is destroyed, so this delay never
                // outlives it. The isAdded check after the delay covers a detach that happens
                // first.
                delay(2000L)
                // 再次检查Fragment是否仍然附加
                if (isAdded) {
                    wifiConnectionDialog?.dismiss()
                }
            }
            return
        }

        // The steps run in order: prepare message, step 0, then ensureWiFiConnection on the
        // service. Its Boolean result chooses between the success and failure flows, both run on
        // the main thread.
        lifecycleScope.launch {
            // 检查Fragment是否仍然附加到Activity
            if (!isAdded) {
                Logger.w(getFragmentTag(), "Fragment未附着，跳过WiFi连接")
                return@launch
            }

            try {
                // 1. 准备连接
                val preparingMessage =
                    getString(R.string.dialog_system_settings_wifi_status_preparing)
                showWiFiConnectionStatus(preparingMessage)
                updateStepIndicator(0)

                // 2. 确保WiFi连接
                val connected = service.ensureWiFiConnection()

                // On failure the animation is stopped before showConnectFailure, so any failure UI
                // it shows is not overwritten by a running animation.
                if (connected) {
                    withContext(Dispatchers.Main) {
                        wiFiConnectionSuccessFlow(isSaving)
                    }
                } else {
                    withContext(Dispatchers.Main) {
                        wifiAnimation.stopAnimation()
                        showConnectFailure()
                    }
                }
            } catch (e: Exception) {
                // On an exception the error text shows for a few seconds, then the dialog closes.
                Logger.e(getFragmentTag(), "WiFi连接异常", e)
                withContext(Dispatchers.Main) {
                    wiFiConnectionErrorFlow(e)
                }
            }
        }
    }

    /**
     * 显示WiFi连接状态
     */
    fun showWiFiConnectionStatus(message: String, isError: Boolean = false) {
        // Without a context, neither the text nor the colour is changed. Errors are shown in the
        // platform's dark red and all other messages in the app's blue.
        val ctx = ctxOrNull() ?: return
        wifiTvStatus?.setText(message)
        if (isError) {
            wifiTvStatus?.setTextColor(ctx.resources.getColor(android.R.color.holo_red_dark, null))
        } else {
            wifiTvStatus?.setTextColor(ctx.resources.getColor(R.color.apple_blue, null))
        }
    }

    /**
     * 更新步骤指示器
     * @param currentStep 0=连接设备, 1=加载设置, 2=完成
     */
    fun updateStepIndicator(currentStep: Int) {
        // 重置所有步骤为待完成状态
        stepConnect?.findViewById<View>(R.id.stepConnectCircle)?.setBackgroundResource(R.drawable.step_circle_pending)
        stepLoad?.findViewById<View>(R.id.stepLoadCircle)?.setBackgroundResource(R.drawable.step_circle_pending)
        stepComplete?.findViewById<View>(R.id.stepCompleteCircle)?.setBackgroundResource(R.drawable.step_circle_pending)

        // 根据当前步骤更新样式
        when (currentStep) {
            0 -> {
                stepConnect?.findViewById<View>(R.id.stepConnectCircle)?.setBackgroundResource(R.drawable.step_circle_active)
            }
            1 -> {
                stepLoad?.findViewById<View>(R.id.stepLoadCircle)?.setBackgroundResource(R.drawable.step_circle_active)
            }
            2 -> {
                // The last step uses the completed drawable rather than the active one. Earlier
                // steps are left pending, not marked done.
                stepComplete?.findViewById<View>(R.id.stepCompleteCircle)?.setBackgroundResource(R.drawable.step_circle_completed)
            }
        }
    }

    /**
     * 测试网络连通性
     * @return 网络连通性（true：连通，false：不连通）
     */
    private suspend fun testNetworkConnectivity(): Boolean {
        // Runs on the IO dispatcher because execute() blocks. Any exception, such as a timeout or
        // an unreachable host, is returned as false.
        return withContext(Dispatchers.IO) {
            return@withContext try {
                Logger.d(getFragmentTag(), "开始测试网络连通性")

                // The probe URL is the device base URL with "/status" appended.
                val testUrl = DeviceEndpointProvider.getBaseUrl() + "/status"
                Logger.d(getFragmentTag(), "测试URL: $testUrl")

                val request = Request.Builder()
                    .url(testUrl)
                    .get()
                    .addHeader("User-Agent", "Android-App")
                    .build()

                // A new client with 5-second connect and read timeouts is built on each call, so
                // an unresponsive device fails the test within roughly those limits.
                val client = OkHttpClient.Builder()
                    .connectTimeout(5, TimeUnit.SECONDS)
                    .readTimeout(5, TimeUnit.SECONDS)
                    .build()

                val response = client.newCall(request).execute()

                Logger.d(getFragmentTag(), "网络测试响应码: ${response.code}")

                // isSuccessful means an HTTP status from 200 to 299. Any other code counts as not
                // connected, even though the device answered.
                val connected = response.isSuccessful
                if (connected) {
                    // The body is read and logged in both branches. string() reads the whole body
                    // and closes it.
                    val body = response.body?.string() ?: getString(R.string.empty_string)
                    Logger.d(getFragmentTag(), "网络测试响应: $body")
                    Logger.d(getFragmentTag(), "网络连通性测试成功")
                } else {
                    Logger.e(getFragmentTag(), "网络测试失败，响应码: ${response.code}")
                    val errorBody = response.body?.string() ?: getString(R.string.empty_string)
                    Logger.e(getFragmentTag(), "错误响应: $errorBody")
                }

                connected

            } catch (e: Exception) {
                Logger.e(getFragmentTag(), "网络连通性测试异常", e)
                false
            }
        }
    }

    /**
     * 检查用户当前连接的WiFi
     */
    private fun showWiFiConfigDialog() {
        Logger.d(getFragmentTag(), "显示WiFi配网对话框")

        lifecycleScope.launch {
            // 检查Fragment是否仍然附加到Activity
            if (!isAdded) {
                Logger.w(getFragmentTag(), "Fragment未附着，跳过显示WiFi配网对话框")
                return@launch
            }

            try {
                val ctx = safeContext()
                if (ctx == null) {
                    Logger.w(getFragmentTag(), "Context不可用，无法显示WiFi配网对话框")
                    return@launch
                }

                // An SSID equal to the location-permission label is treated as no SSID at all, so
                // that label never reaches the password dialog.
                val wifiManager = WiFiManager.getInstance(ctx)
                val currentSSID = wifiManager.getCurrentSSID()
                    ?.takeIf { it != ctx.getString(R.string.wifi_need_location_permission_label) }
                val is24GHz = wifiManager.isCurrentWiFi24GHz()

                // The password dialog appears only for a known SSID that is not "E-Paper" and is
                // on 2.4 GHz. Every other case, including a failed check, leads to the Wi-Fi
                // settings guide.
                if (currentSSID != null &&
                    currentSSID != "E-Paper" &&
                    is24GHz
                ) {
                    // 用户已连接WiFi，且是2.4GHz，显示密码输入对话框
                    showPasswordInputDialog(currentSSID)
                } else {
                    // 用户未连接WiFi、连接的是E-Paper或是5GHz网络，显示引导对话框
                    showGoToWiFiSettingsDialog()
                }
            } catch (e: Exception) {
                Logger.e(getFragmentTag(), "检查WiFi状态失败", e)
                // 检查失败时显示引导对话框
                showGoToWiFiSettingsDialog()
            }
        }
    }

    /**
     * 显示密码输入对话框
     */
    private fun showPasswordInputDialog(ssid: String) {
        // Builds the dialog in code: a label naming the current SSID, a masked password field and
        // a show-password checkbox, stacked vertically.
        val ctx = ctxOrNull()
        if (ctx == null) {
            Logger.w(getFragmentTag(), "Context不可用，跳过密码输入对话框")
            return
        }
        
        val res = ctx.resources
        
        // 创建对话框布局
        val dialogLayout = LinearLayout(ctx)
        dialogLayout.setOrientation(LinearLayout.VERTICAL)
        val paddingHorizontal = res.getDimensionPixelSize(R.dimen.spacing_xxl)
        val paddingVertical = res.getDimensionPixelSize(R.dimen.spacing_l)
        dialogLayout.setPadding(paddingHorizontal, paddingVertical, paddingHorizontal, paddingVertical)

        // 添加提示文本
        val hintText = TextView(ctx)
        hintText.setText(getString(R.string.device_settings_current_connection, ssid))
        hintText.setTextSize(TypedValue.COMPLEX_UNIT_PX, res.getDimension(R.dimen.text_body))
        hintText.setTextColor(ctx.getColor(R.color.text_primary))
        hintText.setPadding(0, 0, 0, res.getDimensionPixelSize(R.dimen.spacing_l))
        dialogLayout.addView(hintText)

        // 添加密码输入框
        val passwordInput = EditText(ctx)
        passwordInput.setHint(getString(R.string.device_settings_wifi_password_hint))
        // CLASS_TEXT combined with the PASSWORD variation masks the typed characters.
        passwordInput.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD or InputType.TYPE_CLASS_TEXT)
        val inputPadding = res.getDimensionPixelSize(R.dimen.spacing_l)
        passwordInput.setPadding(inputPadding, inputPadding, inputPadding, inputPadding)
        dialogLayout.addView(passwordInput)

        // 添加显示密码复选框
        val showPasswordCheckbox = CheckBox(ctx)
        showPasswordCheckbox.setText(getString(R.string.device_settings_show_password))
        showPasswordCheckbox.setOnCheckedChangeListener { _, isChecked ->
            passwordInput.setInputType(
                if (isChecked) InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD or InputType.TYPE_CLASS_TEXT
                else InputType.TYPE_TEXT_VARIATION_PASSWORD or InputType.TYPE_CLASS_TEXT
            )
            // Changing the input type can move the cursor, so it is put back at the end of the
            // text.
            passwordInput.setSelection(passwordInput.text.length)
        }
        dialogLayout.addView(showPasswordCheckbox)

        // 使用 AlertDialog.Builder 构建
        val title = getStringSafe(R.string.wifi_config_title) ?: return
        val positiveText = getStringSafe(R.string.task_manager_push) ?: return
        val negativeText = getStringSafe(R.string.button_cancel) ?: return
        val passwordEmpty = getStringSafe(R.string.device_settings_error_password_empty) ?: return

        AlertDialog.Builder(ctx)
            .setTitle(title)
            .setView(dialogLayout)
            .setPositiveButton(positiveText) { _, _ ->
                val password = passwordInput.text.toString()
                // An empty password only shows a toast and sends nothing. The password is not
                // trimmed, so spaces count as characters.
                if (password.isEmpty()) {
                    ToastUtils.showToast(ctx, passwordEmpty)
                    return@setPositiveButton
                }
                sendWiFiConfigToDevice(ssid, password)
            }
            .setNegativeButton(negativeText, null)
            .show()
    }

    /**
     * 引导用户连接2.4GHz WiFi
     */
    private fun showGoToWiFiSettingsDialog() {
        // Reads the Wi-Fi state again rather than taking it from the caller, so the message
        // matches the connection as it is now.
        val ctx = ctxOrNull()
        if (ctx == null) {
            Logger.w(getFragmentTag(), "Context不可用，跳过WiFi设置引导")
            return
        }
        
        val wifiManager = WiFiManager.getInstance(ctx)
        val currentSSID = wifiManager.getCurrentSSID()
            ?.takeIf { it != ctx.getString(R.string.wifi_need_location_permission_label) }
        val is24GHz = wifiManager.isCurrentWiFi24GHz()

        // The first matching case wins. Example: connected to a 5 GHz network called "Home", the
        // SSID is neither null nor "E-Paper" and is24GHz is false, so the 5 GHz message is built
        // with "Home".
        val message = when {
            currentSSID == null -> {
                getString(R.string.device_settings_wifi_not_connected_short)
            }
            currentSSID == "E-Paper" -> {
                getString(R.string.device_settings_wifi_epaper_message, "E-Paper")
            }
            !is24GHz -> {
                getString(R.string.device_settings_wifi_5g_message, currentSSID)
            }
            else -> {
                getString(R.string.device_settings_wifi_connect_24g)
            }
        }

        AlertDialog.Builder(ctx)
            .setTitle(getString(R.string.wifi_config_title))
            .setMessage(message)
            .setPositiveButton(getString(R.string.wifi_failure_dialog_go_wifi_settings)) { _, _ ->
                try {
                    // Opens the system Wi-Fi settings. If no activity can handle the intent, the
                    // exception is caught and a toast is shown instead.
                    val intent = Intent(Settings.ACTION_WIFI_SETTINGS)
                    startActivity(intent)
                } catch (e: Exception) {
                    Logger.e(getFragmentTag(), "打开WiFi设置失败", e)
                    val errorMsg = getString(R.string.device_settings_error_cannot_open_wifi)
                    ToastUtils.showToast(ctx, errorMsg)
                }
            }
            .setNegativeButton(getString(R.string.button_cancel), null)
            .show()
    }

    /**
     * 显示手动WiFi输入对话框
     */
    private fun showManualWiFiInputDialog() {
        // Manual entry: the user types both the SSID and the password, with a caption asking for a
        // 2.4 GHz network.
        val ctx = ctxOrNull()
        if (ctx == null) {
            Logger.w(getFragmentTag(), "Context不可用，跳过手动WiFi输入")
            return
        }
        
        val res = ctx.resources
        
        // 创建布局
        val dialogLayout = LinearLayout(ctx)
        dialogLayout.setOrientation(LinearLayout.VERTICAL)
        val paddingHorizontal = res.getDimensionPixelSize(R.dimen.spacing_xxl)
        val paddingVertical = res.getDimensionPixelSize(R.dimen.spacing_l)
        dialogLayout.setPadding(paddingHorizontal, paddingVertical, paddingHorizontal, paddingVertical)

        // SSID输入框
        val ssidLabel = getStringSafe(R.string.device_settings_wifi_name) ?: return
        val ssidHint = getStringSafe(R.string.device_settings_wifi_name_hint) ?: return
        val passwordLabel = getStringSafe(R.string.device_settings_wifi_password) ?: return
        val passwordHint = getStringSafe(R.string.device_settings_wifi_password_hint) ?: return
        val showPasswordText = getStringSafe(R.string.device_settings_show_password) ?: return

        val ssidLabelText = TextView(ctx)
        ssidLabelText.setText(ssidLabel)
        ssidLabelText.setTextSize(TypedValue.COMPLEX_UNIT_PX, res.getDimension(R.dimen.text_body))
        ssidLabelText.setTextColor(ctx.getColor(R.color.text_primary))
        dialogLayout.addView(ssidLabelText)

        val ssidInput = EditText(ctx)
        ssidInput.setHint(ssidHint)
        ssidInput.setInputType(InputType.TYPE_CLASS_TEXT)
        val inputPadding = res.getDimensionPixelSize(R.dimen.spacing_l)
        ssidInput.setPadding(inputPadding, inputPadding, inputPadding, inputPadding)
        dialogLayout.addView(ssidInput)

        // 密码输入框
        val passwordLabelText = TextView(ctx)
        passwordLabelText.setText(passwordLabel)
        passwordLabelText.setTextSize(TypedValue.COMPLEX_UNIT_PX, res.getDimension(R.dimen.text_body))
        passwordLabelText.setTextColor(ctx.getColor(R.color.text_primary))
        passwordLabelText.setPadding(0, res.getDimensionPixelSize(R.dimen.spacing_l), 0, 0)
        dialogLayout.addView(passwordLabelText)

        val passwordInput = EditText(ctx)
        passwordInput.setHint(passwordHint)
        passwordInput.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD or InputType.TYPE_CLASS_TEXT)
        passwordInput.setPadding(inputPadding, inputPadding, inputPadding, inputPadding)
        dialogLayout.addView(passwordInput)

        // 显示密码复选框
        val showPasswordCheckbox = CheckBox(ctx)
        showPasswordCheckbox.setText(showPasswordText)
        showPasswordCheckbox.setOnCheckedChangeListener { _, isChecked ->
            passwordInput.setInputType(
                if (isChecked) InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD or InputType.TYPE_CLASS_TEXT
                else InputType.TYPE_TEXT_VARIATION_PASSWORD or InputType.TYPE_CLASS_TEXT
            )
            passwordInput.setSelection(passwordInput.text.length)
        }
        dialogLayout.addView(showPasswordCheckbox)

        // 提示文本
        val hintText = TextView(ctx)
        hintText.setText(getString(R.string.device_settings_wifi_24g_hint))
        hintText.setTextSize(TypedValue.COMPLEX_UNIT_PX, res.getDimension(R.dimen.text_caption))
        hintText.setTextColor(ctx.getColor(R.color.text_secondary))
        dialogLayout.addView(hintText)

        // 使用 AlertDialog.Builder 构建
        val title = getStringSafe(R.string.device_settings_manual_wifi_title) ?: return
        val positiveText = getStringSafe(R.string.device_settings_manual_send_button) ?: return
        val ssidEmpty = getStringSafe(R.string.device_settings_wifi_name_empty) ?: return
        val passwordEmpty = getStringSafe(R.string.device_settings_error_password_empty) ?: return
        getStringSafe(R.string.button_cancel) ?: return

        AlertDialog.Builder(ctx)
            .setTitle(title)
            .setView(dialogLayout)
            .setPositiveButton(positiveText) { _, _ ->
                val ssid = ssidInput.text.toString().trim()
                val password = passwordInput.text.toString()

                // The SSID is checked first, so with both fields empty only the SSID message is
                // shown. Nothing is sent until both are non-empty.
                if (ssid.isEmpty()) {
                    ToastUtils.showToast(ctx, ssidEmpty)
                    return@setPositiveButton
                }
                if (password.isEmpty()) {
                    ToastUtils.showToast(ctx, passwordEmpty)
                    return@setPositiveButton
                }

                sendWiFiConfigToDevice(ssid, password)
            }
            .setNegativeButton(getString(R.string.button_cancel), null)
            .show()
    }

    /**
     * 显示自动WiFi选择对话框
     */
    private fun showAutoWiFiSelectionDialog() {
        // Loads the phone's saved Wi-Fi list on the IO dispatcher, then goes back to this
        // coroutine's context to show either an empty-list notice or the selection dialog.
        lifecycleScope.launch {
            // 检查Fragment是否仍然附加到Activity
            if (!isAdded) {
                Logger.w(getFragmentTag(), "Fragment未附着，跳过显示自动WiFi选择对话框")
                return@launch
            }

            try {
                val ctx = ctxOrNull()
                if (ctx == null) {
                    Logger.w(getFragmentTag(), "Context不可用，无法获取WiFi列表")
                    return@launch
                }

                // 获取系统已保存的WiFi列表
                val wifiList: List<WiFiConfig> = withContext(Dispatchers.IO) {
                    WiFiManager.getInstance(ctx).getSavedWiFiList()
                }

                // An empty list shows a notice and stops. No selection dialog with zero items is
                // ever built.
                if (wifiList.isEmpty()) {
                    AlertDialog.Builder(ctx)
                        .setTitle(getString(R.string.wifi_config_title))
                        .setMessage(getString(R.string.device_settings_wifi_not_found_message))
                        .setPositiveButton(getString(R.string.button_confirm), null)
                        .show()
                    return@launch
                }

                Logger.d(getFragmentTag(), "找到${wifiList.size}个WiFi: ${wifiList.map { it.ssid }}")

                // 显示WiFi选择对话框
                showWiFiSelectionDialog(wifiList)

            } catch (e: Exception) {
                // On failure an error dialog is shown only if a context is still available.
                // Otherwise the coroutine just ends.
                Logger.e(getFragmentTag(), "获取系统WiFi列表失败", e)
                val ctx = ctxOrNull() ?: return@launch
                AlertDialog.Builder(ctx)
                    .setTitle(getString(R.string.wifi_config_title))
                    .setMessage(getString(R.string.device_settings_error_get_wifi_list_failed))
                    .setPositiveButton(getString(R.string.button_confirm), null)
                    .show()
            }
        }
    }

    /**
     * 显示WiFi选择对话框
     */
    private fun showWiFiSelectionDialog(wifiList: List<WiFiConfig>) {
        val ctx = ctxOrNull()
        if (ctx == null) {
            Logger.w(getFragmentTag(), "Context不可用，跳过WiFi选择对话框")
            return
        }
        
        // The frequency is read for the current connection only, so the label and the warning
        // apply only to the entry marked isCurrentConnection.
        val wifiManager = WiFiManager.getInstance(ctx)
        val is24GHz = wifiManager.isCurrentWiFi24GHz()

        // Items are built in list order, so the `which` index from the click maps straight back to
        // the same WiFiConfig in wifiList.
        val items = wifiList.map {
            val displayName = if (it.isCurrentConnection) {
                val frequency = if (is24GHz) getString(R.string.device_settings_frequency_24g) else getString(R.string.device_settings_frequency_5g)
                "${it.ssid} (当前连接 - $frequency)"
            } else {
                it.ssid
            }
            displayName
        }.toTypedArray()

        // The warning text is used when the current connection is in the list and is not 2.4 GHz.
        // Otherwise the plain hint is shown.
        val message = if (wifiList.any { it.isCurrentConnection } && !is24GHz) {
            getString(R.string.device_settings_wifi_selection_warning)
        } else {
            getString(R.string.device_settings_wifi_selection_hint)
        }

        AlertDialog.Builder(ctx)
            .setTitle(getString(R.string.device_settings_select_wifi_title))
            .setMessage(message)
            .setItems(items) { _, which ->
                val selectedWifi = wifiList[which]
                // 显示密码输入对话框
                showWiFiPasswordDialog(selectedWifi)
            }
            .setNegativeButton(getString(R.string.button_cancel), null)
            .show()
    }

    /**
     * 显示WiFi密码输入对话框
     */
    private fun showWiFiPasswordDialog(wifiConfig: WiFiConfig) {
        // The SSID comes from the chosen WiFiConfig, so only the password is asked for here.
        val ctx = ctxOrNull()
        if (ctx == null) {
            Logger.w(getFragmentTag(), "Context不可用，跳过WiFi密码输入")
            return
        }
        
        val res = ctx.resources
        
        // 创建密码输入布局
        val passwordInput = EditText(ctx)
        passwordInput.setHint(getString(R.string.device_settings_wifi_password_hint))
        passwordInput.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD or InputType.TYPE_CLASS_TEXT)
        val inputPadding = res.getDimensionPixelSize(R.dimen.spacing_xxl)
        val inputPaddingVertical = res.getDimensionPixelSize(R.dimen.spacing_l)
        passwordInput.setPadding(inputPadding, inputPaddingVertical, inputPadding, inputPaddingVertical)

        // 创建对话框布局
        val dialogLayout = LinearLayout(ctx)
        dialogLayout.setOrientation(LinearLayout.VERTICAL)
        val dialogPaddingHorizontal = res.getDimensionPixelSize(R.dimen.spacing_xxl)
        val dialogPaddingVertical = res.getDimensionPixelSize(R.dimen.spacing_l)
        dialogLayout.setPadding(dialogPaddingHorizontal, dialogPaddingVertical, dialogPaddingHorizontal, dialogPaddingVertical)

        dialogLayout.addView(passwordInput)

        // 显示密码复选框
        val showPasswordCheckbox = CheckBox(ctx)
        showPasswordCheckbox.setText(getString(R.string.device_settings_show_password))
        showPasswordCheckbox.setOnCheckedChangeListener { _, isChecked ->
            passwordInput.setInputType(
                if (isChecked) InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD or InputType.TYPE_CLASS_TEXT
                else InputType.TYPE_TEXT_VARIATION_PASSWORD or InputType.TYPE_CLASS_TEXT
            )
            passwordInput.setSelection(passwordInput.text.length)
        }
        dialogLayout.addView(showPasswordCheckbox)

        AlertDialog.Builder(ctx)
            .setTitle(getString(R.string.device_settings_configure_wifi_title, wifiConfig.ssid))
            .setMessage(getString(R.string.device_settings_configure_wifi_message))
            .setView(dialogLayout)
            .setPositiveButton(getString(R.string.device_settings_manual_send_button)) { _, _ ->
                val password = passwordInput.text.toString()
                // An empty password shows a toast and nothing is sent. A non-empty one goes to
                // sendWiFiConfigToDevice with the config's SSID.
                if (password.isEmpty()) {
                    val errorMsg = getString(R.string.device_settings_error_password_empty)
                    ToastUtils.showToast(ctx, errorMsg)
                    return@setPositiveButton
                }
                sendWiFiConfigToDevice(wifiConfig.ssid, password)
            }
            .setNegativeButton(getString(R.string.button_cancel), null)
            .show()
    }

    /**
     * 发送WiFi配置到设备
     */
    private fun sendWiFiConfigToDevice(ssid: String, password: String) {
        Logger.d(getFragmentTag(), "开始发送WiFi配置: $ssid")

        // The context is captured before the coroutine starts and is used again for DeviceAPI and
        // the success dialog.
        val ctx = ctxOrNull()
        if (ctx == null) {
            Logger.w(getFragmentTag(), "Context不可用，跳过发送WiFi配置")
            return
        }

        // 确保已连接到E-Paper WiFi
        lifecycleScope.launch {
            try {
                // Nothing is sent unless ensureWiFiConnection reports true. A false result is only
                // logged.
                val connected = ensureWiFiConnection()
                if (!connected) {
                    Logger.e(getFragmentTag(), "未连接到E-Paper WiFi")
                    return@launch
                }

                val deviceAPI = DeviceAPI.getInstance(ctx)

                // 调用配网API
                val result = withContext(Dispatchers.IO) {
                    // The API call runs on the IO dispatcher and returns a Result. Success shows a
                    // confirmation dialog naming the SSID.
                    deviceAPI.sendWiFiConfig(ssid, password)
                }

                if (result.isSuccess) {
                    Logger.d(getFragmentTag(), "WiFi配置发送成功")

                    AlertDialog.Builder(ctx)
                        .setTitle(getString(R.string.device_settings_configure_success_title))
                        .setMessage(getString(R.string.device_settings_wifi_config_sent, ssid))
                        .setPositiveButton(getString(R.string.common_ok), null)
                        .show()
                } else {
                    // A failed Result is logged with its exception message, or with the
                    // unknown-error string if it has none. No dialog is shown.
                    val error = result.exceptionOrNull()?.message ?: getString(R.string.device_settings_unknown_error)
                    Logger.e(getFragmentTag(), "WiFi配置发送失败: $error")
                }
            } catch (e: Exception) {
                // Any exception thrown in the coroutine, including from the connection check, is
                // logged here and ends the attempt without any message to the user.
                Logger.e(getFragmentTag(), "发送WiFi配置异常", e)
            }
        }
    }

}
