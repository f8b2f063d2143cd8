/*
 * Shows the list of subscription sources and a card naming the currently active one, and lets the
 * user open a source's detail screen or switch the active source from a dropdown popup.
 * onViewCreated gets the managers, binds the views, builds the list adapter and then calls
 * loadData. loadData fetches the source list and refreshes the user's subscriptions, then on the
 * main thread writes sources, mySubscriptions and subscribedSourceIds before updateAdapter and
 * updateSelectionStatus read them. The selection popup merges sources with subscriptions into one
 * row per source and is tracked in selectionPopupWindow, so it is dismissed when reopened, when
 * the active row is picked, and in onDestroyView. Tapping a list row routes on the source's type
 * string to one of four detail fragments pushed onto the back stack.
 */
package com.calnolia.xtplushpaper.fragment.vision

import android.graphics.Rect
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.ProgressBar
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.android.material.button.MaterialButton
import com.google.android.material.card.MaterialCardView
import com.calnolia.xtplushpaper.R
import com.calnolia.xtplushpaper.adapter.SubscriptionSourceAdapter
import com.calnolia.xtplushpaper.base.BaseServiceFragment
import com.calnolia.xtplushpaper.data.ApiService
import com.calnolia.xtplushpaper.data.SubscriptionMy
import com.calnolia.xtplushpaper.data.SubscriptionSource
import com.calnolia.xtplushpaper.manager.AuthManager
import com.calnolia.xtplushpaper.manager.SubscriptionManager
import com.calnolia.xtplushpaper.network.NetworkManager
import com.calnolia.xtplushpaper.utils.Logger
import com.calnolia.xtplushpaper.utils.ToastUtils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class VisionFragment : BaseServiceFragment() {
    companion object {
        private const val TAG = "VisionFragment"
    }

    private lateinit var swipeRefreshLayout: SwipeRefreshLayout
    private lateinit var recyclerView: RecyclerView
    private lateinit var loadingContainer: LinearLayout
    private lateinit var errorContainer: LinearLayout
    private lateinit var progressBar: ProgressBar
    private lateinit var tvLoadingText: TextView
    private lateinit var tvErrorText: TextView
    private lateinit var btnRetry: MaterialButton

    private lateinit var cardViewSelection: MaterialCardView
    private lateinit var tvSelectionStatus: TextView

    /**
     * Replaced only when the sources request succeeds, so a failed request keeps the previous
     * list, which starts empty. Both the main list and the popup rows are built from it.
     */
    private var sources: List<SubscriptionSource> = emptyList()
    /**
     * Replaced only when refreshFromApi yields a value. Internal, so updateAdapter and
     * updateSelectionStatus can also be driven from elsewhere in the module after it changes.
     */
    internal var mySubscriptions: List<SubscriptionMy> = ArrayList()

    /**
     * Handed to the list adapter when setupRecyclerView builds it.
     */
    internal var selectedSourceIds: Set<String> = LinkedHashSet()
    /**
     * Derived from the sourceId of each subscription in mySubscriptions, so duplicate ids collapse
     * into one entry.
     */
    private var subscribedSourceIds: Set<String> = LinkedHashSet()

    private lateinit var authManager: AuthManager
    /**
     * Assigned in onViewCreated; reading it before then throws because it is lateinit.
     */
    internal lateinit var subscriptionManager: SubscriptionManager

    private var adapter: SubscriptionSourceAdapter? = null

    /**
     * Holds at most one open popup; the dismiss listener set in showVisionSelectionDialog clears
     * it.
     */
    internal var selectionPopupWindow: PopupWindow? = null

    /**
     * Re-reads NetworkManager.getApiService() on every access instead of caching the instance in
     * this fragment.
     */
    private val apiService: ApiService
        get() = NetworkManager.getApiService()

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.fragment_vision, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Without a context this returns before the managers and views are assigned, so none of
        // the setup below runs for this view.
        val ctx = safeContext() ?: return
        authManager = AuthManager.getInstance(ctx)
        subscriptionManager = SubscriptionManager.getInstance(ctx)

        // Order matters: setupRecyclerView uses recyclerView bound by initViews, and loadData
        // needs authManager assigned above.
        initViews(view)
        setupRecyclerView()
        loadData()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // 清理弹出窗口
        selectionPopupWindow?.dismiss()
        // The dismiss listener also nulls this field, but dismiss is skipped when the field is
        // already null, so it is cleared here directly as well.
        selectionPopupWindow = null
    }

    private fun initViews(view: View) {
        swipeRefreshLayout = view.findViewById(R.id.swipeRefreshLayout)
        recyclerView = view.findViewById(R.id.recyclerViewSources)
        loadingContainer = view.findViewById(R.id.loadingContainer)
        errorContainer = view.findViewById(R.id.errorContainer)
        progressBar = view.findViewById(R.id.progressBar)
        tvLoadingText = view.findViewById(R.id.tvLoadingText)
        tvErrorText = view.findViewById(R.id.tvErrorText)
        btnRetry = view.findViewById(R.id.btnRetry)
        cardViewSelection = view.findViewById(R.id.cardViewSelection)
        tvSelectionStatus = view.findViewById(R.id.tvSelectionStatus)

        // Both the swipe gesture and the retry button rerun the same full load.
        swipeRefreshLayout.setOnRefreshListener { loadData() }
        btnRetry.setOnClickListener { loadData() }

        cardViewSelection.setOnClickListener {
            Logger.d(TAG, "🔵 点击了视界选择卡片")
            showVisionSelectionDialog()
        }

        cardViewSelection.isClickable = true
        cardViewSelection.isFocusable = true
    }

    private fun setupRecyclerView() {
        // associateBy keeps the last subscription for a repeated sourceId. On the first call from
        // onViewCreated, mySubscriptions is still empty, so the map starts empty.
        val subscriptionsMap = mySubscriptions.associateBy { it.sourceId }
        adapter = SubscriptionSourceAdapter(
            selectedSourceIds,
            subscribedSourceIds,
            subscriptionsMap
        ) { source ->
            openSourceDetail(source)
        }

        recyclerView.layoutManager = LinearLayoutManager(requireContext())
        recyclerView.adapter = adapter

        // 隐藏滚动条
        recyclerView.scrollBarStyle = View.SCROLLBARS_INSIDE_OVERLAY
        recyclerView.isVerticalScrollBarEnabled = false
    }

    private fun loadData() {
        // When the user is not logged in, no request is made and the error panel shows the
        // network-unavailable string.
        if (!authManager.isLoggedIn()) {
            Logger.w(TAG, "未登录，无法加载订阅源")
            val errorMsg = getString(R.string.wifi_error_network_unavailable)
            showErrorState(errorMsg)
            return
        }

        // The loading panel appears before the coroutine starts, so it is visible while the
        // requests run.
        showLoadingState()
        updateLoadingText(getString(R.string.vision_loading_sources))

        // Runs in the fragment's lifecycleScope, so it is cancelled when the fragment's lifecycle
        // is destroyed rather than when its view is.
        lifecycleScope.launch {
            try {
                withContext(Dispatchers.Main) {
                    Logger.d(TAG, "====== VisionFragment 开始加载数据 ======")
                }

                // Runs before either request so both go out on the prepared network.
                NetworkManager.prepareNetworkForApiRequest()

                withContext(Dispatchers.Main) {
                    Logger.d(TAG, "开始加载订阅源列表")
                }

                // The request runs on the IO dispatcher. An unsuccessful response comes back as a
                // value checked below; only thrown exceptions reach the catch.
                val sourcesResult = withContext(Dispatchers.IO) {
                    apiService.getSubscriptionSources()
                }

                withContext(Dispatchers.Main) {
                    Logger.d(TAG, "订阅源列表请求完成，开始刷新订阅信息")
                }

                // Runs after the sources request finishes, not in parallel with it. Its Result is
                // unwrapped later, so a failure here just leaves the current subscriptions in
                // place.
                val refreshResult = subscriptionManager.refreshFromApi()

                withContext(Dispatchers.Main) {
                    // The two results are applied independently. A failed sources request with a
                    // successful refresh still updates the subscriptions, and the content panel is
                    // shown either way; the error panel appears only when an exception is thrown.
                    if (sourcesResult.isSuccessful) {
                        // A null body or null data becomes an empty list rather than keeping the
                        // old one.
                        sources = sourcesResult.body()?.data ?: emptyList()
                        Logger.d(TAG, "订阅源列表加载成功，数量: ${sources.size}")
                    } else {
                        Logger.w(TAG, "订阅源列表加载失败: ${sourcesResult.code()}")
                    }
                    refreshResult.getOrNull()?.let { subscriptions ->
                        mySubscriptions = subscriptions
                        subscribedSourceIds = subscriptions.map { it.sourceId }.toSet()
                    }
                    // Both calls read the fields assigned just above, so they must come after
                    // those assignments.
                    updateAdapter()
                    updateSelectionStatus()
                    Logger.d(TAG, "====== VisionFragment 数据加载完成 ======")
                    showContentState()
                }

            } catch (e: Exception) {
                // Any exception from network preparation, either request or the refresh ends in
                // the generic unknown-error message.
                Logger.e(TAG, "加载数据异常", e)
                withContext(Dispatchers.Main) {
                    showErrorState(getString(R.string.ble_unknown_error))
                }
            }
        }
    }

    private fun updateLoadingText(text: String) {
        // Skips the update when the fragment is detached.
        if (isAdded) {
            tvLoadingText.text = text
        }
    }

    internal fun updateAdapter() {
        // The existing adapter is given the new list, subscribed ids and subscription map.
        // Otherwise a fresh one is built from the current fields and then given the list.
        if (adapter != null) {
            adapter?.submitList(sources)
            adapter?.updateSubscribedSourceIds(subscribedSourceIds)
            // For example, subscriptions with sourceIds "a" and "b" give the map {a → first, b →
            // second}, which lets the adapter look up each row's subscription.
            val subscriptionsMap = mySubscriptions.associateBy { it.sourceId }
            adapter?.updateSubscriptionsMap(subscriptionsMap)
        } else {
            setupRecyclerView()
            adapter?.submitList(sources)
        }
    }

    /**
     * 显示视界选择 PopupWindow
     */
    private fun showVisionSelectionDialog() {
        Logger.d(TAG, "🔵 showVisionSelectionDialog 被调用")
        Logger.d(TAG, "🔵 isAdded: $isAdded, mySubscriptions.size: ${mySubscriptions.size}")

        // Stops here if the fragment is detached, so the requireContext below cannot throw on that
        // path.
        if (!isAdded) {
            Logger.w(TAG, "Fragment未添加，无法显示选择PopupWindow")
            return
        }

        Logger.d(TAG, "🔵 准备显示PopupWindow")
        Logger.d(TAG, "🔵 视界设置列表项数: ${sources.size}, 已订阅数量: ${mySubscriptions.size}")

        // 关闭已存在的 PopupWindow
        selectionPopupWindow?.dismiss()
        selectionPopupWindow = null

        // 生成弹出内容（使用 Fragment 的 context）
        val fragmentContext = requireContext()
        val popupView = LayoutInflater.from(fragmentContext)
            .inflate(R.layout.popup_vision_selection, null)

        // 将 sources 和 subscriptions 合并，显示所有视界设置列表中的项
        val displaySubscriptions = sources.map { source ->
            mySubscriptions.find { it.sourceId == source.id } ?: SubscriptionMy(
                id = "",
                userId = "",
                sourceId = source.id,
                subscriptionType = source.source,
                personalConfig = null,
                createdAt = "",
                isActive = false,
                source = source
            )
        }

        Logger.d(
            TAG,
            "🔵 PopupWindow数据: sources.size=${sources.size}, subscriptions.size=${displaySubscriptions.size}"
        )
        displaySubscriptions.forEachIndexed { index, sub ->
            val sourceName = sources.find { it.id == sub.sourceId }?.sourceName ?: "未知"
            Logger.d(
                TAG,
                "  [$index] $sourceName (isActive=${sub.isActive}, sourceId=${sub.sourceId})"
            )
        }

        val recyclerViewSelection: RecyclerView = popupView.findViewById(R.id.recyclerViewSelection)
        val selectionAdapter =
            VisionSelectionPopupAdapter(displaySubscriptions, sources) { selectedSubscription ->
                Logger.d(TAG, "🔵 用户选择了订阅: ${selectedSubscription.sourceId}")
                // Can be null when the id is no longer in sources; it is passed on as is.
                val source = sources.find { it.id == selectedSubscription.sourceId }
                // An inactive row is activated on the server (the others deactivated) and the list
                // is refreshed, so the card label and list reflect the new active source. An
                // already active row only closes the popup.
                if (!selectedSubscription.isActive) {
                    // The switch runs as a coroutine in lifecycleScope, so the click returns at
                    // once, and this branch does not dismiss the popup itself.
                    lifecycleScope.launch { switchSubscription(selectedSubscription, fragmentContext, source) }
                } else {
                    Logger.d(TAG, "🔵 选中的订阅已经是激活状态，关闭PopupWindow")
                    // 关闭 PopupWindow
                    selectionPopupWindow?.dismiss()
                    selectionPopupWindow = null
                }
            }

        recyclerViewSelection.layoutManager = LinearLayoutManager(fragmentContext)
        recyclerViewSelection.adapter = selectionAdapter

        // 隐藏滚动条
        recyclerViewSelection.scrollBarStyle = View.SCROLLBARS_INSIDE_OVERLAY
        recyclerViewSelection.isVerticalScrollBarEnabled = false

        // 添加间距 ItemDecoration（2dp）
        val spacingPx = (fragmentContext.resources.displayMetrics.density * 2).toInt()
        val spacingDecoration = object : RecyclerView.ItemDecoration() {
            override fun getItemOffsets(
                outRect: Rect,
                view: View,
                parent: RecyclerView,
                state: RecyclerView.State
            ) {
                // Only rows after the first get a top gap. A view without an adapter position (-1)
                // also gets none.
                if (parent.getChildAdapterPosition(view) > 0) {
                    outRect.top = spacingPx
                }
            }
        }
        recyclerViewSelection.addItemDecoration(spacingDecoration)

        Logger.d(TAG, "🔵 RecyclerView配置: adapter.itemCount=${selectionAdapter.itemCount}, subscriptions.size=${displaySubscriptions.size}")

        // 创建 PopupWindow（使用 Fragment 的 context）
        val itemCount = displaySubscriptions.size
        // The estimate uses 40dp per row plus a 2dp gap between rows and 20 px of padding. At
        // density 2.0 with 3 rows it is 80*3 + 2*4 + 20 = 268 px. That is below the 360 px
        // minimum, so popupHeight becomes 360. With zero rows it is -4 + 20 = 16 px, which is also
        // raised to the minimum. This value is only logged; the real height is set in the posted
        // block below.
        val itemHeightDp = 40
        val itemHeightPx = (itemHeightDp * fragmentContext.resources.displayMetrics.density).toInt()
        val itemSpacingPx = (2f * fragmentContext.resources.displayMetrics.density).toInt() // 2dp间距
        val calculatedHeight = itemHeightPx * itemCount + (itemCount - 1) * itemSpacingPx + 20
        val minHeight = (180 * fragmentContext.resources.displayMetrics.density).toInt() // 最小180dp
        val maxHeight = (fragmentContext.resources.displayMetrics.heightPixels * 0.9).toInt() // 最大90%屏幕高度
        val popupHeight = calculatedHeight.coerceAtMost(maxHeight).coerceAtLeast(minHeight)
        Logger.d(
            TAG,
            "🔵 PopupWindow高度计算: itemCount=$itemCount, itemHeight=$itemHeightPx, itemSpacing=$itemSpacingPx, calculatedHeight=$calculatedHeight, maxHeight=$maxHeight, popupHeight=$popupHeight"
        )

        // 设置 PopupWindow 宽度（使用卡片的 3/4 宽度）
        val cardWidth = cardViewSelection.width
        // Integer arithmetic: a 400 px card gives 300 px. If the card has not been laid out yet,
        // its width is 0 and so is the popup's.
        val popupWidth = cardWidth * 3 / 4
        val popupHeightValue = WindowManager.LayoutParams.WRAP_CONTENT // 先使用WRAP_CONTENT，后续动态更新

        val popupWindow = PopupWindow(
            popupView,
            popupWidth,
            popupHeightValue,
            true
        ).apply {
            // Color 0 is fully transparent, so only the inflated layout's own drawing shows.
            setBackgroundDrawable(ColorDrawable(0))
            isOutsideTouchable = true
            isFocusable = true
            // Clears the field on every dismissal, including taps outside the popup.
            setOnDismissListener {
                selectionPopupWindow = null
            }
        }
        selectionPopupWindow = popupWindow

        // 设置适配器数据后再次测量高度
        popupView.post {
            val recyclerViewHeight = recyclerViewSelection.measuredHeight
            val finalHeight = recyclerViewHeight.coerceAtMost(maxHeight)
                .coerceAtLeast(minHeight)

            Logger.d(TAG, "🔵 RecyclerView实际测量高度: $recyclerViewHeight, 最终高度: $finalHeight")

            popupWindow.update(
                popupWindow.width,
                finalHeight
            )
            Logger.d(TAG, "✅ PopupWindow创建: 宽度=$popupWidth, 高度=$finalHeight, item数量=$itemCount")
        }

        // 显示在卡片下方，右边缘对齐卡片右边缘
        try {
            // 计算X偏移：让PopupWindow右边缘与卡片右边缘对齐
            val xOffset = cardViewSelection.width - popupWidth // 右边缘对齐
            val yOffset = 0 // 在卡片正下方
            popupWindow.showAsDropDown(cardViewSelection, xOffset, yOffset)
            Logger.d(TAG, "✅ PopupWindow已显示在卡片下方，宽度为卡片 3/4，右边缘对齐")
        } catch (e: Exception) {
            Logger.e(TAG, "❌ 显示PopupWindow失败", e)
            // 如果失败，尝试使用showAtLocation
            try {
                // This computes screen coordinates for the card, then places the popup at its
                // bottom edge with the same right-edge alignment as the dropdown.
                val visionLocation = IntArray(2)
                cardViewSelection.getLocationOnScreen(visionLocation)
                val rootView = requireView()
                // 计算X位置：让PopupWindow右边缘与卡片右边缘对齐
                val xPos = visionLocation[0] + cardViewSelection.width - popupWidth
                popupWindow.showAtLocation(
                    rootView,
                    android.view.Gravity.NO_GRAVITY,
                    xPos,
                    visionLocation[1] + cardViewSelection.height
                )
                Logger.d(TAG, "✅ PopupWindow已通过showAtLocation显示，宽度为卡片一半，右边缘对齐")
            } catch (e2: Exception) {
                Logger.e(TAG, "❌ showAtLocation也失败", e2)
                // The toast shows the second failure's message, or the unknown-error string when
                // that message is null.
                ToastUtils.showToast(
                    fragmentContext,
                    getString(R.string.subscription_show_list_failed, e2.message ?: getString(R.string.ble_unknown_error))
                )
            }
        }
    }

    /**
     * 打开订阅源详情界面
     */
    private fun openSourceDetail(source: SubscriptionSource) {
        Logger.d(TAG, "🔵 打开订阅源详情: ${source.sourceName} (${source.source}, id=${source.id})")

        // The subscription is looked up through the manager rather than the mySubscriptions field;
        // null means the detail screen opens without one.
        val subscriptionMy = subscriptionManager.findSubscriptionBySourceId(source.id)
        val hasSubscription = subscriptionMy != null
        Logger.d(TAG, "🔵 订阅状态: hasSubscription=$hasSubscription, subscriptionMy=$subscriptionMy")

        try {
            // Routes on the raw type string. "shenqing" and "shenqin" open the same screen; any
            // other value only shows a toast.
            when (source.source) {
                "shenqing", "shenqin" -> {
                    Logger.d(TAG, "🔵 准备打开深擎订阅界面")
                    val detailFragment =
                        ShenqingSubscriptionFragment.newInstance(source, subscriptionMy)
                    if (isAdded) {
                        // The detail screen replaces the parent's container and is added to the
                        // back stack, so Back returns to this list. commit schedules the
                        // transaction rather than running it immediately.
                        parentFragmentManager.beginTransaction()
                            .replace(R.id.fragmentContainer, detailFragment)
                            .addToBackStack("shenqing_subscription")
                            .commit()
                        Logger.d(TAG, "✅ 深擎订阅界面已打开")
                        // The template hint appears only when the user has no subscription for
                        // this source yet.
                        if (subscriptionMy == null) {
                            ToastUtils.showToast(
                                requireContext(),
                                getString(R.string.shenqing_select_template_hint)
                            )
                        }
                    } else {
                        Logger.e(TAG, "❌ Fragment未添加，无法打开界面")
                        ToastUtils.showToast(
                            requireContext(),
                            getString(R.string.subscription_cannot_open_detail)
                        )
                    }
                }

                "weatherscape" -> {
                    Logger.d(TAG, "🔵 准备打开天气订阅界面")
                    val detailFragment =
                        WeatherSubscriptionFragment.newInstance(source, subscriptionMy)
                    if (isAdded) {
                        parentFragmentManager.beginTransaction()
                            .replace(R.id.fragmentContainer, detailFragment)
                            .addToBackStack("weather_subscription")
                            .commit()
                        Logger.d(TAG, "✅ 天气订阅界面已打开")
                    } else {
                        Logger.e(TAG, "❌ Fragment未添加，无法打开界面")
                        ToastUtils.showToast(
                            requireContext(),
                            getString(R.string.subscription_cannot_open_detail)
                        )
                    }
                    // Whether or not the screen was opened, this branch then also shows the
                    // weather-developing toast.
                    Logger.w(TAG, "天气订阅源界面待实现")
                    ToastUtils.showToast(
                        requireContext(),
                        getString(R.string.subscription_weather_developing)
                    )
                    if (!hasSubscription) {
                        Logger.d(TAG, "未订阅天气源，可能需要先创建订阅")
                    }
                }

                "rss" -> {
                    Logger.d(TAG, "🔵 准备打开RSS订阅界面")
                    val detailFragment =
                        RssSubscriptionFragment.newInstance(source, subscriptionMy)
                    if (isAdded) {
                        parentFragmentManager.beginTransaction()
                            .replace(R.id.fragmentContainer, detailFragment)
                            .addToBackStack("rss_subscription")
                            .commit()
                        Logger.d(TAG, "✅ RSS订阅界面已打开")
                    } else {
                        Logger.e(TAG, "❌ Fragment未添加，无法打开界面")
                        ToastUtils.showToast(
                            requireContext(),
                            getString(R.string.subscription_cannot_open_detail)
                        )
                    }
                }

                "stock-watchlist" -> {
                    Logger.d(TAG, "🔵 准备打开股票订阅界面")
                    val detailFragment =
                        StockSubscriptionFragment.newInstance(source, subscriptionMy)
                    if (isAdded) {
                        parentFragmentManager.beginTransaction()
                            .replace(R.id.fragmentContainer, detailFragment)
                            .addToBackStack("stock_subscription")
                            .commit()
                        Logger.d(TAG, "✅ 股票订阅界面已打开")
                    } else {
                        Logger.e(TAG, "❌ Fragment未添加，无法打开界面")
                        ToastUtils.showToast(
                            requireContext(),
                            getString(R.string.subscription_cannot_open_detail)
                        )
                    }
                }

                else -> {
                    Logger.w(TAG, "未知的订阅源类型: ${source.source}")
                    ToastUtils.showToast(
                        requireContext(),
                        getString(R.string.subscription_unknown_type)
                    )
                }
            }
        } catch (e: Exception) {
            // An exception thrown while building or committing any detail screen is reported as a
            // toast, with the text from NetworkManager.getErrorMessage.
            Logger.e(TAG, "❌ 打开订阅源详情失败", e)
            val errorMsg =
                NetworkManager.getErrorMessage(e)
            ToastUtils.showToast(
                requireContext(),
                getString(R.string.subscription_open_detail_failed, errorMsg)
            )
        }
    }

    /**
     * Each of the three state helpers makes exactly one of the loading, error and list views
     * visible and stops the swipe spinner.
     */
    private fun showLoadingState() {
        loadingContainer.visibility = View.VISIBLE
        errorContainer.visibility = View.GONE
        recyclerView.visibility = View.GONE
        swipeRefreshLayout.isRefreshing = false
    }

    private fun showContentState() {
        loadingContainer.visibility = View.GONE
        errorContainer.visibility = View.GONE
        recyclerView.visibility = View.VISIBLE
        swipeRefreshLayout.isRefreshing = false
    }

    private fun showErrorState(message: String) {
        loadingContainer.visibility = View.GONE
        errorContainer.visibility = View.VISIBLE
        recyclerView.visibility = View.GONE
        tvErrorText.text = message
        swipeRefreshLayout.isRefreshing = false
    }

    /**
     * 更新选择卡片上显示的当前激活订阅源名称
     */
    internal fun updateSelectionStatus() {
        // Returns early when the views are not yet bound, because this internal method can be
        // called before onViewCreated has run initViews.
        if (!::tvSelectionStatus.isInitialized) {
            return
        }
        // 找到当前激活的订阅源
        val activeSubscription = mySubscriptions.find { it.isActive }
        if (activeSubscription != null) {
            val sourceName =
                sources.find { it.id == activeSubscription.sourceId }?.sourceName ?: getString(R.string.vision_not_selected)
            tvSelectionStatus.text = sourceName
            Logger.d(TAG, "✅ 更新选择卡片状态: $sourceName")
        } else {
            tvSelectionStatus.text = getString(R.string.vision_not_selected)
            Logger.d(TAG, "✅ 更新选择卡片状态: 当前未选中")
        }
    }


    /**
     * 视界选择 PopupWindow 适配器（单选）
     */
    private class VisionSelectionPopupAdapter(
        private val subscriptions: List<SubscriptionMy>,
        private val sources: List<SubscriptionSource>,
        private val onItemClick: (SubscriptionMy) -> Unit
    ) : RecyclerView.Adapter<VisionSelectionPopupAdapter.ViewHolder>() {

        class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            val tvSourceName: TextView = itemView.findViewById(R.id.tvSourceName)
            val ivSelected: ImageView = itemView.findViewById(R.id.ivSelected)
            val ivIcon: ImageView = itemView.findViewById(R.id.ivIcon)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.item_vision_selection_popup, parent, false)
            return ViewHolder(view)
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            val subscription = subscriptions[position]
            // A missing source gives the fallback name and, further down, the default icon.
            val source = sources.find { it.id == subscription.sourceId }
            val sourceName = source?.sourceName ?: "未知订阅源"
            val isActive = subscription.isActive

            Logger.d(
                TAG,
                "🔵 onBindViewHolder position=$position, sourceName=$sourceName, isActive=$isActive"
            )

            holder.tvSourceName.text = sourceName

            // 设置圆圈图标：选中时显示打钩图标，未选中时隐藏
            if (isActive) {
                holder.ivSelected.setImageResource(R.drawable.ic_view_circle_selected)
                holder.ivSelected.visibility = View.VISIBLE
            } else {
                holder.ivSelected.setImageResource(R.drawable.ic_view_circle_unselected)
                // INVISIBLE rather than GONE keeps the tick's space, so names in active and
                // inactive rows stay aligned.
                holder.ivSelected.visibility = View.INVISIBLE
            }

            // 设置左侧图标（根据订阅源类型）
            val iconRes = when (source?.source) {
                "shenqing" -> R.drawable.ic_item_left_hot
                "weatherscape" -> R.drawable.ic_item_left_weather
                "rss" -> R.drawable.ic_item_left_rss
                "stock-watchlist" -> R.drawable.ic_item_left_stock
                "shenqin" -> R.drawable.ic_item_left_hot
                else -> R.drawable.ic_item_left_rss
            }
            holder.ivIcon.setImageResource(iconRes)

            // 点击整行
            holder.itemView.setOnClickListener {
                onItemClick(subscription)
            }
        }

        override fun getItemCount(): Int {
            Logger.d(TAG, "🔵 VisionSelectionPopupAdapter.getItemCount: ${subscriptions.size}")
            return subscriptions.size
        }
    }
}
