/*
 * Collects a feedback report for one category: an optional subcategory pick, a body of 10 to 500
 * characters after trimming, an optional contact that must look like an email or a phone number,
 * and up to nine images. onViewCreated reads the category and subcategory from the arguments,
 * binds the views and builds both lists, and then calls updateUI to set the title and decide
 * whether the subcategory list is shown. The image pickers, the grid, the hint and the upload loop
 * all read and change one shared selectedImageUris list. On submit the form is checked, each image
 * is copied to a temp file and uploaded, the returned URLs are joined into one request, and the
 * outcome is shown as a dialog or a toast.
 */
package com.calnolia.xtplushpaper.fragment.my.feedback

import android.app.Activity.RESULT_OK
import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.TextView
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.button.MaterialButton
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.calnolia.xtplushpaper.R
import com.calnolia.xtplushpaper.adapter.FeedbackImageAdapter
import com.calnolia.xtplushpaper.adapter.FeedbackSubCategoryAdapter
import com.calnolia.xtplushpaper.base.BaseFragment
import com.calnolia.xtplushpaper.data.ApiService
import com.calnolia.xtplushpaper.data.FeedbackCategory
import com.calnolia.xtplushpaper.data.FeedbackSubCategory
import com.calnolia.xtplushpaper.data.FeedbackSubmitRequest
import com.calnolia.xtplushpaper.data.UploadResponse
import com.calnolia.xtplushpaper.manager.DeviceManager
import com.calnolia.xtplushpaper.network.NetworkManager
import com.calnolia.xtplushpaper.upload.UploadOptions
import com.calnolia.xtplushpaper.upload.UploadService
import com.calnolia.xtplushpaper.utils.Logger
import java.io.File
import java.io.FileOutputStream
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 反馈详情页面
 * 显示反馈输入表单
 */
class FeedbackDetailFragment : BaseFragment() {

    /**
     * The getter reads NetworkManager.apiService again on every access, so each submit uses
     * whatever instance NetworkManager holds at that moment.
     */
    private val apiService: ApiService
        get() = NetworkManager.apiService

    private lateinit var btnBack: ImageButton
    private lateinit var tvTitle: TextView
    private lateinit var recyclerViewSubCategories: RecyclerView
    private lateinit var adapter: FeedbackSubCategoryAdapter
    private lateinit var tilContent: TextInputLayout
    private lateinit var etContent: TextInputEditText
    private lateinit var tvCharacterCount: TextView
    private lateinit var tilContact: TextInputLayout
    private lateinit var etContact: TextInputEditText
    private lateinit var btnSubmit: MaterialButton
    private lateinit var recyclerViewImages: RecyclerView
    private lateinit var tvImageHint: TextView
    private lateinit var imageAdapter: FeedbackImageAdapter
    /**
     * The picked images, kept in the order they were added. Every add site skips a duplicate and
     * stops at maxImages, so the list never holds more than nine entries.
     */
    private val selectedImageUris: MutableList<Uri> = mutableListOf()
    /**
     * This one limit is passed to the Android 13+ picker, the image adapter and the hint text, so
     * all three agree on the cap.
     */
    private val maxImages = 9
    /**
     * Handles the ACTION_GET_CONTENT result on every SDK level, and is also the fallback on SDK
     * 33+ when the modern picker can't be used.
     */
    private lateinit var imagePickerLauncher: ActivityResultLauncher<Intent>
    // Android 13+ 使用 PickMultipleVisualMedia 的 launcher
    private var pickMultipleMediaLauncher: Any? = null

    /**
     * Stays null when the arguments are missing or of the wrong type; updateUI then does nothing
     * and submitFeedback shows a toast.
     */
    private var category: FeedbackCategory? = null
    /**
     * Starts as the preselected subcategory passed in, and is replaced when the user taps an entry
     * in the subcategory list.
     */
    private var selectedSubCategory: FeedbackSubCategory? = null

    companion object {
        private const val ARG_CATEGORY = "arg_category"
        private const val ARG_SUB_CATEGORY = "arg_sub_category"

        /**
         * The subcategory may be null; in that case updateUI shows the category's children so the
         * user can choose one.
         */
        fun newInstance(category: FeedbackCategory, subCategory: FeedbackSubCategory? = null): FeedbackDetailFragment {
            val fragment = FeedbackDetailFragment()
            val args = Bundle()
            args.putSerializable(ARG_CATEGORY, category)
            args.putSerializable(ARG_SUB_CATEGORY, subCategory)
            fragment.arguments = args
            return fragment
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_feedback_detail, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // 获取参数
        arguments?.let {
            // The safe casts turn a missing or mistyped argument into null rather than throwing.
            category = it.getSerializable(ARG_CATEGORY) as? FeedbackCategory
            selectedSubCategory = it.getSerializable(ARG_SUB_CATEGORY) as? FeedbackSubCategory
        }

        // 初始化图片选择器
        initImagePicker()

        // The setup order matters. initViews must bind every view before the listeners and
        // adapters use them. setupRecyclerView must create the adapter before updateUI submits
        // children to it. setupImageRecyclerView creates imageAdapter, which both picker callbacks
        // use.
        initViews(view)
        setupClickListeners()
        setupRecyclerView()
        setupImageRecyclerView()
        updateUI()
    }
    
    /**
     * 初始化图片选择器
     */
    private fun initImagePicker() {
        // registerForActivityResult has to be called before the fragment reaches STARTED, which is
        // why the pickers are registered from onViewCreated.
        Logger.d(fragmentTag, "🔧 初始化图片选择器，Android版本: ${Build.VERSION.SDK_INT}")
        // 初始化 Android 13+ 的多选器（SDK 33+）
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            Logger.d(fragmentTag, "✅ 注册 PickMultipleVisualMedia launcher")
            // The returned URIs are added in order, skipping ones already picked and stopping at
            // nine. With 7 images already chosen and 4 new ones returned, only the first 2 are
            // added.
            pickMultipleMediaLauncher = registerForActivityResult(
                ActivityResultContracts.PickMultipleVisualMedia(maxImages)
            ) { uris ->
                Logger.d(fragmentTag, "📸 收到图片选择结果，数量: ${uris.size}")
                // Android 13+ 通过 PickMultipleVisualMedia 返回的 URI 列表
                uris.forEach { uri ->
                    if (selectedImageUris.size < maxImages && !selectedImageUris.contains(uri)) {
                        selectedImageUris.add(uri)
                    }
                }
                // The whole list is rebuilt after every change, so the trailing add slot appears
                // or disappears with the count.
                imageAdapter.submitList(buildFeedbackImageList())
                updateImageHint()
            }
            Logger.d(fragmentTag, "✅ PickMultipleVisualMedia launcher 已设置: ${pickMultipleMediaLauncher != null}")
        } else {
            Logger.d(fragmentTag, "✅ 使用低版本方案，不设置 PickMultipleVisualMedia")
        }
        
        // 初始化通用多选器
        imagePickerLauncher = registerForActivityResult(
            ActivityResultContracts.StartActivityForResult()
        ) { result ->
            if (result.resultCode == RESULT_OK) {
                // A result that is not RESULT_OK, such as the user backing out, leaves the
                // selection unchanged.
                result.data?.let { data ->
                    // 处理单个或多个 URI
                    val clipData = data.clipData
                    // When the user picks several items they arrive in clipData; a single pick
                    // usually comes back only as data.data.
                    if (clipData != null) {
                        // 多选
                        val count = clipData.itemCount
                        for (i in 0 until count) {
                            val uri = clipData.getItemAt(i).uri
                            if (selectedImageUris.size < maxImages && !selectedImageUris.contains(uri)) {
                                selectedImageUris.add(uri)
                            }
                        }
                    } else {
                        // 单选
                        val uri = data.data
                        if (uri != null && selectedImageUris.size < maxImages && !selectedImageUris.contains(uri)) {
                            selectedImageUris.add(uri)
                        }
                    }
                    imageAdapter.submitList(buildFeedbackImageList())
                    updateImageHint()
                }
            }
        }
    }
    
    /**
     * Builds the adapter's list: the selected URIs followed by a null entry that the adapter
     * treats as the add slot. The null is left off when the limit is reached. With 3 images the
     * list is [u1, u2, u3, null]; with 9 images it is just the nine URIs.
     */
    private fun buildFeedbackImageList(): List<Uri?> {
        val list = mutableListOf<Uri?>()
        list.addAll(selectedImageUris)
        if (list.size < maxImages) {
            list.add(null)
        }
        return list
    }

    /**
     * A blank contact is accepted. Otherwise the text passes if it matches the platform email
     * pattern, or if it has 10 to 15 digits once every non-digit is removed. For example "+86
     * 138-0000-0000" reduces to 13 digits and passes, while "abc" reduces to 0 digits and fails.
     */
    private fun isValidContact(contact: String): Boolean {
        if (contact.isBlank()) {
            return true
        }

        val isEmail = android.util.Patterns.EMAIL_ADDRESS.matcher(contact).matches()
        if (isEmail) {
            return true
        }

        val digitsOnly = contact.replace(Regex("[^0-9]"), "")
        return digitsOnly.length in 10..15 || (digitsOnly.length == 11 && digitsOnly.startsWith("1"))
    }

    private fun initViews(view: View) {
        btnBack = view.findViewById(R.id.btnBack)
        tvTitle = view.findViewById(R.id.tvTitle)
        recyclerViewSubCategories = view.findViewById(R.id.recyclerViewSubCategories)
        tilContent = view.findViewById(R.id.tilContent)
        etContent = view.findViewById(R.id.etContent)
        tvCharacterCount = view.findViewById(R.id.tvCharacterCount)
        tilContact = view.findViewById(R.id.tilContact)
        etContact = view.findViewById(R.id.etContact)
        // Any edit clears the error that submitFeedback set, so the warning disappears as soon as
        // the user starts correcting the field.
        etContact.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                tilContact.error = null
            }
        })
        btnSubmit = view.findViewById(R.id.btnSubmit)
        recyclerViewImages = view.findViewById(R.id.recyclerViewImages)
        tvImageHint = view.findViewById(R.id.tvImageHint)

        // 监听文本变化，更新字符计数
        etContent.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            // This counts the raw text, including leading and trailing spaces that submitFeedback
            // trims away before it checks the same 10 and 500 bounds.
            override fun afterTextChanged(s: Editable?) {
                val length = s?.length ?: 0
                tvCharacterCount.text = getString(R.string.feedback_character_count, length)
                
                // 当字符数小于10或大于500时，字符计数显示为红色
                val textColorRes = when {
                    length < 10 -> R.color.red_error
                    length > 500 -> R.color.red_error
                    else -> android.R.attr.textColorSecondary
                }
                
                // textColorSecondary is a theme attribute, not a color resource, so it has to be
                // resolved through the theme. red_error is a real color resource and is read
                // directly.
                if (textColorRes == android.R.attr.textColorSecondary) {
                    val typedValue = android.util.TypedValue()
                    context?.theme?.resolveAttribute(android.R.attr.textColorSecondary, typedValue, true)
                    tvCharacterCount.setTextColor(typedValue.data)
                } else {
                    tvCharacterCount.setTextColor(resources.getColor(textColorRes, null))
                }
            }
        })
    }

    private fun setupClickListeners() {
        btnBack.setOnClickListener {
            safePopBackStack()
        }

        btnSubmit.setOnClickListener {
            submitFeedback()
        }
    }

    private fun setupRecyclerView() {
        // Choosing a subcategory hides the list, and updateUI then shows that subcategory's name
        // as the title.
        adapter = FeedbackSubCategoryAdapter { subCategory ->
            // 选择子分类后，隐藏子分类列表并刷新界面
            selectedSubCategory = subCategory
            adapter.setSelectedSubCategory(subCategory)
            recyclerViewSubCategories.visibility = View.GONE
            updateUI()
        }
        recyclerViewSubCategories.layoutManager = LinearLayoutManager(requireContext())
        recyclerViewSubCategories.adapter = adapter
    }
    
    private fun setupImageRecyclerView() {
        // Deleting an image removes its URI and rebuilds the list, which brings the add slot back
        // once the count drops below nine.
        imageAdapter = FeedbackImageAdapter(
            onImageClick = { uri ->
                // 点击图片不做处理
            },
            onDeleteClick = { uri ->
                selectedImageUris.remove(uri)
                imageAdapter.submitList(buildFeedbackImageList())
                updateImageHint()
            },
            onAddClick = {
                // 点击添加图片按钮
                Logger.d(fragmentTag, "🖼️ 点击添加图片按钮")
                openImagePicker()
            },
            maxImages = maxImages
        )
        // A three-column grid, so nine images plus the add slot fit in at most four rows.
        recyclerViewImages.layoutManager = GridLayoutManager(requireContext(), 3)
        recyclerViewImages.adapter = imageAdapter
        imageAdapter.submitList(buildFeedbackImageList())
        updateImageHint()
    }
    
    private fun updateImageHint() {
        // The format arguments are the limit first and then the current count.
        val hint = getString(R.string.feedback_images_desc, maxImages, selectedImageUris.size)
        tvImageHint.text = hint
    }
    
    /**
     * The Android 13+ path falls back to ACTION_GET_CONTENT in three cases: the launcher was never
     * registered, the cast fails, or building or launching the request throws. Whichever picker
     * runs, its result goes to the matching callback set up in initImagePicker, and that callback
     * enforces the nine-image cap.
     */
    private fun openImagePicker() {
        Logger.d(fragmentTag, "📷 打开图片选择器，Android版本: ${Build.VERSION.SDK_INT}")
        // 兼容不同版本：
        // - Android 13+ (SDK 33+): 使用 PickMultipleVisualMedia
        // - Android 13 以下: 使用 ACTION_GET_CONTENT
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            Logger.d(fragmentTag, "✅ 使用 Android 13+ 的 PickMultipleVisualMedia")
            // Android 13+ SDK 33+: 使用新的 PickMultipleVisualMedia API
            val launcher = pickMultipleMediaLauncher
            if (launcher == null) {
                Logger.e(fragmentTag, "❌ pickMultipleMediaLauncher 未初始化，使用降级方案")
                // 降级到旧方案
                val intent = Intent(Intent.ACTION_GET_CONTENT).apply {
                    type = "image/*"
                    putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)
                }
                imagePickerLauncher.launch(intent)
                return
            } else {
                try {
                    // Because of type erasure this cast only checks that the object is an
                    // ActivityResultLauncher, not its input type, so a launcher of the right class
                    // always gets past it.
                    @Suppress("UNCHECKED_CAST")
                    val typedLauncher = launcher as? ActivityResultLauncher<Any>
                    if (typedLauncher == null) {
                        Logger.e(fragmentTag, "❌ launcher 转换失败，使用降级方案")
                        // 降级到旧方案
                        val intent = Intent(Intent.ACTION_GET_CONTENT).apply {
                            type = "image/*"
                            putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)
                        }
                        imagePickerLauncher.launch(intent)
                        return
                    }
                    // 创建只选图片的 PickVisualMediaRequest
                    val request = PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)
                    Logger.d(fragmentTag, "✅ 准备启动图片选择器")
                    typedLauncher.launch(request)
                } catch (e: Exception) {
                    Logger.e(fragmentTag, "❌ 无法创建 PickVisualMediaRequest，使用降级方案", e)
                    // 降级到旧方案
                    val intent = Intent(Intent.ACTION_GET_CONTENT).apply {
                        type = "image/*"
                        putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)
                    }
                    imagePickerLauncher.launch(intent)
                }
            }
        } else {
            Logger.d(fragmentTag, "✅ 使用 Android 13 以下的 ACTION_GET_CONTENT")
            // Android 13 以下: 使用旧的 ACTION_GET_CONTENT
            val intent = Intent(Intent.ACTION_GET_CONTENT).apply {
                type = "image/*"
                putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)
            }
            imagePickerLauncher.launch(intent)
        }
    }

    /**
     * The title is the chosen subcategory's name, or the category's name if none is chosen. The
     * subcategory list is shown only while the category has children and none has been picked yet.
     */
    private fun updateUI() {
        category?.let { cat ->
            // 更新标题
            val title = selectedSubCategory?.name ?: cat.name
            tvTitle.text = title

            // 如果当前分类有子分类且没有选择子分类，显示子分类列表
            val children = cat.children ?: emptyList()
            if (children.isNotEmpty() && selectedSubCategory == null) {
                recyclerViewSubCategories.visibility = View.VISIBLE
                adapter.submitList(children)
            } else {
                recyclerViewSubCategories.visibility = View.GONE
            }
        }
    }

    /**
     * The checks run in this order: the fragment is attached, a context is available, a category
     * is set, the trimmed content length is valid, and the contact is valid. Any failure returns
     * before the coroutine starts. For example, "  hello  " trims to 5 characters and gets the
     * minimum-length error.
     */
    private fun submitFeedback() {
        // 检查 Fragment 是否已附着
        if (!isAdded) {
            Logger.w(fragmentTag, "Fragment未附着，无法提交反馈")
            return
        }
        
        // The context is captured here and reused inside the coroutine for the device lookup, the
        // package lookup and the dialog.
        val ctx = safeContext() ?: return
        
        val category = category ?: run {
            Logger.e(fragmentTag, "分类信息为空")
            showToast(getString(R.string.feedback_category_empty))
            return
        }

        val content = etContent.text?.toString()?.trim() ?: ""
        if (content.length < 10) {
            tilContent.error = getString(R.string.feedback_content_min_length)
            return
        }
        if (content.length > 500) {
            tilContent.error = getString(R.string.feedback_content_max_length)
            return
        }
        tilContent.error = null

        val contact = etContact.text?.toString()?.trim() ?: ""
        if (contact.isNotEmpty() && !isValidContact(contact)) {
            tilContact.error = getString(R.string.feedback_contact_invalid)
            return
        }
        tilContact.error = null

        // 在协程中异步处理所有异步操作
        lifecycleScope.launch {
            try {
                btnSubmit.isEnabled = false
                btnSubmit.text = getString(R.string.common_loading)

                // 获取设备信息
                val deviceManager = DeviceManager.getInstance(ctx)
                val currentDevice = deviceManager.getSelectedDeviceType()
                val deviceModel = currentDevice ?: getString(R.string.device_unknown)

                // The contact field is read again here, and its trimmed text is sent as
                // contactEmail whether it is an email or a phone number.
                val contactInfo = etContact.text?.toString()?.trim() ?: ""
                
                // 上传图片（如果有）
                val imageUrls: MutableList<String> = mutableListOf()
                
                var appVersion = "2.0.4" // 默认版本号
                // The installed package's versionName replaces the default whenever it is
                // non-null.
                ctx.packageManager.getPackageInfo(ctx.packageName, 0).versionName?.let { appVersion = it }
                if (selectedImageUris.isNotEmpty()) {
                    // 更新提交按钮文本，显示上传进度
                    val totalImages = selectedImageUris.size
                    btnSubmit.text = getString(R.string.feedback_image_uploading, 0, totalImages)
                    
                    // 逐个上传图片，跟踪每张图片的上传状态
                    var failedCount = 0
                    // Images are uploaded one at a time in the order they were picked. Each
                    // failure or exception is counted and skipped, and the button text shows
                    // progress after each image; for example it reads 2 of 5 after the second of
                    // five.
                    for ((index, uri) in selectedImageUris.withIndex()) {
                        try {
                            val uploadResponse = uploadImage(uri)
                            val downloadUrl = uploadResponse?.download_url
                            // 只有 success = true 且 download_url 有效时，才算上传成功
                            if (uploadResponse != null && uploadResponse.success && !downloadUrl.isNullOrBlank()) {
                                imageUrls.add(downloadUrl)
                                Logger.d(fragmentTag, "✅ 图片 ${index + 1}/$totalImages 上传成功: $downloadUrl")
                            } else {
                                failedCount++
                                Logger.w(fragmentTag, "⚠️ 图片 ${index + 1}/$totalImages 上传失败")
                            }
                        } catch (e: Exception) {
                            failedCount++
                            Logger.e(fragmentTag, "❌ 图片 ${index + 1}/$totalImages 上传异常", e)
                        }
                        
                        // 更新进度显示
                        withContext(Dispatchers.Main) {
                            if (isAdded) {
                                btnSubmit.text = getString(R.string.feedback_image_uploading, index + 1, totalImages)
                            }
                        }
                    }
                    
                    // 检查是否有图片上传成功
                    // 只有当所有图片都上传失败时，才阻止提交并显示错误信息
                    if (imageUrls.isEmpty() && selectedImageUris.isNotEmpty()) {
                        withContext(Dispatchers.Main) {
                            if (isAdded) {
                                btnSubmit.isEnabled = true
                                btnSubmit.text = getString(R.string.common_submit)
                                showToast(getString(R.string.feedback_image_all_upload_failed))
                            }
                        }
                        return@launch
                    }
                    
                    // 如果有部分图片上传失败，记录日志但继续提交
                    if (failedCount > 0) {
                        Logger.w(fragmentTag, "⚠️ 有 $failedCount 张图片上传失败，已使用成功上传的 ${imageUrls.size} 张图片")
                    }
                }

                // 构建请求体
                val imageUrl = imageUrls.joinToString(",")
                // l2CategoryId falls back to 0 when no subcategory was chosen. images holds the
                // uploaded URLs joined with commas, or an empty string when there are none.
                val request = FeedbackSubmitRequest(
                    l1CategoryId = category.id,
                    l2CategoryId = selectedSubCategory?.id ?: 0,
                    content = content,
                    images = imageUrl,
                    contactEmail = contactInfo,
                    platform = "Android",
                    phoneModel = Build.MODEL,
                    phoneOsVersion = Build.VERSION.RELEASE,
                    appVersion = appVersion
                )

                // 在 IO 线程执行网络请求
                NetworkManager.prepareNetworkForApiRequest()
                // The network call runs on the IO dispatcher, and the coroutine resumes on the
                // main thread with the response.
                val response = withContext(Dispatchers.IO) {
                    apiService.submitFeedback(request)
                }

                // 检查 Fragment 是否可见和已附着
                withContext(Dispatchers.Main) {
                    // If the fragment was detached while waiting, the UI is left alone so that
                    // getString and the dialog are not used on a detached fragment.
                    if (!isAdded) {
                        return@withContext
                    }

                    btnSubmit.isEnabled = true
                    btnSubmit.text = getString(R.string.common_submit)

                    // Success needs both an HTTP success status and success == true in the
                    // response body; an HTTP 200 whose body reports failure goes to the failure
                    // branch.
                    if (response.isSuccessful && response.body()?.success == true) {
                        Logger.d(fragmentTag, "✅ 反馈提交成功")
                        
                        // 显示成功对话框
                        AlertDialog.Builder(ctx)
                            .setTitle(getString(R.string.feedback_submit_success))
                            .setMessage(getString(R.string.feedback_submit_success))
                            .setPositiveButton(getString(R.string.common_ok)) { _, _ ->
                                safePopBackStack()
                            }
                            .setCancelable(false)
                            .show()
                    } else {
                        // The message from the body is preferred; if there is none, the HTTP
                        // status message is shown.
                        val errorMessage = response.body()?.message ?: response.message()
                        Logger.e(fragmentTag, "❌ 反馈提交失败: $errorMessage")
                        showToast(getString(R.string.feedback_submit_failed, errorMessage))
                    }
                }
            } catch (e: Exception) {
                // Any exception thrown while preparing or sending the request lands here, and the
                // button is restored so the user can try again.
                Logger.e(fragmentTag, "提交反馈异常", e)
                
                withContext(Dispatchers.Main) {
                    if (isAdded) {
                        btnSubmit.isEnabled = true
                        btnSubmit.text = getString(R.string.common_submit)
                        showToast(getString(R.string.feedback_submit_failed, NetworkManager.getErrorMessage(e)))
                    }
                }
            }
        }
    }
    
    /**
     * 上传图片到服务器
     * @param uri 图片的 URI
     * @return 上传结果，失败返回 null
     */
    private suspend fun uploadImage(uri: Uri): UploadResponse? = withContext(Dispatchers.IO) {
        // Returns null if the fragment has lost its context. Otherwise it copies the picked
        // content into a temp file in the cache directory, uploads that file and wraps the result.
        // The temp file is deleted on every path.
        val context = context ?: return@withContext null
        
        var tempFile: File? = null
        try {
            NetworkManager.prepareNetworkForApiRequest()
            // 从 URI 获取文件
            val file = File.createTempFile(
                "feedback_upload_",
                "_${java.util.UUID.randomUUID()}.jpg",
                context.cacheDir
            )
            tempFile = file
            
            // openInputStream may return null; the upload is then abandoned and null is returned,
            // and the finally block still removes the empty temp file.
            context.contentResolver.openInputStream(uri)?.use { inputStream ->
                FileOutputStream(file).use { outputStream ->
                    inputStream.copyTo(outputStream)
                }
            } ?: return@withContext null
            
            // 获取文件的 MIME 类型
            val contentType = context.contentResolver.getType(uri) ?: "image/jpeg"
            // The uploaded name is random and always ends in .jpg, whatever MIME type the resolver
            // reports for the content.
            val fileName = "feedback_${UUID.randomUUID()}.jpg"
            
            // 使用新的上传服务
            val uploadService = UploadService.create()
            val uploadOptions = UploadOptions(null, recordUpload = true)
            val uploadResult = uploadService.uploadFileFromFile(file, fileName, contentType, uploadOptions)
            
            // This is the same success test the caller applies, so a non-null return always
            // carries success and a non-blank URL.
            if (uploadResult.success && !uploadResult.download_url.isNullOrBlank()) {
                // 转换为 UploadResponse 格式
                val uploadResponse = UploadResponse(
                    uploadResult.success,
                    uploadResult.download_url,
                    fileName,
                    fileName
                )
                return@withContext uploadResponse
            } else {
                Logger.e(fragmentTag, "上传失败: success=${uploadResult.success}, download_url=${uploadResult.download_url}")
                return@withContext null
            }
        } catch (e: Exception) {
            Logger.e(fragmentTag, "上传图片异常", e)
            return@withContext null
        } finally {
            // This runs on success, on a null return and after an exception alike, so temp copies
            // do not build up in the cache directory.
            tempFile?.delete()
        }
    }
}
