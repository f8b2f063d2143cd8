/*
 * Zero-argument callback that opens the fragment's transfer history.
 */
package com.calnolia.xtplushpaper.fragment.my

internal class TransferHistoryAction(
    private val fragment: ImportFragment
) : () -> Unit {
    override fun invoke() {
            fragment.openTransferHistory()
    }
}
