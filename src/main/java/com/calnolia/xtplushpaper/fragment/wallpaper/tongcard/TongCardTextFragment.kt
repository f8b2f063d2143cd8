/*
 * Renders the text the user types into an opaque bitmap sized to the current card, shows it as a
 * live preview, and on request saves it as a JPEG in the cache directory and opens the preview
 * screen with that file's URI. The spinner listeners and the text watcher update `textSize`,
 * `textColor` and the text, then call `drawPreview`, which stores the result in `currentBitmap`.
 * `generateAndNavigate` reuses that bitmap, writes it to a file and then navigates.
 * `tongCardManager` is set in `onCreate`, so card dimensions and colour capability are only read
 * after that.
 */
package com.calnolia.xtplushpaper.fragment.wallpaper.tongcard

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.Typeface
import android.net.Uri
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.Spinner
import android.widget.TextView

import androidx.lifecycle.lifecycleScope

import com.calnolia.xtplushpaper.R
import com.calnolia.xtplushpaper.base.BaseFragment
import com.calnolia.xtplushpaper.tongcard.TongCardManager
import com.calnolia.xtplushpaper.utils.Logger

import java.io.File
import java.io.FileOutputStream

import kotlinx.coroutines.launch

class TongCardTextFragment : BaseFragment() {

    companion object {
        private const val TAG = "TongCardTextFragment"
    }

    /**
     * Assigned in onCreate, and read by `cardWidth`, `cardHeight` and the colour spinner setup, so
     * none of these may run before onCreate.
     */
    private lateinit var tongCardManager: TongCardManager

    private var etTextInput: EditText? = null
    private var spinnerTextSize: Spinner? = null
    private var spinnerTextColor: Spinner? = null
    private var ivTextPreview: ImageView? = null
    private var btnTextGenerate: Button? = null

    /**
     * Holds the last successful render and is cleared when the text becomes empty.
     * `generateAndNavigate` saves this bitmap instead of redrawing.
     */
    private var currentBitmap: Bitmap? = null
    private var textSize = 24
    private var textColor = Color.BLACK

    /**
     * The card info is re-read on each access, so every render uses the current card size, falling
     * back to 296×128 when no card info is known.
     */
    private val cardWidth: Int get() = tongCardManager.currentCardInfo?.width ?: 296
    private val cardHeight: Int get() = tongCardManager.currentCardInfo?.height ?: 128

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        tongCardManager = TongCardManager.getInstance(requireContext())
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_tong_card_text, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        initToolbar(view)
        initViews(view)
        setupTextSizeSpinner()
        setupTextColorSpinner()
        setupTextWatcher()
    }

    private fun initToolbar(view: View) {
        view.findViewById<TextView>(R.id.tvTextTitle)?.text = getString(R.string.tongcard_entry_text_title)
        view.findViewById<View>(R.id.btnTextBack)?.setOnClickListener {
            safePopBackStack()
        }
    }

    private fun initViews(view: View) {
        etTextInput = view.findViewById(R.id.etTextInput)
        spinnerTextSize = view.findViewById(R.id.spinnerTextSize)
        spinnerTextColor = view.findViewById(R.id.spinnerTextColor)
        ivTextPreview = view.findViewById(R.id.ivTextPreview)
        btnTextGenerate = view.findViewById(R.id.btnTextGenerate)

        btnTextGenerate?.setOnClickListener {
            generateAndNavigate()
        }
    }

    private fun setupTextSizeSpinner() {
        // This gives 36 entries (15 through 50). "24" sits at index 9, matching the default of
        // `textSize`, and a listener position indexes straight into this list.
        val sizes = (15..50).map { it.toString() }
        val adapter = ArrayAdapter(requireContext(), android.R.layout.simple_spinner_item, sizes)
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        spinnerTextSize?.adapter = adapter

        val defaultIndex = sizes.indexOf("24")
        if (defaultIndex >= 0) {
            spinnerTextSize?.setSelection(defaultIndex)
        }

        spinnerTextSize?.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                textSize = sizes[position].toInt()
                drawPreview()
            }
            override fun onNothingSelected(parent: AdapterView<*>?) {}
        }
    }

    private fun setupTextColorSpinner() {
        val colors = arrayOf(getString(R.string.tongcard_color_black), getString(R.string.tongcard_color_red))
        // The order must stay aligned with the labels in `colors`, because one spinner position
        // indexes both arrays.
        val colorValues = intArrayOf(Color.BLACK, Color.RED)

        val adapter = ArrayAdapter(requireContext(), android.R.layout.simple_spinner_item, colors)
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        spinnerTextColor?.adapter = adapter

        // Two-colour cards only support the default black
        val cardInfo = tongCardManager.currentCardInfo
        // A disabled spinner keeps position 0, which maps to Color.BLACK, so `textColor` cannot
        // change on these cards.
        if (cardInfo != null && cardInfo.colorCount == 2) {
            spinnerTextColor?.isEnabled = false
        }

        spinnerTextColor?.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                textColor = colorValues[position]
                drawPreview()
            }
            override fun onNothingSelected(parent: AdapterView<*>?) {}
        }
    }

    private fun setupTextWatcher() {
        etTextInput?.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            // Each edit re-renders the whole bitmap.
            override fun afterTextChanged(s: Editable?) {
                drawPreview()
            }
        })
    }

    private fun drawPreview() {
        val text = etTextInput?.text?.toString() ?: ""
        // Clearing `currentBitmap` here stops `generateAndNavigate` from saving an image of text
        // that was deleted.
        if (text.isEmpty()) {
            ivTextPreview?.setImageBitmap(null)
            currentBitmap = null
            return
        }

        try {
            currentBitmap = generateTextBitmap(text, textSize, textColor)
            ivTextPreview?.setImageBitmap(currentBitmap)
        } catch (e: Exception) {
            Logger.e(TAG, "生成预览失败", e)
        }
    }

    /**
     * The white fill and centred lines produce a card-sized image that depends only on the text,
     * size and colour arguments and the card dimensions.
     */
    private fun generateTextBitmap(text: String, size: Int, color: Int): Bitmap {
        val bitmap = Bitmap.createBitmap(cardWidth, cardHeight, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)

        canvas.drawColor(Color.WHITE)

        val textPaint = Paint().apply {
            this.color = color
            textSize = size.toFloat()
            isAntiAlias = true
            typeface = Typeface.DEFAULT
        }

        // 处理多行文字
        val lines = text.split("\n")
        val bounds = Rect()
        // Line spacing comes from the height of "A" plus 10 px, so it is the same for every line
        // whatever its characters.
        textPaint.getTextBounds("A", 0, 1, bounds)
        val lineHeight = bounds.height() + 10

        // This is the baseline of the first line, placed so the block is roughly centred
        // vertically. Example: cardHeight 128, three lines, and an "A" 17 px tall give lineHeight
        // 27, so y = (128 − 54)/2 + 17 = 54, and the baselines fall at 54, 81 and 108.
        var y = (cardHeight - (lines.size - 1) * lineHeight) / 2f + bounds.height()

        lines.forEachIndexed { index, line ->
            textPaint.getTextBounds(line, 0, line.length, bounds)
            // `bounds` is overwritten with this line's own bounds, so each line is centred
            // horizontally by its measured width. Lines wider than the card start at a negative x
            // and are clipped.
            val x = (cardWidth - bounds.width()) / 2f
            canvas.drawText(line, x, y + index * lineHeight, textPaint)
        }

        return bitmap
    }

    private fun generateAndNavigate() {
        val text = etTextInput?.text?.toString() ?: ""
        if (text.isEmpty()) {
            showToast(getString(R.string.tongcard_text_empty_warning))
            return
        }

        // Falls back to a fresh render only when no preview has succeeded since the text was last
        // non-empty.
        val bitmap = currentBitmap ?: generateTextBitmap(text, textSize, textColor)

        // Save failures arrive either as a null file or as an exception, and both end in the same
        // toast.
        lifecycleScope.launch {
            try {
                val file = saveBitmapToTempFile(bitmap)
                if (file != null) {
                    val imageUri = Uri.fromFile(file)
                    navigateToPreview(imageUri)
                } else {
                    showToast(getString(R.string.tongcard_save_bitmap_failed))
                }
            } catch (e: Exception) {
                Logger.e(TAG, "保存Bitmap失败", e)
                showToast(getString(R.string.tongcard_save_bitmap_failed))
            }
        }
    }

    private fun saveBitmapToTempFile(bitmap: Bitmap): File? {
        return try {
            // The millisecond timestamp gives each save a new name. JPEG has no alpha, which does
            // not matter here because the bitmap is filled opaque white.
            val filename = "tongcard_text_${System.currentTimeMillis()}.jpg"
            val file = File(requireContext().cacheDir, filename)
            FileOutputStream(file).use { outputStream ->
                bitmap.compress(Bitmap.CompressFormat.JPEG, 90, outputStream)
            }
            file
        } catch (e: Exception) {
            Logger.e(TAG, "保存文件失败", e)
            null
        }
    }

    private fun navigateToPreview(imageUri: Uri) {
        val fragment = TongCardPreviewFragment.newInstance(imageUri.toString())
        // Replacing the fragment with a back-stack entry lets Back return to this screen, where
        // the views are recreated.
        parentFragmentManager.beginTransaction()
            .replace(R.id.fragmentContainer, fragment)
            .addToBackStack("tongcard_text_preview")
            .commit()
    }
}
