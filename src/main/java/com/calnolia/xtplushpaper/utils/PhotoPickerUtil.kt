/*
 * Shows a dialog that offers an album pick or a camera capture and reports one Uri, or null, to
 * the caller's callback. The show functions put the title in the fragment's arguments, attach the
 * callback, and show it under the activity's manager or the parent fragment's child manager.
 * Inside, onCreate registers two result launchers, and the buttons start the gallery or camera
 * intent. Every result, cancel or camera failure calls the listener and then dismisses. The camera
 * target Uri is kept in instance state across recreation.
 */
package com.calnolia.xtplushpaper.utils

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.FileProvider
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import com.calnolia.xtplushpaper.R
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object PhotoPickerUtil {

    /**
     * 显示图片选择器Dialog（从相册选择 / 拍照）
     *
     * @param activity FragmentActivity
     * @param title 对话框标题
     * @param onImageSelected 选中图片后的回调
     */
    fun showPhotoPicker(
        activity: FragmentActivity,
        title: String? = null,
        onImageSelected: (Uri?) -> Unit,
    ) {
        // A null title falls back to the default string; passing it through arguments lets it
        // survive recreation.
        val dialog = PhotoPickerFragment.newInstance(
            title ?: activity.getString(R.string.photo_picker_title_default)
        )
        // Set before show, so a result arriving later can reach the caller.
        dialog.setOnImageSelectedListener(onImageSelected)
        dialog.show(activity.supportFragmentManager, "PhotoPickerFragment")
    }

    /**
     * 显示图片选择器Dialog（从相册选择 / 拍照）
     *
     * @param fragment 父Fragment
     * @param title 对话框标题
     * @param onImageSelected 选中图片后的回调
     */
    fun showPhotoPicker(
        fragment: Fragment,
        title: String? = null,
        onImageSelected: (Uri?) -> Unit,
    ) {
        val dialog = PhotoPickerFragment.newInstance(
            title ?: fragment.getString(R.string.photo_picker_title_default)
        )
        dialog.setOnImageSelectedListener(onImageSelected)
        // childFragmentManager ties the dialog's lifetime to the parent fragment rather than to
        // the activity.
        dialog.show(fragment.childFragmentManager, "PhotoPickerFragment")
    }

    class PhotoPickerFragment : DialogFragment() {

        private lateinit var imagePickerLauncher: ActivityResultLauncher<Intent>
        private lateinit var cameraLauncher: ActivityResultLauncher<Intent>
        /**
         * Set in takePhoto just before the camera launches and read back when the camera returns.
         */
        private var cameraImageUri: Uri? = null
        /**
         * Called with a Uri on success or null on cancel or failure, each time right before
         * dismiss; when unset, the result is dropped but the dialog still closes.
         */
        private var onImageSelectedListener: ((Uri?) -> Unit)? = null
        private var dialogTitle: String = ""

        companion object {
            private const val ARG_TITLE = "title"
            private const val STATE_CAMERA_URI = "camera_image_uri"

            fun newInstance(title: String): PhotoPickerFragment {
                val fragment = PhotoPickerFragment()
                val args = Bundle()
                args.putString(ARG_TITLE, title)
                fragment.arguments = args
                return fragment
            }
        }

        override fun onCreate(savedInstanceState: Bundle?) {
            super.onCreate(savedInstanceState)
            // The second fallback covers a fragment created without newInstance.
            dialogTitle = arguments?.getString(ARG_TITLE) ?: getString(R.string.photo_picker_title_default)
            // Restores the camera target if the fragment was recreated while the camera was open,
            // so the camera result can still return it.
            cameraImageUri = savedInstanceState?.getParcelable(STATE_CAMERA_URI)

            // 注册从相册选择图片的启动器
            imagePickerLauncher = registerForActivityResult(
                ActivityResultContracts.StartActivityForResult()
            ) { result ->
                val uri = if (result.resultCode == Activity.RESULT_OK) {
                    // The picked image's Uri comes from the result intent; a missing intent also
                    // yields null.
                    result.data?.data
                } else {
                    null
                }
                onImageSelectedListener?.invoke(uri)
                dismiss()
            }

            // 注册拍照的启动器
            cameraLauncher = registerForActivityResult(
                ActivityResultContracts.StartActivityForResult()
            ) { result ->
                val uri = if (result.resultCode == Activity.RESULT_OK) {
                    // The camera writes to the Uri passed as EXTRA_OUTPUT, so the result intent is
                    // not read and the stored Uri is returned instead.
                    cameraImageUri
                } else {
                    null
                }
                onImageSelectedListener?.invoke(uri)
                dismiss()
            }
        }

        override fun onSaveInstanceState(outState: Bundle) {
            super.onSaveInstanceState(outState)
            outState.putParcelable(STATE_CAMERA_URI, cameraImageUri)
        }

        override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
        ): View? {
            return inflater.inflate(R.layout.dialog_photo_picker, container, false)
        }

        override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
            super.onViewCreated(view, savedInstanceState)

            // 设置标题
            view.findViewById<TextView>(R.id.tvPickerTitle)?.text = dialogTitle

            // 从相册选择按钮
            view.findViewById<View>(R.id.btn_select_from_album).setOnClickListener {
                selectFromAlbum()
            }

            // 拍照按钮
            view.findViewById<View>(R.id.btn_take_photo).setOnClickListener {
                takePhoto()
            }

            // 取消按钮
            view.findViewById<View>(R.id.btn_cancel).setOnClickListener {
                // Cancel reports null, so the caller hears back on this path too.
                onImageSelectedListener?.invoke(null)
                dismiss()
            }
        }

        private fun selectFromAlbum() {
            // ACTION_PICK on the external images collection lets the user choose an image from the
            // media store.
            val intent = Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
            imagePickerLauncher.launch(intent)
        }

        private fun takePhoto() {
            try {
                val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                val imageFile = createImageFile()

                if (imageFile != null) {
                    // FileProvider turns the file into a content Uri the camera app can write to;
                    // the authority must match a provider declared as the package name plus
                    // .fileprovider.
                    cameraImageUri = FileProvider.getUriForFile(
                        requireContext(),
                        "${requireContext().packageName}.fileprovider",
                        imageFile
                    )
                    intent.putExtra(MediaStore.EXTRA_OUTPUT, cameraImageUri)
                    cameraLauncher.launch(intent)
                } else {
                    // No file could be created, so the caller gets null and the dialog closes.
                    onImageSelectedListener?.invoke(null)
                    dismiss()
                }
            } catch (e: Exception) {
                // Any exception here, such as getUriForFile rejecting the path, ends the same way
                // as a cancel.
                onImageSelectedListener?.invoke(null)
                dismiss()
            }
        }

        private fun createImageFile(): File? {
            return try {
                val timeStamp = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(Date())
                // createTempFile adds its own generated characters between prefix and suffix, so
                // two photos taken in the same second still get distinct names.
                File.createTempFile(
                    "JPEG_${timeStamp}_",
                    ".jpg",
                    requireContext().getExternalFilesDir(Environment.DIRECTORY_PICTURES)
                )
            } catch (e: Exception) {
                null
            }
        }

        /**
         * Must be called before a result can arrive, since the launchers read this field only when
         * they fire.
         */
        fun setOnImageSelectedListener(listener: (Uri?) -> Unit) {
            this.onImageSelectedListener = listener
        }
    }
}
