/*
 * Pairs an input-type string with a source URL, both required.
 */
package com.calnolia.xtplushpaper.data

data class ConvertXtcRequest(
    val input_type: String,
    val source_url: String
)
