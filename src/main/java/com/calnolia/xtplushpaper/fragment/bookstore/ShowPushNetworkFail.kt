/*
 * Shows the short network-failure toast and leaves the progress view as it is; the fragment must
 * be attached.
 */
package com.calnolia.xtplushpaper.fragment.bookstore

import android.widget.Toast
import com.calnolia.xtplushpaper.R

internal fun BookListFragment.showPushNetworkFail() {
    Toast.makeText(requireContext(), R.string.bookstore_network_fail, Toast.LENGTH_SHORT).show()
}
