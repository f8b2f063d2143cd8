/*
 * A non-cancelable confirm/cancel dialog fragment that runs a caller-supplied callback when the
 * user confirms. newInstance stores the callback, onCreateDialog inflates the layout and wires
 * both buttons, and either button dismisses the dialog afterwards.
 */
package com.calnolia.xtplushpaper.dialog

import android.app.Dialog
import android.os.Bundle
import android.view.View
import android.widget.Button
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import com.calnolia.xtplushpaper.R

class ImageSelectionDialog : DialogFragment() {

    /**
     * Held only in memory, so a fragment that the system recreates has it null, and confirming
     * then only dismisses.
     */
    private var onSelectionConfirmed: (() -> Unit)? = null
    
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val view = layoutInflater.inflate(R.layout.dialog_image_selection, null)
        initViews(view)
        setupClickListeners()
        val builder = AlertDialog.Builder(requireContext())
            .setView(view)
            .setCancelable(false)
        
        return builder.create()
    }
    
    private fun initViews(view: View) {
        val cancelBtn = view.findViewById<Button>(R.id.cancelButton)
        val confirmBtn = view.findViewById<Button>(R.id.confirmButton)
        cancelBtn.setOnClickListener {
            dismiss()
        }
        
        confirmBtn.setOnClickListener {
            // The callback runs before dismiss; if none was set, confirming behaves like cancel.
            onSelectionConfirmed?.invoke()
            dismiss()
        }
    }
    
    private fun setupClickListeners() {
        // 可以在这里设置其他点击监听器
    }
    
    companion object {
        const val TAG = "ImageSelectionDialog"

        /**
         * The callback goes straight into the field, not into fragment arguments.
         */
        fun newInstance(onSelectionConfirmed: () -> Unit): ImageSelectionDialog {
            return ImageSelectionDialog().apply {
                this.onSelectionConfirmed = onSelectionConfirmed
            }
        }
    }
}
