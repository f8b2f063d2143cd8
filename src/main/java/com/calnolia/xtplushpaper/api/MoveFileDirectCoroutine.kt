/*
 * Sends a single PUT to the device's /edit endpoint to move sourcePath to targetPath, with no
 * directory detection or fallback, and wraps the outcome in a Result.
 */
package com.calnolia.xtplushpaper.api

import com.calnolia.xtplushpaper.R
import kotlinx.coroutines.CoroutineScope
import okhttp3.FormBody
import okhttp3.Request

/**
 * Takes the target before the source, which is the reverse of MoveFileCoroutine's parameter order.
 */
internal class MoveFileDirectCoroutine(
    private val targetPath: String,
    private val sourcePath: String,
    private val api: DeviceAPI
) : suspend (CoroutineScope) -> Result<String> {
    override suspend fun invoke(p1: CoroutineScope): Result<String> {
        return try {
            val formBody = FormBody.Builder()
                .add("path", targetPath)
                .add("src", sourcePath)
                .build()

            val request = Request.Builder().url("${api.baseUrl()}/edit").put(formBody).build()
            val response = api.client.newCall(request).execute()

            if (response.isSuccessful) {
                val result = response.body?.string() ?: ""
                Result.success(result)
            } else {
                // The body is never read on this path, so it is closed here; the success path
                // closes it by reading it with string().
                response.close()
                Result.failure(
                    Exception(
                        api.context.getString(
                            R.string.device_api_move_failed,
                            response.code
                        )
                    )
                )
            }
        } catch (e: Exception) {
            Result.failure(e)
        }
    }


}
