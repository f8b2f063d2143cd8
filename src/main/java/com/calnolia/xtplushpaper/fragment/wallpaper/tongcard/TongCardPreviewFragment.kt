/*
 * Shows an image picked elsewhere, lets the user mirror or reorient it, and writes the result to
 * an NFC card through TongCardManager. onCreate reads the image URI and the manager, and
 * onViewCreated wires the buttons, decodes the image and builds the reader callback. onResume and
 * onPause switch reader mode on and off. originalBitmap is never changed: the three flags rebuild
 * currentBitmap from it after each toggle. isWaitingForNfc is set only by the write dialog and
 * gates the callback, so a card tap only starts a write after the write button has opened that
 * dialog.
 */
package com.calnolia.xtplushpaper.fragment.wallpaper.tongcard

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.nfc.NfcAdapter
import android.nfc.Tag
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.lifecycle.lifecycleScope
import com.calnolia.xtplushpaper.R
import com.calnolia.xtplushpaper.base.BaseFragment
import com.calnolia.xtplushpaper.tongcard.TongCardBitmapTransform
import com.calnolia.xtplushpaper.tongcard.TongCardInfo
import com.calnolia.xtplushpaper.tongcard.TongCardManager
import com.calnolia.xtplushpaper.utils.Logger
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class TongCardPreviewFragment : BaseFragment() {
    private var imageUri: String? = null
    private lateinit var tongCardManager: TongCardManager

    // UI 元素
    private var imageView: ImageView? = null
    private var btnFlipHorizontal: LinearLayout? = null
    private var btnFlipVertical: LinearLayout? = null
    private var btnRotate180: LinearLayout? = null
    private var btnWrite: LinearLayout? = null

    // NFC
    private var nfcAdapter: NfcAdapter? = null
    private var nfcReaderCallback: NfcAdapter.ReaderCallback? = null
    /**
     * Written from dialog callbacks on the main thread and read in the NFC reader callback, so
     * volatile makes each write visible to the other thread.
     */
    @Volatile
    private var isWaitingForNfc = false

    // 图片处理
    private var originalBitmap: Bitmap? = null
    private var currentBitmap: Bitmap? = null
    /**
     * Independent flags, combined in a fixed order by applyTransformsFromOriginal.
     */
    private var flipHorizontal = false
    private var flipVertical = false
    private var rotate180 = false

    private var progressDialog: androidx.appcompat.app.AlertDialog? = null
    private var progressMessageView: android.widget.TextView? = null

    companion object {
        private const val TAG = "TongCardPreviewFragment"
        private const val ARG_IMAGE_URI = "image_uri"

        /**
         * Puts the URI in the arguments bundle, which Android restores when it recreates the
         * fragment.
         */
        fun newInstance(imageUri: String): TongCardPreviewFragment {
            val fragment = TongCardPreviewFragment()
            val args = Bundle()
            args.putString(ARG_IMAGE_URI, imageUri)
            fragment.arguments = args
            return fragment
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        tongCardManager = TongCardManager.getInstance(requireContext())
        arguments?.let {
            imageUri = it.getString(ARG_IMAGE_URI)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.fragment_tongcard_preview, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initViews(view)
        // The image loads asynchronously, so currentBitmap can still be null if write is pressed
        // early; startWriteProcess covers that case.
        loadImage()
        initNfc()
    }

    private fun initViews(view: View) {
        // 顶部导航
        view.findViewById<View>(R.id.btnTongCardPreviewBack)?.setOnClickListener { safePopBackStack() }

        // 图片视图
        imageView = view.findViewById(R.id.ivTongCardPreview)

        // 图片处理按钮组
        btnFlipHorizontal = view.findViewById(R.id.btnTongCardFlipHorizontal)
        btnFlipVertical = view.findViewById(R.id.btnTongCardFlipVertical)
        btnRotate180 = view.findViewById(R.id.btnTongCardRotate180)
        btnWrite = view.findViewById(R.id.btnTongCardWrite)

        // 按钮事件
        btnFlipHorizontal?.setOnClickListener { toggleFlipHorizontal() }
        btnFlipVertical?.setOnClickListener { toggleFlipVertical() }
        btnRotate180?.setOnClickListener { toggleRotate180() }
        btnWrite?.setOnClickListener { startWriteProcess() }
    }

    private fun loadImage() {
        val uri = imageUri ?: return

        // lifecycleScope runs on the main dispatcher, so opening the stream and decoding also
        // happen there.
        lifecycleScope.launch {
            try {
                val uriParsed = Uri.parse(uri)

                // 尝试使用正确的方式打开输入流
                val inputStream = when {
                    // For example, "/sdcard/a.png" matches neither prefix, so it is tried as a
                    // file first and passed to the ContentResolver only if that file does not
                    // exist.
                    uri.startsWith("content://") || uri.startsWith("file://") -> {
                        // 如果是 content:// 或 file:// URI，直接使用 ContentResolver
                        requireContext().contentResolver.openInputStream(uriParsed)
                    }

                    else -> {
                        // 否则尝试作为普通文件路径处理
                        val file = File(uri)
                        if (file.exists()) {
                            file.inputStream()
                        } else {
                            requireContext().contentResolver.openInputStream(uriParsed)
                        }
                    }
                }

                // decodeStream can return null for unreadable data; then the transforms return
                // null, the view is cleared, and a later write shows the no-image toast. The flags
                // are reset so a new image starts untransformed.
                inputStream?.use { stream ->
                    originalBitmap = BitmapFactory.decodeStream(stream)
                    flipHorizontal = false
                    flipVertical = false
                    rotate180 = false
                    currentBitmap = applyTransformsFromOriginal()
                    imageView?.setImageBitmap(currentBitmap)
                    Logger.d(TAG, "图片加载成功: ${originalBitmap?.width}x${originalBitmap?.height}")
                } ?: run {
                    // A null stream from the resolver lands here.
                    Logger.e(TAG, "无法打开输入流: $uri")
                    showToast(getString(R.string.tongcard_load_image_failed))
                }
            } catch (e: Exception) {
                // Any failure while opening or decoding shows the same toast as a null stream.
                Logger.e(TAG, "加载图片失败", e)
                showToast(getString(R.string.tongcard_load_image_failed))
            }
        }
    }

    /**
     * With no flags set it returns originalBitmap itself. With flipHorizontal and rotate180 set,
     * it runs horizontalMirror on the source and then reverseBitmap on that result, skipping
     * verticalMirror.
     */
    private fun applyTransformsFromOriginal(): Bitmap? {
        val src = originalBitmap ?: return null
        var output = src

        if (flipHorizontal) {
            output = TongCardBitmapTransform.horizontalMirror(output)
        }
        if (flipVertical) {
            output = TongCardBitmapTransform.verticalMirror(output)
        }
        if (rotate180) {
            output = TongCardBitmapTransform.reverseBitmap(output)
        }
        return output
    }

    /**
     * Each toggle flips one flag and rebuilds from the original instead of transforming the bitmap
     * already shown.
     */
    private fun toggleFlipHorizontal() {
        flipHorizontal = !flipHorizontal
        currentBitmap = applyTransformsFromOriginal()
        imageView?.setImageBitmap(currentBitmap)
    }

    private fun toggleFlipVertical() {
        flipVertical = !flipVertical
        currentBitmap = applyTransformsFromOriginal()
        imageView?.setImageBitmap(currentBitmap)
    }

    private fun toggleRotate180() {
        rotate180 = !rotate180
        currentBitmap = applyTransformsFromOriginal()
        imageView?.setImageBitmap(currentBitmap)
    }

    private fun startWriteProcess() {
        val bitmap = currentBitmap
        if (bitmap == null) {
            showToast(getString(R.string.tongcard_no_image_to_write))
            return
        }

        // May be null; handleTagDiscovered then tries to resolve the card from the tapped tag.
        val cardInfo = tongCardManager.currentCardInfo

        // 显示 NFC 等待对话框
        showNfcDialog(cardInfo, bitmap)
    }

    private fun showNfcDialog(cardInfo: TongCardInfo?, bitmap: Bitmap) {
        // Armed before the dialog appears, so a tag tapped while the dialog is open is handled.
        // Cancel or dismiss disarms it.
        isWaitingForNfc = true

        val dialog = androidx.appcompat.app.AlertDialog.Builder(requireContext())
            .setTitle(getString(R.string.tongcard_write_title))
            .setMessage(getString(R.string.tongcard_write_message))
            .setNegativeButton(getString(R.string.common_cancel)) { _, _ ->
                isWaitingForNfc = false
                nfcHintDialog = null
            }
            .setCancelable(true)
            .setOnDismissListener {
                // The tag handler also dismisses this dialog, but it clears the flag first, so
                // this branch only acts when the user closes the dialog.
                if (isWaitingForNfc) {
                    isWaitingForNfc = false
                    nfcHintDialog = null
                }
            }
            .create()

        nfcHintDialog = dialog
        nfcHintDialog?.setCanceledOnTouchOutside(false)
        nfcHintDialog?.show()
    }

    private var nfcHintDialog: androidx.appcompat.app.AlertDialog? = null
    private fun showProgressDialog() {
        // Guards against stacking a second progress dialog over a visible one.
        if (progressDialog?.isShowing == true) return
        val dialogView = layoutInflater.inflate(R.layout.dialog_tongcard_progress, null)
        progressMessageView = dialogView.findViewById(R.id.tvMessage)
        // 默认文案：连接中
        progressMessageView?.text = getString(R.string.tongcard_progress_connecting)
        progressDialog = androidx.appcompat.app.AlertDialog.Builder(requireContext())
            .setView(dialogView)
            .setCancelable(false)
            .create()
        progressDialog?.setCanceledOnTouchOutside(false)
        progressDialog?.show()
    }

    private fun dismissProgressDialog() {
        // Exceptions from dismiss are ignored. The fields are cleared either way, so the next
        // showProgressDialog builds a new dialog and message view.
        try {
            progressDialog?.dismiss()
        } catch (_: Exception) {
        }
        progressDialog = null
        progressMessageView = null
    }

    /**
     * Maps stage keys from writeImageToCard's onProgress to text; "refreshing" gives the
     * refreshing string, and any unknown key falls back to the generic writing text.
     */
    private fun setProgressMessage(key: String) {
        val msg = when (key) {
            "connecting" -> getString(R.string.tongcard_progress_connecting)
            "refreshing" -> getString(R.string.tongcard_progress_refreshing)
            "processing" -> getString(R.string.tongcard_progress_processing)
            "writing" -> getString(R.string.tongcard_progress_writing)
            else -> getString(R.string.tongcard_writing)
        }
        progressMessageView?.text = msg
    }

    private fun initNfc() {
        nfcAdapter = NfcAdapter.getDefaultAdapter(requireContext())

        // Returns before creating the callback, so nfcReaderCallback stays null when there is no
        // adapter or NFC is off.
        if (nfcAdapter == null || !nfcAdapter!!.isEnabled) {
            showToast(getString(R.string.tongcard_nfc_not_available))
            return
        }

        nfcReaderCallback = NfcAdapter.ReaderCallback { tag ->
            if (isWaitingForNfc) {
                // Cleared at once, so a second tap during a write does not start another write.
                // Tags seen while not waiting are ignored.
                isWaitingForNfc = false
                val tagId = tag.id.contentToString()
                Logger.d(TAG, "NFC Tag 发现: $tagId")

                // 异步处理
                lifecycleScope.launch {
                    // 在主线程执行UI操作
                    withContext(Dispatchers.Main) {
                        isWaitingForNfc = false
                        nfcHintDialog?.dismiss()
                        nfcHintDialog = null
                        // 进度条提示（防重复创建）
                        showProgressDialog()
                    }

                    // finally closes the progress dialog even if the handler throws.
                    try {
                        // 处理Tag发现和写入（内部会在IO中进行写入）
                        handleTagDiscovered(tag)
                    } finally {
                        // 主线程关闭进度
                        withContext(Dispatchers.Main) {
                            dismissProgressDialog()
                        }
                    }
                }
            }
        }
    }

    private suspend fun handleTagDiscovered(tag: Tag) {
        // Uses the bitmap as transformed at tap time. If there is none, it returns without a
        // message.
        val bitmap = currentBitmap ?: return

        // A known card is reused; otherwise the manager binds one from the tag, and any failure
        // there becomes null.
        val result = tongCardManager.currentCardInfo
            ?: tongCardManager.handleTagDiscovered(tag, null).getOrNull()

        if (result == null) {
            withContext(Dispatchers.Main) {
                showToast(getString(R.string.tongcard_bind_failed_generic))
            }
            return
        }

        // 开始写入
        val writeResult = withContext(Dispatchers.IO) {
            tongCardManager.writeImageToCard(
                bitmap, result, tag,
                onProgress = { stageKey ->
                    // 回到主线程更新 UI
                    activity?.runOnUiThread { setProgressMessage(stageKey) }
                },
            )
        }

        withContext(Dispatchers.Main) {
            // On success it leaves the screen. On failure it logs the exception from the Result
            // and stays, so the user can retry.
            if (writeResult.isSuccess) {
                showToast(getString(R.string.tongcard_write_success))
                safePopBackStack()
            } else {
                Logger.e(TAG, "写入失败", writeResult.exceptionOrNull())
                showToast(getString(R.string.tongcard_write_failed))
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Reader mode listens for NFC-A tags only, and only while the fragment is resumed; onPause
        // turns it off again.
        val flags = NfcAdapter.FLAG_READER_NFC_A

        nfcAdapter?.enableReaderMode(requireActivity(), nfcReaderCallback, flags, null)
    }

    override fun onPause() {
        super.onPause()

        // 取消 NFC 监听
        nfcAdapter?.disableReaderMode(requireActivity())
    }
}
