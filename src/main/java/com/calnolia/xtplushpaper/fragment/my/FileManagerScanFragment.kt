/*
 * Runs a continuous camera barcode scan that looks for an IPv4 address in a QR payload and returns
 * it to the previous screen. Scanning starts only once camera permission is granted, and a denied
 * permission pops the fragment. An accepted address is posted through the parent FragmentManager's
 * fragment result API under REQUEST_KEY_FILE_MANAGER_SCAN, with the key EXTRA_IP, and the fragment
 * then pops itself. The camera preview follows onResume and onPause, and isProcessingResult stops
 * later decodes from delivering a second result.
 */
package com.calnolia.xtplushpaper.fragment.my

import android.Manifest
import android.content.pm.PackageManager
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast

import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment

import com.google.zxing.ResultPoint
import com.journeyapps.barcodescanner.BarcodeCallback
import com.journeyapps.barcodescanner.BarcodeResult
import com.journeyapps.barcodescanner.DecoratedBarcodeView
import com.calnolia.xtplushpaper.R
import com.calnolia.xtplushpaper.utils.Logger

/**
 * 文件管理扫码页面
 * 使用 ZXing 相机预览与内置解码器扫描二维码
 */
class FileManagerScanFragment : Fragment() {

    private var barcodeView: DecoratedBarcodeView? = null
    private var isFlashOn = false
    /**
     * Set once an address is accepted and never cleared, so frames decoded before the pop takes
     * effect are ignored.
     */
    private var isProcessingResult = false

    private val requestPermissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { isGranted ->
        if (isGranted) {
            startScan()
        } else {
            Toast.makeText(
                requireContext(),
                getString(R.string.main_camera_permission_required),
                Toast.LENGTH_SHORT
            ).show()
            // Closes the scanner with no result when camera permission is denied.
            parentFragmentManager.popBackStack()
        }
    }

    private val callback = object : BarcodeCallback {
        override fun barcodeResult(result: BarcodeResult?) {
            // Continuous decoding calls this for every decoded frame, so the flag gates repeat
            // deliveries.
            if (result != null && !isProcessingResult) {
                val content = result.text ?: return
                // 只识别真正的 IP 二维码（需包含 ip= 字段）
                if (!content.contains("ip=", ignoreCase = true)) {
                    Logger.d(TAG, "扫码内容不含 ip=，忽略: $content")
                    return
                }
                val ip = extractIpFromContent(content)
                if (ip != null && ip.isNotBlank()) {
                    isProcessingResult = true
                    Logger.d(TAG, "文件管理扫码解析到 IP: $ip")
                    // If the fragment is detached, activity is null, and neither the result nor
                    // the toast is produced.
                    activity?.runOnUiThread {
                        val resultBundle = Bundle().apply { putString(EXTRA_IP, ip) }
                        // Only a listener registered on the same parentFragmentManager with this
                        // key receives the bundle.
                        parentFragmentManager.setFragmentResult(REQUEST_KEY_FILE_MANAGER_SCAN, resultBundle)
                        // 只返回文件管理相关界面，不退出应用
                        parentFragmentManager.popBackStack()
                    }
                } else {
                    Logger.w(TAG, "无法从内容解析 IP: $content")
                    activity?.runOnUiThread {
                        Toast.makeText(
                            requireContext(),
                            getString(R.string.file_manager_scan_no_ip),
                            Toast.LENGTH_SHORT
                        ).show()
                    }
                }
            }
        }

        override fun possibleResultPoints(resultPoints: MutableList<ResultPoint>?) {}
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_file_manager_scan, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // This becomes null again in onDestroyView, which is why every later use goes through a
        // safe call.
        barcodeView = view.findViewById(R.id.zxing_barcode_scanner)

        // 返回按钮 - 返回文件管理界面
        view.findViewById<android.widget.ImageButton>(R.id.btn_back).setOnClickListener {
            parentFragmentManager.popBackStack()
        }

        view.findViewById<android.widget.ImageButton>(R.id.btn_flash).setOnClickListener {
            toggleFlash()
        }

        // 检查权限并启动扫描
        if (ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.CAMERA)
            == PackageManager.PERMISSION_GRANTED
        ) {
            startScan()
        } else {
            // The launcher's callback then either starts scanning or pops the fragment.
            requestPermissionLauncher.launch(Manifest.permission.CAMERA)
        }
    }

    private fun startScan() {
        // Keeps decoding after each hit until the view is paused, rather than stopping after the
        // first scan.
        barcodeView?.decodeContinuous(callback)
    }

    private fun toggleFlash() {
        try {
            // The flag and the icon change only after the torch call returns, so an exception
            // leaves both unchanged.
            if (isFlashOn) {
                barcodeView?.setTorchOff()
                view?.findViewById<android.widget.ImageButton>(R.id.btn_flash)?.setImageResource(R.drawable.ic_flash_off_white)
                isFlashOn = false
            } else {
                barcodeView?.setTorchOn()
                view?.findViewById<android.widget.ImageButton>(R.id.btn_flash)?.setImageResource(R.drawable.ic_flash_on_white)
                isFlashOn = true
            }
        } catch (e: Exception) {
            Logger.e(TAG, "切换闪光灯失败", e)
            Toast.makeText(
                requireContext(),
                getString(R.string.scan_flashlight_unavailable),
                Toast.LENGTH_SHORT
            ).show()
        }
    }

    /**
     * 从二维码内容解析 IP，仅支持 ip=xxx 或含 ip= 的 URL
     * 支持格式：ip="192.168.4.1"、ip=192.168.4.1、ip="192.168.1.235" 等
     */
    private fun extractIpFromContent(content: String): String? {
        return try {
            val ipRegex = Regex("ip=([\"']?)([0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3})\\1", RegexOption.IGNORE_CASE)
            val match = ipRegex.find(content)
            if (match != null) {
                // Group 2 holds the dotted address without quotes, and each octet is still
                // unchecked for range here.
                val ip = match.groupValues[2]
                if (isValidIp(ip)) ip else null
            } else null
        } catch (e: Exception) {
            Logger.e(TAG, "extractIpFromContent", e)
            null
        }
    }

    private fun isValidIp(ip: String): Boolean {
        val parts = ip.split(".")
        if (parts.size != 4) return false
        return parts.all { it.toIntOrNull()?.let { n -> n in 0..255 } == true }
    }

    override fun onResume() {
        super.onResume()
        // Preview and decoding run only while the fragment is resumed.
        barcodeView?.resume()
    }

    override fun onPause() {
        super.onPause()
        barcodeView?.pause()
    }

    override fun onDestroyView() {
        // Drops the reference so that a fragment kept on the back stack does not hold the
        // destroyed view.
        barcodeView = null
        super.onDestroyView()
    }

    companion object {
        private const val TAG = "FileManagerScanFragment"
        const val REQUEST_KEY_FILE_MANAGER_SCAN = "file_manager_scan_result"
        const val EXTRA_IP = "ip"
    }
}
