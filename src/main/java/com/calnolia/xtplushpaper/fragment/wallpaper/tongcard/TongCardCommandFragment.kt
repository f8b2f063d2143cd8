/*
 * Lets the user type one or more hex APDUs, optionally with an 8-character PIN, send them to a
 * card tapped on the NFC reader, and see each response. Confirming the dialog stores the parsed
 * commands and PIN as pending state under the fragment's lock. The reader-mode callback, enabled
 * between onResume and onPause, takes and clears that state on the next tap. The commands then run
 * on the IO dispatcher inside TongCardNfcUtils.withIsoDep, optionally preceded by a VERIFY, and
 * the transcript or error text is written back to the response view. onViewCreated calls initNfc,
 * which sets the adapter and callback that onResume later passes to enableReaderMode.
 */
package com.calnolia.xtplushpaper.fragment.wallpaper.tongcard

import android.nfc.NfcAdapter
import android.nfc.Tag
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.lifecycleScope
import com.calnolia.xtplushpaper.R
import com.calnolia.xtplushpaper.base.BaseFragment
import com.calnolia.xtplushpaper.tongcard.TongCardManager
import com.calnolia.xtplushpaper.tongcard.TongCardNfcUtils
import com.calnolia.xtplushpaper.utils.Logger
import java.util.Arrays
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class TongCardCommandFragment : BaseFragment() {

    private var nfcAdapter: NfcAdapter? = null
    private var tongCardManager: TongCardManager? = null

    private var etApdu: EditText? = null
    private var etPin: EditText? = null
    private var tvResponse: TextView? = null
    private var btnSend: Button? = null
    private var btnSendWithPin: Button? = null

    /**
     * Non-null means a confirmed send is waiting for a tap. Written by the dialog and cleared by
     * the tag callback, always while synchronized on the fragment.
     */
    private var pendingApduList: List<String>? = null
    private var pendingPin: String? = null
    private var nfcReaderCallback: NfcAdapter.ReaderCallback? = null

    companion object {
        private const val TAG = "TongCardCommandFragment"
        /**
         * Anchored and using +, so it needs at least one hex digit, in either case, and rejects
         * spaces inside an APDU.
         */
        private val HEX_REGEX = Regex("^[0-9A-Fa-f]+$")
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        tongCardManager = TongCardManager.getInstance(requireContext())
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_tong_card_command, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initToolbar(view)
        initViews(view)
        initNfc()
    }

    override fun onResume() {
        super.onResume()
        // Polls only NFC-A and NFC-B tags. onPause turns this off, so taps are delivered only
        // while the fragment is resumed.
        nfcAdapter?.enableReaderMode(requireActivity(), nfcReaderCallback, NfcAdapter.FLAG_READER_NFC_A or NfcAdapter.FLAG_READER_NFC_B, null)
    }

    override fun onPause() {
        super.onPause()
        nfcAdapter?.disableReaderMode(requireActivity())
    }

    private fun initToolbar(view: View) {
        val tvTitle: TextView? = view.findViewById(R.id.tvCommandTitle)
        val btnBack: View? = view.findViewById(R.id.btnCommandBack)
        tvTitle?.text = getString(R.string.tongcard_entry_command_title)
        btnBack?.setOnClickListener { safePopBackStack() }
    }

    private fun initViews(view: View) {
        etApdu = view.findViewById(R.id.etApdu)
        etPin = view.findViewById(R.id.etPin)
        tvResponse = view.findViewById(R.id.tvResponse)
        btnSend = view.findViewById(R.id.btnCommandSend)
        btnSendWithPin = view.findViewById(R.id.btnCommandSendWithPin)

        btnSend?.setOnClickListener { sendCommand(false) }
        btnSendWithPin?.setOnClickListener { sendCommand(true) }
    }

    /**
     * Checks run in order: non-empty input, parseable APDUs, then the PIN only when requested. The
     * first failure shows a toast and nothing is queued.
     */
    private fun sendCommand(useWithPin: Boolean) {
        val apduText = etApdu?.text?.toString()?.trim() ?: ""
        if (apduText.isEmpty()) {
            showToast(getString(R.string.tongcard_command_apdu_empty))
            return
        }

        val apduList = parseApdu(apduText)
        if (apduList.isEmpty()) {
            showToast(getString(R.string.tongcard_command_apdu_invalid))
            return
        }

        var pin: String? = null
        if (useWithPin) {
            val pinText = etPin?.text?.toString()?.trim() ?: ""
            if (pinText.isEmpty()) {
                showToast(getString(R.string.tongcard_command_pin_empty))
                return
            }
            // Only the length is checked. Each character is later sent as its character code, so
            // "12345678" goes out as 3132333435363738.
            if (pinText.length != 8) {
                showToast(getString(R.string.tongcard_command_pin_length_error))
                return
            }
            pin = pinText
        }

        // Nothing is sent to the card here; the dialog only queues the work for the next tap.
        showNfcDialog(apduList, pin)
    }

    private fun showNfcDialog(apduList: List<String>, pin: String?) {
        AlertDialog.Builder(requireContext())
            .setTitle(getString(R.string.tongcard_command_send_title))
            .setMessage(getString(R.string.tongcard_command_send_message))
            .setPositiveButton(getString(R.string.common_ok)) { dialog, _ ->
                dialog.dismiss()
                // Both fields are set in one locked block, so the tag callback never sees a new
                // APDU list paired with an old PIN.
                synchronized(this@TongCardCommandFragment) {
                    pendingApduList = apduList
                    pendingPin = pin
                }
                // Placeholder text that the tap handler replaces with the transcript or error.
                tvResponse?.text = getString(R.string.tongcard_command_sending)
            }
            .setNegativeButton(getString(R.string.common_cancel)) { dialog, _ ->
                dialog.dismiss()
            }
            .setCancelable(false)
            .show()
    }

    private fun initNfc() {
        nfcAdapter = NfcAdapter.getDefaultAdapter(requireContext())
        // Returning here leaves nfcReaderCallback null, so no tap ever reaches
        // handleTagDiscovered.
        if (nfcAdapter == null || !nfcAdapter!!.isEnabled) {
            showToast(getString(R.string.tongcard_nfc_not_available))
            return
        }

        nfcReaderCallback = NfcAdapter.ReaderCallback { tag ->
            Logger.d(TAG, "NFC Tag 发现: ${Arrays.toString(tag.id)}")
            handleTagDiscovered(tag)
        }
    }

    /**
     * Taps with nothing queued are ignored. The pending values are read and cleared together before
     * launching, so each confirmed send runs on at most one tap, even if it fails.
     */
    private fun handleTagDiscovered(tag: Tag) {
        val (apduList, pin) = synchronized(this@TongCardCommandFragment) {
            val list = pendingApduList ?: return
            val p = pendingPin
            pendingApduList = null
            pendingPin = null
            list to p
        }

        // Runs on the main thread so views can be updated; sendApduCommands moves the card I/O to
        // IO. The job is cancelled with the fragment's lifecycle.
        lifecycleScope.launch {
            try {
                val result = sendApduCommands(tag, apduList, pin)
                // Most card failures come back as text in result; the catch only handles
                // exceptions that escape sendApduCommands.
                tvResponse?.text = result
            } catch (e: Exception) {
                Logger.e(TAG, "发送APDU命令失败", e)
                tvResponse?.text = "${getString(R.string.tongcard_command_send_failed)}\n${e.message}"
            }
        }
    }

    /**
     * Any line break takes priority over commas. For example, "00A4,00B0\n80CA" splits only on the
     * newline, and "00A4,00B0" then fails the hex check. Blank entries are skipped, but one bad
     * entry rejects the whole input by returning an empty list.
     */
    private fun parseApdu(apduText: String): List<String> {
        val result = mutableListOf<String>()

        val lines = when {
            apduText.contains("\r\n") || apduText.contains("\r") || apduText.contains("\n") ->
                Regex("(\\r\\n|\\r|\\n)").split(apduText)
            apduText.contains(",") -> apduText.split(",")
            else -> listOf(apduText)
        }

        for ((index, apdu) in lines.withIndex()) {
            val trimmed = apdu.trim()
            if (trimmed.isEmpty()) continue

            // An odd length such as "ABC" cannot form whole bytes, so it is rejected before the
            // hex check.
            if (trimmed.length % 2 != 0) {
                Logger.w(TAG, "APDU[$index] 长度不是偶数: $trimmed")
                return emptyList()
            }
            if (!trimmed.matches(HEX_REGEX)) {
                Logger.w(TAG, "APDU[$index] 包含非十六进制字符: $trimmed")
                return emptyList()
            }
            result.add(trimmed)
        }

        // Can be empty even for non-empty text, e.g. ",,", which the caller reports as invalid
        // input.
        return result
    }

    /**
     * Produces display text rather than throwing: a PIN failure, a per-APDU transcript, or the
     * failure message when withIsoDep reports an error.
     */
    private suspend fun sendApduCommands(tag: Tag, apduList: List<String>, pin: String?): String {
        val result = StringBuilder()

        return withContext(Dispatchers.IO) {
            TongCardNfcUtils.withIsoDep(tag) { isoDep ->
                if (pin != null) {
                    // VERIFY command with the PIN characters sent as hex-encoded ASCII
                    val pinBytes = pin.map { it.code }.map { String.format("%02X", it) }.joinToString("")
                    // Header 00 20 00 01 followed by Lc, the byte count. For an 8-character PIN
                    // this is "0020000108" plus 16 hex digits.
                    val verifyCmd = String.format("00200001%02X%s", pinBytes.length / 2, pinBytes)
                    val verifyResult = TongCardNfcUtils.transceiveHex(isoDep, verifyCmd)
                    // A transfer error or a non-success status word both stop before any user APDU
                    // is sent.
                    if (verifyResult.isFailure) {
                        return@withIsoDep getString(R.string.tongcard_pin_verify_failed)
                    }

                    val verifyResponse = verifyResult.getOrNull()
                    // A missing response is checked as an empty array.
                    if (!TongCardNfcUtils.isSuccessResponse(verifyResponse ?: byteArrayOf())) {
                        return@withIsoDep getString(R.string.tongcard_pin_verify_failed)
                    }
                }

                for ((index, apdu) in apduList.withIndex()) {
                    // Each APDU has its own catch, so a failed command is logged in the transcript
                    // and the remaining commands are still sent.
                    try {
                        val response = isoDep.transceive(TongCardNfcUtils.hexStringToByteArray(apdu))
                        val responseHex = TongCardNfcUtils.bytesToHex(response)

                        result.append(">> APDU[$index]: $apdu\n")
                        result.append("<< Response: $responseHex\n\n")
                    } catch (e: Exception) {
                        Logger.e(TAG, "发送APDU[$index]失败: $apdu", e)
                        result.append(">> APDU[$index]: $apdu\n")
                        result.append("<< Error: ${e.message}\n\n")
                    }
                }

                // This string is the block's result; if nothing was appended, the fallback text is
                // shown. getOrElse below turns a failure from withIsoDep into the failure message.
                result.toString().ifEmpty { getString(R.string.tongcard_command_no_response) }
            }.getOrElse { e ->
                "${getString(R.string.tongcard_command_send_failed)}\n${e.message}"
            }
        }
    }
}
