package com.calnolia.xtplushpaper.data

/**
 * Body for POST /api/v1/ai/pdf2txt
 */
data class PdfRequest(
    val pdf_url: String
)
