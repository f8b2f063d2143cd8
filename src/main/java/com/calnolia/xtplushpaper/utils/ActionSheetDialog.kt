package com.calnolia.xtplushpaper.utils

import android.content.Context
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import com.google.android.material.bottomsheet.BottomSheetDialog

/**
 * 底部操作菜单：标题加一列选项，点选某项后关闭菜单并回调该项的序号；选项右侧可带徽标（如剩余配额）。
 */
class ActionSheetDialog(private val context: Context) {

    private val dialog = BottomSheetDialog(context)
    private var title: String? = null
    private var options: Array<String> = emptyArray()
    private var badges: Array<String?> = emptyArray()
    private var onOptionClick: ((Int) -> Unit)? = null
    private val badgeViews = mutableListOf<TextView>()

    val isShowing: Boolean
        get() = dialog.isShowing

    fun setTitle(title: String) = apply { this.title = title }

    fun setOptions(options: Array<String>) = apply {
        this.options = options
        this.badges = arrayOfNulls(options.size)
    }

    /** badges 与 options 按序号对应；null 或空串表示该项不显示徽标 */
    fun setOptionsWithBadges(options: Array<String>, badges: Array<String?>) = apply {
        this.options = options
        this.badges = badges
    }

    fun setOnOptionClickListener(listener: (Int) -> Unit) = apply { this.onOptionClick = listener }

    /** 菜单显示中也可更新某项徽标 */
    fun updateBadge(index: Int, text: String?) {
        badges.takeIf { index in it.indices }?.set(index, text)
        badgeViews.getOrNull(index)?.let { bindBadge(it, text) }
    }

    fun show() {
        val padding = (16 * context.resources.displayMetrics.density).toInt()
        val root = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(0, padding / 2, 0, padding / 2)
        }
        title?.let {
            root.addView(TextView(context).apply {
                text = it
                textSize = 14f
                gravity = Gravity.CENTER
                setPadding(padding, padding, padding, padding)
            })
        }
        badgeViews.clear()
        options.forEachIndexed { index, option ->
            val row = LinearLayout(context).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
                setPadding(padding, padding, padding, padding)
                setOnClickListener {
                    dialog.dismiss()
                    onOptionClick?.invoke(index)
                }
            }
            row.addView(TextView(context).apply {
                text = option
                textSize = 16f
            }, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
            val badge = TextView(context).apply { textSize = 12f }
            bindBadge(badge, badges.getOrNull(index))
            badgeViews.add(badge)
            row.addView(badge)
            root.addView(row)
        }
        dialog.setContentView(root)
        dialog.show()
    }

    private fun bindBadge(view: TextView, text: String?) {
        view.text = text
        view.visibility = if (text.isNullOrEmpty()) View.GONE else View.VISIBLE
    }
}
