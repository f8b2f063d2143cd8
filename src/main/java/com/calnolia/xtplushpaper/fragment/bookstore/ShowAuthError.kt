/*
 * Shows a short toast asking the user to log in after an authentication error.
 */
package com.calnolia.xtplushpaper.fragment.bookstore

import android.widget.Toast

import com.calnolia.xtplushpaper.R

internal fun BookListFragment.showAuthError() {
    Toast.makeText(requireContext(), R.string.auth_error_please_login, Toast.LENGTH_SHORT).show()
}
