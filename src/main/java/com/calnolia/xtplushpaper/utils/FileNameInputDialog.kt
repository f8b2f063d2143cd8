/*
 * Shows a bottom sheet where the user types a file name and passes the result to a callback the
 * caller supplies. Two input filters act on every edit as it happens: one caps the length at
 * MAX_FILE_NAME_LENGTH and the other strips reserved file-system characters. A text watcher then
 * re-checks the trimmed text and shows or hides the error label. Callers chain the setters,
 * register a listener with setOnConfirmListener and then call show. The confirm button validates
 * again, passes null when the text is empty or unchanged from the default, and closes the sheet
 * only when validation passes.
 */
package com.calnolia.xtplushpaper.utils

import android.content.Context
import android.text.Editable
import android.text.InputFilter
import android.text.Spanned
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.calnolia.xtplushpaper.R
import java.util.regex.Pattern

/**
 * 文件名输入Dialog
 * 用于用户输入文件名，支持默认文件名提示
 */
class FileNameInputDialog(
    context: Context
) {

    /**
     * getContext returns this dialog's context, because the constructor parameter is not kept as a
     * property.
     */
    private val bottomSheetDialog: BottomSheetDialog = BottomSheetDialog(context, R.style.BottomSheetDialog)
    private val view: View = LayoutInflater.from(context).inflate(R.layout.dialog_file_name_input, null)
    private val tvDialogTitle: TextView = view.findViewById(R.id.tvDialogTitle)
    private val tvHint: TextView = view.findViewById(R.id.tvHint)
    private val etFileName: EditText = view.findViewById(R.id.etFileName)
    private val tvError: TextView = view.findViewById(R.id.tvError)
    private val btnClose: TextView = view.findViewById(R.id.btnClose)
    private val btnCancel: TextView = view.findViewById(R.id.btnCancel)
    private val btnConfirm: TextView = view.findViewById(R.id.btnConfirm)

    /**
     * Stays null until setOnConfirmListener is called, so confirming with no listener just closes
     * the sheet.
     */
    private var onConfirm: ((String?) -> Unit)? = null
    /**
     * Holds the trimmed copy of the prefilled text after filtering, which the confirm handler
     * compares against to detect an unchanged default.
     */
    private var defaultFileName: String = ""

    companion object {
        // Unicode表情符号范围（包括常见emoji）
        private val EMOJI_PATTERN = Pattern.compile(
            "[\\u1F300-\\u1F9FF]|" +  // Emoticons & Pictographs
            "[\\u2600-\\u26FF]|" +    // Misc Symbols
            "[\\u2700-\\u27BF]|" +    // Dingbats
            "[\\u1F600-\\u1F64F]|" +  // Emoticons
            "[\\u1F680-\\u1F6FF]|" +  // Transport & Map Symbols
            "[\\u1F1E0-\\u1F1FF]|" +  // Regional Indicator Symbols
            "[\\u1F900-\\u1F9FF]|" +  // Supplemental Symbols and Pictographs
            "[\\u1FA00-\\u1FA6F]|" +  // Chess Symbols
            "[\\u1FA70-\\u1FAFF]|" +  // Symbols and Pictographs Extended-A
            "[\\uFE00-\\uFE0F]|" +    // Variation Selectors
            "[\\u200D]|" +            // Zero Width Joiner
            "[\\u20E3]|" +            // Combining Enclosing Keycap
            "[\\uFE0F]"               // Variation Selector-16
        )
        // 汉字、英文、数字、下划线、连字符、空格匹配模式
        private val ALLOWED_CHAR_PATTERN = Pattern.compile(
            "^[a-zA-Z0-9\\u4e00-\\u9fa5_\\-\\s]+$"
        )
        // 文件名最大长度（字符数）
        private const val MAX_FILE_NAME_LENGTH = 20
        // 禁止的文件系统保留字符（Windows + Unix 通用禁止字符）
        // 禁止: \ / : * ? " < > |
        private val INVALID_FILE_CHARS = Pattern.compile(
            "[\\\\/:*?\"<>|]"
        )
    }

    /**
     * Filters run in array order, so pasted text is first cut to the free space and then loses its
     * reserved characters; e.g. with 5 free slots, pasting "a:b:cdef" keeps "a:b:c" and stores
     * "abc".
     */
    init {
        // 设置内容视图
        bottomSheetDialog.setContentView(view)

        // 设置可拖拽
        bottomSheetDialog.behavior.isDraggable = true

        // 设置输入过滤器（长度限制和非法字符过滤）
        etFileName.filters = arrayOf(
            LengthFilter(MAX_FILE_NAME_LENGTH),
            FileSystemReservedCharFilter()
        )

        // 设置文本变化监听（实时校验）
        etFileName.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                val text = s?.toString() ?: ""
                // This fires for every edit, including the setText in setDefaultFileName, so a
                // prefilled name is checked as soon as it is set.
                validateFileNameInRealTime(text)
            }
        })

        // 关闭按钮
        btnClose.setOnClickListener {
            dismiss()
        }

        // 取消按钮
        btnCancel.setOnClickListener {
            dismiss()
        }

        // 确定按钮
        btnConfirm.setOnClickListener {
            // Trimming here means surrounding spaces never reach the callback, and a
            // whitespace-only entry becomes empty and counts as no input.
            val fileName = etFileName.text.toString().trim()
            if (validateFileName(fileName, reportError = true)) {
                // 如果用户未输入文件名，返回 null 表示使用默认文件名
                val finalFileName = if (fileName.isEmpty() || fileName == defaultFileName) {
                    // Null tells the caller to keep its own default; e.g. with default "report", a
                    // field holding " report " also yields null.
                    null
                } else {
                    fileName
                }
                onConfirm?.invoke(finalFileName)
                // The sheet closes only on success; a failed check leaves it open with the error
                // shown.
                dismiss()
            }
        }
    }

    /**
     * 实时校验文件名（输入时调用）
     */
    private fun validateFileNameInRealTime(fileName: String) {
        // Uses the same checks in the same order as validateFileName but always reports: length
        // first, then reserved characters, and the label is cleared only when both pass.
        val trimmed = fileName.trim()

        // 检查长度
        if (trimmed.length > MAX_FILE_NAME_LENGTH) {
            val errorMessage = getContext().getString(R.string.file_name_too_long)
            showError(errorMessage)
            return
        }

        // 检查非法字符
        if (containsInvalidFileChars(trimmed)) {
            val errorMessage = getContext().getString(R.string.file_name_invalid_chars)
            showError(errorMessage)
            return
        }

        // 校验通过，隐藏错误提示
        hideError()
    }

    /**
     * 校验文件名是否合法（确认时调用）
     * @return true 如果文件名合法，false 否则
     */
    private fun validateFileName(fileName: String, @Suppress("SameParameterValue") reportError: Boolean = false): Boolean {
        // Without reportError, a failure leaves the label untouched, yet a pass always clears it,
        // so a silent call can still hide an earlier error.
        val trimmed = fileName.trim()

        // 检查长度
        if (trimmed.length > MAX_FILE_NAME_LENGTH) {
            if (reportError) {
                val errorMessage = getContext().getString(R.string.file_name_too_long)
                showError(errorMessage)
            }
            return false
        }

        // 检查非法字符（文件系统保留字符）
        if (containsInvalidFileChars(trimmed)) {
            if (reportError) {
                val errorMessage = getContext().getString(R.string.file_name_invalid_chars)
                showError(errorMessage)
            }
            return false
        }

        // 校验通过，隐藏错误提示
        hideError()
        return true
    }

    /**
     * 检查是否包含 emoji 表情符号
     */
    @Suppress("unused")
    private fun containsEmoji(text: String): Boolean {
        return EMOJI_PATTERN.matcher(text).find()
    }

    /**
     * 检查是否包含文件系统非法字符
     */
    private fun containsInvalidFileChars(text: String): Boolean {
        // find() succeeds on a single reserved character anywhere in the text, e.g. "a/b" fails
        // while "a b" passes.
        return INVALID_FILE_CHARS.matcher(text).find()
    }

    /**
     * 显示错误提示
     */
    private fun showError(errorMessage: String) {
        tvError.text = errorMessage
        tvError.visibility = View.VISIBLE
    }

    /**
     * 隐藏错误提示
     */
    private fun hideError() {
        tvError.visibility = View.GONE
        tvError.text = ""
    }

    /**
     * 获取 Context
     */
    private fun getContext(): Context {
        return bottomSheetDialog.context
    }

    /**
     * 设置标题
     */
    fun setTitle(title: String): FileNameInputDialog {
        tvDialogTitle.text = title
        return this
    }

    /**
     * 设置提示文本
     */
    fun setHint(hint: String): FileNameInputDialog {
        tvHint.text = hint
        return this
    }

    /**
     * 设置默认文件名（将预填充到输入框）
     */
    fun setDefaultFileName(fileName: String): FileNameInputDialog {
        // setText goes through both input filters and the text watcher, so a default longer than
        // 20 characters or holding reserved characters is stored shortened or stripped.
        etFileName.setText(fileName)
        // Reading the field back instead of the argument keeps defaultFileName equal to what the
        // confirm handler will see after its own trim.
        defaultFileName = etFileName.text.toString().trim()
        etFileName.selectAll() // 选中文本，方便用户直接编辑
        etFileName.requestFocus()
        return this
    }

    /**
     * 显示Dialog
     */
    fun show() {
        bottomSheetDialog.show()
    }

    /**
     * 关闭Dialog
     */
    fun dismiss() {
        bottomSheetDialog.dismiss()
    }

    /**
     * Dialog是否正在显示
     */
    val isShowing: Boolean
        get() = bottomSheetDialog.isShowing

    /**
     * Replaces any earlier listener; the listener receives either the trimmed new name or null for
     * empty or unchanged input.
     */
    fun setOnConfirmListener(listener: (String?) -> Unit): FileNameInputDialog {
        onConfirm = listener
        return this
    }

    /**
     * 输入过滤器：过滤文件系统保留字符
     * 允许用户输入，然后过滤掉非法字符
     */
    private inner class FileSystemReservedCharFilter : InputFilter {
        /**
         * Returning null accepts the edit as is, an empty string drops it entirely, and any other
         * string replaces the inserted range; e.g. typing "a?b" inserts "ab".
         */
        override fun filter(
            source: CharSequence?,
            start: Int,
            end: Int,
            dest: Spanned?,
            dstart: Int,
            dend: Int
        ): CharSequence? {
            if (source == null) return null

            val sourceStr = source.subSequence(start, end).toString()

            // 过滤掉文件系统保留字符
            val filtered = StringBuilder()
            for (char in sourceStr) {
                val charStr = char.toString()
                // Each character is matched alone against the shared pattern, so the whole
                // inserted range is cleaned in one pass.
                if (!INVALID_FILE_CHARS.matcher(charStr).find()) {
                    filtered.append(char)
                }
            }

            val filteredStr = filtered.toString()

            // 如果过滤后为空且原输入非空，返回空字符串（用户只输入了非法字符）
            return if (filteredStr.isEmpty() && sourceStr.isNotEmpty()) {
                ""
            } else if (filteredStr != sourceStr) {
                // 如果过滤后与原输入不同，返回过滤后的字符串
                filteredStr
            } else {
                // 无需过滤，返回 null 让输入正常进行
                null
            }
        }
    }

    /**
     * 长度过滤器：限制输入长度
     */
    private class LengthFilter(private val maxLength: Int) : InputFilter {
        /**
         * Only the inserted range counts against the room that is left once the replaced part is
         * removed; e.g. with 18 characters present, 2 of them selected and 6 typed, remaining = 20
         * - (18 - 2) = 4, so the first 4 are kept.
         */
        override fun filter(
            source: CharSequence?,
            start: Int,
            end: Int,
            dest: Spanned?,
            dstart: Int,
            dend: Int
        ): CharSequence? {
            val dlen = dest?.length ?: 0
            val insertLen = end - start
            // 被替换的部分不计入已有长度
            val remaining = maxLength - (dlen - (dend - dstart))

            return when {
                // Returning "" blocks any insertion, while pure deletions are unaffected because
                // their source range is already empty.
                remaining <= 0 -> ""
                remaining >= insertLen -> null // 允许全部输入
                else -> source?.subSequence(start, start + remaining)
            }
        }
    }
}
