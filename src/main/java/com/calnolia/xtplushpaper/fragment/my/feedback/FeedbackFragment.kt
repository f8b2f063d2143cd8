/*
 * Shows the first level of a feedback category tree and routes each tap one level deeper. When the
 * view is created, the fragment binds its views, wires the back button and the adapter, then
 * starts a coroutine that fetches the categories. The result picks one of three visibility states:
 * loading, empty or list. Tapping a category replaces the content of R.id.fragmentContainer with
 * either a second-level list or a detail page, and adds that change to the back stack.
 */
package com.calnolia.xtplushpaper.fragment.my.feedback

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.LinearLayout
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.calnolia.xtplushpaper.R
import com.calnolia.xtplushpaper.adapter.FeedbackCategoryAdapter
import com.calnolia.xtplushpaper.base.BaseFragment
import com.calnolia.xtplushpaper.data.ApiService
import com.calnolia.xtplushpaper.data.FeedbackCategory
import com.calnolia.xtplushpaper.network.NetworkManager
import com.calnolia.xtplushpaper.utils.Logger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 意见/反馈 Fragment
 * 支持多级树形结构，显示一级分类列表，点击后进入二级列表或详情
 */
class FeedbackFragment : BaseFragment() {

    private lateinit var btnBack: ImageButton
    private lateinit var recyclerViewCategories: RecyclerView
    private lateinit var layoutLoading: LinearLayout
    private lateinit var layoutEmpty: LinearLayout

    /**
     * Read from NetworkManager on every access instead of being cached in the fragment.
     */
    private val apiService: ApiService
        get() = NetworkManager.apiService

    private lateinit var adapter: FeedbackCategoryAdapter
    /**
     * Holds the last successfully loaded list. It stays empty until then, and also when the
     * response body or its categories are null.
     */
    private var categoryList: List<FeedbackCategory> = emptyList()

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.fragment_feedback, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        initViews(view)
        setupClickListeners()
        setupRecyclerView()
        // This must run last. The launched coroutine calls showLoading at once and later calls
        // adapter.submitList, and both use lateinit fields set by the three calls above.
        loadCategories()
    }

    private fun initViews(view: View) {
        btnBack = view.findViewById(R.id.btnBack)
        recyclerViewCategories = view.findViewById(R.id.recyclerViewCategories)
        layoutLoading = view.findViewById(R.id.layoutLoading)
        layoutEmpty = view.findViewById(R.id.layoutEmpty)
    }

    private fun setupClickListeners() {
        btnBack.setOnClickListener {
            safePopBackStack()
        }
    }

    private fun setupRecyclerView() {
        adapter = FeedbackCategoryAdapter { category ->
            // 点击事件：跳转到对应页面
            navigateToFeedbackDetail(category)
        }

        recyclerViewCategories.layoutManager = LinearLayoutManager(requireContext())
        recyclerViewCategories.adapter = adapter
    }

    private fun loadCategories() {
        // lifecycleScope cancels this work when the fragment is destroyed. Because a replace
        // transaction below destroys only the view, popping back recreates the view and runs this
        // load again.
        lifecycleScope.launch {
            try {
                showLoading()

                // 确保网络已准备就绪
                NetworkManager.prepareNetworkForApiRequest()

                // 执行API请求
                val response = withContext(Dispatchers.IO) {
                    apiService.getFeedbackCategories()
                }

                withContext(Dispatchers.Main) {
                    // The fragment may have been detached while the request was in flight.
                    // Returning here avoids getString and view access, which need an attached
                    // fragment.
                    if (!isAdded) return@withContext

                    if (response.isSuccessful) {
                        // A missing body and a null category field both become an empty list, so
                        // they show the same empty page as a real empty result.
                        val categories = response.body()?.categories ?: emptyList()
                        categoryList = categories

                        if (categories.isEmpty()) {
                            // 列表为空，显示空页面
                            showEmpty()
                        } else {
                            // 列表不为空，显示内容
                            adapter.submitList(categories)
                            showContent()
                        }

                        Logger.d(getFragmentTag(), "✅ 加载反馈分类成功: ${categories.size} 个")
                    } else {
                        // A non-2xx response logs the HTTP message, shows a toast and falls back
                        // to the empty page. No retry is attempted.
                        Logger.e(getFragmentTag(), "❌ 加载反馈分类失败: ${response.message()}")
                        showToast(getString(R.string.feedback_load_categories_failed))
                        showEmpty()
                    }
                }
            } catch (e: Exception) {
                // This catches failures from prepareNetworkForApiRequest as well as from the
                // request itself.
                Logger.e(getFragmentTag(), "加载反馈分类异常", e)
                withContext(Dispatchers.Main) {
                    if (isAdded) {
                        showToast(getString(R.string.feedback_load_categories_failed))
                        showEmpty()
                    }
                }
            }
        }
    }

    /**
     * The three show methods keep exactly one of loading, empty and list visible at a time.
     */
    private fun showLoading() {
        // 显示加载中页面
        layoutLoading.visibility = View.VISIBLE
        layoutEmpty.visibility = View.GONE
        recyclerViewCategories.visibility = View.GONE
    }

    private fun showContent() {
        // 显示内容
        layoutLoading.visibility = View.GONE
        layoutEmpty.visibility = View.GONE
        recyclerViewCategories.visibility = View.VISIBLE
    }

    private fun showEmpty() {
        // 显示空页面
        layoutLoading.visibility = View.GONE
        layoutEmpty.visibility = View.VISIBLE
        recyclerViewCategories.visibility = View.GONE
    }

    private fun navigateToFeedbackDetail(category: FeedbackCategory) {
        // parentFragmentManager throws when the fragment is not attached, so late taps are
        // ignored.
        if (!isAdded) return

        // A null or empty children list sends the user straight to the detail page.
        if (category.children != null && category.children.isNotEmpty()) {
            // 有子分类，进入二级列表页
            val secondListFragment = FeedbackSecondListFragment.newInstance(category)
            
            // addToBackStack lets the back button return to this list instead of leaving the
            // feedback flow.
            parentFragmentManager.beginTransaction()
                .replace(R.id.fragmentContainer, secondListFragment)
                .addToBackStack("feedback_second_list")
                .commit()
        } else {
            // 没有子分类，直接进入反馈详情页
            val detailFragment = FeedbackDetailFragment.newInstance(
                category,
                null  // 一级分类直接进入，没有二级分类
            )

            parentFragmentManager.beginTransaction()
                .replace(R.id.fragmentContainer, detailFragment)
                .addToBackStack("feedback_detail")
                .commit()
        }
    }
}
