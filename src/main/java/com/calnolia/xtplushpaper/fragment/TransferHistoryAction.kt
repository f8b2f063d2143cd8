/*
 * A no-argument callback that opens the transfer history through the import fragment.
 */
package com.calnolia.xtplushpaper.fragment

internal class TransferHistoryAction(private val fragment: ImportFragment) : () -> Unit {
    override fun invoke() {
        fragment.openTransferHistory()
    }
}
