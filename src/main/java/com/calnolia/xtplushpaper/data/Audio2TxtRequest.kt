package com.calnolia.xtplushpaper.data

/**
 * Body for POST /api/v1/xtelink/asr/transcribe
 */
data class Audio2TxtRequest(
    val audio_url: String
)
