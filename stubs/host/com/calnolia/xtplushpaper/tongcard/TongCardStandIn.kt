package com.calnolia.xtplushpaper.tongcard

import android.nfc.Tag
import android.nfc.tech.IsoDep
import android.nfc.tech.TagTechnology
import android.os.Bundle
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowIsoDep

/**
 * Stand-in for a TongCard, the NFC e-ink card (a black/white panel without PIN, uncompressed transfer), written
 * from the app's protocol code (TongCardManager, TongCardDeviceInfoParser): it answers the APDUs the app sends
 * and keeps the picture written to it. [tag] is the tag Android hands to the app when the card is held to the
 * phone; [IsoDepOnCard] (a Robolectric shadow, given to the TongCard test and the start command with
 * @Config(shadows = ...)) carries the IsoDep exchanges of that tag to the card.
 */
class TongCardStandIn(val width: Int, val height: Int) {
    private val uid = byteArrayOf(0x04, 0x5A, 0x11, 0x22, 0x33, 0x44, 0x55)
    private val rowBytes = (width + 7) / 8
    private val buffer = ByteArray(((width * height / 8 + 249) / 250) * 250)
    private var refreshing = false

    /** What the panel shows: rows of [rowBytes] bytes, leftmost pixel in bit 7, 1 = white. */
    var image: ByteArray? = null
        private set

    val tag: Tag = Tag.createMockTag(uid, intArrayOf(TagTechnology.ISO_DEP), arrayOf(Bundle()), cards.size.toLong())
        .also { cards[it] = this }

    fun isWhite(x: Int, y: Int) = image!![y * rowBytes + x / 8].toInt() shr (7 - x % 8) and 1 == 1

    fun answer(apdu: ByteArray): ByteArray {
        val hex = apdu.joinToString("") { "%02X".format(it) }
        return when {
            hex == "F0D801FE050000000000" -> OK // power on
            hex == "F0D8000005000000000E" -> OK // PIN check: this card has none
            hex == "00D1000000" -> uid + bytes(width shr 8, width and 0xFF, height shr 8, height and 0xFF,
                0 /* black/white */, 1 /* horizontal scan */, 0 /* no compression, no mirror */) + OK
            hex.startsWith("F0D2") && apdu.size == 255 && apdu[4] == 0xFA.toByte() -> {
                val at = (apdu[3].toInt() and 0xFF) * 250
                if (at >= buffer.size) bytes(0x6A, 0x84)
                else { apdu.copyInto(buffer, at, 5, 255); OK }
            }
            hex == "F0D4858000" -> { image = buffer.copyOf(rowBytes * height); refreshing = true; OK }
            hex == "F0DE008001" -> if (refreshing) { refreshing = false; bytes(0x00, 0x90, 0x00) }
                else bytes(0x69, 0x85)
            else -> bytes(0x6D, 0x00)
        }
    }

    companion object {
        private fun bytes(vararg b: Int) = ByteArray(b.size) { b[it].toByte() }
        private val OK = bytes(0x90, 0x00)
        private val cards = mutableMapOf<Tag, TongCardStandIn>()
    }

    /** IsoDep of a tag whose exchanges reach the card stand-in behind the tag. */
    @Implements(IsoDep::class)
    class IsoDepOnCard : ShadowIsoDep() {
        private var card: TongCardStandIn? = null

        @Implementation
        override fun __constructor__(tag: Tag) {
            card = cards[tag]
        }

        @Implementation
        override fun transceive(data: ByteArray): ByteArray = card!!.answer(data)
    }
}
