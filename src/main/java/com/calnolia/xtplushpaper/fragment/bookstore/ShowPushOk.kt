/*
 * Shows a short toast with the bookstore push-ok message.
 */
package com.calnolia.xtplushpaper.fragment.bookstore

import android.widget.Toast

import com.calnolia.xtplushpaper.R

internal fun BookListFragment.showPushOk() {
    Toast.makeText(requireContext(), R.string.bookstore_push_ok, Toast.LENGTH_SHORT).show()
}
