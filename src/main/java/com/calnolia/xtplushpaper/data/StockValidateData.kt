package com.calnolia.xtplushpaper.data

/**
 * Property names are the JSON keys themselves, with no SerializedName. Every value is a nullable
 * string, so numeric fields need parsing that handles null or non-numeric text.
 */
data class StockValidateData(
    /** 证券代码 */
    val ts_code: String? = null,
    /** 交易日 */
    val trade_date: String? = null,
    /** 开盘价 */
    val open: String? = null,
    /** 最高价 */
    val high: String? = null,
    /** 最低价 */
    val low: String? = null,
    /** 收盘价 */
    val close: String? = null,
    /** 昨收价 */
    val pre_close: String? = null,
    /** 涨跌额 */
    val change: String? = null,
    /** 涨跌幅（%）*/
    val pct_change: String? = null,
    /** 成交量 */
    val vol: String? = null,
    /** 成交额 */
    val amount: String? = null,
    /** 市盈率 */
    val pe: String? = null,
    /** 证券名称 */
    val name: String? = null,
    /** 买一价 */
    val bid1: String? = null,
    /** 卖一价 */
    val ask1: String? = null,
    /** 买一量 */
    val bid1_vol: String? = null,
    /** 卖一量 */
    val ask1_vol: String? = null,
)
