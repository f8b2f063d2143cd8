package com.calnolia.xtplushpaper.fragment.my

import android.content.Context
import android.net.Uri
import android.widget.EditText
import android.widget.LinearLayout
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.lifecycleScope
import com.calnolia.xtplushpaper.R
import com.calnolia.xtplushpaper.base.BaseServiceFragment
import com.calnolia.xtplushpaper.manager.GlobalProgressManager
import com.calnolia.xtplushpaper.manager.RegionSelectionManager
import com.calnolia.xtplushpaper.manager.SensitiveWordManager
import com.calnolia.xtplushpaper.utils.FileNameUtils
import com.calnolia.xtplushpaper.utils.Logger
import com.calnolia.xtplushpaper.wordcard.WordCardGenerator
import kotlinx.coroutines.launch

class ImportFragment : BaseServiceFragment() {

    private lateinit var wordCardGenerator: WordCardGenerator

    /**
     * 显示单词选择对话框
     */
    private fun showWordSelectionDialog() {
        val ctx = ctxOrNull() ?: run {
            Logger.w("ImportFragment", "Fragment未附着，跳过单词选择对话框")
            return
        }

        // If there are no word cards, the dialog shows no items and only offers cancel.
        val wordCards = wordCardGenerator.getAllWordCards()
        val wordNames = wordCards.map { "${it.word} - ${it.chinese}" }.toTypedArray()

        AlertDialog.Builder(ctx)
            .setTitle(getString(R.string.word_card_select_title))
            .setItems(wordNames) { _, which ->
                val selectedWord = wordCards[which]
                // 直接生成选中的单词卡片
                generateSelectedWordCard(selectedWord)
            }
            .setNegativeButton(getString(R.string.cancel), null)
            .show()
    }

    /**
     * 生成选中的单词卡片
     */
    private fun generateSelectedWordCard(wordCard: WordCardGenerator.WordCard) {
        val ctx = ctxOrNull() ?: run {
            Logger.w("ImportFragment", "Fragment未附着，跳过生成选中单词卡")
            return
        }
        // The context is resolved before launch, so the coroutine uses the context captured while
        // the fragment was attached.
        lifecycleScope.launch {
            generateSelectedWordCard(ctx, this@ImportFragment, wordCard)
        }
    }

    /**
     * 显示自定义单词卡片对话框
     */
    private fun showCustomWordDialog() {
        val ctx = ctxOrNull() ?: run {
            Logger.w("ImportFragment", "Fragment未附着，跳过自定义单词对话框")
            return
        }

        val inflater = layoutInflater
        inflater.inflate(android.R.layout.simple_list_item_1, null)

        // 创建输入框
        val wordInput = EditText(ctx).apply {
            hint = getString(R.string.custom_word_card_word_hint)
        }

        val chineseInput = EditText(ctx).apply {
            hint = getString(R.string.custom_word_card_chinese_hint)
        }

        val englishInput = EditText(ctx).apply {
            hint = getString(R.string.custom_word_card_english_hint)
        }

        // 创建容器布局
        val container = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            // The left and right padding are equal, while the top uses the larger spacing and the
            // bottom the smaller one.
            val padding = resources.getDimensionPixelSize(R.dimen.spacing_xxl)
            setPadding(padding, resources.getDimensionPixelSize(R.dimen.spacing_xxxl), padding, resources.getDimensionPixelSize(R.dimen.spacing_s))
            addView(wordInput)
            addView(chineseInput)
            addView(englishInput)
        }

        AlertDialog.Builder(ctx)
            .setTitle(getString(R.string.custom_word_card_dialog_title))
            .setView(container)
            .setPositiveButton(getString(R.string.custom_word_card_generate_button)) { _, _ ->
                val word = wordInput.text.toString().trim()
                val chinese = chineseInput.text.toString().trim()
                val english = englishInput.text.toString().trim()

                // All three fields must be non-empty after trimming, so input that is only
                // whitespace counts as missing and shows the toast instead.
                if (word.isNotEmpty() && chinese.isNotEmpty() && english.isNotEmpty()) {
                    // 直接生成自定义单词卡
                    generateCustomWordCard(word, chinese, english)
                } else {
                    showToast(getString(R.string.custom_word_card_info_empty))
                }
            }
            .setNegativeButton(getString(R.string.cancel), null)
            .show()
    }

    /**
     * 生成自定义单词卡片
     */
    private fun generateCustomWordCard(word: String, chinese: String, english: String) {
        val ctx = ctxOrNull() ?: run {
            Logger.w("ImportFragment", "Fragment未附着，跳过自定义单词卡片生成")
            return
        }
        lifecycleScope.launch {
            generateCustomWordCard(ctx, this@ImportFragment, word, chinese, english)
        }
    }

    /**
     * 验证文档文件类型（txt/epub/pdf/mobi）
     */
    private fun validateDocumentFile(uri: Uri): Boolean {
        val fileName = getFileNameFromUri(uri) ?: getString(R.string.empty_string)
        // substringAfterLast returns the fallback when there is no dot, so a name without an
        // extension is rejected. For example, "Novel.Part2.EPUB" gives "epub", which passes.
        val extension = fileName.substringAfterLast('.', getString(R.string.empty_string)).lowercase()
        val supportedExtensions = listOf("txt", "epub", "pdf", "mobi")

        Logger.d(getFragmentTag(), "🔍 文件验证 - 文件名: $fileName, 扩展名: $extension")
        Logger.d(getFragmentTag(), "🔍 允许的格式: $supportedExtensions")

        if (!supportedExtensions.contains(extension)) {
            Logger.w(getFragmentTag(), "❌ 不支持的文档格式: $extension (文件: $fileName)")
            return false
        }

        Logger.d(getFragmentTag(), "✅ 文档格式验证通过: $extension")
        return true
    }

    /**
     * 验证漫画文件类型（pdf/epub）
     */
    private fun validateComicFile(uri: Uri): Boolean {
        val fileName = getFileNameFromUri(uri) ?: getString(R.string.empty_string)
        val extension = fileName.substringAfterLast('.', getString(R.string.empty_string)).lowercase()
        // Comics accept only pdf and epub, so txt and mobi files valid as documents fail here.
        val supportedExtensions = listOf("pdf", "epub")

        val isSupported = supportedExtensions.contains(extension)

        if (!isSupported) {
            Logger.w(getFragmentTag(), "❌ 不支持的漫画格式: $extension (文件: $fileName)")
        }

        return isSupported
    }

    /**
     * 验证字体文件类型（仅.bin）
     */
    private fun validateFontFile(uri: Uri): Boolean {
        val fileName = getFileNameFromUri(uri) ?: getString(R.string.empty_string)
        val extension = fileName.substringAfterLast('.', getString(R.string.empty_string)).lowercase()

        if (extension != "bin") {
            Logger.w(getFragmentTag(), "不支持的字体格式: $extension (文件: $fileName)")
            return false
        }

        Logger.d(getFragmentTag(), "✅ 字体格式验证通过: .bin")
        return true
    }

    /**
     * 当前区域可用的阅星曈扩展名。
     */
    private fun getSupportedXtgXthExtensions(context: Context): Set<String> {
        // International regions get four extensions. Elsewhere xtcg and xtcz are also accepted.
        return if (RegionSelectionManager.isInternational(context)) {
            setOf("xtg", "xth", "xtc", "xtch")
        } else {
            setOf("xtg", "xth", "xtc", "xtch", "xtcg", "xtcz")
        }
    }

    private fun validateXtgXthFile(uri: Uri): Boolean {
        // Without an attached context the region cannot be checked, so the file is rejected.
        val ctx = getContext() ?: return false
        val fileName = getFileNameFromUri(uri) ?: getString(R.string.empty_string)
        val extension = fileName.substringAfterLast('.', getString(R.string.empty_string)).lowercase()
        val supportedExtensions = getSupportedXtgXthExtensions(ctx)

        if (!supportedExtensions.contains(extension)) {
            Logger.w(getFragmentTag(), "不支持的阅星曈格式或当前区域不可用: $extension (文件: $fileName)")
            return false
        }

        Logger.d(getFragmentTag(), "✅ 阅星曈格式验证通过: .$extension")
        return true
    }

    /**
     * 从URI获取文件名
     */
    internal fun getFileNameFromUri(uri: Uri): String? {
        // This returns null when the fragment is detached, and callers then fall back to a default
        // name.
        val ctx = getContext() ?: return null
        return FileNameUtils.getFileNameFromUri(ctx, uri)
    }

    /**
     * 带扩展名兜底的文件名获取
     */
    private fun getFileNameFromUriWithXtFallback(uri: Uri): String? {
        val ctx = getContext() ?: return null
        return FileNameUtils.getFileNameFromUriWithXtFallback(ctx, uri)
    }

    /**
     * 处理字体文件导入
     */
    private fun handleFontFileImport(uri: Uri) {
        val ctx = ctxOrNull() ?: run {
            Logger.w(getFragmentTag(), "Fragment未附着，跳过字体导入")
            return
        }

        lifecycleScope.launch {
            try {
                showToast(getString(R.string.import_font_importing))

                // 检查敏感词
                val fileName = getFileNameFromUri(uri) ?: ""
                val sensitiveWordManager = SensitiveWordManager.getInstance(ctx)

                if (sensitiveWordManager.containsSensitiveWord(fileName)) {
                    showToast(getString(R.string.sensitive_word_filename_blocked))
                    return@launch
                }

                // 启动FontManagementService进行字体导入
                val extension = fileName.substringAfterLast('.', "").lowercase()
                // When the network check fails, the coroutine ends here and the import is never
                // started.
                if (!checkNetworkBeforeTask(GlobalProgressManager.TaskType.FILE_IMPORT, mapOf("fileExtension" to extension, "mode" to "book"))) {
                    return@launch
                }
                val result = executeWithService {
                    importFontSuccessJob(this@ImportFragment, uri).invoke(this)
                }

                // True means the import task was submitted, not that the font is installed, so
                // success is only logged here.
                if (result) {
                    Logger.d(getFragmentTag(), "✅ 字体文件导入任务已提交")

                } else {
                    showToast(getString(R.string.import_font_import_failed))
                }

            } catch (e: Exception) {
                Logger.e(getFragmentTag(), "字体文件导入异常", e)
                // A null exception message falls back to the empty_string resource, so the format
                // argument is never null.
                showToast(getString(R.string.import_font_import_failed_error, e.message ?: getString(R.string.empty_string)))
            }
        }
    }

    /**
     * 文件操作的存储权限校验，当前始终放行。
     */
    private fun ensureStoragePermissionForFileOps(): Boolean {
        return true
    }

    /**
     * 设置点击监听器
     */
    private fun setupClickListeners() {
    }



}
