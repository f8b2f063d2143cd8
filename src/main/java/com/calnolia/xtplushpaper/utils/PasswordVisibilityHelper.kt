/*
 * Makes a tap on a toggle view switch an EditText between masked and plain text. Both overloads
 * keep a local flag that the nested update function and the click listener capture, so each attach
 * call has its own state and starts masked. The text variant changes the toggle's label, the image
 * variant swaps its icon, and both update the content description.
 */
package com.calnolia.xtplushpaper.utils

import android.text.method.HideReturnsTransformationMethod
import android.text.method.PasswordTransformationMethod
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import com.calnolia.xtplushpaper.R

object PasswordVisibilityHelper {

    fun attach(editText: EditText, toggleView: TextView) {
        // Lives in the listener's closure, not in this object, so toggles attached to different
        // fields never share it.
        var passwordVisible = false

        fun updateToggleState() {
            val context = toggleView.context
            if (passwordVisible) {
                editText.transformationMethod = HideReturnsTransformationMethod.getInstance()
                toggleView.text =
                    context.getString(R.string.password_toggle_hide_action)
                toggleView.contentDescription =
                    context.getString(R.string.password_toggle_hide)
            } else {
                editText.transformationMethod =
                    PasswordTransformationMethod.getInstance()
                toggleView.text =
                    context.getString(R.string.password_toggle_show_action)
                toggleView.contentDescription =
                    context.getString(R.string.password_toggle_show)
            }

            // Puts the caret after the last character on every switch; null text gives position 0.
            editText.setSelection(editText.text?.length ?: 0)
        }

        // Applied once before any tap, so the field starts masked and the toggle matches it.
        updateToggleState()
        // A view holds one click listener, so attaching again to the same toggle replaces this one
        // and its flag.
        toggleView.setOnClickListener {
            passwordVisible = !passwordVisible
            updateToggleState()
        }
    }

    fun attach(editText: EditText, toggleIcon: ImageView) {
        var passwordVisible = false

        // Same flow as the text variant, using ic_visibility while the text is shown and
        // ic_visibility_off while it is masked.
        fun updateToggleIcon() {
            val context = toggleIcon.context
            if (passwordVisible) {
                editText.transformationMethod = HideReturnsTransformationMethod.getInstance()
                toggleIcon.setImageResource(R.drawable.ic_visibility)
                toggleIcon.contentDescription =
                    context.getString(R.string.password_toggle_hide)
            } else {
                editText.transformationMethod =
                    PasswordTransformationMethod.getInstance()
                toggleIcon.setImageResource(R.drawable.ic_visibility_off)
                toggleIcon.contentDescription =
                    context.getString(R.string.password_toggle_show)
            }

            editText.setSelection(editText.text?.length ?: 0)
        }

        updateToggleIcon()
        toggleIcon.setOnClickListener {
            passwordVisible = !passwordVisible
            updateToggleIcon()
        }
    }
}
