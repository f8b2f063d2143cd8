/*
 * Provides a drawing screen for a card image: it sizes a TongCardDrawView from the manager's
 * current card, falling back to 296 by 128 when there is none. A bottom sheet edits brush color
 * and width, and a confirmation dialog clears the canvas. Brush settings live in two fields that
 * the dialog changes immediately but pushes to the view only on Confirm. Export reads the view's
 * bitmap, writes it as a JPEG into the cache directory inside a lifecycle coroutine, and swaps in
 * a preview fragment holding that file's URI.
 */
package com.calnolia.xtplushpaper.fragment.wallpaper.tongcard

import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.Spinner
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.lifecycleScope

import com.google.android.material.bottomsheet.BottomSheetDialog
import com.calnolia.xtplushpaper.R
import com.calnolia.xtplushpaper.base.BaseFragment
import com.calnolia.xtplushpaper.tongcard.TongCardDrawView
import com.calnolia.xtplushpaper.tongcard.TongCardManager
import com.calnolia.xtplushpaper.utils.Logger

import java.io.File
import java.io.FileOutputStream

import kotlinx.coroutines.launch

/**
 * 通卡绘画编辑界面
 */
class TongCardDrawingFragment : BaseFragment() {

    companion object {
        private const val TAG = "TongCardDrawingFragment"
    }

    /**
     * Set in onCreate, which runs before onViewCreated, so initDrawView and the settings dialog
     * can read currentCardInfo; touching it earlier throws UninitializedPropertyAccessException.
     */
    private lateinit var tongCardManager: TongCardManager
    /**
     * Every use is a safe call, so if the layout lacks R.id.drawView, sizing, brush changes,
     * clearing and export all silently do nothing.
     */
    private var drawView: TongCardDrawView? = null

    // 画笔配置
    private var brushColor: Int = Color.BLACK
    /**
     * Matched as a string against the spinner entries to preselect one; the default 5 is the first
     * entry, index 0.
     */
    private var brushWidth: Int = 5

    override fun onCreate(savedInstanceState: android.os.Bundle?) {
        super.onCreate(savedInstanceState)
        tongCardManager = TongCardManager.getInstance(requireContext())
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: android.os.Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_tong_card_drawing, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: android.os.Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        initToolbar(view)
        initDrawView(view)
        initButtons(view)
    }

    /**
     * 初始化顶部工具栏
     */
    private fun initToolbar(view: View) {
        val tvTitle = view.findViewById<TextView>(R.id.tvDrawingTitle)
        val btnBack = view.findViewById<View>(R.id.btnDrawingBack)
        val btnSettings = view.findViewById<View>(R.id.btnDrawingSettings)
        val btnClear = view.findViewById<View>(R.id.btnDrawingClear)

        tvTitle?.text = getString(R.string.tongcard_entry_drawing_title)
        btnBack?.setOnClickListener { safePopBackStack() }
        btnSettings?.setOnClickListener { showSettingsDialog() }
        btnClear?.setOnClickListener { showClearConfirmDialog() }
    }

    /**
     * 初始化画板
     */
    private fun initDrawView(view: View) {
        drawView = view.findViewById(R.id.drawView)

        // 获取当前通卡信息
        val currentCard = tongCardManager.currentCardInfo
        // These dimensions are what the view is told to save at, so they follow the current card;
        // with no card selected the 296 by 128 fallback is used.
        if (currentCard != null) {
            // 设置bitmap尺寸
            drawView?.saveBmpWidth = currentCard.width
            drawView?.saveBmpHeight = currentCard.height
        } else {
            // 默认尺寸
            drawView?.saveBmpWidth = 296
            drawView?.saveBmpHeight = 128
        }

        // 设置默认画笔
        drawView?.fontColor = brushColor
        // Pushes the field defaults into the view so the canvas starts with the same brush the
        // settings dialog will show as selected.
        drawView?.strokeWidth = brushWidth
    }

    /**
     * 初始化底部栏按钮
     */
    private fun initButtons(view: View) {
        val btnGenerate = view.findViewById<Button>(R.id.btnDrawingGenerate)
        btnGenerate?.setOnClickListener { generateAndNavigate() }
    }

    /**
     * 显示设置面板（底边弹框）
     */
    private fun showSettingsDialog() {
        val context = requireContext()
        val inflater = LayoutInflater.from(context)
        val dialogView = inflater.inflate(R.layout.dialog_drawing_settings, null)
        
        // 创建底部弹出对话框
        val dialog = BottomSheetDialog(context, R.style.BottomSheetDialog)
        dialog.setContentView(dialogView)
        dialog.behavior.isDraggable = true
        
        // 初始化UI控件
        val rgColor = dialogView.findViewById<RadioGroup>(R.id.rgColor)
        val rbBlack = dialogView.findViewById<RadioButton>(R.id.rbBlack)
        val rbRed = dialogView.findViewById<RadioButton>(R.id.rbRed)
        val spinnerBrushWidth = dialogView.findViewById<Spinner>(R.id.spinnerBrushWidth)
        val btnCancel = dialogView.findViewById<Button>(R.id.btnCancel)
        val btnConfirm = dialogView.findViewById<Button>(R.id.btnConfirm)
        
        // 设置当前通卡支持的颜色
        val currentCard = tongCardManager.currentCardInfo
        // A card reporting two colors cannot show red, so that option is hidden; INVISIBLE rather
        // than GONE keeps its space in the layout.
        if (currentCard != null && currentCard.colorCount == 2) {
            // 单色屏幕，隐藏红色选项
            rbRed?.visibility = View.INVISIBLE
        }
        
        // 设置默认选中的颜色
        when (brushColor) {
            // With no else branch, a color other than black or red leaves neither button checked.
            Color.BLACK -> rbBlack?.isChecked = true
            Color.RED -> rbRed?.isChecked = true
        }
        
        // 初始化画笔宽度下拉框
        val strokeWidthItems = arrayOf("5", "10", "15", "20", "25", "30", "35")
        val spinnerAdapter = ArrayAdapter(context, android.R.layout.simple_spinner_item, strokeWidthItems)
        spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        spinnerBrushWidth?.adapter = spinnerAdapter
        
        // 设置默认选中的画笔宽度
        val widthIndex = strokeWidthItems.indexOf(brushWidth.toString())
        if (widthIndex >= 0) {
            spinnerBrushWidth?.setSelection(widthIndex)
        }
        
        // 设置事件监听
        spinnerBrushWidth?.onItemSelectedListener = object : android.widget.AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: android.widget.AdapterView<*>?, view: View?, position: Int, id: Long) {
                // Writes the field as soon as an item is chosen; a Spinner also reports its
                // initial selection after layout, so this runs once even without user input.
                brushWidth = strokeWidthItems[position].toInt()
            }

            override fun onNothingSelected(parent: android.widget.AdapterView<*>?) {}
        }
        
        rgColor?.setOnCheckedChangeListener { _, checkedId ->
            when (checkedId) {
                R.id.rbBlack -> brushColor = Color.BLACK
                R.id.rbRed -> brushColor = Color.RED
            }
        }
        
        // Only dismisses; colors and widths picked before Cancel remain in the fields and are
        // preselected next time, but the view keeps its old brush until a later Confirm.
        btnCancel?.setOnClickListener {
            dialog.dismiss()
        }
        
        btnConfirm?.setOnClickListener {
            // The only place the dialog's choices reach the view.
            drawView?.fontColor = brushColor
            drawView?.strokeWidth = brushWidth
            dialog.dismiss()
        }
        
        dialog.show()
    }

    /**
     * 显示清空确认弹框
     */
    private fun showClearConfirmDialog() {
        val context = requireContext()
        AlertDialog.Builder(context)
            .setTitle(getString(R.string.tongcard_drawing_clear_title))
            .setMessage(getString(R.string.tongcard_drawing_clear_message))
            .setPositiveButton(getString(R.string.common_ok)) { dialog, _ ->
                drawView?.clear()
                dialog.dismiss()
            }
            .setNegativeButton(getString(R.string.common_cancel)) { dialog, _ ->
                dialog.dismiss()
            }
            .show()
    }

    /**
     * 生成图片并跳转到预览页面
     */
    private fun generateAndNavigate() {
        // 获取绘制的bitmap
        val bitmap = drawView?.mSaveBitmap
        // No saved bitmap means nothing to export, so the user is told and no coroutine is
        // started.
        if (bitmap == null) {
            showToast(getString(R.string.tongcard_drawing_no_content))
            return
        }

        // 保存bitmap到临时文件
        lifecycleScope.launch {
            // lifecycleScope runs this on the main thread and cancels it when the fragment's
            // lifecycle is destroyed, so the toast and fragment transaction below are made from
            // the main thread.
            try {
                // Write errors are caught inside saveBitmapToTempFile and come back as null; the
                // outer catch covers failures in building the URI or navigating.
                val savedFile = saveBitmapToTempFile(bitmap)
                if (savedFile != null) {
                    val uri = Uri.fromFile(savedFile)
                    navigateToPreview(uri)
                } else {
                    showToast(getString(R.string.tongcard_save_bitmap_failed))
                }
            } catch (e: Exception) {
                Logger.e(TAG, "保存Bitmap失败", e)
                showToast(getString(R.string.tongcard_save_bitmap_failed))
            }
        }
    }

    /**
     * 保存Bitmap到临时文件
     */
    private fun saveBitmapToTempFile(bitmap: Bitmap): File? {
        return try {
            // A millisecond timestamp gives each export its own file name in the cache directory;
            // JPEG keeps no alpha channel, and quality 90 trades size against detail.
            val fileName = "tongcard_drawing_${System.currentTimeMillis()}.jpg"
            val file = File(requireContext().cacheDir, fileName)
            // use closes the stream even if compress throws; compress's boolean result is not
            // checked, so the file is returned whenever no exception occurs.
            FileOutputStream(file).use { out ->
                bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out)
            }
            file
        } catch (e: Exception) {
            Logger.e(TAG, "保存文件失败", e)
            null
        }
    }

    /**
     * 导航到预览页面
     */
    private fun navigateToPreview(imageUri: Uri) {
        // The preview receives a file-scheme URI as a string pointing into this app's cache
        // directory.
        val fragment = TongCardPreviewFragment.newInstance(imageUri.toString())
        // replace plus addToBackStack lets Back pop the preview and return to this drawing screen
        // with its view recreated.
        parentFragmentManager.beginTransaction()
            .replace(R.id.fragmentContainer, fragment)
            .addToBackStack("tongcard_drawing_preview")
            .commit()
    }
}
