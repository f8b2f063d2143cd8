/*
 * Describes a work-card template as a name, a display label and the rectangle where the photo is
 * placed. The template is built either from the default display profile or from coordinates parsed
 * out of an asset file name, and fromFileName returns null instead of throwing.
 */
package com.calnolia.xtplushpaper.workcard

import android.content.Context
import com.calnolia.xtplushpaper.config.DeviceDisplayConfig

data class WorkCardTemplateConfig(
    val templateName: String,
    val photoX: Int,
    val photoY: Int,
    val photoWidth: Int,
    val photoHeight: Int,
    val displayName: String
) {
    companion object {
        /**
         * Places a square photo as wide as the profile, starting at 40% of its height; a 480x800
         * profile gives photoY 320 and a 480x480 box.
         */
        fun getDefaultConfig(context: Context): WorkCardTemplateConfig {
            val profile = DeviceDisplayConfig.getDefaultProfile()
            return WorkCardTemplateConfig(
                templateName = "default",
                photoX = 0,
                photoY = (profile.height * 0.4f).toInt(),
                photoWidth = profile.width,
                photoHeight = profile.width,
                displayName = "Default"
            )
        }

        // Expects names like work_card_template_<name>_<x>_<y>_<width>_<height>.<ext>
        fun fromFileName(fileName: String): WorkCardTemplateConfig? {
            return try {
                val nameWithoutExt = fileName.substringBeforeLast(".")
                if (!nameWithoutExt.startsWith("work_card_template_")) return null

                val parts = nameWithoutExt.removePrefix("work_card_template_").split("_")
                // Four coordinates plus at least one name part are needed; the name itself may
                // contain underscores, because only the last four parts are read as numbers.
                if (parts.size < 5) return null

                val photoX = parts[parts.size - 4].toInt()
                val photoY = parts[parts.size - 3].toInt()
                val photoWidth = parts[parts.size - 2].toInt()
                val photoHeight = parts[parts.size - 1].toInt()

                // For example, work_card_template_dark_blue_10_20_300_400.png gives name
                // dark_blue, x 10, y 20, width 300, height 400 and display name Dark Blue.
                val templateName = parts.dropLast(4).joinToString("_")

                WorkCardTemplateConfig(
                    templateName = templateName,
                    photoX = photoX,
                    photoY = photoY,
                    photoWidth = photoWidth,
                    photoHeight = photoHeight,
                    displayName = templateName.replace("_", " ").split(" ").joinToString(" ") { word ->
                        word.replaceFirstChar { char -> char.uppercase() }
                    }
                )
            } catch (e: Exception) {
                // A coordinate that is not an integer throws NumberFormatException, which ends
                // here as null.
                null
            }
        }
    }
}
