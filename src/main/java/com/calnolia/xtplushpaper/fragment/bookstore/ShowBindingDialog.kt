/*
 * Shows a dialog asking the user to bind a device. Confirming replaces the fragment container with
 * the device binding screen, and the later button just dismisses the dialog.
 */
package com.calnolia.xtplushpaper.fragment.bookstore

import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.FragmentActivity

import com.calnolia.xtplushpaper.R
import com.calnolia.xtplushpaper.fragment.my.DeviceBindingFragment

internal fun BookListFragment.showBindingDialog() {
    // Skips the dialog when the fragment is detached, since requireContext would throw.
    if (!isAdded) return
    AlertDialog.Builder(requireContext())
        .setTitle(getString(R.string.device_need_binding_title))
        .setMessage(getString(R.string.device_need_binding_message))
        .setPositiveButton(getString(R.string.device_action_go_bind)) { _, _ ->
            (activity as? FragmentActivity)?.let { fa ->
                fa.supportFragmentManager.beginTransaction()
                    .replace(R.id.fragmentContainer, DeviceBindingFragment())
                    .addToBackStack("device_binding")
                    .commit()
            }
        }
        .setNegativeButton(getString(R.string.common_later), null)
        .show()
}
