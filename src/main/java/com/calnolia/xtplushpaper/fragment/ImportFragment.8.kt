/*
 * Lets the user choose how an imported file is treated and starts weather and word-card
 * generation. The import path begins in showComicOrBookSelectionDialog. If the fragment is
 * detached, has no context, or the dialog fails, it skips the choice: it runs a network check and
 * then a book-mode import through executeWithService. Otherwise an action sheet's choice launches
 * the text-book or comic flow in lifecycleScope. Word cards go from generateWordCard to an options
 * sheet, then to a random, picked or custom card. Each entry point checks for a context before
 * doing any work.
 */
package com.calnolia.xtplushpaper.fragment

import android.net.Uri
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.lifecycleScope
import com.calnolia.xtplushpaper.R
import com.calnolia.xtplushpaper.base.BaseServiceFragment
import com.calnolia.xtplushpaper.manager.GlobalProgressManager
import com.calnolia.xtplushpaper.utils.ActionSheetDialog
import com.calnolia.xtplushpaper.utils.Logger
import com.calnolia.xtplushpaper.wordcard.WordCardGenerator
import kotlinx.coroutines.launch

class ImportFragment : BaseServiceFragment() {

    /**
     * Must be assigned before showWordSelectionDialog reads it, or Kotlin throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var wordCardGenerator: WordCardGenerator

    /**
     * Reads the size in bytes from the descriptor's statSize. It returns 0 when detached, when
     * openFileDescriptor gives null, or on any exception, so a 0 result cannot tell an empty file
     * from a failure. A -1 from statSize is passed through unchanged.
     */
    fun getFileSize(fileUri: Uri): Long {
        val context = context ?: run {
            Logger.w(fragmentTag, "Fragment未附着，无法获取文件大小")
            return 0
        }
        return try {
            // use closes the descriptor once the size is read, even if reading it throws.
            context.contentResolver.openFileDescriptor(fileUri, "r")?.use {
                it.statSize
            } ?: 0
        } catch (e: Exception) {
            Logger.w(fragmentTag, "获取文件大小失败: ${e.message}")
            0
        }
    }

    fun showComicOrBookSelectionDialog(fileUri: Uri, fileName: String, fileExtension: String) {
        Logger.d(fragmentTag, "========== 显示选择对话框 ==========")
        Logger.d(fragmentTag, "文件名: $fileName, 扩展名: $fileExtension")

        // 先检查Fragment和Context状态
        if (!isAdded || context == null) {
            Logger.w(fragmentTag, "Fragment未附着，无法显示选择对话框")
            // 如果Fragment状态异常，直接使用默认的文字版导入
            lifecycleScope.launch {
                // When this returns false the coroutine ends and nothing is imported. The mode
                // "book" marks this as a text import.
                val shouldContinue = checkNetworkBeforeTask(
                    taskType = GlobalProgressManager.TaskType.FILE_IMPORT,
                    taskParams = mapOf("fileExtension" to fileExtension, "mode" to "book")
                )
                if (!shouldContinue) return@launch

                executeWithService {
                    errorBookImportTask(fileUri)
                }
            }
            return
        }

        try {
            // A second context check via ctxOrNull. On null this branch calls
            // fallbackBookImportTask, not errorBookImportTask like the other two fallback paths.
            val safeContext = ctxOrNull()
            if (safeContext == null) {
                Logger.w(fragmentTag, "Context为空，使用默认文字版导入")
                // 使用默认导入方式，不显示对话框
                lifecycleScope.launch {
                    val shouldContinue = checkNetworkBeforeTask(
                        taskType = GlobalProgressManager.TaskType.FILE_IMPORT,
                        taskParams = mapOf("fileExtension" to fileExtension, "mode" to "book")
                    )
                    if (!shouldContinue) return@launch

                    executeWithService {
                        fallbackBookImportTask(fileUri)
                    }
                }
                return
            }

            // The order matters: position 0 is handled as book and position 1 as comic in the
            // listener below.
            val options = arrayOf(
                "📚 ${getString(R.string.import_file_type_book)}",
                "🎨 ${getString(R.string.import_file_type_comic)}"
            )

            // Only the first 30 characters of the name go into the title, so a 45-character name
            // shows just its first 30. A blank name gets the fixed prompt instead.
            val dialogTitle = if (fileName.isNotBlank()) {
                getString(R.string.import_file_type_select_title, fileName.take(30))
            } else {
                "请选择文件类型"
            }

            Logger.d(fragmentTag, "对话框标题: $dialogTitle")

            // 使用安全的Context显示ActionSheet
            ActionSheetDialog(safeContext)
                .setTitle(dialogTitle)
                .setOptions(options)
                .setOnOptionClickListener { position ->
                    Logger.d(fragmentTag, "用户选择了选项: $position")
                    // Any position other than 0 or 1 does nothing.
                    when (position) {
                        0 -> {
                            Logger.d(fragmentTag, "用户选择：文字版导入 - $fileName")
                            // Both flows run in lifecycleScope, so they are cancelled when the
                            // fragment's lifecycle is destroyed.
                            lifecycleScope.launch {
                                textBookImportFlow(fileExtension, fileUri)
                            }
                        }
                        1 -> {
                            Logger.d(fragmentTag, "用户选择：漫画导入 - $fileName")
                            lifecycleScope.launch {
                                comicImportFlow(fileExtension, fileUri)
                            }
                        }
                    }
                }
                .show()

            Logger.d(fragmentTag, "✅ 对话框已显示")
        } catch (e: Exception) {
            Logger.e(fragmentTag, "显示选择对话框异常", e)
            // 异常时使用默认的文字版导入方式
            lifecycleScope.launch {
                val shouldContinue = checkNetworkBeforeTask(
                    taskType = GlobalProgressManager.TaskType.FILE_IMPORT,
                    taskParams = mapOf("fileExtension" to fileExtension, "mode" to "book")
                )
                if (!shouldContinue) return@launch

                executeWithService {
                    errorBookImportTask(fileUri)
                }
            }
        }
    }

    private fun generateWeather() {
        // The context is taken before launching, so the task receives the one present at call
        // time.
        val ctx = ctxOrNull() ?: run {
            Logger.w("ImportFragment", "Fragment未附着，跳过生成天气卡片")
            return
        }
        lifecycleScope.launch {
            weatherCardTask(ctx, this@ImportFragment)
        }
    }

    private fun generateWordCard() {
        showWordCardOptionsDialog()
    }

    private fun showWordCardOptionsDialog() {
        val ctx = ctxOrNull() ?: run {
            Logger.w("ImportFragment", "Fragment未附着，跳过单词卡选项弹窗")
            return
        }
        val options = arrayOf(
            "🎲 ${getString(R.string.word_card_option_random)}",
            "📋 ${getString(R.string.word_card_option_select)}",
            "✏️ ${getString(R.string.word_card_option_custom)}"
        )

        // Positions 0, 1 and 2 map to random card, pick from list and custom word. Other positions
        // are ignored.
        ActionSheetDialog(ctx)
            .setTitle(getString(R.string.word_card_select_type_title))
            .setOptions(options)
            .setOnOptionClickListener { position ->
                when (position) {
                    0 -> generateRandomWordCard()
                    1 -> showWordSelectionDialog()
                    2 -> showCustomWordDialog()
                }
            }
            .show()
    }

    private fun generateRandomWordCard() {
        val ctx = ctxOrNull() ?: run {
            Logger.w("ImportFragment", "Fragment未附着，跳过随机单词卡")
            return
        }
        lifecycleScope.launch {
            randomWordCardTask(ctx, this@ImportFragment)
        }
    }

    private fun showWordSelectionDialog() {
        val ctx = ctxOrNull() ?: run {
            Logger.w("ImportFragment", "Fragment未附着，跳过单词选择对话框")
            return
        }
        // Each item's index equals its card's index in allCards, which lets the click handler map
        // a position back to the right card. An empty list gives a dialog with only the cancel
        // button.
        val allCards = wordCardGenerator.getAllWordCards()
        val items = allCards.map { "${it.word} - ${it.chinese}" }.toTypedArray()

        AlertDialog.Builder(ctx)
            .setTitle(getString(R.string.word_card_select_title))
            .setItems(items) { _, position ->
                generateSelectedWordCard(allCards[position])
            }
            .setNegativeButton(getString(R.string.cancel), null)
            .show()
    }

    /**
     * Passes the fragment itself along with the context to the task.
     */
    private fun generateSelectedWordCard(wordCard: WordCardGenerator.WordCard) {
        val ctx = ctxOrNull() ?: run {
            Logger.w("ImportFragment", "Fragment未附着，跳过生成选中单词卡")
            return
        }
        lifecycleScope.launch {
            selectedWordCardTask(ctx, this@ImportFragment, wordCard)
        }
    }

}
