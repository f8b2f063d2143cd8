/*
 * Bottom sheet that reads the device location, asks the weather API which city is at those
 * coordinates, and passes an editable name and the city code to a listener. A tap on Locate goes
 * to requestLocation, which asks for permission if needed and then calls locate. locate runs in
 * lifecycleScope and stores the code, address and coordinates only when the reply names a city
 * whose code is not in existingCityCodes. save needs the edited name and a stored code.
 * setExistingCityCodes has an effect only if it is called before locate runs, because the
 * duplicate check reads the set at that point.
 */
package com.calnolia.xtplushpaper.dialog

import android.Manifest
import android.content.pm.PackageManager
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.annotation.StringRes
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.calnolia.xtplushpaper.R
import com.calnolia.xtplushpaper.data.ApiService
import com.calnolia.xtplushpaper.network.NetworkManager
import com.calnolia.xtplushpaper.utils.ToastUtils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 添加天气地址对话框：定位后按经纬度请求天气接口，得到城市名称与城市代码；
 * 名称可修改，保存时交给 OnSaveListener。已存在的城市代码不能再次添加。
 */
class AddWeatherAddressDialog : BottomSheetDialogFragment() {

    /**
     * cityName is the trimmed text from the field, not necessarily the API's name; save calls this
     * only after locate has set all four stored values together, so address, latitude and
     * longitude are non-null then.
     */
    interface OnSaveListener {
        fun onSave(cityName: String, cityCode: String, address: String?, latitude: String?, longitude: String?)
    }

    companion object {
        /**
         * Links requestPermissions to onRequestPermissionsResult; results with any other code are
         * ignored there.
         */
        private const val LOCATION_PERMISSION_REQUEST_CODE = 1002

        fun newInstance(): AddWeatherAddressDialog = AddWeatherAddressDialog()
    }

    internal lateinit var tilAddress: TextInputLayout
    internal lateinit var etAddress: TextInputEditText
    internal lateinit var btnLocate: TextView
    internal lateinit var btnSave: TextView

    /**
     * Fetched from NetworkManager on every access, not kept in a field.
     */
    internal val apiService: ApiService
        get() = NetworkManager.getApiService()

    private var onSaveListener: OnSaveListener? = null
    /**
     * Stays empty until setExistingCityCodes is called, and an empty set rejects no city.
     */
    private var existingCityCodes: Set<String> = emptySet()

    // 最近一次定位得到的结果
    private var cityCode: String? = null
    private var address: String? = null
    private var latitude: String? = null
    private var longitude: String? = null

    fun setOnSaveListener(listener: OnSaveListener) {
        onSaveListener = listener
    }

    fun setExistingCityCodes(cityCodes: List<String>) {
        existingCityCodes = cityCodes.toSet()
    }

    /** 未附加时返回 null */
    internal fun getStringSafe(@StringRes id: Int, vararg args: Any?): String? = context?.getString(id, *args)

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.dialog_add_weather_address, container, false)
        tilAddress = view.findViewById(R.id.tilAddress)
        etAddress = view.findViewById(R.id.etAddress)
        btnLocate = view.findViewById(R.id.btnLocate)
        btnSave = view.findViewById(R.id.btnSave)

        tilAddress.hint = getString(R.string.weather_detailed_address_hint)
        // 定位成功前不能保存
        btnSave.isEnabled = false
        btnSave.alpha = 0.5f
        btnLocate.setOnClickListener { requestLocation() }
        btnSave.setOnClickListener { save() }
        return view
    }

    private fun requestLocation() {
        if (ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.ACCESS_FINE_LOCATION)
            != PackageManager.PERMISSION_GRANTED
        ) {
            // The fragment's own requestPermissions sends the result back to this fragment's
            // onRequestPermissionsResult.
            requestPermissions(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), LOCATION_PERMISSION_REQUEST_CODE)
        } else {
            locate()
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode != LOCATION_PERMISSION_REQUEST_CODE) return
        // An empty grantResults, as when the request is cancelled, counts as denied.
        if (grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED) {
            locate()
        } else {
            ToastUtils.showToast(requireContext(), getString(R.string.weather_location_permission_required))
        }
    }

    private fun locate() {
        // The context is taken before the coroutine starts, so later steps use it without calling
        // requireContext again; requireContext throws if the dialog is detached.
        val ctx = requireContext()
        // The button is disabled while a lookup runs, so it cannot start a second one;
        // resetLocateButton re-enables it on both the normal and the exception path.
        btnLocate.isEnabled = false
        btnLocate.text = getString(R.string.weather_locating)
        lifecycleScope.launch {
            try {
                val location = fetchCurrentLocation(ctx)
                if (location == null) {
                    updateLocationFailure(ctx)
                    return@launch
                }
                NetworkManager.prepareNetworkForApiRequest()
                val response = withContext(Dispatchers.IO) { fetchWeather(location.latitude, location.longitude) }
                // A null body makes body?.success != true true, so it is handled by the first
                // branch below.
                val body = response.body()
                val city = body?.weather?.data?.city
                val name = city?.name
                val code = city?.cityId?.toString()
                // Checks run in order: HTTP or success failure, then a missing name or code, then
                // a duplicate code. For example, a code already in existingCityCodes shows the
                // exists message and keeps the values from the previous lookup.
                when {
                    !response.isSuccessful || body?.success != true -> showWeatherResult(response, ctx)
                    name.isNullOrBlank() || code == null -> updateAddressFailure(ctx)
                    code in existingCityCodes -> updateLocationExists(ctx)
                    else -> {
                        cityCode = code
                        // distinct drops the province when it equals the city: pname "北京" and name
                        // "北京" give "北京", while "广东" and "深圳" give "广东深圳".
                        address = listOfNotNull(city.pname, name).distinct().joinToString("")
                        latitude = location.latitude.toString()
                        longitude = location.longitude.toString()
                        updateLocationFound(name)
                    }
                }
                resetLocateButton()
            } catch (e: Exception) {
                // Errors from location, network or parsing all end here, and the button is reset
                // so the user can try again.
                showLocationError(e, ctx)
                resetLocateButton()
            }
        }
    }

    private fun save() {
        // The text is trimmed, so a name of only spaces counts as empty.
        val cityName = etAddress.text?.toString()?.trim().orEmpty()
        val code = cityCode
        // The same field error is shown when the name is empty and when no location has been found
        // yet.
        if (cityName.isEmpty() || code == null) {
            tilAddress.error = getString(R.string.weather_detailed_address_error)
            return
        }
        onSaveListener?.onSave(cityName, code, address, latitude, longitude)
        dismiss()
    }
}
