/*
 * Presents the saved RSS sources in a bottom sheet, lets the user pick one, swipe to delete or
 * edit one, and add a new one from the inline fields. The fragment is created through newInstance,
 * and onCreate reads the current source id from its arguments. onViewCreated then binds the views,
 * loads the list from RssSourceManager and wires the save button. Adding a source first checks the
 * URL by asking the API to parse it, and only then stores it. Every change re-reads the whole list
 * from RssSourceManager and resubmits it, while selectedSourceId tracks which row the adapter
 * highlights.
 */
package com.calnolia.xtplushpaper.dialog

import android.content.Context
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.calnolia.xtplushpaper.R
import com.calnolia.xtplushpaper.adapter.RssSourceListAdapter
import com.calnolia.xtplushpaper.data.ApiService
import com.calnolia.xtplushpaper.data.RssParseRequest
import com.calnolia.xtplushpaper.data.RssSource
import com.calnolia.xtplushpaper.data.RssSourceManager
import com.calnolia.xtplushpaper.network.NetworkManager
import com.calnolia.xtplushpaper.utils.Logger
import com.calnolia.xtplushpaper.utils.ToastUtils
import com.yanzhenjie.recyclerview.SwipeMenuItem
import com.yanzhenjie.recyclerview.SwipeRecyclerView
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class RssSourceSelectionDialog : BottomSheetDialogFragment() {
    
    /**
     * The lateinit views below are all assigned in initViews, so any code that touches them must
     * run after onViewCreated has called it.
     */
    private lateinit var recyclerView: SwipeRecyclerView
    private lateinit var rssSourceAdapter: RssSourceListAdapter
    private lateinit var tvTitle: TextView
    private lateinit var btnSave: TextView
    /**
     * Holds the id passed in by the caller, or an empty string when no argument was given.
     */
    private var currentSourceId: String = ""
    /**
     * Starts equal to currentSourceId, is cleared when the highlighted source is deleted, and
     * moves to a newly added source.
     */
    private var selectedSourceId: String = ""
    /**
     * Last list read from RssSourceManager, replaced on every load, delete and add.
     */
    private var allRssSources: List<RssSource> = emptyList()
    
    // 内联输入框控件
    private lateinit var layoutSourceName: ViewGroup
    private lateinit var layoutRssUrl: ViewGroup
    private lateinit var layoutDescription: ViewGroup
    private lateinit var tilSourceName: TextInputLayout
    private lateinit var tilRssUrl: TextInputLayout
    private lateinit var tilDescription: TextInputLayout
    private lateinit var etSourceName: TextInputEditText
    private lateinit var etRssUrl: TextInputEditText
    private lateinit var etDescription: TextInputEditText
    
    companion object {
        private const val ARG_CURRENT_SOURCE_ID = "current_source_id"
        
        /**
         * Stores the id in the arguments Bundle rather than in a field, so onCreate is the single
         * place that reads it back.
         */
        fun newInstance(currentSourceId: String): RssSourceSelectionDialog {
            val dialog = RssSourceSelectionDialog()
            val args = Bundle()
            args.putString(ARG_CURRENT_SOURCE_ID, currentSourceId)
            dialog.arguments = args
            return dialog
        }
    }
    
    /**
     * Callbacks kept only in these fields and set through the public setters below; when one is
     * null, its event happens without notifying anyone.
     */
    private var onSourceSelected: ((RssSource) -> Unit)? = null
    private var onSourceDeleted: ((RssSource) -> Unit)? = null
    
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            currentSourceId = it.getString(ARG_CURRENT_SOURCE_ID, "")
        }
        // Both ids start equal; only selectedSourceId changes after this point.
        selectedSourceId = currentSourceId
    }
    
    override fun onCreateDialog(savedInstanceState: Bundle?): BottomSheetDialog {
        val dialog = super.onCreateDialog(savedInstanceState) as BottomSheetDialog
        
        // 设置最大高度为屏幕高度的85%
        val screenHeight = resources.displayMetrics.heightPixels
        // For example, a 2400 px tall screen gives 2040 px.
        val maxHeight = (screenHeight * 0.85).toInt()
        
        // BottomSheetDialog 默认支持拖动
        // 配置BottomSheetDialog行为
        dialog.behavior.apply {
            isDraggable = true   // 启用拖动功能（默认就是true）
            isHideable = true
            skipCollapsed = false
            // The sheet is capped at this height; it keeps its normal draggable and hideable
            // behaviour.
            this.maxHeight = maxHeight
        }
        
        dialog.setOnShowListener { dialogInterface ->
            val bottomSheet = dialog.findViewById<View>(
                com.google.android.material.R.id.design_bottom_sheet
            )
            bottomSheet?.background = requireContext().getDrawable(R.drawable.bottom_sheet_background)
            // Posted so it runs after the sheet has been laid out. The peek height is then set to
            // the full maximum, so the collapsed state already opens at the large size.
            bottomSheet?.post {
                // 设置peekHeight为最大高度，让弹窗打开时就是大的样子
                dialog.behavior.peekHeight = maxHeight
                
                // 以折叠状态显示（peekHeight 已为最大高度）
                dialog.behavior.state = BottomSheetBehavior.STATE_COLLAPSED
            }
            
            // BottomSheetDialog默认支持拖动关闭功能
            
            // 设置触摸监听，不消费触摸事件
            bottomSheet?.setOnTouchListener { view, event ->
                // 返回false让BottomSheetDialog正常处理拖动事件
                // BottomSheetDialog会自己处理拖动关闭的逻辑
                false
            }
        }
        
        // 设置窗口软键盘调整模式，确保弹窗在有键盘的情况下也能正常显示
        dialog.window?.setSoftInputMode(
            WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
        )
        
        // Soft input is set to resize so the inline text fields stay visible above the keyboard.
        return dialog
    }
    
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.dialog_rss_source_selection, container, false)
    }
    
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Order matters here: setupRecyclerView and setupClickListeners use the views that
        // initViews assigns.
        initViews(view)
        setupRecyclerView()
        setupClickListeners()
        updateCurrentSourceDisplay()

        // 设置Dialog可取消，允许拖动关闭
        isCancelable = true
    }
    
    private fun initViews(view: View) {
        recyclerView = view.findViewById(R.id.recyclerViewRssSources)
        tvTitle = view.findViewById(R.id.tvTitle)
        btnSave = view.findViewById(R.id.btnSave)
        
        // 初始化内联输入框布局
        layoutSourceName = view.findViewById(R.id.layoutSourceName)
        layoutRssUrl = view.findViewById(R.id.layoutRssUrl)
        layoutDescription = view.findViewById(R.id.layoutDescription)
        
        // 初始化输入框控件
        tilSourceName = view.findViewById(R.id.tilSourceName)
        tilRssUrl = view.findViewById(R.id.tilRssUrl)
        tilDescription = view.findViewById(R.id.tilDescription)
         etSourceName = view.findViewById(R.id.etSourceName)
         etRssUrl = view.findViewById(R.id.etRssUrl)
         etDescription = view.findViewById(R.id.etDescription)
        
        // 设置标题
        tvTitle.text = getString(R.string.dialog_rss_source_title)
        
        // 设置输入框（RSS 订阅模式）
        setupFields()
    }
    
    /**
     * Clearing the EditText hints and giving the labels to the TextInputLayouts instead lets each
     * label float above its field rather than act as a placeholder.
     */
    private fun setupFields() {
        // 隐藏占位符，显示浮动标签（Material Design 标准）
        etSourceName.hint = null
        etRssUrl.hint = null
        etDescription.hint = null
        
        // 显示所有字段（RSS 订阅添加）
        layoutSourceName.visibility = View.VISIBLE
        layoutRssUrl.visibility = View.VISIBLE
        layoutDescription.visibility = View.VISIBLE
        
        // 设置浮动标签文字
        tilSourceName.hint = getString(R.string.subscription_source_name_label)
        tilRssUrl.hint = getString(R.string.rss_url_label)
        tilDescription.hint = getString(R.string.subscription_description_label)
    }
    
    private fun setupRecyclerView() {
        // Tapping a row reports that source to onSourceSelected and then closes the sheet.
        rssSourceAdapter = RssSourceListAdapter { rssSource ->
            onSourceSelected?.invoke(rssSource)
            dismiss()
        }
        
        // The swipe menu creator is registered before the adapter is attached to the list.
        setupSwipeMenu()
        
        recyclerView.layoutManager = LinearLayoutManager(requireContext())
        recyclerView.adapter = rssSourceAdapter
        
        allRssSources = RssSourceManager.getAllRssSources(requireContext())
        rssSourceAdapter.submitList(allRssSources)
        // The highlight is set after the list is submitted, from selectedSourceId, which here
        // still equals the caller's id.
        rssSourceAdapter.setSelectedSource(selectedSourceId)
    }
    
    private fun setupSwipeMenu() {
        // Runs for each row. When the adapter has no item at that position, no menu is built, so
        // the row has nothing to swipe.
        recyclerView.setSwipeMenuCreator { swipeLeftMenu, swipeRightMenu, position ->
            val item = rssSourceAdapter.getItemAt(position)
            if (item == null) return@setSwipeMenuCreator

            val deleteItem = SwipeMenuItem(requireContext())
                .setBackground(ColorDrawable(ContextCompat.getColor(requireContext(), R.color.watch_red)))
                .setText(getString(R.string.common_delete))
                .setTextColor(ContextCompat.getColor(requireContext(), android.R.color.white))
                .setTextSize(14)
                .setWidth(72.dpToPx(requireContext()))
                .setHeight(ViewGroup.LayoutParams.MATCH_PARENT)
            // Delete is added first, so it is menu position 0 in the click handler below.
            swipeRightMenu.addMenuItem(deleteItem)

            val editItem = SwipeMenuItem(requireContext())
                .setBackground(ColorDrawable(ContextCompat.getColor(requireContext(), R.color.watch_blue)))
                .setText(getString(R.string.common_edit))
                .setTextColor(ContextCompat.getColor(requireContext(), android.R.color.white))
                .setTextSize(14)
                .setWidth(72.dpToPx(requireContext()))
                .setHeight(ViewGroup.LayoutParams.MATCH_PARENT)
            // Edit is added second, so it is menu position 1.
            swipeRightMenu.addMenuItem(editItem)
        }

        // The menu is closed before anything else, so it also closes when the row lookup fails.
        // Only right-side menus are handled, by the position order fixed in the creator above.
        recyclerView.setOnItemMenuClickListener { menuBridge, position ->
            menuBridge.closeMenu()
            val rssSource = rssSourceAdapter.getItemAt(position) ?: return@setOnItemMenuClickListener

            if (menuBridge.direction == SwipeRecyclerView.RIGHT_DIRECTION) {
                when (menuBridge.position) {
                    0 -> showDeleteConfirmDialog(rssSource)
                    1 -> showEditSourceDialog(rssSource)
                }
            }
        }
    }

    private fun showDeleteConfirmDialog(rssSource: RssSource) {
        AlertDialog.Builder(requireContext())
            .setTitle(getString(R.string.dialog_rss_source_delete_title))
            .setMessage(getString(R.string.dialog_rss_source_delete_message))
            .setPositiveButton(getString(R.string.common_delete)) { _, _ ->
                deleteSource(rssSource)
            }
            .setNegativeButton(getString(R.string.common_cancel), null)
            .show()
    }

    /**
     * Returns early when the fragment is no longer attached. Otherwise the list is re-read after
     * the delete instead of removing the row locally.
     */
    private fun deleteSource(rssSource: RssSource) {
        val context = context ?: return
        RssSourceManager.deleteUserSource(context, rssSource.id)

        allRssSources = RssSourceManager.getAllRssSources(context)
        rssSourceAdapter.submitList(allRssSources)

        // The highlight is cleared only when the deleted source was the selected one.
        if (rssSource.id == selectedSourceId) {
            selectedSourceId = ""
            rssSourceAdapter.setSelectedSource("")
        }

        onSourceDeleted?.invoke(rssSource)
        ToastUtils.showToast(context, getString(R.string.dialog_rss_source_delete_success))
    }

    /**
     * Opens no separate dialog. It copies the source into the inline fields and clears old errors,
     * and the user then saves through the normal add path. Because ids come from the URL hash, a
     * save with an unchanged URL gives the same id and goes through upsertUserSource.
     */
    private fun showEditSourceDialog(rssSource: RssSource) {
        etSourceName.setText(rssSource.name)
        etRssUrl.setText(rssSource.url)
        etDescription.setText(rssSource.description)
        tilSourceName.error = null
        tilRssUrl.error = null
        tilDescription.error = null

        // 提示用户编辑后重新保存
        ToastUtils.showToast(requireContext(), getString(R.string.dialog_rss_source_edit_hint))
    }

    /**
     * Truncates rather than rounds, so 72 dp at density 2.75 gives 198 px.
     */
    private fun Int.dpToPx(context: Context): Int {
        return (this * context.resources.displayMetrics.density).toInt()
    }

    private fun setupClickListeners() {
        btnSave.setOnClickListener {
            addSourceInline()
        }
    }
    
    // 添加自定义订阅源到列表
    // 内联添加订阅源（无确认弹窗，直接添加到列表）
    private fun addSourceInline() {
        // Blank name and URL become empty strings, while a blank description becomes null and
        // later falls back to the URL.
        val context = context ?: return

        // 获取输入框内容
        val sourceName = etSourceName.text?.toString()?.trim() ?: ""
        val rssUrl = etRssUrl.text?.toString()?.trim() ?: ""
        val description = etDescription.text?.toString()?.trim()?.takeIf { it.isNotEmpty() }

        // 验证输入
        if (sourceName.isEmpty()) {
            // The name is checked first. An empty URL is flagged only once the name is present,
            // and each error is cleared as soon as its field passes.
            tilSourceName.error = getString(R.string.subscription_source_name_hint)
            return
        }
        tilSourceName.error = null

        if (rssUrl.isEmpty()) {
            tilRssUrl.error = getString(R.string.rss_url_hint)
            return
        }
        tilRssUrl.error = null

        // 验证RSS URL是否可用
        validateRssUrlAndSave(sourceName, rssUrl, description)
    }
    
    // 验证RSS URL是否可用，如果可用则保存
    private fun validateRssUrlAndSave(sourceName: String, rssUrl: String, description: String?) {
        // 使用带 catch 的协程，防止未捕获异常导致崩溃
        lifecycleScope.launch {
            // Captured before the try block so both the success path and the catch block can
            // restore the button label.
            val originalText = btnSave.text.toString()
            try {
                // 禁用按钮，显示验证中状态
                btnSave.isEnabled = false
                btnSave.text = getString(R.string.rss_validating)
                tilRssUrl.error = null

                // 准备网络环境
                NetworkManager.prepareNetworkForApiRequest()

                val request = RssParseRequest(rssUrl)
                // The network call runs on the IO dispatcher, and its result is handled back on
                // the main thread.
                val response = withContext(Dispatchers.IO) {
                    apiService.parseRss(request)
                }

                withContext(Dispatchers.Main) {
                    btnSave.isEnabled = true
                    btnSave.text = originalText

                    if (response.isSuccessful) {
                        val responseBody = response.body()
                        // A URL is accepted only when the HTTP call succeeds and the parsed body
                        // has at least one article; a successful response with an empty article
                        // list counts as invalid.
                        if (responseBody != null && responseBody.articles.isNotEmpty()) {
                            Logger.d("RssSourceSelectionDialog", "✅ RSS URL验证成功，获取到 ${responseBody.articles.size} 篇文章")
                            
                            // 验证成功，创建新的订阅源
                            val context = this@RssSourceSelectionDialog.context ?: return@withContext

                            // The id is the URL's hashCode as text, so it can be negative, and the
                            // same URL always gives the same id.
                            val newSource = RssSource(
                                id = rssUrl.hashCode().toString(),
                                name = sourceName,
                                url = rssUrl,
                                description = description ?: rssUrl,
                                category = context.getString(R.string.rss_source_category_tech)
                            )

                            // 保存到RssSourceManager（去重）
                            RssSourceManager.upsertUserSource(context, newSource)
                            // The list is reloaded and the new id highlighted before the fields
                            // are cleared and the sheet closes.
                            allRssSources = RssSourceManager.getAllRssSources(context)
                            rssSourceAdapter.submitList(allRssSources)
                            rssSourceAdapter.setSelectedSource(newSource.id)

                            // 清空输入框
                            etSourceName.setText("")
                            etRssUrl.setText("")
                            etDescription.setText("")

                            // 回调选中
                            onSourceSelected?.invoke(newSource)
                            dismiss()
                        } else {
                            // 验证失败，RSS URL不可用
                            Logger.w("RssSourceSelectionDialog", "❌ RSS URL验证失败：响应中没有articles或articles为空")
                            // Each failure case uses its own message: an empty feed here, an HTTP
                            // error below, and an exception in the catch block.
                            tilRssUrl.error = getString(R.string.rss_url_invalid)
                            ToastUtils.showToast(requireContext(), getString(R.string.rss_url_invalid))
                        }
                    } else {
                        // HTTP错误
                        val errorCode = response.code()
                        val errorMessage = response.message()
                        Logger.e("RssSourceSelectionDialog", "❌ RSS URL验证失败: HTTP $errorCode - $errorMessage")
                        tilRssUrl.error = getString(R.string.rss_url_validation_failed)
                        ToastUtils.showToast(requireContext(), getString(R.string.rss_url_validation_failed))
                    }
                }
            } catch (e: Exception) {
                // Covers exceptions thrown from the network preparation, the request or the UI
                // updates; the button is restored here as well.
                Logger.e("RssSourceSelectionDialog", "❌ RSS URL验证异常", e)
                withContext(Dispatchers.Main) {
                    btnSave.isEnabled = true
                    btnSave.text = originalText
                    tilRssUrl.error = getString(R.string.rss_url_validation_error)
                    ToastUtils.showToast(requireContext(), getString(R.string.rss_url_validation_error))
                }
            }
        }
    }

    /**
     * Read from NetworkManager on each access, not cached in the dialog.
     */
    private val apiService: ApiService
        get() = NetworkManager.getApiService()
    
    private fun updateCurrentSourceDisplay() {
        // 无需更新显示
    }
    
    /**
     * Must be called before the user acts; until then, selections and new sources still close the
     * sheet but notify no one.
     */
    fun setOnSourceSelectedListener(listener: (RssSource) -> Unit) {
        onSourceSelected = listener
    }
    
    fun setOnSourceDeletedListener(listener: (RssSource) -> Unit) {
        onSourceDeleted = listener
    }
}
