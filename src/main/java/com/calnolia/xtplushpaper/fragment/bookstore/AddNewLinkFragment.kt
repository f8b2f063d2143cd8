package com.calnolia.xtplushpaper.fragment.bookstore

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.ProgressBar
import android.widget.TextView
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.google.android.material.textfield.TextInputEditText
import com.calnolia.xtplushpaper.R

/**
 * Bottom sheet for adding a new bookstore link or editing an existing one.
 *
 * Add mode: created with newInstance(onSave); onSave receives (null, name, url).
 * Edit mode: created with newInstanceForEdit(sourceId, name, url, onSave); the fields are
 * pre-filled from the arguments and onSave receives (sourceId, name, url).
 */
class AddNewLinkFragment : BottomSheetDialogFragment() {

    private lateinit var tvTitle: TextView
    private lateinit var btnSave: TextView
    private lateinit var etLinkName: TextInputEditText
    private lateinit var etLinkUrl: TextInputEditText
    private lateinit var progressSave: ProgressBar

    /**
     * Kept only on this instance, never in arguments; BookStoreFragment sets it again on a sheet
     * restored after recreation. When null, save still shows progress and dismisses without saving
     * anything.
     */
    var onSaveCallback: ((sourceId: String?, name: String, url: String) -> Unit)? = null

    companion object {
        const val TAG = "AddNewLinkFragment"
        private const val KEY_SOURCE_ID = "source_id"
        private const val KEY_NAME = "name"
        private const val KEY_URL = "url"

        fun newInstance(onSave: (sourceId: String?, name: String, url: String) -> Unit): AddNewLinkFragment {
            return AddNewLinkFragment().apply { this.onSaveCallback = onSave }
        }

        fun newInstanceForEdit(
            sourceId: String,
            name: String,
            url: String,
            onSave: (sourceId: String?, name: String, url: String) -> Unit
        ): AddNewLinkFragment {
            return AddNewLinkFragment().apply {
                arguments = Bundle().apply {
                    putString(KEY_SOURCE_ID, sourceId)
                    putString(KEY_NAME, name)
                    putString(KEY_URL, url)
                }
                this.onSaveCallback = onSave
            }
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): BottomSheetDialog {
        val dialog = super.onCreateDialog(savedInstanceState) as BottomSheetDialog
        dialog.behavior.isDraggable = true
        dialog.behavior.isHideable = true
        dialog.behavior.skipCollapsed = false
        dialog.setOnShowListener { di ->
            val sheet = dialog.findViewById<View>(com.google.android.material.R.id.design_bottom_sheet)
            if (sheet != null) {
                sheet.background = requireContext().getDrawable(R.drawable.bottom_sheet_background_bookstore)
                
                // Xem layout xong để khởi tạo khoảng cách ảnh (peek) và cố định chiều cao trượt lên tối đa
                sheet.post {
                    // Runs in post because the sheet has no measured height until layout. Peek
                    // equals the full height, so the collapsed state shows the whole sheet.
                    val peekHeight = sheet.height
                    dialog.behavior.peekHeight = peekHeight
                    dialog.behavior.state = BottomSheetBehavior.STATE_COLLAPSED
                }

                // Xử lý nhường touch cho trường bên trong (input text)
                sheet.setOnTouchListener { _, _ -> false } 
            }
        }
        // Lets the keyboard shrink the window instead of covering the input fields.
        dialog.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
        return dialog
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.dialog_add_new_link_bottom_sheet, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        tvTitle = view.findViewById(R.id.tvTitle)
        btnSave = view.findViewById(R.id.btnSave)
        etLinkName = view.findViewById(R.id.etLinkName)
        etLinkUrl = view.findViewById(R.id.etLinkUrl)
        progressSave = view.findViewById(R.id.progressSave)

        // Edit mode depends only on the source id being present. Add mode has no arguments, so the
        // fields start empty.
        val isEdit = arguments?.getString(KEY_SOURCE_ID) != null
        tvTitle.text = if (isEdit) getString(R.string.bookstore_edit_link) else getString(R.string.bookstore_add_link)

        arguments?.let { args ->
            args.getString(KEY_NAME)?.let { etLinkName.setText(it) }
            args.getString(KEY_URL)?.let { etLinkUrl.setText(it) }
        }

        btnSave.setOnClickListener { save() }
    }

    private fun save() {
        val name = etLinkName.text?.toString()?.trim().orEmpty()
        val url = etLinkUrl.text?.toString()?.trim().orEmpty()
        // Both fields are required after trimming. With either one blank the sheet stays open and
        // gives no feedback.
        if (name.isBlank() || url.isBlank()) return

        val normalizedUrl = normalizeUrl(url)
        progressSave.visibility = View.VISIBLE
        // Disabled before the callback runs, so a second tap cannot save twice while it runs.
        btnSave.isEnabled = false

        // Null in add mode, which tells the callback to create a link instead of updating one.
        val sourceId = arguments?.getString(KEY_SOURCE_ID)
        onSaveCallback?.invoke(sourceId, name, normalizedUrl)
        dismiss()
    }

    /** Trims the URL and, if the scheme is missing, drops leading slashes and prepends https://. */
    private fun normalizeUrl(raw: String): String {
        val trimmed = raw.trim()
        return if (trimmed.startsWith("http://", ignoreCase = true) || trimmed.startsWith("https://", ignoreCase = true)) {
            trimmed
        } else {
            "https://" + trimmed.trimStart('/')
        }
    }
}
