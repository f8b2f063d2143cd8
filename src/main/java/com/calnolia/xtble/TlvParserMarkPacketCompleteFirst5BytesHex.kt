/*
 * Formats one byte as two uppercase hex digits; masking turns -1 into FF.
 */
package com.calnolia.xtble

private object TlvParserMarkPacketCompleteFirst5BytesHex : (Byte) -> CharSequence {
    override fun invoke(b: Byte): CharSequence = "%02X".format(b.toInt() and 0xFF)
}
