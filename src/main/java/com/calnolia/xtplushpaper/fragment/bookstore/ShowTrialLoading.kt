/*
 * Makes the progress view visible and shows a short loading toast; hideTrialProgress and
 * hideTrialProgressShowNetworkFail set the view back to GONE.
 */
package com.calnolia.xtplushpaper.fragment.bookstore

import android.view.View
import android.widget.Toast
import com.calnolia.xtplushpaper.R

internal fun BookListFragment.showTrialLoading() {
    progress.visibility = View.VISIBLE
    Toast.makeText(requireContext(), R.string.bookstore_trial_loading, Toast.LENGTH_SHORT).show()
}
