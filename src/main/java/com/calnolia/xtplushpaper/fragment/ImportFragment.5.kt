/*
 * Hosts the import screen's actions: moving to other fragments, system pickers for documents,
 * comics, images and audio, a URL prompt and a clipboard import. Each picker is an
 * ActivityResultLauncher registered by an init method. An opener builds an Intent and launches it,
 * and the registered callback takes the chosen Uri to a validation and import step. Documents,
 * comics and XTG/XTH files share filePickerLauncher, so the mode flags set before launching decide
 * which validator and importer its callback runs. Imports that may take time run in lifecycleScope
 * coroutines.
 */
package com.calnolia.xtplushpaper.fragment

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.MediaStore
import android.text.InputType
import android.widget.EditText
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.lifecycleScope
import com.calnolia.xtplushpaper.R
import com.calnolia.xtplushpaper.base.BaseServiceFragment
import com.calnolia.xtplushpaper.manager.GlobalProgressManager
import com.calnolia.xtplushpaper.utils.Logger
import kotlinx.coroutines.launch

/**
 * The init methods must run before the fragment reaches STARTED, because AndroidX rejects
 * registerForActivityResult after that point with IllegalStateException. Calling launch on a
 * launcher whose init never ran throws UninitializedPropertyAccessException from the lateinit
 * property.
 */
class ImportFragment : BaseServiceFragment() {

    // ==================== 导航管理 ====================

    internal fun navigateToFileManager() {
        // Each navigation method puts a new fragment instance into R.id.fragmentContainer through
        // the parent manager and adds the transaction to the back stack without a name. Pressing
        // Back pops it and brings this fragment back.
        parentFragmentManager.beginTransaction()
            .replace(R.id.fragmentContainer, FileManagerFragmentV2())
            .addToBackStack(null)
            .commit()
    }

    internal fun navigateToSystemSettings() {
        parentFragmentManager.beginTransaction()
            .replace(R.id.fragmentContainer, DeviceSystemSettingsFragment())
            .addToBackStack(null)
            .commit()
    }

    internal fun openTransferHistory() {
        parentFragmentManager.beginTransaction()
            .replace(R.id.fragmentContainer, TransferHistoryFragment())
            .addToBackStack(null)
            .commit()
    }

    // ==================== 文件选择 ====================

    private lateinit var imagePickerLauncher: ActivityResultLauncher<Intent>
    /**
     * Registered in initImageCrop. Its callback expects the cropped image Uri under the extra key
     * "result_cropped_uri".
     */
    private lateinit var imageCropLauncher: ActivityResultLauncher<Intent>
    /**
     * Shared by openComicFilePicker, openFilePicker and any caller that sets isSelectingFontFile
     * or isSelectingXtgXthFile. A result is therefore routed by whichever flag is set when it
     * arrives, not by the Intent that produced it.
     */
    internal lateinit var filePickerLauncher: ActivityResultLauncher<Intent>

    /**
     * 标记当前是否为字体文件选择模式
     */
    internal var isSelectingFontFile = false
    
    /**
     * 标记当前是否为漫画文件选择模式
     */
    private var isComicImportMode = false
    
    /**
     * 标记当前是否为XTG/XTH文件选择模式
     */
    internal var isSelectingXtgXthFile = false

    /**
     * 打开漫画文件选择器（仅选择PDF和EPUB）
     */
    internal fun openComicFilePicker() {
        // Both null checks return before any flag changes, so an early exit leaves the previous
        // mode untouched.
        try {
            val ctx = ctxOrNull()
            if (ctx == null) {
                Logger.w(getFragmentTag(), "Fragment未附着，跳过漫画文件选择")
                return
            }
            
            val activity = this.activity
            if (activity == null) {
                Logger.w(getFragmentTag(), "Activity为空，跳过漫画文件选择")
                return
            }
            
            // 设置标志位
            isSelectingFontFile = false
            // Sets comic mode and clears font mode so the shared callback routes the result to
            // validateComicFile. The XTG/XTH flag is not touched here, but the callback checks
            // comic mode before it.
            isComicImportMode = true
            
            val intent = Intent(Intent.ACTION_OPEN_DOCUMENT).apply {
                type = "*/*"
                addCategory(Intent.CATEGORY_OPENABLE)
                putExtra(Intent.EXTRA_LOCAL_ONLY, true)  // 强制本地文件，不允许云端文件
                putExtra(Intent.EXTRA_TITLE, getString(R.string.import_comic_card_title))
                // 只允许选择PDF和EPUB文件
                putExtra(Intent.EXTRA_MIME_TYPES, arrayOf("application/pdf", "application/epub+zip"))
            }
            
            // resolveActivity returns null when no installed activity handles
            // ACTION_OPEN_DOCUMENT, which is the case that selects the ACTION_GET_CONTENT fallback
            // below.
            val activities = intent.resolveActivity(activity.packageManager)
            if (activities != null) {
                filePickerLauncher.launch(intent)
            } else {
                // 如果ACTION_OPEN_DOCUMENT不可用，回退到GET_CONTENT
                val fallbackIntent = Intent(Intent.ACTION_GET_CONTENT).apply {
                    // The fallback keeps the PDF/EPUB MIME filter and single selection but drops
                    // the local-only extra and the title.
                    type = "*/*"
                    addCategory(Intent.CATEGORY_OPENABLE)
                    putExtra(Intent.EXTRA_ALLOW_MULTIPLE, false)
                    putExtra(Intent.EXTRA_MIME_TYPES, arrayOf("application/pdf", "application/epub+zip"))
                }
                
                if (fallbackIntent.resolveActivity(activity.packageManager) != null) {
                    // A short tip toast is shown before the fallback picker is launched.
                    Toast.makeText(ctx,
                        getString(R.string.import_file_manager_tip),
                        Toast.LENGTH_SHORT).show()
                    filePickerLauncher.launch(fallbackIntent)
                } else {
                    Toast.makeText(ctx,
                        getString(R.string.import_file_manager_not_found), Toast.LENGTH_LONG).show()
                    // No picker was launched, so no callback will reset comic mode. Clearing it
                    // here stops a later XTG/XTH or ordinary pick from being routed into the comic
                    // branch.
                    isComicImportMode = false
                }
            }
        } catch (e: Exception) {
            // Any exception while building or launching the intent is logged and reported with its
            // message, and comic mode is cleared for the same reason as above. The toast is
            // skipped if the fragment has detached by then.
            Logger.e(getFragmentTag(), getString(R.string.import_file_picker_open_failed), e)
            val ctx = ctxOrNull() ?: return
            Toast.makeText(ctx, getString(R.string.import_file_picker_open_error, e.message), Toast.LENGTH_LONG).show()
            isComicImportMode = false
        }
    }

    /**
     * 显示文件导入对话框（使用系统级文件选择器）
     */
    internal fun showImportFileDialog() {
        Logger.d(getFragmentTag(), "📁 打开文件选择器")
        // Delegates to openFilePicker, which clears every mode flag, so the result is treated as a
        // general document.
        openFilePicker()
    }

    /**
     * 显示URL导入输入对话框
     */
    internal fun showImportFromLinkDialog() {
        Logger.d("ImportFragment", "📱 准备显示URL输入对话框")

        // 检查Fragment是否已附着
        val ctx = ctxOrNull()
        if (ctx == null) {
            Logger.w(getFragmentTag(), "Fragment未附着，跳过URL输入对话框")
            return
        }

        // The EditText is built in code, padded with dimension resources and placed in the dialog
        // with setView. The positive button reads its text when pressed.
        val input = EditText(ctx).apply {
            hint = getString(R.string.import_fragment_url_input_hint)
            inputType = InputType.TYPE_TEXT_VARIATION_URI
            setPadding(
                resources.getDimensionPixelSize(R.dimen.spacing_xxl),
                resources.getDimensionPixelSize(R.dimen.spacing_l),
                resources.getDimensionPixelSize(R.dimen.spacing_xxl),
                resources.getDimensionPixelSize(R.dimen.spacing_l)
            )
        }

        // Cancel passes a null listener, so it only dismisses the dialog.
        AlertDialog.Builder(ctx)
            .setTitle(getString(R.string.import_fragment_url_import_title))
            .setMessage(getString(R.string.import_fragment_url_import_message))
            .setView(input)
            .setPositiveButton(getString(R.string.common_import)) { _, _ ->
                val url = input.text.toString().trim()
                Logger.d("ImportFragment", "用户输入URL: $url")
                // The text is trimmed first, so input made only of spaces counts as empty and
                // shows the invalid-URL toast instead of starting an import. For example, "  abc
                // " is passed on as "abc".
                if (url.isNotEmpty()) {
                    Logger.d("ImportFragment", "✅ 提交URL导入任务")
                    // 使用协程启动调用
                    lifecycleScope.launch {
                        // importFromUrl runs in a lifecycleScope coroutine, which is cancelled
                        // when the fragment's lifecycle is destroyed.
                        importFromUrl(url)
                    }
                } else {
                    Logger.w("ImportFragment", "❌ URL为空")
                    Toast.makeText(ctx, getString(R.string.import_fragment_url_invalid), Toast.LENGTH_SHORT).show()
                }
            }
            .setNegativeButton(getString(R.string.cancel), null)
            .show()
    }

    /**
     * 从剪贴板导入文本内容
     */
    internal fun handleClipboardImport() {
        // The steps run in order inside one coroutine. First comes the attachment check, then
        // checkNetworkBeforeTask for CLIPBOARD_IMPORT. executeWithService runs clipboardImportTask
        // only if that check returns true.
        lifecycleScope.launch {
            // 检查Fragment是否已附着
            if (!isAdded) {
                Logger.w("ImportFragment", "Fragment未附着，跳过剪贴板导入")
                return@launch
            }
            
            // 先检查网络连接
            if (!checkNetworkBeforeTask(GlobalProgressManager.TaskType.CLIPBOARD_IMPORT)) {
                return@launch
            }
            
            executeWithService {
                clipboardImportTask()
            }
        }
    }

    /**
     * 初始化图片选择器
     */
    private fun initImagePicker() {
        // Only a RESULT_OK result carrying a non-null data Uri goes on to showCropOptionsDialog. A
        // cancelled or empty result does nothing.
        imagePickerLauncher = registerForActivityResult(
            ActivityResultContracts.StartActivityForResult()
        ) { result ->
            if (result.resultCode == android.app.Activity.RESULT_OK) {
                result.data?.data?.let { uri ->
                    showCropOptionsDialog(uri)
                }
            }
        }
    }

    /**
     * 初始化裁剪页面
     */
    private fun initImageCrop() {
        imageCropLauncher = registerForActivityResult(
            ActivityResultContracts.StartActivityForResult()
        ) { result ->
            if (result.resultCode == android.app.Activity.RESULT_OK) {
                // The extra is read as a Uri. If it is missing, the value is null and
                // importCroppedImage is not launched.
                val croppedUriString = result.data?.getParcelableExtra<Uri>("result_cropped_uri")
                croppedUriString?.let { uri ->
                    lifecycleScope.launch {
                        importCroppedImage(uri)
                    }
                }
            }
        }
    }

    /**
     * 打开图片选择器
     */
    private fun openImagePicker() {
        // ACTION_PICK on the external images collection lets the user choose one image from the
        // media store.
        val intent = Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
        imagePickerLauncher.launch(intent)
    }

    /**
     * 初始化文件选择器（处理字体、漫画、XTG/XTH及文档文件）
     */
    private fun initFilePicker() {
        // The callback picks the import type only from the mode flags. It checks font, then comic,
        // then XTG/XTH, and general documents are the default, so if two flags are set, the
        // earlier one in that order wins.
        filePickerLauncher = registerForActivityResult(
            ActivityResultContracts.StartActivityForResult()
        ) { result ->
            if (result.resultCode == android.app.Activity.RESULT_OK) {
                // ?.let skips the branch when the result Intent or its data Uri is null, and that
                // case falls to the ?: run block below.
                result.data?.data?.let { uri ->
                    val ctx = ctxOrNull()
                    if (ctx == null) {
                        Logger.w(getFragmentTag(), "Fragment未附着，跳过文件处理")
                        // Returning from the whole callback here leaves every mode flag as it was,
                        // because the resets happen inside the branches below.
                        return@registerForActivityResult
                    }
                    
                    // 检查选择的是哪种类型的文件
                    when {
                        // Font mode: validateFontFile gates handleFontFileImport, which is called
                        // directly rather than in a coroutine. The font flag is cleared whether
                        // validation passed or failed.
                        isSelectingFontFile -> {
                            // 字体文件导入模式
                            if (validateFontFile(uri)) {
                                // 验证通过，导入字体文件
                                handleFontFileImport(uri)
                            } else {
                                // 验证失败，显示错误
                                Toast.makeText(ctx,
                                    getString(R.string.import_fragment_font_only_bin),
                                    Toast.LENGTH_LONG
                                ).show()
                            }
                            // 重置标志位
                            isSelectingFontFile = false
                        }
                        // Comic mode: a valid file is imported by importComicFile in a coroutine.
                        // The flag is cleared right after launching, before the import finishes.
                        isComicImportMode -> {
                            // 漫画导入模式
                            if (validateComicFile(uri)) {
                                // 验证通过，导入漫画
                                lifecycleScope.launch {
                                    importComicFile(uri)
                                }
                            } else {
                                // 验证失败，显示错误
                                Toast.makeText(ctx,
                                    getString(R.string.import_comic_file_invalid),
                                    Toast.LENGTH_LONG).show()
                            }
                            // 重置标志位
                            isComicImportMode = false
                        }
                        // XTG/XTH mode works the same way. Its error toast fills the format
                        // argument with the fixed text "未知" rather than the file's actual type.
                        isSelectingXtgXthFile -> {
                            // XTG/XTH文件导入模式
                            if (validateXtgXthFile(uri)) {
                                // 验证通过，导入XTG/XTH文件
                                lifecycleScope.launch {
                                    importXtgXthFile(uri)
                                }
                            } else {
                                // 验证失败，显示错误
                                Toast.makeText(ctx,
                                    getString(R.string.import_xtgxth_error_invalid_format, "未知"),
                                    Toast.LENGTH_LONG).show()
                            }
                            // 重置标志位
                            isSelectingXtgXthFile = false
                        }
                        else -> {
                            // 普通文件导入模式
                            if (validateDocumentFile(uri)) {
                                // 验证通过，导入文档文件
                                lifecycleScope.launch {
                                    // Default branch: no flag changes here, since general document
                                    // mode is the state in which all three flags are false.
                                    importDocumentFile(uri)
                                }
                            } else {
                                // 验证失败，显示错误
                                Toast.makeText(ctx,
                                    getString(R.string.import_fragment_book_only_supported),
                                    Toast.LENGTH_LONG
                                ).show()
                            }
                        }
                    }
                } ?: run {
                    // 如果uri为null，重置当前模式的标志位
                    if (isComicImportMode) {
                        // With no Uri, only one flag is cleared: comic mode if it is set,
                        // otherwise XTG/XTH mode.
                        isComicImportMode = false
                    } else if (isSelectingXtgXthFile) {
                        isSelectingXtgXthFile = false
                    }
                }
            } else {
                // 用户取消选择，重置当前模式的标志位
                if (isComicImportMode) {
                    // A non-OK result, such as the user backing out of the picker, gets the same
                    // single-flag reset as the missing-Uri case above.
                    isComicImportMode = false
                } else if (isSelectingXtgXthFile) {
                    isSelectingXtgXthFile = false
                }
            }
        }
    }
    
    /**
     * 打开系统级文件选择器（通用方法）
     * 使用ACTION_OPEN_DOCUMENT，支持标准的文件浏览界面
     *
     * 关键特性：
     * - 标题固定为"选择文件"，不随mimeType动态变化
     * - 只允许选择本地内容
     */
    private fun openFilePicker() {
        try {
            val ctx = ctxOrNull()
            if (ctx == null) {
                Logger.w("ImportFragment", "Fragment未附着，跳过文件选择")
                return
            }
            
            val activity = this.activity
            if (activity == null) {
                Logger.w("ImportFragment", "Activity为空，跳过文件选择")
                return
            }
            
            // 重置标志位，表示这是普通文件选择
            isSelectingFontFile = false
            // Clearing all three flags makes the shared callback fall to its default branch, so
            // the result goes to validateDocumentFile and importDocumentFile.
            isComicImportMode = false
            isSelectingXtgXthFile = false
            
            // 方法1: 尝试使用ACTION_OPEN_DOCUMENT（推荐）
            val intent = Intent(Intent.ACTION_OPEN_DOCUMENT).apply {
                // 设置MIME类型为通用类型，让用户能看到所有文件
                type = "*/*"

                addCategory(Intent.CATEGORY_OPENABLE)

                // 强制本地文件，防止选择云端内容
                putExtra(Intent.EXTRA_LOCAL_ONLY, true)

                // 使用固定标题，不随mimeType变化
                putExtra(Intent.EXTRA_TITLE, getString(R.string.import_file_select_title))

                // 只允许单选
                putExtra(Intent.EXTRA_ALLOW_MULTIPLE, false)
            }
            
            // 检查系统是否支持ACTION_OPEN_DOCUMENT
            if (intent.resolveActivity(activity.packageManager) != null) {
                filePickerLauncher.launch(intent)
            } else {
                // 方法2: 如果ACTION_OPEN_DOCUMENT不可用，回退到ACTION_GET_CONTENT
                val fallbackIntent = Intent(Intent.ACTION_GET_CONTENT).apply {
                    type = "*/*"
                    addCategory(Intent.CATEGORY_OPENABLE)
                    putExtra(Intent.EXTRA_ALLOW_MULTIPLE, false)
                }
                
                // The fallback has no title or local-only extra. If it also fails to resolve, only
                // a toast is shown, and no flags need resetting because all are already false.
                if (fallbackIntent.resolveActivity(activity.packageManager) != null) {
                    Toast.makeText(ctx,
                        getString(R.string.import_file_manager_tip),
                        Toast.LENGTH_SHORT).show()
                    filePickerLauncher.launch(fallbackIntent)
                } else {
                    Toast.makeText(ctx,
                        getString(R.string.import_file_manager_not_found), Toast.LENGTH_LONG).show()
                }
            }
        } catch (e: Exception) {
            // Failures while opening are logged and shown in a toast. The toast needs a context,
            // so it is dropped if the fragment has detached.
            Logger.e("ImportFragment", getString(R.string.import_file_picker_open_failed), e)
            val ctx = ctxOrNull() ?: return
            Toast.makeText(ctx, getString(R.string.import_file_picker_open_error, e.message), Toast.LENGTH_LONG).show()
        }
    }

    // ==================== 音频文件选择 ====================

    private lateinit var audioPickerLauncher: ActivityResultLauncher<Intent>

    /**
     * 初始化音频选择器
     */
    private fun initAudioPicker() {
        // This launcher has no mode flags. Any OK result with a Uri goes straight to
        // importAudioFile in a coroutine, with no validation step here.
        audioPickerLauncher = registerForActivityResult(
            ActivityResultContracts.StartActivityForResult()
        ) { result ->
            if (result.resultCode == android.app.Activity.RESULT_OK) {
                result.data?.data?.let { uri ->
                    lifecycleScope.launch {
                        importAudioFile(uri)
                    }
                }
            }
        }
    }

    /**
     * 打开音频文件选择器
     */
    private fun openAudioPicker() {
        val intent = Intent(Intent.ACTION_GET_CONTENT).apply {
            type = "audio/*"
            addCategory(Intent.CATEGORY_OPENABLE)
            putExtra(Intent.EXTRA_MIME_TYPES, arrayOf(
                "audio/mpeg",      // MP3
                "audio/mp4",       // M4A/AAC
                "audio/wav",       // WAV
                "audio/ogg",       // OGG
                "audio/aac",       // AAC
                "audio/flac"       // FLAC
            ))
        }
        audioPickerLauncher.launch(intent)
    }

}
