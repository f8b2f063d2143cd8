/*
 * Shows a short push-failure toast; requireContext throws if the fragment is not attached.
 */
package com.calnolia.xtplushpaper.fragment.bookstore

import android.widget.Toast
import com.calnolia.xtplushpaper.R

internal fun BookListFragment.showPushFail() {
    Toast.makeText(requireContext(), R.string.bookstore_push_fail, Toast.LENGTH_SHORT).show()
}
