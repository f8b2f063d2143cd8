/*
 * Formats a map entry as "key->value", matching the transform shape expected by joinToString.
 */
package com.calnolia.xtplushpaper.network

internal object LanReachabilityCheckerParseEsp32MdnsResponseEntryFormatter : (Map.Entry<String, String>) -> CharSequence {
    override fun invoke(it: Map.Entry<String, String>): CharSequence {
        val key = it.key
        val value = it.value
        return "$key->$value"
    }
}
