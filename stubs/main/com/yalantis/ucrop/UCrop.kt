// Stand-in for the uCrop library (com.github.yalantis:ucrop), which the build cannot fetch.
// Holds only the members the app calls. It has no crop screen: UCropActivity centre-crops the
// source image to the requested aspect ratio, scales it down to the max result size, writes it
// to the destination Uri (PNG for a .png name, else JPEG) and finishes with RESULT_OK and the
// output Uri, or with RESULT_ERROR and the Throwable. The look options (colours, grid, frame,
// animation) are carried in the intent but have nothing to style here.
// Needs in the manifest: <activity android:name="com.yalantis.ucrop.UCropActivity"
//     android:exported="false" android:theme="@android:style/Theme.Translucent.NoTitleBar" />
package com.yalantis.ucrop

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.net.Uri
import android.os.Bundle
import kotlin.math.min
import kotlin.math.roundToInt

class UCrop private constructor(source: Uri, destination: Uri) {

    private val bundle = Bundle().apply {
        putParcelable(EXTRA_INPUT_URI, source)
        putParcelable(EXTRA_OUTPUT_URI, destination)
    }

    fun withAspectRatio(x: Float, y: Float): UCrop = apply {
        bundle.putFloat(EXTRA_ASPECT_RATIO_X, x)
        bundle.putFloat(EXTRA_ASPECT_RATIO_Y, y)
    }

    fun withMaxResultSize(width: Int, height: Int): UCrop = apply {
        bundle.putInt(EXTRA_MAX_SIZE_X, width)
        bundle.putInt(EXTRA_MAX_SIZE_Y, height)
    }

    fun withOptions(options: Options): UCrop = apply { bundle.putAll(options.bundle) }

    fun getIntent(context: Context): Intent = Intent(context, UCropActivity::class.java).putExtras(bundle)

    class Options {
        internal val bundle = Bundle()

        fun setToolbarTitle(title: String?) = bundle.putString(EXTRA_TOOLBAR_TITLE, title)
        fun setCompressionQuality(quality: Int) = bundle.putInt(EXTRA_COMPRESSION_QUALITY, quality)
        fun setMaxBitmapSize(size: Int) = bundle.putInt(EXTRA_MAX_BITMAP_SIZE, size)
        fun setToolbarColor(color: Int) = bundle.putInt("$PREFIX.ToolbarColor", color)
        fun setStatusBarColor(color: Int) = bundle.putInt("$PREFIX.StatusBarColor", color)
        fun setToolbarWidgetColor(color: Int) = bundle.putInt("$PREFIX.ToolbarWidgetColor", color)
        fun setActiveControlsWidgetColor(color: Int) = bundle.putInt("$PREFIX.ActiveControlsWidgetColor", color)
        fun setFreeStyleCropEnabled(enabled: Boolean) = bundle.putBoolean("$PREFIX.FreeStyleCrop", enabled)
        fun setHideBottomControls(hide: Boolean) = bundle.putBoolean("$PREFIX.HideBottomControls", hide)
        fun setShowCropGrid(show: Boolean) = bundle.putBoolean("$PREFIX.ShowCropGrid", show)
        fun setShowCropFrame(show: Boolean) = bundle.putBoolean("$PREFIX.ShowCropFrame", show)
        fun setImageToCropBoundsAnimDuration(durationMs: Int) = bundle.putInt("$PREFIX.ImageToCropBoundsAnimDuration", durationMs)
        fun setCropGridStrokeWidth(width: Int) = bundle.putInt("$PREFIX.CropGridStrokeWidth", width)
        fun setCropFrameStrokeWidth(width: Int) = bundle.putInt("$PREFIX.CropFrameStrokeWidth", width)
    }

    companion object {
        const val REQUEST_CROP = 69
        const val RESULT_ERROR = 96

        private const val PREFIX = "com.yalantis.ucrop"
        internal const val EXTRA_INPUT_URI = "$PREFIX.InputUri"
        internal const val EXTRA_OUTPUT_URI = "$PREFIX.OutputUri"
        internal const val EXTRA_ERROR = "$PREFIX.Error"
        internal const val EXTRA_ASPECT_RATIO_X = "$PREFIX.AspectRatioX"
        internal const val EXTRA_ASPECT_RATIO_Y = "$PREFIX.AspectRatioY"
        internal const val EXTRA_MAX_SIZE_X = "$PREFIX.MaxSizeX"
        internal const val EXTRA_MAX_SIZE_Y = "$PREFIX.MaxSizeY"
        internal const val EXTRA_TOOLBAR_TITLE = "$PREFIX.ToolbarTitle"
        internal const val EXTRA_COMPRESSION_QUALITY = "$PREFIX.CompressionQuality"
        internal const val EXTRA_MAX_BITMAP_SIZE = "$PREFIX.MaxBitmapSize"

        fun of(source: Uri, destination: Uri): UCrop = UCrop(source, destination)

        @Suppress("DEPRECATION")
        fun getOutput(intent: Intent): Uri? = intent.getParcelableExtra(EXTRA_OUTPUT_URI)

        @Suppress("DEPRECATION")
        fun getError(intent: Intent): Throwable? = intent.getSerializableExtra(EXTRA_ERROR) as Throwable?
    }
}

/** The crop step of the stand-in: no UI, it crops on a worker thread and finishes. */
class UCropActivity : Activity() {

    @Suppress("DEPRECATION")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        intent.getStringExtra(UCrop.EXTRA_TOOLBAR_TITLE)?.let { title = it }
        val source = intent.getParcelableExtra<Uri>(UCrop.EXTRA_INPUT_URI)
        val destination = intent.getParcelableExtra<Uri>(UCrop.EXTRA_OUTPUT_URI)
        Thread {
            val result = try {
                crop(requireNotNull(source) { "No source Uri" }, requireNotNull(destination) { "No destination Uri" })
                // The result carries only the output Uri, whereas real uCrop also puts the crop's
                // aspect ratio, size and offsets into the result intent.
                Activity.RESULT_OK to Intent().putExtra(UCrop.EXTRA_OUTPUT_URI, destination)
            } catch (e: Throwable) {
                UCrop.RESULT_ERROR to Intent().putExtra(UCrop.EXTRA_ERROR, e)
            }
            runOnUiThread {
                setResult(result.first, result.second)
                finish()
            }
        }.start()
    }

    private fun crop(source: Uri, destination: Uri) {
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        contentResolver.openInputStream(source).use { BitmapFactory.decodeStream(it, null, bounds) }
        require(bounds.outWidth > 0 && bounds.outHeight > 0) { "Cannot decode $source" }
        // Halves the decode size until the longer side fits maxBitmapSize (0 = no limit).
        val maxBitmapSize = intent.getIntExtra(UCrop.EXTRA_MAX_BITMAP_SIZE, 0)
        var sample = 1
        while (maxBitmapSize > 0 && maxOf(bounds.outWidth, bounds.outHeight) / sample > maxBitmapSize) sample *= 2
        val bitmap = contentResolver.openInputStream(source).use {
            BitmapFactory.decodeStream(it, null, BitmapFactory.Options().apply { inSampleSize = sample })
        } ?: throw IllegalStateException("Cannot decode $source")

        // Largest centred rectangle of the requested ratio; no ratio keeps the whole image.
        val ratioX = intent.getFloatExtra(UCrop.EXTRA_ASPECT_RATIO_X, 0f)
        val ratioY = intent.getFloatExtra(UCrop.EXTRA_ASPECT_RATIO_Y, 0f)
        var cropWidth = bitmap.width
        var cropHeight = bitmap.height
        if (ratioX > 0f && ratioY > 0f) {
            val ratio = ratioX / ratioY
            if (bitmap.width > bitmap.height * ratio) {
                cropWidth = (bitmap.height * ratio).roundToInt().coerceIn(1, bitmap.width)
            } else {
                cropHeight = (bitmap.width / ratio).roundToInt().coerceIn(1, bitmap.height)
            }
        }
        val maxWidth = intent.getIntExtra(UCrop.EXTRA_MAX_SIZE_X, 0)
        val maxHeight = intent.getIntExtra(UCrop.EXTRA_MAX_SIZE_Y, 0)
        var scale = 1f
        if (maxWidth > 0 && maxHeight > 0) {
            scale = min(1f, min(maxWidth.toFloat() / cropWidth, maxHeight.toFloat() / cropHeight))
        }
        val cropped = Bitmap.createBitmap(
            bitmap, (bitmap.width - cropWidth) / 2, (bitmap.height - cropHeight) / 2, cropWidth, cropHeight,
            Matrix().apply { setScale(scale, scale) }, true
        )

        // Here the format is chosen by the file name, while real uCrop writes the format set with
        // Options.setCompressionFormat, JPEG by default, whatever the name.
        val png = destination.lastPathSegment?.endsWith(".png", ignoreCase = true) == true
        val quality = intent.getIntExtra(UCrop.EXTRA_COMPRESSION_QUALITY, 90)
        val out = contentResolver.openOutputStream(destination) ?: throw IllegalStateException("Cannot write $destination")
        out.use { cropped.compress(if (png) Bitmap.CompressFormat.PNG else Bitmap.CompressFormat.JPEG, quality, it) }
    }
}
