/*
 * Takes an image URI and an orientation mode from the launching intent, optionally rotates the
 * image by 90 degrees into a cache file, then launches UCrop with a fixed aspect ratio and output
 * size taken from the device display profile. onCreate checks the URI and calls startCrop.
 * onActivityResult then either returns the crop directly, when the "skip_filter" extra is set, or
 * passes it to ImageFilterActivity and relays that screen's result to the caller under
 * RESULT_CROPPED_URI. Errors and cancellations finish the activity without a success result.
 */
package com.calnolia.xtplushpaper.crop

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.net.Uri
import android.os.Bundle
import android.view.View
import com.calnolia.xtplushpaper.R
import com.calnolia.xtplushpaper.base.BaseActivity
import com.calnolia.xtplushpaper.config.DeviceDisplayConfig
import com.yalantis.ucrop.UCrop
import java.io.File

/**
 * 图片裁剪Activity
 */
class ImageCropActivity : BaseActivity() {

    /**
     * Set once in onCreate from EXTRA_IMAGE_URI; startCrop returns immediately if it is null.
     */
    private var sourceImageUri: Uri? = null
    /**
     * Any mode other than MODE_PORTRAIT swaps the aspect ratio, but only MODE_LANDSCAPE rotates
     * the image.
     */
    private var cropRatio: String? = null

    companion object {
        const val EXTRA_IMAGE_URI = "extra_image_uri"
        const val EXTRA_CROP_RATIO = "extra_crop_ratio"
        const val RESULT_CROPPED_URI = "result_cropped_uri"
        
        const val MODE_PORTRAIT = "portrait" // 竖向：使用原图和原始宽高
        const val MODE_LANDSCAPE = "landscape" // 横向：图片旋转90度并交换宽高
        /**
         * Separates the filter screen's result from UCrop.REQUEST_CROP in onActivityResult.
         */
        private const val FILTER_REQUEST_CODE = 1001
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        
        sourceImageUri = intent.getParcelableExtra(EXTRA_IMAGE_URI)
        cropRatio = intent.getStringExtra(EXTRA_CROP_RATIO)

        // Without a source URI there is nothing to crop, so the activity finishes before UCrop is
        // launched.
        if (sourceImageUri == null) {
            showToast(getString(R.string.image_crop_invalid_path))
            finish()
            return
        }

        startCrop()
    }
    
    override fun initStatusBar() {
        // 设置状态栏为黑色
        window?.apply {
            statusBarColor = resources.getColor(android.R.color.black, null)
            decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
        }
    }

    private fun startCrop() {
        val sourceUri = sourceImageUri ?: return
        
        // 默认采用竖向
        val mode = cropRatio ?: MODE_PORTRAIT

        try {
            // The timestamp gives each crop output its own file in cacheDir.
            val tempCropFileName = "cropped_image_${System.currentTimeMillis()}.jpg"
            val tempCropFile = File(cacheDir, tempCropFileName)
            val destinationUri = Uri.fromFile(tempCropFile)

            val uCropOptions = UCrop.Options().apply {
                setToolbarTitle(getString(R.string.crop_title))
                setToolbarColor(resources.getColor(android.R.color.black, null))
                setStatusBarColor(resources.getColor(android.R.color.black, null))
                setToolbarWidgetColor(resources.getColor(android.R.color.white, null))
                setActiveControlsWidgetColor(
                    resources.getColor(android.R.color.holo_blue_bright, null)
                )
                setCompressionQuality(90)
                setFreeStyleCropEnabled(false)
                setHideBottomControls(false)
                setShowCropGrid(true)
                setShowCropFrame(true)
                setMaxBitmapSize(2048)
                setImageToCropBoundsAnimDuration(200)
                setShowCropGrid(true)
                setShowCropFrame(true)
                setCropGridStrokeWidth(1)
                setCropFrameStrokeWidth(2)
            }

            val isLandscape = mode == MODE_LANDSCAPE
            
            // 如果是横向，旋转图片90度
            val actualSourceUri = if (isLandscape) {
                // If rotation fails, rotateImage hands back the original URI, so the crop still
                // runs, unrotated.
                rotateImage(sourceUri, 90f)
            } else {
                sourceUri
            }

            // 使用设备屏幕分辨率作为输出宽高
            val profile = DeviceDisplayConfig.getCurrentProfile(this)
                ?: DeviceDisplayConfig.getDefaultProfile()
            // Falls back to the default profile when no current profile is found.
            var baseWidth = profile.width
            var baseHeight = profile.height

            // 非竖向时交换宽高作为UCrop的固定比例
            val (ratioX, ratioY) = if (mode != MODE_PORTRAIT) {
                intArrayOf(baseHeight, baseWidth)
            } else {
                intArrayOf(baseWidth, baseHeight)
            }

            // 使用最大公约数简化宽高比，避免比例数字过大
            val gcd = greatestCommonDivisor(ratioX, ratioY)
            val simplifiedRatioX = ratioX / gcd
            val simplifiedRatioY = ratioY / gcd

            // 确保输出尺寸是屏幕分辨率，这样压缩后的图片尺寸也会是屏幕分辨率
            val uCropIntent = UCrop.of(actualSourceUri, destinationUri)
                .withOptions(uCropOptions)
                .withAspectRatio(simplifiedRatioX.toFloat(), simplifiedRatioY.toFloat())
                .withMaxResultSize(ratioX, ratioY)  // 输出尺寸就是屏幕分辨率
                .getIntent(this)

            // 设置 URI 权限，确保 UCrop Activity 可以访问输入和输出 URI
            uCropIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            uCropIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
            // The result comes back to onActivityResult under UCrop.REQUEST_CROP.
            startActivityForResult(uCropIntent, UCrop.REQUEST_CROP)

        } catch (e: Exception) {
            // Reports the exception message and closes the activity without calling setResult.
            showToast(getString(R.string.image_crop_start_failed, e.message ?: ""))
            finish()
        }
    }

    /**
     * 旋转图片，失败时返回原始URI
     */
    private fun rotateImage(sourceUri: Uri, degrees: Float): Uri {
        return try {
            // If decoding yields null, the later width access throws, and the outer catch returns
            // sourceUri.
            val inputStream = contentResolver.openInputStream(sourceUri)
            val originalBitmap = try {
                BitmapFactory.decodeStream(inputStream)
            } finally {
                inputStream?.close()
            }

            val matrix = Matrix().apply {
                postRotate(degrees)
            }

            // A 90-degree rotation swaps the dimensions, so 600x900 becomes 900x600; the last
            // argument turns on filtering while resampling.
            val rotatedBitmap = Bitmap.createBitmap(
                originalBitmap,
                0,
                0,
                originalBitmap.width,
                originalBitmap.height,
                matrix,
                true
            )

            // 保存到临时文件
            val tempFileName = "rotated_image_${System.currentTimeMillis()}.jpg"
            val tempFile = File(cacheDir, tempFileName)
            // Written as JPEG at quality 90 into cacheDir under a timestamped name.
            tempFile.outputStream().use { out ->
                rotatedBitmap.compress(Bitmap.CompressFormat.JPEG, 90, out)
            }

            // Both bitmaps are released only after the JPEG has been written.
            originalBitmap.recycle()
            rotatedBitmap.recycle()

            Uri.fromFile(tempFile)
        } catch (e: Exception) {
            sourceUri
        }
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        
        if (resultCode == Activity.RESULT_OK && requestCode == UCrop.REQUEST_CROP) {
            // Reads the output URI that UCrop placed in the result intent.
            val croppedUri = UCrop.getOutput(data!!)
            if (croppedUri != null) {
                // 如果是跳过滤镜的模式，直接返回裁剪结果
                val skipFilter = intent.getBooleanExtra("skip_filter", false)
                if (skipFilter) {
                    val resultIntent = Intent().apply {
                        putExtra(RESULT_CROPPED_URI, croppedUri)
                        // The same URI is put under two keys, so callers can read either one.
                        putExtra("cropped_image_uri", croppedUri)
                    }
                    setResult(Activity.RESULT_OK, resultIntent)
                    finish()
                } else {
                    // 裁剪成功后，启动过滤器Activity
                    val filterIntent = Intent(this, ImageFilterActivity::class.java).apply {
                        putExtra(EXTRA_IMAGE_URI, croppedUri)
                    }
                    startActivityForResult(filterIntent, FILTER_REQUEST_CODE)
                }
            } else {
                showToast(getString(R.string.crop_failed))
                setResult(Activity.RESULT_CANCELED)
                finish()
            }
        } else if (resultCode == Activity.RESULT_OK && requestCode == FILTER_REQUEST_CODE) {
            // 从过滤器返回：优先使用带滤镜版本，没有才使用裁剪结果
            val hasFilter = data?.getParcelableExtra<Uri>("result_filtered_uri") != null
            val resultUri = if (hasFilter) {
                data?.getParcelableExtra<Uri>("result_filtered_uri")
            } else {
                data?.getParcelableExtra<Uri>("crop_uri")
            }
            if (resultUri != null) {
                val resultIntent = Intent().apply {
                    putExtra(RESULT_CROPPED_URI, resultUri)
                }
                setResult(Activity.RESULT_OK, resultIntent)
                finish()
            } else {
                setResult(Activity.RESULT_CANCELED)
                finish()
            }
        } else if (resultCode == UCrop.RESULT_ERROR) {
            // UCrop reports failures with its own result code and puts the cause in the result
            // intent.
            val cropError = UCrop.getError(data!!)
            showToast(getString(R.string.image_crop_error, cropError?.message ?: ""))
            setResult(Activity.RESULT_CANCELED)
            finish()
        } else {
            // Covers every other case, including the user backing out of UCrop or the filter
            // screen.
            setResult(Activity.RESULT_CANCELED)
            finish()
        }
    }

    /**
     * 计算两个数的最大公约数
     */
    private fun greatestCommonDivisor(first: Int, second: Int): Int {
        // Uses Euclid's algorithm on absolute values, so negative inputs give a positive divisor.
        var num1 = kotlin.math.abs(first)
        var num2 = kotlin.math.abs(second)

        // For 800 and 480 the pairs go (480,320), (320,160), (160,0), returning 160.
        while (num2 != 0) {
            val temp = num1 % num2
            num1 = num2
            num2 = temp
        }
        // If both inputs are zero the result is 1, so the divisions in startCrop never divide by
        // zero.
        return if (num1 == 0) 1 else num1
    }
}
