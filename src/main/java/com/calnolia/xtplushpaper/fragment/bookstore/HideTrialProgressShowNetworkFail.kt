/*
 * Sets the progress view to GONE and shows a short network-failure toast; requireContext throws if
 * the fragment is detached.
 */
package com.calnolia.xtplushpaper.fragment.bookstore

import android.view.View
import android.widget.Toast
import com.calnolia.xtplushpaper.R

internal fun BookListFragment.hideTrialProgressShowNetworkFail() {
    progress.visibility = View.GONE
    Toast.makeText(requireContext(), R.string.bookstore_network_fail, Toast.LENGTH_SHORT).show()
}
