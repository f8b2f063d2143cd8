/*
 * Conversion request body whose four fields are all non-null strings.
 */
package com.calnolia.xtplushpaper.data

data class ConvertXtcAndSubmitRequest(
    val input_type: String,
    val source_url: String,
    val device_id: String,
    val device_save_path: String
)
