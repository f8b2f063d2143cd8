/*
 * Applies a delete response to the fragment: the category progress indicator is hidden in either
 * case, and only a successful body removes matching entries and refreshes edit state.
 */
package com.calnolia.xtplushpaper.fragment.bookstore

import android.view.View
import android.widget.Toast
import com.calnolia.xtplushpaper.R
import com.calnolia.xtplushpaper.data.BookDeleteSourceResponse
import com.calnolia.xtplushpaper.data.CategoryRes
import retrofit2.Response

internal fun BookStoreFragment.handleDeleteResult(
    response: Response<BookDeleteSourceResponse>,
    res: CategoryRes
) {
    progressCategories.visibility = View.GONE
    // A null body, as on an HTTP error, counts as failure and shows the toast.
    if (response.body()?.isSuccess() == true) {
        // Removes every entry sharing the id, so duplicates go too.
        dataList.removeAll { it.id == res.id }
        updateEditState()
        Toast.makeText(requireContext(), R.string.bookstore_delete_success, Toast.LENGTH_SHORT).show()
    } else {
        Toast.makeText(
            requireContext(),
            getString(R.string.bookstore_add_link_failed),
            Toast.LENGTH_SHORT
        ).show()
    }
}
