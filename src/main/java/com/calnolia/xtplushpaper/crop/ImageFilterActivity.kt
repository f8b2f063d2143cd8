/*
 * Loads an image from a URI passed in the launching intent, lets the user tune grayscale,
 * contrast, brightness and saturation with four seek bars, previews the result, and returns it as
 * a JPEG in the cache directory. A user drag on a seek bar flows through updateFilterParams into
 * filterParams, then applyFilters filters originalBitmap on the IO dispatcher and posts the result
 * to currentBitmap and the image view. originalBitmap, currentBitmap and filterParams are shared
 * between the main thread and those coroutines. Loading is asynchronous, so filtering and saving
 * do nothing until originalBitmap or currentBitmap is set.
 */
package com.calnolia.xtplushpaper.crop

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Bundle
import android.widget.Button
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.TextView

import com.calnolia.xtplushpaper.R
import com.calnolia.xtplushpaper.base.BaseActivity
import com.calnolia.xtplushpaper.utils.ImageFilterUtils

import java.io.File
import java.io.FileOutputStream

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class ImageFilterActivity : BaseActivity() {

    private lateinit var imageView: ImageView
    private lateinit var grayscaleSeekBar: SeekBar
    private lateinit var contrastSeekBar: SeekBar
    private lateinit var brightnessSeekBar: SeekBar
    private lateinit var saturationSeekBar: SeekBar
    private lateinit var grayscaleValue: TextView
    private lateinit var contrastValue: TextView
    private lateinit var brightnessValue: TextView
    private lateinit var saturationValue: TextView
    private lateinit var resetButton: Button
    private lateinit var applyButton: Button
    private lateinit var cancelButton: Button
    private lateinit var inkScreenPresetButton: Button

    /**
     * Decoded source image; each filter pass is given this bitmap rather than the previous result,
     * so adjustments are not stacked on each other.
     */
    private var originalBitmap: Bitmap? = null
    /**
     * Bitmap shown in the view and written on save; it starts as the same object as
     * originalBitmap.
     */
    private var currentBitmap: Bitmap? = null
    /**
     * Holds the slider values converted to filter units; written on the main thread and read later
     * inside the IO coroutine.
     */
    private val filterParams = ImageFilterUtils.FilterParams()

    /**
     * Main dispatcher so results can touch views directly; SupervisorJob keeps one failed child
     * from cancelling the others; the whole scope is cancelled in onDestroy.
     */
    private val coroutineScope = CoroutineScope(Dispatchers.Main + SupervisorJob())

    /**
     * Most recent preview job, cancelled before a new one is launched.
     */
    private var filterJob: Job? = null

    /**
     * Views must be looked up before the seek bars and listeners use the lateinit fields.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_image_filter)

        initViews()
        setupSeekBars()
        setupClickListeners()
        loadImage()
    }

    private fun initViews() {
        imageView = findViewById(R.id.imageView)
        grayscaleSeekBar = findViewById(R.id.grayscaleSeekBar)
        contrastSeekBar = findViewById(R.id.contrastSeekBar)
        brightnessSeekBar = findViewById(R.id.brightnessSeekBar)
        saturationSeekBar = findViewById(R.id.saturationSeekBar)
        grayscaleValue = findViewById(R.id.grayscaleValue)
        contrastValue = findViewById(R.id.contrastValue)
        brightnessValue = findViewById(R.id.brightnessValue)
        saturationValue = findViewById(R.id.saturationValue)
        resetButton = findViewById(R.id.resetButton)
        applyButton = findViewById(R.id.applyButton)
        cancelButton = findViewById(R.id.cancelButton)
        inkScreenPresetButton = findViewById(R.id.inkScreenPresetButton)
    }

    /**
     * Each max is set before its progress so the default is not clamped. Defaults map to neutral
     * filters: contrast 50 becomes 100%, brightness 100 becomes 0, saturation 100 becomes 100%.
     */
    private fun setupSeekBars() {
        grayscaleSeekBar.max = 100
        grayscaleSeekBar.progress = 0
        contrastSeekBar.max = 150
        contrastSeekBar.progress = 50
        brightnessSeekBar.max = 200
        brightnessSeekBar.progress = 100
        saturationSeekBar.max = 200
        saturationSeekBar.progress = 100

        // Set up listeners
        grayscaleSeekBar.setOnSeekBarChangeListener(createSeekBarListener())
        contrastSeekBar.setOnSeekBarChangeListener(createSeekBarListener())
        brightnessSeekBar.setOnSeekBarChangeListener(createSeekBarListener())
        saturationSeekBar.setOnSeekBarChangeListener(createSeekBarListener())
    }

    private fun createSeekBarListener(): SeekBar.OnSeekBarChangeListener {
        return object : SeekBar.OnSeekBarChangeListener {
            /**
             * The label is updated for every change, but filtering runs only for user drags.
             * Programmatic progress changes arrive with fromUser false, so reset and preset must
             * trigger filtering themselves.
             */
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                updateValueDisplay(seekBar, progress)
                if (fromUser) {
                    updateFilterParams()
                    applyFilters()
                }
            }

            override fun onStartTrackingTouch(seekBar: SeekBar?) {}
            override fun onStopTrackingTouch(seekBar: SeekBar?) {}
        }
    }

    /**
     * Text mirrors the mapping in updateFilterParams, e.g. contrast progress 0..150 shows
     * 50%..200% and brightness 0..200 shows -100..100. A null or unknown seek bar matches no
     * branch and changes nothing.
     */
    private fun updateValueDisplay(seekBar: SeekBar?, progress: Int) {
        when (seekBar?.id) {
            R.id.grayscaleSeekBar -> grayscaleValue.text = "$progress%"
            R.id.contrastSeekBar -> contrastValue.text = "${progress + 50}%"
            R.id.brightnessSeekBar -> brightnessValue.text = "${progress - 100}"
            R.id.saturationSeekBar -> saturationValue.text = "$progress%"
        }
    }

    private fun setupClickListeners() {
        resetButton.setOnClickListener {
            resetFilters()
        }

        applyButton.setOnClickListener {
            saveFilteredImage()
        }

        cancelButton.setOnClickListener {
            setResult(Activity.RESULT_CANCELED)
            finish()
        }

        inkScreenPresetButton.setOnClickListener {
            applyInkScreenPreset()
        }
    }

    /**
     * A missing URI ends the activity at once. Otherwise the stream is opened and decoded on the
     * IO dispatcher and closed in finally even if decoding throws. BitmapFactory returns null for
     * data it cannot decode, which leads to the cannot-load toast. Open or decode exceptions go to
     * the load-failed toast, and both cases finish the activity.
     */
    private fun loadImage() {
        val imageUri = intent.getParcelableExtra<Uri>(EXTRA_IMAGE_URI)
        if (imageUri == null) {
            showToast(getString(R.string.image_crop_invalid_path))
            finish()
            return
        }

        coroutineScope.launch {
            try {
                originalBitmap = withContext(Dispatchers.IO) {
                    val inputStream = contentResolver.openInputStream(imageUri)
                    val decoded = try {
                        BitmapFactory.decodeStream(inputStream)
                    } finally {
                        inputStream?.close()
                    }
                    decoded
                }

                if (originalBitmap != null) {
                    currentBitmap = originalBitmap
                    imageView.setImageBitmap(originalBitmap)
                } else {
                    showToast(getString(R.string.image_filter_cannot_load))
                    finish()
                }
            } catch (e: Exception) {
                showToast(getString(R.string.image_filter_load_failed, e.message ?: ""))
                finish()
            }
        }
    }

    /**
     * Converts positions to filter values, e.g. contrast 130 gives (130 + 50) / 100 = 1.8,
     * brightness 50 gives -50.0, saturation 200 gives 2.0.
     */
    private fun updateFilterParams() {
        filterParams.grayscale = grayscaleSeekBar.progress / 100f
        filterParams.contrast = (contrastSeekBar.progress + 50) / 100f
        filterParams.brightness = (brightnessSeekBar.progress - 100).toFloat()
        filterParams.saturation = saturationSeekBar.progress / 100f
    }

    /**
     * Does nothing until loading has set originalBitmap. filterParams is read when the IO
     * coroutine runs, so it uses the latest values at that moment. The result and any error toast
     * are switched back to Main before touching views.
     */
    private fun applyFilters() {
        originalBitmap?.let { bitmap ->
            filterJob?.cancel()
            filterJob = coroutineScope.launch(Dispatchers.IO) {
                try {
                    val filteredBitmap = ImageFilterUtils.applyFilters(
                        bitmap,
                        filterParams.grayscale,
                        filterParams.contrast,
                        filterParams.brightness,
                        filterParams.saturation
                    )

                    withContext(Dispatchers.Main) {
                        currentBitmap = filteredBitmap
                        imageView.setImageBitmap(currentBitmap)
                    }
                } catch (e: Exception) {
                    withContext(Dispatchers.Main) {
                        showToast(getString(R.string.image_filter_apply_failed, e.message ?: ""))
                    }
                }
            }
        }
    }

    /**
     * The seek bar changes here do not filter, because fromUser is false. The pending preview job
     * is cancelled so it does not replace the original after it is restored.
     */
    private fun resetFilters() {
        grayscaleSeekBar.progress = 0
        contrastSeekBar.progress = 50
        brightnessSeekBar.progress = 100
        saturationSeekBar.progress = 100

        updateValueDisplay(grayscaleSeekBar, 0)
        updateValueDisplay(contrastSeekBar, 50)
        updateValueDisplay(brightnessSeekBar, 100)
        updateValueDisplay(saturationSeekBar, 100)

        // Brings the parameter object back in line with the reset slider positions.
        filterParams.reset()
        filterJob?.cancel()
        currentBitmap = originalBitmap
        imageView.setImageBitmap(originalBitmap)
    }

    /**
     * Unlike reset, this recomputes filterParams and starts a filter pass, since the programmatic
     * progress changes above do not. Contrast 130 maps to 1.8 and saturation 50 to 0.5; brightness
     * 100 maps to 0.
     */
    private fun applyInkScreenPreset() {
        // Preset for ink screens: high contrast, reduced saturation
        grayscaleSeekBar.progress = 0
        contrastSeekBar.progress = 130  // 180%
        brightnessSeekBar.progress = 100
        saturationSeekBar.progress = 50  // 50%

        updateValueDisplay(grayscaleSeekBar, 0)
        updateValueDisplay(contrastSeekBar, 130)
        updateValueDisplay(brightnessSeekBar, 100)
        updateValueDisplay(saturationSeekBar, 50)

        updateFilterParams()
        applyFilters()
        showToast(getString(R.string.image_filter_preset_applied))
    }

    /**
     * Saves whatever currentBitmap holds at click time and does nothing before the image has
     * loaded. It writes a timestamp-named JPEG at quality 90 into cacheDir and returns a file Uri
     * under RESULT_FILTERED_URI. On failure only a toast is shown and the activity stays open.
     */
    private fun saveFilteredImage() {
        currentBitmap?.let { bitmap ->
            coroutineScope.launch(Dispatchers.IO) {
                try {
                    val fileName = "filtered_image_${System.currentTimeMillis()}.jpg"
                    val file = File(cacheDir, fileName)
                    FileOutputStream(file).use { fos ->
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, fos)
                        fos.flush()
                    }

                    val resultUri = Uri.fromFile(file)

                    withContext(Dispatchers.Main) {
                        val resultIntent = Intent()
                        resultIntent.putExtra(RESULT_FILTERED_URI, resultUri)
                        setResult(Activity.RESULT_OK, resultIntent)
                        finish()
                    }
                } catch (e: Exception) {
                    withContext(Dispatchers.Main) {
                        showToast(getString(R.string.image_filter_save_failed))
                    }
                }
            }
        }
    }

    /**
     * The scope is cancelled before the bitmaps are recycled, so no coroutine resumes on the main
     * thread to set them on the view afterwards.
     */
    override fun onDestroy() {
        super.onDestroy()
        coroutineScope.cancel()
        originalBitmap?.recycle()
        currentBitmap?.recycle()
    }

    /**
     * Intent keys shared with the caller: the input image URI and the result URI of the saved
     * file.
     */
    companion object {
        const val EXTRA_IMAGE_URI = "extra_image_uri"
        const val RESULT_FILTERED_URI = "result_filtered_uri"
    }
}
