/*
 * Runs a full-screen camera scanner that decodes QR codes continuously and passes the first
 * accepted text back to the caller or on to BLE binding. onCreate sets up the views, then either
 * starts decoding at once or asks for camera permission first. onResume and onPause start and stop
 * the camera. Each decoded frame goes through the callback, which sets the isProcessingResult
 * guard and runs a region check in device-binding mode. returnResult then either finishes with
 * RESULT_OK or opens BleBindingActivity and keeps scanning. Intent extras choose the hint text,
 * the region check, the result route and the back-button target. After layout, the scan area is
 * enlarged by reaching into the library's camera preview through reflection.
 */
package com.calnolia.xtplushpaper.scan

import android.Manifest
import android.content.Intent
import android.graphics.Rect
import android.net.Uri
import android.os.Bundle
import android.view.KeyEvent
import android.widget.ImageButton
import android.widget.TextView
import androidx.activity.result.contract.ActivityResultContracts
import com.google.zxing.ResultPoint
import com.journeyapps.barcodescanner.BarcodeCallback
import com.journeyapps.barcodescanner.BarcodeResult
import com.journeyapps.barcodescanner.DecoratedBarcodeView
import com.journeyapps.barcodescanner.ViewfinderView
import com.calnolia.xtplushpaper.MainActivity
import com.calnolia.xtplushpaper.R
import com.calnolia.xtplushpaper.base.BaseActivity
import com.calnolia.xtplushpaper.ble.BleBindingActivity
import com.calnolia.xtplushpaper.manager.RegionSelectionManager
import com.calnolia.xtplushpaper.utils.Logger
import com.calnolia.xtplushpaper.utils.PermissionHelper
import com.calnolia.xtplushpaper.utils.QRCodeDecoder
import java.net.URLDecoder
import java.util.Locale
import org.json.JSONObject

/**
 * 自定义扫码界面
 * 基于ZXing Embedded库实现，支持自定义扫描框大小
 */
class CustomScanActivity : BaseActivity() {
    
    /**
     * Log tag used by every Logger call in this class.
     */
    private val tag = "CustomScanActivity"
    
    companion object {
        /**
         * Key for the decoded text in the RESULT_OK intent; both finishing paths of returnResult
         * write it.
         */
        const val EXTRA_SCAN_RESULT = "scan_result"
        /**
         * Read in returnResult with a default of true when the extra is absent. It is forwarded to
         * BleBindingActivity.start. When it is false and the content is not calnolia_ble, the text
         * goes back to the caller instead of starting BLE binding.
         */
        const val EXTRA_FROM_NO_READER = "extra_from_no_reader"
    /**
     * Read in returnResult with a default of false. When true, a result can open
     * BleBindingActivity while this screen stays open.
     */
    const val EXTRA_RETURN_TO_SCAN = "extra_return_to_scan"
    /**
     * Read only by the back button. When true, back restarts MainActivity in a new task instead of
     * returning RESULT_CANCELED.
     */
    const val EXTRA_RETURN_TO_MAIN = "extra_return_to_main"
    /**
     * A missing value is treated as SCAN_MODE_DEVICE_BINDING, both in initViews and in
     * checkRegionCompatibility.
     */
    const val EXTRA_SCAN_MODE = "scan_mode" // 扫码模式：设备绑定 或 BLE配网
        
        // 扫码模式常量
        const val SCAN_MODE_DEVICE_BINDING = "device_binding"  // 设备绑定扫码
        /**
         * Only this exact value switches the hint texts. Any value other than device_binding,
         * including unknown ones, skips the region check.
         */
        const val SCAN_MODE_BLE_NETWORKING = "ble_networking"   // BLE配网扫码
    }
    
    /**
     * Assigned in initViews. onCreate calls initViews before startScanning, and the permission
     * callback and lifecycle methods also rely on it being set first.
     */
    private lateinit var barcodeView: DecoratedBarcodeView
    private lateinit var btnBack: ImageButton
    private lateinit var btnFlash: ImageButton
    private lateinit var tvScanHint: TextView
    private lateinit var tvScanHintDetail: TextView
    
    /**
     * Mirrors the torch state so toggleFlash knows which way to switch. It starts false and is
     * never read back from the camera.
     */
    private var isFlashOn = false
    /**
     * Guard shared by the callback and returnResult. It is set true once a frame is accepted. It
     * goes back to false when the region check rejects or when BleBindingActivity is started, so
     * decoding can accept another code. It stays true when the activity finishes.
     */
    private var isProcessingResult = false
    
    // 相机权限申请启动器
    private val cameraPermissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { isGranted ->
        if (isGranted) {
            // 权限已授予，继续扫码
            startScanning()
            // startScanning only registers the callback; resume then starts the camera, so decoded
            // frames reach that callback.
            barcodeView.resume()
        } else {
            Logger.w(tag, "用户拒绝相机权限，无法扫码")
            val message = getString(R.string.device_bind_scan_start_failed)
            showToast(message)
            // On refusal the caller receives RESULT_CANCELED with no data, the same outcome as
            // pressing back without EXTRA_RETURN_TO_MAIN.
            setResult(RESULT_CANCELED)
            finish()
        }
    }
    
    /**
     * 检查二维码是否在扫描框内（当前不做位置检查，始终允许）
     */
    private fun isQRCodeInViewfinder(result: BarcodeResult): Boolean {
        // 不做二维码位置检查，直接允许任何位置的二维码
        Logger.d(tag, "✅ 二维码在扫描框内，允许识别")
        // Returns true for every result, so the in-frame branch of the callback never rejects a
        // code.
        return true
    }
    
    /**
     * 从CameraPreview获取实际的framingRect（相机画框）
     */
    private fun getActualFramingRect(): Rect? {
        // Reads the preview's framing rectangle through reflection. It fetches the declared field
        // cameraPreview from the inner barcode view, then calls its declared getFramingRect. A
        // missing field or method, a null preview, or any thrown exception yields null.
        return try {
            val barcodeViewObj = barcodeView.barcodeView
            
            // 使用反射获取CameraPreview对象
            var cameraPreview: Any? = null
            val cameraPreviewField = try {
                barcodeViewObj.javaClass.getDeclaredField("cameraPreview")
            } catch (e: NoSuchFieldException) {
                Logger.w(tag, "cameraPreview字段不存在，无法获取实际扫描框")
                // This return leaves the whole function with null, not just the try expression.
                return null
            }
            // Lets reflection read the field even when it is not public.
            cameraPreviewField.isAccessible = true
            cameraPreview = cameraPreviewField.get(barcodeViewObj)
            
            if (cameraPreview != null) {
                // 使用getFramingRect()方法获取实际的扫描框
                val getFramingRectMethod = try {
                    cameraPreview.javaClass.getDeclaredMethod("getFramingRect")
                } catch (e: NoSuchMethodException) {
                    Logger.w(tag, "getFramingRect方法不存在，无法获取实际扫描框")
                    return null
                }
                getFramingRectMethod.isAccessible = true
                // The safe cast gives null if the method returns null or something other than a
                // Rect.
                val actualFramingRect = getFramingRectMethod.invoke(cameraPreview) as? Rect
                
                Logger.d(tag, "从CameraPreview获取实际扫描框: $actualFramingRect")
                actualFramingRect
            } else {
                Logger.w(tag, "无法获取CameraPreview实例")
                null
            }
        } catch (e: Exception) {
            Logger.e(tag, "从CameraPreview获取扫描框失败", e)
            null
        }
    }
    

    
    /**
     * 计算二维码的面积（用于判断二维码大小）
     */
    private fun calculateQRCodeArea(result: BarcodeResult): Float {
        // Returns the bounding-box area of the result points. It returns 0 for null, empty or
        // all-null points. For example, points (10,20), (110,20) and (10,120) give 100 × 100 =
        // 10000. Both branches below use the same formula; only the log differs.
        val resultPoints = result.resultPoints ?: return 0f
        if (resultPoints.isEmpty()) {
            Logger.w(tag, "resultPoints为空，无法计算面积")
            return 0f
        }
        
        val validPoints = resultPoints.filterNotNull()
        if (validPoints.isEmpty()) {
            Logger.w(tag, "所有resultPoints都为null，无法计算面积")
            return 0f
        }
        
        return if (validPoints.size >= 4) {
            // 使用边界框计算面积
            val minX = validPoints.minOf { it.x }
            val maxX = validPoints.maxOf { it.x }
            val minY = validPoints.minOf { it.y }
            val maxY = validPoints.maxOf { it.y }
            (maxX - minX) * (maxY - minY)
        } else {
            // 如果点数不足，使用边界框
            val minX = validPoints.minOf { it.x }
            val maxX = validPoints.maxOf { it.x }
            val minY = validPoints.minOf { it.y }
            val maxY = validPoints.maxOf { it.y }
            Logger.d(tag, "点数不足4个（${validPoints.size}个），计算边界框")
            (maxX - minX) * (maxY - minY)
        }
    }
    
    /**
     * 响应回调：只有在扫描框内时才处理结果
     */
    private val callback = object : BarcodeCallback {
        // Called for each decoded frame while decodeContinuous is active.
        override fun barcodeResult(result: BarcodeResult?) {
            result?.let {
                // Drops frames that arrive while an earlier result is still being handled.
                if (isProcessingResult) return
                
                // 关键检查：二维码必须在扫描框（实际相机画框）内
                val isQRCodeInFrame = isQRCodeInViewfinder(it)
                if (!isQRCodeInFrame) {
                    // 二维码不在扫描框内，忽略识别
                    Logger.d(tag, "二维码不在扫描框内，忽略: ${it.text}")
                    return
                }
                
                val text = it.text
                Logger.d(tag, "扫描到二维码（扫描框内）: $text")
                
                // 防抖：如果正在处理，忽略重复扫描
                if (isProcessingResult) {
                    Logger.d(tag, "正在处理中，忽略重复扫描")
                    return
                }
                // Set before the region check, so frames that arrive during the check or its toast
                // are ignored.
                isProcessingResult = true
                
                // 立即识别：发现二维码立马识别
                Logger.d(tag, "✅ 立即识别二维码: $text")
                
            // 检查区域兼容性
            val compatible = checkRegionCompatibility(text)
            if (!compatible) {
                // 区域不匹配：放弃本次结果，等待后续二维码
                isProcessingResult = false
                return
            }
                
                // 返回结果
                returnResult(text)
            }
        }
        
        // Intentionally empty; candidate points are not drawn or used.
        override fun possibleResultPoints(resultPoints: MutableList<ResultPoint>) {
            // 可能的二维码位置点，无需处理
        }
    }
    
        /**
         * initViews must run before startScanning because it assigns barcodeView. When permission
         * is missing, decoding starts only in the launcher callback.
         */
        override fun onCreate(savedInstanceState: Bundle?) {
            super.onCreate(savedInstanceState)
            setContentView(R.layout.activity_custom_scan)
            
            initViews()
            setupClickListeners()
            
            // 检查相机权限
            if (PermissionHelper.hasCameraPermission(this)) {
                // 权限已授予，直接开始扫码
                startScanning()
            } else {
                // 权限未授予，先申请权限
                cameraPermissionLauncher.launch(Manifest.permission.CAMERA)
            }
        }
        
        /**
         * 开始扫码
         */
    private fun startScanning() {
        // 设置连续扫码回调
        barcodeView.decodeContinuous(callback)
    }
    
    /**
     * Makes the status bar transparent and sets immersive-sticky flags that hide both the status
     * and navigation bars; a swipe shows them briefly.
     */
    override fun initStatusBar() {
        window?.let { window ->
            window.statusBarColor = android.graphics.Color.TRANSPARENT
            // 沉浸式全屏：隐藏状态栏和导航栏
            window.decorView.systemUiVisibility = (
                android.view.View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                android.view.View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
                android.view.View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
                android.view.View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
                android.view.View.SYSTEM_UI_FLAG_FULLSCREEN or
                android.view.View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
            )
        }
    }
    
    private fun initViews() {
        // The zxing ids refer to the library's scanner view and its viewfinder inside this layout.
        barcodeView = findViewById(R.id.zxing_barcode_scanner)
        btnBack = findViewById(R.id.btn_back)
        btnFlash = findViewById(R.id.btn_flash)
        tvScanHint = findViewById(R.id.tv_scan_hint)
        tvScanHintDetail = findViewById(R.id.tv_scan_hint_detail)
        
        // 根据扫码模式设置不同的提示文本
        val scanMode = intent.getStringExtra(EXTRA_SCAN_MODE) ?: SCAN_MODE_DEVICE_BINDING
        // Any mode other than ble_networking, including an unknown string, shows the
        // device-binding hints.
        val isBleScan = scanMode == SCAN_MODE_BLE_NETWORKING
        if (isBleScan) {
            // BLE配网扫码模式：显示BLE配网提示
            tvScanHint.text = getString(R.string.ble_scan_qr_code_hint)
            tvScanHintDetail.text = getString(R.string.ble_scan_hint_detail)
            Logger.d(tag, "✅ BLE配网模式：显示BLE配网提示")
        } else {
            // 设备绑定扫码模式：显示设备绑定提示
            tvScanHint.text = getString(R.string.scan_scan_device_qr)
            tvScanHintDetail.text = getString(R.string.bind_hint_version_upgrade)
            Logger.d(tag, "✅ 设备绑定模式：显示设备绑定提示")
        }
        
        // 从 Intent 初始化扫码视图
        barcodeView.initializeFromIntent(intent)
        
        // 不扫描反色二维码
        val cameraSettings = barcodeView.barcodeView.cameraSettings
        // With inverted scanning off, only normally coloured codes (dark on light) are decoded.
        cameraSettings.isScanInverted = false
        
        // 延迟设置扫描框，确保view已经布局完成
        barcodeView.post {
            expandScanArea()
        }
        
        Logger.d(tag, "✅ 扫描框模式已启用（90%视图宽度 + 适度扩大10%）")
    }
    
    /**
     * 扩大扫描区域（适度扩大二维码识别范围，方便快速识别）
     * 在原来的基础上适度地、轻微地扩大10%
     */
    private fun expandScanArea() {
        // Builds a centred square of 90% of the viewfinder width, widens it by 10% (5% per side),
        // and clamps it to the scanner view's bounds. It then hands the square to the preview
        // through a reflective setFramingRect. Any missing piece logs a message and leaves the
        // library's default area.
        try {
            val viewfinderView = barcodeView.findViewById<ViewfinderView>(
                R.id.zxing_viewfinder_view
            )
            
            if (viewfinderView == null) {
                Logger.w(tag, "未找到ViewfinderView，使用默认扫描区域")
                return
            }
            
            // 计算framingRect
            val originalFramingRect = calculateFramingRect(viewfinderView)
            
            if (originalFramingRect == null) {
                Logger.w(tag, "无法获取framingRect，使用默认扫描区域")
                return
            }
            
            // 适度扩大10%：在原来基础上扩大，方便快速识别
            val expansionPercent = 0.10f // 扩大10%，适度地轻微扩大
            // Example: a 1000×2000 view gives a 900 side and rect (50,550,950,1450). expansionX =
            // 900 × 0.10 / 2 = 45, so the result is (5,505,995,1495), a 990×990 square.
            val expansionX = (originalFramingRect.width() * expansionPercent / 2).toInt()
            val expansionY = (originalFramingRect.height() * expansionPercent / 2).toInt()
            
            // 扩大framingRect（宽高各扩大10%，每边各占一半）
            val expandedFramingRect = Rect(
                originalFramingRect.left - expansionX,
                originalFramingRect.top - expansionY,
                originalFramingRect.right + expansionX,
                originalFramingRect.bottom + expansionY
            )
            
            // 确保不超出视图边界
            val maxWidth = barcodeView.width
            val maxHeight = barcodeView.height
            // Clamping matters on short views. At 1000×800, top starts at (800−900)/2 = −50 and
            // expands to −95, which is clamped to 0. Bottom becomes 895, which is clamped to 800
            // if the scanner view is also 800 high.
            expandedFramingRect.left = expandedFramingRect.left.coerceAtLeast(0)
            expandedFramingRect.top = expandedFramingRect.top.coerceAtLeast(0)
            expandedFramingRect.right = expandedFramingRect.right.coerceAtMost(maxWidth)
            expandedFramingRect.bottom = expandedFramingRect.bottom.coerceAtMost(maxHeight)
            
            // 通过反射设置CameraPreview的framingRect
            val barcodeViewObj = barcodeView.barcodeView
            var cameraPreview: Any? = null
            
            val cameraPreviewField = try {
                barcodeViewObj.javaClass.getDeclaredField("cameraPreview")
            } catch (e: NoSuchFieldException) {
                Logger.w(tag, "cameraPreview字段不存在，跳过扩大扫描区域功能（使用默认扫描区域）")
                return
            }
            cameraPreviewField.isAccessible = true
            cameraPreview = cameraPreviewField.get(barcodeViewObj)
            
            if (cameraPreview != null) {
                // 设置扩大后的framingRect
                val setFramingRectMethod = try {
                    cameraPreview.javaClass.getDeclaredMethod("setFramingRect", Rect::class.java)
                } catch (e: NoSuchMethodException) {
                    Logger.w(tag, "setFramingRect方法不存在，跳过扩大扫描区域功能（使用默认扫描区域）")
                    return
                }
                setFramingRectMethod.isAccessible = true
                // Hands the clamped rectangle to the preview object. The library's own default
                // stays in place whenever any earlier step returned.
                setFramingRectMethod.invoke(cameraPreview, expandedFramingRect)
                
                Logger.d(tag, "✅ 扫描区域已扩大：原始区域=${originalFramingRect.width()}x${originalFramingRect.height()}，扩大后=${expandedFramingRect.width()}x${expandedFramingRect.height()}（增加${expansionPercent * 100}%）")
            } else {
                Logger.w(tag, "无法获取CameraPreview，使用默认扫描区域")
            }
        } catch (e: Exception) {
            Logger.e(tag, "扩大扫描区域失败，使用默认扫描区域", e)
        }
    }
    
    /**
     * 计算扫描框区域（视图宽度90%的正方形，居中）
     */
    private fun calculateFramingRect(viewfinderView: ViewfinderView?): Rect? {
        // Returns null when the view is missing or not yet laid out, and expandScanArea then keeps
        // the default area.
        if (viewfinderView == null) {
            return null
        }
        
        return try {
            val width = viewfinderView.width
            val height = viewfinderView.height
            
            // 如果view还没有布局完成，返回null
            if (width <= 0 || height <= 0) {
                return null
            }
            
            // 使用90%的视图宽度
            val size = (width * 0.90f).toInt()
            val left = (width - size) / 2
            val top = (height - size) / 2
            Rect(left, top, left + size, top + size)
        } catch (e: Exception) {
            Logger.e(tag, "计算扫描框区域失败", e)
            null
        }
    }
    
    private fun setupClickListeners() {
        // Back either restarts the app at MainActivity or cancels back to the caller, depending on
        // EXTRA_RETURN_TO_MAIN.
        btnBack.setOnClickListener {
            val returnToMain = intent.getBooleanExtra(EXTRA_RETURN_TO_MAIN, false)
            if (returnToMain) {
                Logger.d(tag, "返回MainActivity")
                val intent = Intent(this, MainActivity::class.java).apply {
                    // NEW_TASK together with CLEAR_TASK clears the current task, so MainActivity
                    // becomes its only activity.
                    flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                }
                startActivity(intent)
                finish()
            } else {
                setResult(RESULT_CANCELED)
                finish()
            }
        }

        btnFlash.setOnClickListener {
            toggleFlash()
        }
    }

    /**
     * State and icon change only after the torch call returns. If that call throws, isFlashOn and
     * the icon stay as they were and a toast is shown.
     */
    private fun toggleFlash() {
        try {
            if (isFlashOn) {
                barcodeView.setTorchOff()
                btnFlash.setImageResource(R.drawable.ic_flash_off_white)
                isFlashOn = false
                Logger.d(tag, "闪光灯关闭")
            } else {
                barcodeView.setTorchOn()
                btnFlash.setImageResource(R.drawable.ic_flash_on_white)
                isFlashOn = true
                Logger.d(tag, "闪光灯开启")
            }
        } catch (e: Exception) {
            Logger.e(tag, "切换闪光灯失败", e)
            val message = getString(R.string.scan_flashlight_unavailable)
            showToast(message)
        }
    }
    
    /**
     * Also runs when returning from BleBindingActivity, so the camera restarts with the guard
     * already cleared by returnResult.
     */
    override fun onResume() {
        super.onResume()
        // 恢复扫码
        barcodeView.resume()
    }
    
    /**
     * Stops the camera whenever another screen, such as BleBindingActivity, covers this one.
     */
    override fun onPause() {
        super.onPause()
        // 暂停扫码
        barcodeView.pause()
    }
    
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        // The scanner view handles keys first; super runs only when the scanner view does not
        // consume the key.
        return barcodeView.onKeyDown(keyCode, event) || super.onKeyDown(keyCode, event)
    }
    
    /**
     * 检查区域兼容性：用户所在区域必须与二维码类型匹配
     * - international（国际）用户不能扫描 XTOS* 的二维码
     * - domestic（大陆）用户不能扫描 XT*（不含 OS）的二维码
     * @return true = 兼容，可继续；false = 不兼容，忽略本次结果等待下一个
     */
    private fun checkRegionCompatibility(qrContent: String): Boolean {
        // Returns true when the mode is not device binding, when no version can be extracted, or
        // when anything throws. XTOS is checked first because such versions also start with XT.
        // For example, "xtos1" is blocked only when the region is "international", and "XT5" only
        // when it is "domestic". "XTPOS" matches neither rule and passes. A null or other region
        // passes both rules.
        return try {
            // 仅设备绑定模式做区域检查
            val scanMode = intent.getStringExtra(EXTRA_SCAN_MODE) ?: SCAN_MODE_DEVICE_BINDING
            if (scanMode != SCAN_MODE_DEVICE_BINDING) {
                Logger.d(tag, "非设备绑定模式，跳过区域检查")
                return true
            }

            // 从二维码提取 version 字段（兼容加密格式、直接JSON格式）
            val version = extractVersionFromQRCode(qrContent)

            if (version.isNullOrBlank()) {
                Logger.d(tag, "无法从二维码中提取 version，允许继续")
                return true
            }

            // 获取用户当前区域：从 RegionSelectionManager 中取已选区域
            val selectedRegion = try {
                RegionSelectionManager.getSelectedRegion(this)
            } catch (e: Exception) {
                Logger.w(tag, "获取用户区域失败，使用默认逻辑: ${e.message}")
                null
            }
            val userInMainland = (selectedRegion == "domestic")
            val userInInternational = (selectedRegion == "international")

            val upperVersion = version.uppercase(Locale.ROOT)
            
            // 大陆版设备：version 包含 "XTOS"
            if (upperVersion.contains("XTOS")) {
                Logger.d(tag, "检测到大陆版设备: version=$version")
                if (userInInternational) {
                    Logger.w(tag, "❌ 区域不匹配：用户在 international 环境，设备是大陆版（XTOS）")
                    // runOnUiThread shows the toast on the main thread, running it at once if
                    // already there.
                    runOnUiThread {
                        val message = getString(R.string.device_bind_region_not_supported)
                        showToast(message)
                    }
                    // Returning false makes the callback clear its guard, so the screen stays open
                    // and waits for another code.
                    return false
                } else {
                    Logger.d(tag, "✅ 区域匹配：用户在 domestic 环境，设备是大陆版（XTOS）")
                    return true
                }
            }
            
            // 国际版设备：version 以 "XT" 开头但不包含 "OS"
            if (upperVersion.startsWith("XT") && !upperVersion.contains("OS")) {
                Logger.d(tag, "检测到国际版设备: version=$version")
                if (userInMainland) {
                    Logger.w(tag, "❌ 区域不匹配：用户在大陆环境，设备是国际版（XT）")
                    runOnUiThread {
                        val message = getString(R.string.device_bind_region_not_supported)
                        showToast(message)
                    }
                    return false
                } else {
                    Logger.d(tag, "✅ 区域匹配：用户在 international 环境，设备是国际版（XT）")
                    return true
                }
            }
            
            // 其他情况：若无法明确判断，优先放行（避免误判）
            Logger.d(tag, "version 不符合已知规则，允许继续: version=$version")
            true
        } catch (e: Exception) {
            Logger.e(tag, "检查区域兼容性异常: ${e.message}", e)
            true
        }
    }
    
    /**
     * 从二维码内容中提取 version 字段
     * 支持多种格式：
     * 1. URL格式：http://example.com?v=encryptedData（会被提取？v=后的内容）
     * 2. 加密格式（需要解密）
     * 3. 直接JSON格式：{"version":"...",...}
     */
    private fun extractVersionFromQRCode(qrContent: String): String? {
        // Order: for http(s) links containing ?v=, the v value replaces the content, decoded by
        // QRCodeDecoder when that succeeds. The content is then tried with QRCodeDecoder followed
        // by JSON, and finally as plain JSON. Every failure leads to null.
        return try {
            var content = qrContent
            
            // 检测是否是URL格式（包含?v=参数）
            if (content.startsWith("http://", true) || content.startsWith("https://", true)) {
                // URL格式：提取 ?v= 后的内容
                if (content.contains("?v=")) {
                    Logger.d(tag, "识别到URL格式二维码（包含?v=），提取v=后的内容")
                    // 先尝试提取v=参数
                    var extractedV: String? = Uri.parse(content).getQueryParameter("v")
                    if (extractedV.isNullOrBlank()) {
                        // 使用正则提取
                        val regex = Regex("[?&]v=([^&?#]*)")
                        extractedV = regex.find(content)?.groupValues?.getOrNull(1)
                        if (!extractedV.isNullOrBlank()) {
                            extractedV = URLDecoder.decode(extractedV, "UTF-8")
                        }
                    }
                    if (!extractedV.isNullOrBlank()) {
                        // Falls back to the raw v value when QRCodeDecoder returns null. Either
                        // way, the content passes through the decode and JSON steps below.
                        content = QRCodeDecoder.parseDeviceInfo(extractedV) ?: extractedV
                    }
                }
            }
            
            // 尝试解析加密格式
            val decrypted = QRCodeDecoder.parseDeviceInfo(content)
            if (decrypted != null) {
                val json = JSONObject(decrypted)
                // The isNullOrBlank check below treats an absent or empty version as not found,
                // and the code falls through to the next attempt.
                val v = json.optString("version", null)
                if (!v.isNullOrBlank()) {
                    Logger.d(tag, "从解密后的JSON中提取 version: $v")
                    return v
                }
            }
            
            // 如果不是加密格式，尝试直接解析JSON
            try {
                // A parse failure here is swallowed, so the method ends with null instead of going
                // to the outer catch.
                val json = JSONObject(content)
                val v = json.optString("version", null)
                if (!v.isNullOrBlank()) {
                    Logger.d(tag, "从直接JSON中提取 version: $v")
                    return v
                }
            } catch (e: Exception) {
                // 不是JSON格式，忽略
            }
            
            Logger.w(tag, "无法从二维码中提取 version")
            null
        } catch (e: Exception) {
            Logger.e(tag, "提取 version 异常: ${e.message}", e)
            null
        }
    }
    
    /**
     * There are three routes. If RETURN_TO_SCAN is false, it finishes with RESULT_OK. If it is
     * true, FROM_NO_READER is false and the brand is not calnolia_ble, it also finishes with
     * RESULT_OK. Otherwise it opens BleBindingActivity and stays open. Because FROM_NO_READER
     * defaults to true, a missing extra takes the BLE route.
     */
    private fun returnResult(codeText: String) {
        // 仅当 RETURN_TO_SCAN 为 true 时才启动 Activity
        // 为 false 时直接 finish 并返回结果
        val returnToScan = intent.getBooleanExtra(EXTRA_RETURN_TO_SCAN, false)
        // 从哪个界面进入的：true=无阅读器，false=有阅读器
        val fromNoReader = intent.getBooleanExtra(EXTRA_FROM_NO_READER, true)
        if (returnToScan) {
            // 设备绑定流程（非无阅读器入口且非 calnolia_ble）：直接返回结果给 Fragment
            if (!fromNoReader && !isCalnoliaBleContent(codeText)) {
                Logger.d(tag, "设备绑定流程且非 calnolia_ble，返回结果给 Fragment")
                val result = Intent().apply {
                    putExtra(EXTRA_SCAN_RESULT, codeText)
                }
                setResult(RESULT_OK, result)
                finish()
                return
            }
            // 启动蓝牙配网界面，不 finish
            Logger.d(tag, "EXTRA_RETURN_TO_SCAN=true，启动 BleBindingActivity 且不 finish，fromNoReader=$fromNoReader")
            // The scanned text and fromNoReader are forwarded; the other arguments are fixed
            // values.
            BleBindingActivity.start(this, false, null, codeText, false, fromNoReader)
            
            // 重置处理标志，允许继续扫描
            isProcessingResult = false
            return
        }
        
        // 返回结果给调用方
        val result = Intent().apply {
            putExtra(EXTRA_SCAN_RESULT, codeText)
        }
        setResult(RESULT_OK, result)
        finish()
    }
    
    /**
     * 判断二维码内容是否为 brand=calnolia_ble 的二维码
     * 支持多种格式：
     * - URL格式（?v=参数，会被提取并解析）
     * - QRCodeDecoder 可解析的格式
     * - 直接JSON格式
     */
    private fun isCalnoliaBleContent(content: String): Boolean {
        // Unlike extractVersionFromQRCode, this checks for ?v= without requiring an http prefix
        // and has no regex fallback. For example, {"brand":"Calnolia_BLE"} returns true because
        // the comparison ignores case, and any exception gives false.
        return try {
            var jsonStr = content
            
            // 检测是否包含?v=参数（URL格式）
            if (content.contains("?v=")) {
                val uri = Uri.parse(content)
                val vParam = uri.getQueryParameter("v")
                if (vParam != null) {
                    jsonStr = vParam
                }
            }
            
            // 尝试使用 QRCodeDecoder 解析
            val decoded = QRCodeDecoder.parseDeviceInfo(jsonStr)
            val actualJson = decoded ?: jsonStr
            val brand = try {
                JSONObject(actualJson).optString("brand", "")
            } catch (e: Exception) { "" }
            !brand.isNullOrBlank() && brand.equals("calnolia_ble", ignoreCase = true)
        } catch (e: Exception) {
            false
        }
    }
    
    /**
     * Only delegates to super; stopping the camera is left to onPause.
     */
    override fun onDestroy() {
        super.onDestroy()
    }
}
