/*
 * Shows a short toast with the bookstore pushing message.
 */
package com.calnolia.xtplushpaper.fragment.bookstore

import android.widget.Toast

import com.calnolia.xtplushpaper.R

internal fun BookListFragment.showPushing() {
    Toast.makeText(requireContext(), R.string.bookstore_push_ing, Toast.LENGTH_SHORT).show()
}
