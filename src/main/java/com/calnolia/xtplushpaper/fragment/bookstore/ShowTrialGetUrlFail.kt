/*
 * Shows a short get-URL-failure toast; the fragment must be attached, because requireContext
 * throws otherwise.
 */
package com.calnolia.xtplushpaper.fragment.bookstore

import android.widget.Toast
import com.calnolia.xtplushpaper.R

internal fun BookListFragment.showTrialGetUrlFail() {
    Toast.makeText(requireContext(), R.string.bookstore_get_url_fail, Toast.LENGTH_SHORT).show()
}
