/*
 * Works out which runtime permissions the app needs on the running Android version, and checks
 * whether they are granted. The album and Bluetooth sets are chosen from Build.VERSION.SDK_INT
 * each time they are read. The has… checks return true only when every permission in a set passes
 * ContextCompat.checkSelfPermission. getPermissionsExplanation turns any list of permission names
 * into user-facing text from string resources.
 */
package com.calnolia.xtplushpaper.utils

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.content.ContextCompat
import com.calnolia.xtplushpaper.R

/**
 * 运行时权限帮助类：相机、蓝牙（按系统版本）、相册读取（按系统版本）
 */
object PermissionHelper {

    /**
     * 相册读取所需权限：Android 13 起为 READ_MEDIA_IMAGES，之前为 READ_EXTERNAL_STORAGE
     */
    val storagePermissionsForAlbum: Array<String>
        get() = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            arrayOf(Manifest.permission.READ_MEDIA_IMAGES)
        } else {
            arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE)
        }

    /**
     * Camera needs a single permission with no version switch.
     */
    fun hasCameraPermission(context: Context): Boolean = isGranted(context, Manifest.permission.CAMERA)

    /**
     * 蓝牙扫描/连接所需权限：Android 12 起为 BLUETOOTH_SCAN + BLUETOOTH_CONNECT，
     * 之前 BLE 扫描需要定位权限（BLUETOOTH/BLUETOOTH_ADMIN 为安装时权限，无需运行时申请）
     */
    fun getBluetoothPermissions(): Array<String> =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            arrayOf(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
        } else {
            arrayOf(Manifest.permission.ACCESS_FINE_LOCATION)
        }

    /**
     * Returns false if either permission of the pair is missing. For example, on Android 12+ with
     * BLUETOOTH_SCAN granted and BLUETOOTH_CONNECT denied, the result is false.
     */
    fun hasBluetoothPermissions(context: Context): Boolean =
        getBluetoothPermissions().all { isGranted(context, it) }

    fun hasStoragePermissionForAlbum(context: Context): Boolean =
        storagePermissionsForAlbum.all { isGranted(context, it) }

    /**
     * 权限说明文本：每个权限一行，同一说明只出现一次，未知权限不列出
     */
    fun getPermissionsExplanation(permissions: List<String>, context: Context): String =
        permissions.mapNotNull { explanationRes(it) }.distinct().joinToString("\n") { context.getString(it) }

    /**
     * Both media permissions share one string id, and both Bluetooth permissions share another.
     * Because of this, distinct() in getPermissionsExplanation turns [BLUETOOTH_SCAN,
     * BLUETOOTH_CONNECT] into a single line.
     */
    private fun explanationRes(permission: String): Int? = when (permission) {
        Manifest.permission.CAMERA -> R.string.permission_explanation_camera_detail
        Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_EXTERNAL_STORAGE ->
            R.string.permission_explanation_storage_detail
        Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT ->
            R.string.permission_explanation_bluetooth_detail
        Manifest.permission.ACCESS_FINE_LOCATION -> R.string.permission_explanation_location_detail
        else -> null
    }

    /**
     * Any result other than PERMISSION_GRANTED counts as not granted.
     */
    private fun isGranted(context: Context, permission: String): Boolean =
        ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED
}
