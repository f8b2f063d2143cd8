/*
 * Shows the subcategories of one feedback category as a list and opens a detail screen for the one
 * the user taps. The category goes into the fragment arguments through newInstance and is read
 * back in onViewCreated. The views are then bound, the back button and list are wired, and the
 * title and list are filled. That order matters because updateUI needs the title view and adapter
 * that the earlier steps set.
 */
package com.calnolia.xtplushpaper.fragment.my.feedback

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.calnolia.xtplushpaper.R
import com.calnolia.xtplushpaper.adapter.FeedbackSubCategoryAdapter
import com.calnolia.xtplushpaper.base.BaseFragment
import com.calnolia.xtplushpaper.data.FeedbackCategory
import com.calnolia.xtplushpaper.data.FeedbackSubCategory

class FeedbackSecondListFragment : BaseFragment() {

    private lateinit var btnBack: ImageButton
    private lateinit var tvTitle: TextView
    private lateinit var recyclerViewSubCategories: RecyclerView

    private lateinit var adapter: FeedbackSubCategoryAdapter
    private var category: FeedbackCategory? = null

    companion object {
        private const val ARG_CATEGORY = "arg_category"

        fun newInstance(category: FeedbackCategory): FeedbackSecondListFragment {
            return FeedbackSecondListFragment().apply {
                arguments = Bundle().apply {
                    // The category is stored serialized under ARG_CATEGORY, and onViewCreated
                    // reads it back with the same key; if the cast fails, category stays null.
                    putSerializable(ARG_CATEGORY, category)
                }
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.fragment_feedback_second_list, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // 获取传递的反馈分类数据
        arguments?.let { bundle ->
            category = bundle.getSerializable(ARG_CATEGORY) as? FeedbackCategory
        }

        initViews(view)
        setupClickListeners()
        setupRecyclerView()
        // If category is null, the title keeps its layout text and the list stays empty.
        updateUI()
    }

    private fun initViews(view: View) {
        btnBack = view.findViewById(R.id.btnBack)
        tvTitle = view.findViewById(R.id.tvTitle)
        recyclerViewSubCategories = view.findViewById(R.id.recyclerViewSubCategories)
    }

    private fun setupClickListeners() {
        btnBack.setOnClickListener {
            safePopBackStack()
        }
    }

    private fun setupRecyclerView() {
        adapter = FeedbackSubCategoryAdapter { subCategory ->
            // 点击子分类时跳转到反馈详情页面
            navigateToFeedbackForm(subCategory)
        }

        recyclerViewSubCategories.layoutManager = LinearLayoutManager(requireContext())
        recyclerViewSubCategories.adapter = adapter
    }

    private fun updateUI() {
        category?.let { cat ->
            tvTitle.text = cat.name
            val subCategories = cat.children ?: emptyList()
            // Nothing is submitted when the children are null or empty, so the list stays blank
            // while the title still shows the category name.
            if(subCategories.isNotEmpty()){
                adapter.submitList(subCategories)
            }
        }
    }

    private fun navigateToFeedbackForm(subCategory: FeedbackSubCategory) {
        // 检查Fragment是否还附加在Activity上
        if (!isAdded) {
            // Returning early avoids touching parentFragmentManager after the fragment has been
            // detached, for example when a late tap arrives.
            return
        }

        // 跳转到反馈详情页面
        category?.let { cat ->
            val feedbackDetailFragment = FeedbackDetailFragment.newInstance(cat, subCategory)

            // The detail screen replaces this fragment in fragmentContainer, and the back-stack
            // entry lets Back return to this list.
            parentFragmentManager.beginTransaction()
                .replace(R.id.fragmentContainer, feedbackDetailFragment)
                .addToBackStack("feedback_detail")
                .commit()
        }
    }

}
