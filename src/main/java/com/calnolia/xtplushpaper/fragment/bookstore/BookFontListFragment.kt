/*
 * Shows a list of bookstore font names fetched from the API, inflated under the bookstore theme.
 * onViewCreated binds the views, builds the adapter over the shared fontList and calls loadFonts,
 * so the views must be bound before loading starts. loadFonts shows the spinner, fetches on the IO
 * dispatcher, refills fontList in place and then shows either the list or the empty text. Tapping
 * a row replaces this fragment with a detail fragment on the back stack.
 */
package com.calnolia.xtplushpaper.fragment.bookstore

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.view.ContextThemeWrapper
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.calnolia.xtplushpaper.R
import com.calnolia.xtplushpaper.base.BaseFragment
import com.calnolia.xtplushpaper.data.ApiService
import com.calnolia.xtplushpaper.data.CategoryRes
import com.calnolia.xtplushpaper.manager.ThemeManager
import com.calnolia.xtplushpaper.network.NetworkManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class BookFontListFragment : BaseFragment() {

    private lateinit var toolbar: Toolbar

    private lateinit var recyclerFonts: RecyclerView

    private lateinit var emptyText: TextView

    private lateinit var progress: ProgressBar

    private lateinit var adapter: BookStoreCategoryAdapter

    /**
     * The adapter is built with this same list instance, so loadFonts changes its contents in
     * place rather than swapping in a new list.
     */
    private val fontList = mutableListOf<CategoryRes>()

    /**
     * The getter reads NetworkManager.apiService on every access instead of keeping its own
     * reference.
     */
    private val api: ApiService
        get() = NetworkManager.apiService

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val bookstoreThemeResId = ThemeManager.getInstance(requireContext()).getBookstoreThemeResId()
        // Wrapping the context makes the layout resolve theme attributes against the bookstore
        // theme rather than the activity's theme.
        return LayoutInflater.from(ContextThemeWrapper(requireContext(), bookstoreThemeResId))
            .inflate(R.layout.fragment_book_font_list, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        toolbar = view.findViewById(R.id.toolbar)
        progress = view.findViewById(R.id.progress)
        recyclerFonts = view.findViewById(R.id.recyclerFonts)
        emptyText = view.findViewById(R.id.emptyText)

        toolbar.setNavigationOnClickListener {
            (activity as? androidx.fragment.app.FragmentActivity)?.supportFragmentManager?.popBackStack()
        }

        // Row taps are routed to openFontDetail with the tapped CategoryRes.
        adapter = BookStoreCategoryAdapter(
            fontList,
            false,
            { font ->
                openFontDetail(font)
            },
            null
        )
        recyclerFonts.layoutManager = LinearLayoutManager(requireContext())
        recyclerFonts.adapter = adapter

        loadFonts()
    }

    private fun loadFonts() {
        // Only the spinner is visible while a request is in flight.
        progress.visibility = View.VISIBLE
        recyclerFonts.visibility = View.GONE
        emptyText.visibility = View.GONE

        lifecycleScope.launch {
            try {
                val response = withContext(Dispatchers.IO) {
                    api.getBookFontNames()
                }
                // A non-2xx response, a null body or a body whose isSuccess() is false all become
                // an empty list, which shows the empty text rather than a distinct error.
                val data: List<CategoryRes> = if (response.isSuccessful) {
                    response.body()?.takeIf { it.isSuccess() }?.fontNames ?: emptyList()
                } else {
                    emptyList()
                }

                // Clearing before adding keeps a repeat load from duplicating rows.
                fontList.clear()
                fontList.addAll(data)

                withContext(Dispatchers.Main) {
                    progress.visibility = View.GONE
                    recyclerFonts.visibility = if (data.isNotEmpty()) View.VISIBLE else View.GONE
                    emptyText.visibility = if (data.isEmpty()) View.VISIBLE else View.GONE
                    adapter.list = fontList
                    adapter.notifyDataSetChanged()
                }
            } catch (e: Exception) {
                // Any exception from the request or parsing leaves the list hidden and shows the
                // empty text.
                withContext(Dispatchers.Main) {
                    progress.visibility = View.GONE
                    recyclerFonts.visibility = View.GONE
                    emptyText.visibility = View.VISIBLE
                }
            }
        }
    }

    private fun openFontDetail(font: CategoryRes) {
        // A null displayName is passed as an empty string.
        val detailFragment = BookFontDetailFragment.newInstance(font.id, font.displayName ?: "")
        (activity as? androidx.fragment.app.FragmentActivity)?.supportFragmentManager
            ?.beginTransaction()
            ?.replace(R.id.fragmentContainer, detailFragment)
            ?.addToBackStack(null)
            ?.commit()
    }
}
