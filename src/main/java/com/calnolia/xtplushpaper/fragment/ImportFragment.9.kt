/*
 * Provides a fragment's import helpers: a dialog that gathers three fields for a custom word card,
 * and extension checks that accept or reject a picked file's Uri. The dialog builds three
 * EditTexts in a vertical LinearLayout, and its positive button passes the trimmed values to
 * generateCustomWordCard only when none is empty. Each validator resolves the display name through
 * getFileNameFromUri, takes the lowercased text after the last dot, and compares it against a
 * fixed list. Card generation and font import each first check ctxOrNull and then launch a
 * coroutine in lifecycleScope.
 */
package com.calnolia.xtplushpaper.fragment

import android.annotation.SuppressLint
import android.net.Uri
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.lifecycleScope
import com.calnolia.xtplushpaper.R
import com.calnolia.xtplushpaper.base.BaseServiceFragment
import com.calnolia.xtplushpaper.utils.FileNameUtils
import com.calnolia.xtplushpaper.utils.Logger
import kotlinx.coroutines.launch

class ImportFragment : BaseServiceFragment() {

    @SuppressLint("InflateParams")
    private fun showCustomWordDialog() {
        // Returning early here matters because the EditTexts, the LinearLayout and the AlertDialog
        // all need a Context to be built.
        val ctx = ctxOrNull()
        if (ctx == null) {
            Logger.w("ImportFragment", "Fragment未附着，跳过自定义单词对话框")
            return
        }
        val dialogView = layoutInflater.inflate(android.R.layout.simple_list_item_1, null)
        val etWord = EditText(ctx).apply { hint = getString(R.string.custom_word_card_word_hint) }
        val etChinese = EditText(ctx).apply { hint = getString(R.string.custom_word_card_chinese_hint) }
        val etEnglish = EditText(ctx).apply { hint = getString(R.string.custom_word_card_english_hint) }
        val container = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            val margin = resources.getDimensionPixelSize(R.dimen.spacing_xxl)
            // Horizontal padding is spacing_xxl on both sides, spacing_xxxl on top and spacing_s
            // at the bottom.
            setPadding(margin, resources.getDimensionPixelSize(R.dimen.spacing_xxxl), margin, resources.getDimensionPixelSize(R.dimen.spacing_s))
            addView(etWord); addView(etChinese); addView(etEnglish)
        }
        AlertDialog.Builder(ctx)
            .setTitle(getString(R.string.custom_word_card_dialog_title))
            .setView(container)
            .setPositiveButton(getString(R.string.custom_word_card_generate_button)) { _, _ ->
                val w = etWord.text.toString().trim(); val c = etChinese.text.toString().trim(); val e = etEnglish.text.toString().trim()
                // Each value is trimmed first, so " apple " becomes "apple", while a field holding
                // only spaces counts as empty and shows the toast instead of generating a card.
                if (w.isNotEmpty() && c.isNotEmpty() && e.isNotEmpty()) {
                    generateCustomWordCard(w, c, e)
                } else Toast.makeText(ctx, getString(R.string.custom_word_card_info_empty), Toast.LENGTH_SHORT).show()
            }.setNegativeButton(getString(R.string.cancel), null).show()
    }

    private fun generateCustomWordCard(word: String, chinese: String, english: String) {
        val ctx = ctxOrNull(); if (ctx == null) { Logger.w("ImportFragment", "Fragment未附着，跳过自定义单词卡生成"); return }
        // The Context is captured before launching, and the coroutine runs in the fragment's
        // lifecycleScope, so it is cancelled when that lifecycle is destroyed.
        lifecycleScope.launch { generateCustomWordCardCoroutine(ctx, this@ImportFragment, word, chinese, english) }
    }

    private fun validateDocumentFile(uri: Uri): Boolean {
        // If no name can be resolved, the empty_string resource is used instead, and the same
        // resource is the default extension when the name has no dot.
        val fileName = getFileNameFromUri(uri) ?: getString(R.string.empty_string)
        // Only the text after the last dot counts, so "Book.Vol1.EPUB" gives "epub" and passes,
        // but "notes.txt.gz" gives "gz" and fails.
        val fileExtension = fileName.substringAfterLast('.', getString(R.string.empty_string)).lowercase()
        val supportedExtensions = listOf("txt", "epub", "pdf", "mobi")
        Logger.d(fragmentTag, "🔍 文件验证 - 文件名: $fileName, 扩展名: $fileExtension")
        Logger.d(fragmentTag, "🔍 允许的格式: $supportedExtensions")
        if (fileExtension !in supportedExtensions) {
            Logger.w(fragmentTag, "❌ 不支持的文档格式: $fileExtension (文件: $fileName)")
            return false
        }
        Logger.d(fragmentTag, "✅ 文档格式验证通过: $fileExtension")
        return true
    }

    private fun validateComicFile(uri: Uri): Boolean {
        val fileName = getFileNameFromUri(uri) ?: getString(R.string.empty_string)
        val fileExtension = fileName.substringAfterLast('.', getString(R.string.empty_string)).lowercase()
        // This list is narrower than the document list, so a .txt or .mobi file that
        // validateDocumentFile accepts is rejected here.
        val supportedComicExtensions = listOf("pdf", "epub")
        val isValid = fileExtension in supportedComicExtensions
        if (!isValid) Logger.w(fragmentTag, "❌ 不支持的漫画格式: $fileExtension (文件: $fileName)")
        return isValid
    }

    private fun validateFontFile(uri: Uri): Boolean {
        val fileName = getFileNameFromUri(uri) ?: getString(R.string.empty_string)
        val fileExtension = fileName.substringAfterLast('.', getString(R.string.empty_string)).lowercase()
        // Lowercasing means "font.BIN" passes, but any other extension fails.
        if (fileExtension != "bin") {
            Logger.w(fragmentTag, "不支持的字体格式: $fileExtension (文件: $fileName)")
            return false
        }
        Logger.d(fragmentTag, "✅ 字体格式验证通过: .bin")
        return true
    }

    private fun validateXtgXthFile(uri: Uri): Boolean {
        val fileName = getFileNameFromUri(uri) ?: getString(R.string.empty_string)
        val fileExtension = fileName.substringAfterLast('.', getString(R.string.empty_string)).lowercase()
        val supportedExtensions = listOf("xtg", "xth", "xtc")
        if (fileExtension !in supportedExtensions) {
            Logger.w(fragmentTag, "不支持的阅星曈格式: $fileExtension (文件: $fileName)")
            return false
        }
        Logger.d(fragmentTag, "✅ 阅星曈格式验证通过: .$fileExtension")
        return true
    }

    /**
     * This returns null while the fragment is detached, and each validator then falls back to the
     * empty_string resource.
     */
    private fun getFileNameFromUri(uri: Uri): String? = context?.let { FileNameUtils.getFileNameFromUri(it, uri) }

    private fun setupClickListeners() { }

    private fun handleFontFileImport(uri: Uri) {
        val ctx = ctxOrNull(); if (ctx == null) { Logger.w(fragmentTag, "Fragment未附着，跳过字体导入"); return }
        // As with card generation, the Context is checked before the coroutine starts, and the
        // import runs in lifecycleScope.
        lifecycleScope.launch { handleFontFileImportCoroutine(ctx, this@ImportFragment, uri) }
    }

    private fun ensureStoragePermissionForFileOps(): Boolean { return true }
}
