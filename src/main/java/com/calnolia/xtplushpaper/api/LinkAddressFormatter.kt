package com.calnolia.xtplushpaper.api

import android.net.LinkAddress

/** 将 LinkAddress 格式化为 "地址/前缀长度"。 */
internal object LinkAddressFormatter : (LinkAddress) -> CharSequence {
    override fun invoke(it: LinkAddress): CharSequence = "${it.address.hostAddress}/${it.prefixLength}"
}
