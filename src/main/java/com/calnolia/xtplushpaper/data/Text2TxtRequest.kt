/*
 * Request body with a single field holding the text to send.
 */
package com.calnolia.xtplushpaper.data

data class Text2TxtRequest(
    val text: String
)
