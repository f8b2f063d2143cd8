/*
 * Builds a help dialog that states whether the device is in hotspot or cloud push mode and
 * explains the push setup, then reports the user's choice through onResult. The view is inflated
 * and filled in onCreateDialog. Each of the two buttons reports its choice and then closes the
 * fragment. A cancel of the dialog reports the same result as the cancel button.
 */
package com.calnolia.xtplushpaper.dialog

import android.app.AlertDialog
import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.widget.Button
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import com.calnolia.xtplushpaper.R
import com.calnolia.xtplushpaper.network.DeviceEndpointProvider

class PushModeHelpDialog : DialogFragment() {

    /**
     * The caller sets this after newInstance. It receives true from the got-it button and false
     * from the cancel button or from onCancel. When it is null, the buttons only dismiss.
     */
    var onResult: ((Boolean) -> Unit)? = null  // true = got it, false = cancel

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val view = LayoutInflater.from(requireContext())
            .inflate(R.layout.dialog_push_mode_help, null)

        val tvTitle = view.findViewById<TextView>(R.id.tv_title)
        val tvMode = view.findViewById<TextView>(R.id.tv_mode)
        val tvMessage = view.findViewById<TextView>(R.id.tv_message)
        val btnCancel = view.findViewById<Button>(R.id.btn_cancel)
        val btnGotIt = view.findViewById<Button>(R.id.btn_got_it)

        tvTitle.text = getString(R.string.transfer_history_push_mode_title)
        
        // Show current mode
        val isHotspot = DeviceEndpointProvider.isHotspotMode(requireContext())
        // The hotspot text takes the device name literal as a format argument, while the cloud
        // text is used without arguments.
        tvMode.text = if (isHotspot) {
            getString(R.string.transfer_history_push_mode_current_hotspot, "E-Paper")
        } else {
            getString(R.string.transfer_history_push_mode_current_cloud)
        }
        
        tvMessage.text = getString(
            R.string.transfer_history_push_mode_content,
            "E-Paper",
            "12345678"
        )

        btnCancel.text = getString(R.string.push_mode_hint_ignore)
        btnGotIt.text = getString(R.string.transfer_history_push_mode_got_it)

        // onResult runs before dismiss, so the caller gets the choice before the fragment is torn
        // down.
        btnCancel.setOnClickListener {
            onResult?.invoke(false)
            dismiss()
        }

        btnGotIt.setOnClickListener {
            onResult?.invoke(true)
            dismiss()
        }

        val dialog = AlertDialog.Builder(requireContext())
            .setView(view)
            .setCancelable(false)
            .create()
        dialog.setCanceledOnTouchOutside(false)
        return dialog
    }

    /**
     * This routes a cancel through the same false result as the cancel button, so callers handle
     * one outcome for both.
     */
    override fun onCancel(dialog: DialogInterface) {
        super.onCancel(dialog)
        onResult?.invoke(false)
    }

    companion object {
        const val TAG = "PushModeHelpDialog"

        fun newInstance(): PushModeHelpDialog {
            return PushModeHelpDialog()
        }
    }
}
