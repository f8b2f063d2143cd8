/*
 * Lists WeatherItem entries as selectable rows through a ListAdapter that matches entries by
 * cityCode. Each row shows the city name (or a placeholder when it is null) and an icon picked
 * from keywords in weatherDesc. The row's background and circle icon both follow item.selected. A
 * tap on the row reports the item through onItemClick; the selected flag is only read here and
 * never changed.
 */
package com.calnolia.xtplushpaper.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.calnolia.xtplushpaper.R
import com.calnolia.xtplushpaper.data.WeatherItem

/**
 * 查找天气适配器
 */
class WeatherSourceAdapter(private val onItemClick: (WeatherItem) -> Unit) : ListAdapter<WeatherItem, WeatherSourceAdapter.ViewHolder>(DiffCallback()) {

    class DiffCallback : DiffUtil.ItemCallback<WeatherItem>() {
        override fun areItemsTheSame(oldItem: WeatherItem, newItem: WeatherItem): Boolean {
            // Rows count as the same entry when cityCode matches. A difference found by equals,
            // such as a flipped selected flag, then rebinds that row in place.
            return oldItem.cityCode == newItem.cityCode
        }

        override fun areContentsTheSame(oldItem: WeatherItem, newItem: WeatherItem): Boolean {
            return oldItem == newItem
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_weather_source, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = getItem(position)

        // 设置城市名称
        holder.tvCityName.text = item.cityName ?: "未命名"

        // 根据天气描述设置对应的天气图标
        val weatherIconRes = when {
            // Keywords are tested in order and the first match wins, so a description containing
            // both 晴 and 云 gets the sunny icon. A null or unmatched description falls through to
            // the cloudy icon.
            item.weatherDesc?.contains("晴", ignoreCase = true) == true -> R.drawable.ic_weather_sunny
            item.weatherDesc?.contains("云", ignoreCase = true) == true -> R.drawable.ic_weather_cloudy
            item.weatherDesc?.contains("雨", ignoreCase = true) == true -> R.drawable.ic_weather_rainy
            item.weatherDesc?.contains("雪", ignoreCase = true) == true -> R.drawable.ic_weather_snowy
            else -> R.drawable.ic_weather_cloudy
        }
        holder.ivWeatherIcon.setImageResource(weatherIconRes)

        // 设置选中状态背景和角标
        if (item.selected) {
            // Both branches set a resource, so a recycled row never keeps the other state's
            // background.
            holder.itemContentLayout.setBackgroundResource(R.drawable.ic_view_item_bg_select)
        } else {
            holder.itemContentLayout.setBackgroundResource(R.drawable.ic_view_item_bg)
        }

        // 设置选中按钮图标
        val iconRes = if (item.selected) {
            R.drawable.ic_view_circle_selected
        } else {
            R.drawable.ic_view_circle_unselected
        }
        holder.ivSelected.setImageResource(iconRes)

        holder.itemView.setOnClickListener { onItemClick(item) }
    }

    fun getItemAt(position: Int): WeatherItem? {
        // Returns null instead of throwing for any index outside currentList, including
        // RecyclerView.NO_POSITION (-1).
        return if (position in 0 until currentList.size) getItem(position) else null
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val itemContentLayout: LinearLayout = itemView.findViewById(R.id.itemContentLayout)
        val ivWeatherIcon: ImageView = itemView.findViewById(R.id.ivWeatherIcon)
        val tvCityName: android.widget.TextView = itemView.findViewById(R.id.tvCityName)
        val ivSelected: android.widget.ImageView = itemView.findViewById(R.id.ivSelected)
    }
}
