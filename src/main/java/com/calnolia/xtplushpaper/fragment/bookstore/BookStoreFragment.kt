/*
 * Shows the bookstore home screen as a two-column grid of server categories, a built-in free-font
 * entry and the user's link sources, and routes taps to book lists, the font list, external links
 * or a login prompt. Loading fetches categories and sources on the IO dispatcher, rebuilds the
 * shared dataList and pushes it into the adapter. Edit mode is toggled by the toolbar buttons and
 * read by both the adapter and openCategory. Adding, editing or deleting a link ends in a reload
 * of only the link sources, which keeps the category and font entries in place.
 */
package com.calnolia.xtplushpaper.fragment.bookstore

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.view.ContextThemeWrapper
import androidx.appcompat.widget.Toolbar
import androidx.core.view.isVisible
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.calnolia.xtplushpaper.R
import com.calnolia.xtplushpaper.auth.LoginActivity
import com.calnolia.xtplushpaper.base.BaseFragment
import com.calnolia.xtplushpaper.data.ApiService
import com.calnolia.xtplushpaper.data.BookCategoriesResponse
import com.calnolia.xtplushpaper.data.BookSourcesResponse
import com.calnolia.xtplushpaper.data.CategoryRes
import com.calnolia.xtplushpaper.manager.AuthManager
import com.calnolia.xtplushpaper.manager.ThemeManager
import com.calnolia.xtplushpaper.network.NetworkManager
import com.calnolia.xtplushpaper.utils.Logger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import retrofit2.Response

/**
 * 书舍主 Fragment
 */
class BookStoreFragment : BaseFragment() {

    companion object {
        private const val TAG = "BookStoreFragment"
        /**
         * Links whose URL contains this host open directly; every other link first shows a
         * confirmation dialog.
         */
        private const val EPUB2XTC_HOST = "bookconvert.example"
        /**
         * customId tags: parseSources stamps CUSTOM_ID_LINK on every source, the font entry uses
         * CUSTOM_ID_FONT, and any other value is treated as a normal category in openCategory.
         */
        private const val CUSTOM_ID_LINK = 1
        private const val CUSTOM_ID_FONT = 2
    }

    private lateinit var toolbar: Toolbar
    internal lateinit var progressCategories: ProgressBar
    internal lateinit var recyclerCategories: RecyclerView
    internal lateinit var containerEmptyState: ViewGroup
    internal lateinit var tvEmptyMessage: TextView
    private lateinit var btnRetryCategories: View
    internal lateinit var containerButtons: ViewGroup
    private lateinit var btnSearch: View
    private lateinit var btnAddSite: View
    private lateinit var btnAddEntry: View
    private lateinit var btnDoneEdit: View

    /**
     * Holds the grid contents in display order: categories, then the font entry, then link
     * sources. The adapter is given this same list in onViewCreated and updateEditState.
     */
    internal val dataList = mutableListOf<CategoryRes>()
    /**
     * When true, link tiles open the editor instead of the URL, and the adapter is switched into
     * editing mode by updateEditState.
     */
    internal var isEntryEditing = false

    private var categoryToDelete: CategoryRes? = null
    private lateinit var adapter: BookStoreCategoryAdapter
    private lateinit var authManager: AuthManager
    /**
     * Set to false when a load starts with an empty list, and to true once dataList has been
     * rebuilt.
     */
    private var isDataReady = false

    internal val api: ApiService get() = NetworkManager.apiService

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val theme = ThemeManager.getInstance(requireContext()).getBookstoreThemeResId()
        // Inflating through a ContextThemeWrapper applies the bookstore theme from ThemeManager to
        // this layout only.
        return LayoutInflater.from(ContextThemeWrapper(requireContext(), theme))
            .inflate(R.layout.fragment_bookstore, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        authManager = AuthManager.getInstance(requireContext())
        toolbar = view.findViewById(R.id.toolbar)
        progressCategories = view.findViewById(R.id.progressCategories)
        recyclerCategories = view.findViewById(R.id.recyclerCategories)
        containerEmptyState = view.findViewById(R.id.containerEmptyState)
        tvEmptyMessage = view.findViewById(R.id.tvEmptyMessage)
        btnRetryCategories = view.findViewById(R.id.btnRetryCategories)
        containerButtons = view.findViewById(R.id.containerButtons)
        btnSearch = view.findViewById(R.id.btnSearch)
        btnAddSite = view.findViewById(R.id.btnAddSite)
        btnAddEntry = view.findViewById(R.id.btnAddEntry)
        btnDoneEdit = view.findViewById(R.id.btnDoneEdit)

        recyclerCategories.layoutManager = GridLayoutManager(requireContext(), 2)
        // The adapter gets the starting edit flag. Later changes reach it only through
        // updateEditState.
        adapter = BookStoreCategoryAdapter(
            dataList,
            isEditing = isEntryEditing,
            onItemClick = { openCategory(it) },
            onDeleteClick = { category ->
                categoryToDelete = category
                showDeleteConfirm(category)
            }
        )
        recyclerCategories.adapter = adapter
        // A link sheet restored after recreation has lost its callback
        (childFragmentManager.findFragmentByTag("AddNewLinkFragment") as? AddNewLinkFragment)?.onSaveCallback = ::onLinkSaved

        btnSearch.setOnClickListener {
            openSearch()
        }
        btnAddSite.setOnClickListener {
            // Edit mode needs a login, so guests get the login dialog and the buttons stay
            // unchanged.
            if (!authManager.isLoggedIn()) {
                showLoginDialog()
                return@setOnClickListener
            }
            isEntryEditing = true
            updateEditState()
        }
        btnDoneEdit.setOnClickListener {
            isEntryEditing = false
            updateEditState()
        }
        btnAddEntry.setOnClickListener {
            openAddLink()
        }
        btnRetryCategories.setOnClickListener {
            loadAllCategories()
        }

        loadAllCategories()
    }

    private fun loadAllCategories() {
        // The spinner and hidden grid appear only on a blank load. A retry or reload with data
        // already present keeps the old grid visible until the new data arrives.
        if (dataList.isEmpty()) {
            isDataReady = false
            progressCategories.isVisible = true
            recyclerCategories.isVisible = false
            containerButtons.isVisible = false
            containerEmptyState.isVisible = false
        }

        lifecycleScope.launch {
            try {
                // The two requests run one after the other, so a failure in either one skips the
                // rebuild.
                val catResp = withContext(Dispatchers.IO) { api.getBookCategories() }
                val srcResp = withContext(Dispatchers.IO) { api.getBookSources() }
                // A missing body or an unsuccessful result gives an empty list rather than an
                // error, so the grid can still show the font entry on its own.
                val categories = parseCategories(catResp)
                val sources = parseSources(srcResp)
                // 免费字体入口
                val fontEntry = CategoryRes(
                    id = "-111111",
                    name = getString(R.string.bookstore_free_font),
                    customId = CUSTOM_ID_FONT,
                    gradientStart = "#656E7F",
                    gradientEnd = "#363E4F"
                )
                // The list is cleared only after both calls succeed, so a failed refresh keeps the
                // earlier content.
                dataList.clear()
                dataList.addAll(categories)
                dataList.add(fontEntry)
                dataList.addAll(sources)
                isDataReady = true
                withContext(Dispatchers.Main) { showCategoriesResult() }
            } catch (e: Exception) {
                Logger.e(TAG, "loadAllCategories", e)
                withContext(Dispatchers.Main) {
                    progressCategories.isVisible = false
                    // The failure view appears only when there is nothing to show. Otherwise the
                    // stale grid stays on screen.
                    if (dataList.isEmpty()) showCategoriesFailed()
                }
            }
        }
    }

    private fun parseCategories(r: Response<BookCategoriesResponse>): List<CategoryRes> {
        val body = r.body() ?: return emptyList()
        if (!body.isSuccess()) return emptyList()
        return body.categories ?: emptyList()
    }

    private fun parseSources(r: Response<BookSourcesResponse>): List<CategoryRes> {
        val body = r.body() ?: return emptyList()
        if (!body.isSuccess) return emptyList()
        // copy() marks each source as a link, which drives its routing in openCategory and its
        // removal in refreshCustomSourcesOnly.
        return (body.sources ?: emptyList()).map { it.copy(customId = CUSTOM_ID_LINK) }
    }

    internal fun updateEditState() {
        // Reassigning the list and calling notifyDataSetChanged redraws every tile, so delete
        // controls appear or disappear at the same moment the buttons change.
        adapter.list = dataList
        adapter.isEditing = isEntryEditing
        adapter.notifyDataSetChanged()
        btnSearch.isEnabled = !isEntryEditing
        btnAddSite.isVisible = !isEntryEditing
        btnAddEntry.isVisible = isEntryEditing
        btnDoneEdit.isVisible = isEntryEditing
    }

    private fun openCategory(category: CategoryRes) {
        // Every tile, including the font entry, requires a login before it opens.
        if (!authManager.isLoggedIn()) {
            showLoginDialog()
            return
        }
        when (category.customId) {
            CUSTOM_ID_LINK -> {
                // In edit mode only links with a userId open the editor. Other links do nothing,
                // and their URLs are not opened.
                if (isEntryEditing) {
                    if (category.userId != null) openEditLink(category)
                    return
                }
                // A link with a null URL is ignored. Surrounding whitespace is trimmed before the
                // host check.
                val url = category.url?.trim() ?: return
                if (url.contains(EPUB2XTC_HOST)) {
                    openExternalUrl(url)
                } else {
                    showExternalLinkConfirm(url)
                }
            }
            CUSTOM_ID_FONT -> {
                val fragment = BookFontListFragment()
                (activity as? FragmentActivity)?.supportFragmentManager?.beginTransaction()
                    ?.replace(R.id.fragmentContainer, fragment)
                    ?.addToBackStack(null)
                    ?.commit()
            }
            else -> {
                // Each branch replaces the activity's fragmentContainer and adds to the back
                // stack, so Back returns to this grid.
                val fragment = BookListFragment.newInstance(category)
                (activity as? FragmentActivity)?.supportFragmentManager?.beginTransaction()
                    ?.replace(R.id.fragmentContainer, fragment)
                    ?.addToBackStack(null)
                    ?.commit()
            }
        }
    }

    private fun showLoginDialog() {
        // Returns without action if the fragment is already detached.
        val ctx = context ?: return
        AlertDialog.Builder(ctx)
            .setTitle(R.string.hot_news_need_login_title)
            .setMessage(getString(R.string.hot_news_need_login_message, getString(R.string.bookstore_title)))
            .setPositiveButton(R.string.hot_news_go_login_button) { _, _ ->
                startActivity(Intent(ctx, LoginActivity::class.java))
            }
            .setNegativeButton(R.string.button_cancel, null)
            .setCancelable(true)
            .show()
    }

    /** 外链跳转前二次确认 */
    private fun showExternalLinkConfirm(url: String) {
        AlertDialog.Builder(requireContext())
            .setTitle(R.string.bookstore_external_link_confirm_title)
            .setMessage(getString(R.string.bookstore_external_link_confirm_message))
            .setNegativeButton(R.string.cancel, null)
            .setPositiveButton(R.string.bookstore_confirm) { _, _ -> openExternalUrl(url) }
            .show()
    }

    /** 用系统浏览器打开外链 */
    private fun openExternalUrl(url: String) {
        try {
            val trimmed = url.trim()
            val uri = if (trimmed.startsWith("http://", ignoreCase = true) ||
                trimmed.startsWith("https://", ignoreCase = true)) trimmed else "https://" + trimmed.trimStart('/')
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(uri)))
        } catch (e: ActivityNotFoundException) {
            Toast.makeText(requireContext(), getString(R.string.bookstore_external_link_no_browser), Toast.LENGTH_SHORT).show()
        }
    }

    private fun openSearch() {
        // Search reuses BookListFragment in its search mode and uses the same
        // replace-and-back-stack navigation as the category tiles.
        val fragment = BookListFragment.newInstanceSearch()
        (activity as? FragmentActivity)?.supportFragmentManager?.beginTransaction()
            ?.replace(R.id.fragmentContainer, fragment)
            ?.addToBackStack(null)
            ?.commit()
    }

    private fun openAddLink() {
        if (!authManager.isLoggedIn()) {
            showLoginDialog()
            return
        }
        // The tag must match the lookup in onViewCreated, which reattaches the callback after the
        // sheet is recreated.
        AddNewLinkFragment.newInstance { id, name, url -> onLinkSaved(id, name, url) }
            .show(childFragmentManager, "AddNewLinkFragment")
    }

    private fun openEditLink(category: CategoryRes) {
        val id = category.id
        // The editor is prefilled with displayName, falling back to name and then to an empty
        // string. A missing URL is prefilled as an empty string.
        val name: String = category.displayName ?: category.name ?: ""
        val url: String = category.url ?: ""
        AddNewLinkFragment.newInstanceForEdit(id, name, url) { _id, _name, _url -> onLinkSaved(_id, _name, _url) }
            .show(childFragmentManager, "AddNewLinkFragment")
    }

    private fun onLinkSaved(id: String?, name: String, url: String) {
        // The spinner is shown before onLinkSavedCoroutine runs the save in lifecycleScope.
        progressCategories.isVisible = true
        lifecycleScope.launch { onLinkSavedCoroutine(id, name, url) }
    }

    internal fun refreshCustomSourcesOnly() {
        progressCategories.isVisible = true
        lifecycleScope.launch {
            try {
                val srcResp = withContext(Dispatchers.IO) { api.getBookSources() }
                val newCustom = parseSources(srcResp)
                // All link entries are dropped and then re-added from the response, so server-side
                // additions, edits and deletions appear without refetching categories.
                dataList.removeAll { it.customId == CUSTOM_ID_LINK }
                val existingIds = dataList.map { it.id }.toSet()
                // A new source whose id matches a remaining category or the font entry is skipped.
                // The new sources are appended after those entries.
                dataList.addAll(newCustom.filter { it.id !in existingIds })
                withContext(Dispatchers.Main) {
                    progressCategories.isVisible = false
                    updateEditState()
                }
            } catch (e: Exception) {
                Logger.e(TAG, "refreshCustomSourcesOnly", e)
                withContext(Dispatchers.Main) {
                    progressCategories.isVisible = false
                    // A failed refresh keeps the current list and shows a network-failure toast.
                    Toast.makeText(requireContext(), R.string.bookstore_network_fail, Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    private fun showDeleteConfirm(category: CategoryRes) {
        // The dialog names the entry by displayName, or by a generic string when displayName is
        // null.
        val name: String = category.displayName ?: getString(R.string.bookstore_this_entry)
        AlertDialog.Builder(requireContext())
            .setTitle(R.string.bookstore_delete_confirm_title)
            .setMessage(getString(R.string.bookstore_delete_confirm_message, name))
            .setNegativeButton(R.string.cancel, null)
            .setPositiveButton(R.string.delete) { _, _ ->
                progressCategories.isVisible = true
                lifecycleScope.launch {
                    try {
                        // refreshCustomSourcesOnly runs only if the delete does not throw, and it
                        // hides the spinner when it finishes. On failure the spinner is hidden
                        // here and the list is left unchanged.
                        withContext(Dispatchers.IO) { deleteBookSource(category) }
                        refreshCustomSourcesOnly()
                    } catch (e: Exception) {
                        Logger.e(TAG, "showDeleteConfirm", e)
                        progressCategories.isVisible = false
                    }
                }
            }
            .show()
    }
}
