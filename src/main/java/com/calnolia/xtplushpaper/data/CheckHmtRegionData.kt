/*
 * Response payload whose region_type is null when the server omits it.
 */
package com.calnolia.xtplushpaper.data

data class CheckHmtRegionData(
    val region_type: Int? = null
)
