/*
 * Shows the files of one bookstore font, fetched by an id passed in the fragment arguments, and
 * lets the user push a chosen file to a bound device. newInstance stores the id and title.
 * onViewCreated binds the views, connects the adapter to onPushFont and starts loadFontDetail,
 * which refills the shared fontList and switches between the progress, list and empty views.
 * onPushFont checks the file URL, then login, then bound devices, before handing the URL to
 * CloudTaskFramework as a "book_store" task. Network calls run on Dispatchers.IO inside
 * lifecycleScope, and UI changes run on Main.
 */
package com.calnolia.xtplushpaper.fragment.bookstore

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
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.calnolia.xtplushpaper.CloudTaskFramework
import com.calnolia.xtplushpaper.R
import com.calnolia.xtplushpaper.base.BaseFragment
import com.calnolia.xtplushpaper.data.ApiService
import com.calnolia.xtplushpaper.data.BookFontDetailItem
import com.calnolia.xtplushpaper.fragment.my.DeviceBindingFragment
import com.calnolia.xtplushpaper.manager.AuthManager
import com.calnolia.xtplushpaper.manager.ThemeManager
import com.calnolia.xtplushpaper.network.NetworkManager
import com.calnolia.xtplushpaper.utils.Logger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 书城·字体详情
 * 通过 font_id 拉取字体文件列表，推送走 book_store 任务队列
 */
class BookFontDetailFragment : BaseFragment() {

    companion object {
        private const val KEY_FONT_ID = "font_id"
        private const val KEY_TITLE = "title"
        /**
         * The id and title are read back later: the title in onViewCreated and the id in
         * loadFontDetail. Without the id, loading never starts and the views keep their layout
         * defaults.
         */
        fun newInstance(fontId: String, title: String): BookFontDetailFragment {
            return BookFontDetailFragment().apply {
                arguments = Bundle().apply {
                    putString(KEY_FONT_ID, fontId)
                    putString(KEY_TITLE, title)
                }
            }
        }
    }

    private lateinit var toolbar: Toolbar
    lateinit var progress: ProgressBar
    lateinit var recyclerFonts: RecyclerView
    lateinit var emptyText: TextView

    /**
     * This is the same list object passed to the adapter's constructor, and loadFontDetail refills
     * it in place rather than replacing it.
     */
    val fontList = mutableListOf<BookFontDetailItem>()
    lateinit var adapter: BookFontDetailAdapter
    val api: ApiService get() = NetworkManager.apiService

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val themeMgr = ThemeManager.getInstance(requireContext())
        // Inflating through a themed wrapper applies the bookstore theme from ThemeManager to this
        // view tree only, not to the whole activity.
        val themedCtx = ContextThemeWrapper(requireContext(), themeMgr.getBookstoreThemeResId())
        return LayoutInflater.from(themedCtx).inflate(R.layout.fragment_book_font_detail, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        toolbar = view.findViewById(R.id.toolbar)
        progress = view.findViewById(R.id.progress)
        recyclerFonts = view.findViewById(R.id.recyclerFontDetail)
        emptyText = view.findViewById(R.id.tvEmpty)

        toolbar.title = arguments?.getString(KEY_TITLE) ?: ""
        toolbar.setNavigationOnClickListener { (activity as? FragmentActivity)?.supportFragmentManager?.popBackStack() }

        // The adapter must exist before loadFontDetail runs, because the load finishes by calling
        // adapter.setItems.
        adapter = BookFontDetailAdapter(fontList) { item -> onPushFont(item) }
        recyclerFonts.layoutManager = LinearLayoutManager(requireContext())
        recyclerFonts.adapter = adapter

        loadFontDetail()
    }

    /**
     * 按 font_id 拉取字体文件列表；失败时显示空页并提示网络错误
     */
    private fun loadFontDetail() {
        // A missing id returns before any visibility change, so no progress bar is shown.
        val fontId = arguments?.getString(KEY_FONT_ID) ?: return
        progress.visibility = View.VISIBLE
        recyclerFonts.visibility = View.GONE
        emptyText.visibility = View.GONE
        lifecycleScope.launch {
            try {
                val resp = withContext(Dispatchers.IO) { api.getBookFontsList(fontId) }
                // An unsuccessful body, a null body or null fonts all become an empty list. Such a
                // response ends on the empty text with no toast; only a thrown exception shows the
                // network-failure toast.
                val list = if (resp.body()?.isSuccess() == true) {
                    resp.body()?.fonts ?: emptyList()
                } else {
                    emptyList()
                }
                // lifecycleScope runs on the main thread outside withContext, so the list is
                // changed on the same thread the adapter reads it from.
                fontList.clear()
                fontList.addAll(list)
                withContext(Dispatchers.Main) {
                    progress.visibility = View.GONE
                    recyclerFonts.visibility = View.VISIBLE
                    adapter.setItems(fontList)
                    emptyText.visibility = if (fontList.isEmpty()) View.VISIBLE else View.GONE
                }
            } catch (e: Exception) {
                withContext(Dispatchers.Main) {
                    progress.visibility = View.GONE
                    // The list was hidden when loading began and stays GONE here, so only the
                    // empty text is visible.
                    emptyText.visibility = View.VISIBLE
                    Toast.makeText(requireContext(), R.string.bookstore_network_fail, Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    private fun onPushFont(item: BookFontDetailItem) {
        // A null or blank URL stops here with the push-fail toast, before any coroutine is
        // started.
        val fileUrl = item.fileUrl?.takeIf { it.isNotBlank() } ?: run {
            Toast.makeText(requireContext(), R.string.bookstore_push_fail, Toast.LENGTH_SHORT).show()
            return
        }
        lifecycleScope.launch {
            val auth = AuthManager.getInstance(requireContext())
            if (!auth.isLoggedIn()) {
                withContext(Dispatchers.Main) {
                    Toast.makeText(requireContext(), R.string.auth_error_please_login, Toast.LENGTH_SHORT).show()
                }
                return@launch
            }
            // getOrNull turns a failed device lookup into null, so an error is handled the same
            // way as having no bound device: the binding dialog is shown.
            val devices = withContext(Dispatchers.IO) { auth.getBoundDevices(false) }.getOrNull()
            if (devices.isNullOrEmpty()) {
                withContext(Dispatchers.Main) {
                    // The fragment may have been detached during the IO call, and requireContext
                    // would throw if it were.
                    if (!isAdded) return@withContext
                    AlertDialog.Builder(requireContext())
                        .setTitle(getString(R.string.device_need_binding_title))
                        .setMessage(getString(R.string.device_need_binding_message))
                        .setPositiveButton(getString(R.string.device_action_go_bind)) { _, _ ->
                            (activity as? FragmentActivity)?.supportFragmentManager?.beginTransaction()
                                ?.replace(R.id.fragmentContainer, DeviceBindingFragment())
                                ?.addToBackStack("device_binding")
                                ?.commit()
                        }
                        .setNegativeButton(getString(R.string.common_later), null)
                        .show()
                }
                return@launch
            }
            withContext(Dispatchers.Main) {
                Toast.makeText(requireContext(), R.string.bookstore_push_ing, Toast.LENGTH_SHORT).show()
            }
            try {
                val filename = item.filename?.takeIf { it.isNotBlank() }
                    ?: fileUrl.substringAfterLast('/').substringBefore('?').takeIf { it.isNotBlank() }
                    ?: "font"
                val cloud = CloudTaskFramework.getInstance(requireContext())
                cloud.registerDefaultProcessors()
                // displayName is cut to its first 50 characters; filename is the value derived
                // above.
                val params = mutableMapOf<String, String>(
                    "displayName" to item.displayName.take(50),
                    "filename" to filename
                )
                // The success toast appears only if execute returns without throwing. Any
                // exception from registration or execute is logged and shown as a network failure.
                cloud.execute("book_store", fileUrl, params, true)
                withContext(Dispatchers.Main) {
                    Toast.makeText(requireContext(), R.string.bookstore_push_ok, Toast.LENGTH_SHORT).show()
                }
            } catch (e: Exception) {
                Logger.e("BookFontDetailFragment", "onPushFont", e)
                withContext(Dispatchers.Main) {
                    Toast.makeText(requireContext(), R.string.bookstore_network_fail, Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

}
