/*
 * Shows a short trial data-error toast; the fragment must be attached, because requireContext
 * throws otherwise.
 */
package com.calnolia.xtplushpaper.fragment.bookstore

import android.widget.Toast
import com.calnolia.xtplushpaper.R

internal fun BookListFragment.showTrialDataError() {
    Toast.makeText(requireContext(), R.string.bookstore_trial_data_error, Toast.LENGTH_SHORT).show()
}
