/*
 * Audio transcription result; every field is nullable, so missing JSON keys stay null.
 */
package com.calnolia.xtplushpaper.data

data class Audio2TxtResponse(
    val download_url: String?,
    val file_format: String?,
    val sample_rate: String?,
    val transcription: String?,
    val txt_filename: String?
)
