/*
 * Gathers the available work-card templates by pairing PNG files in the asset root with drawable
 * resources of the same base name. Each template's config is parsed from that file name. If no
 * file yields both a config and a drawable, two built-in templates with localized display names
 * are returned instead. A lookup by drawable ID rebuilds this list on every call.
 */
package com.calnolia.xtplushpaper.workcard

import android.content.Context
import com.calnolia.xtplushpaper.R

object WorkCardTemplateManager {
    fun getAllTemplates(context: Context): List<TemplateItem> {
        val templates = mutableListOf<TemplateItem>()
        val assetManager = context.resources.assets
        val resources = context.resources

        // A null asset listing is treated as an empty one.
        val templateFiles = assetManager.list("")?.filter { fileName ->
            fileName.startsWith("work_card_template_") && fileName.endsWith(".png")
        } ?: emptyList()

        for (fileName in templateFiles) {
            val config = WorkCardTemplateConfig.fromFileName(fileName) ?: continue
            // getIdentifier returns 0 when no drawable has the file's base name, so such files are
            // left out.
            val resId = resources.getIdentifier(
                fileName.substringBeforeLast("."),
                "drawable",
                context.packageName
            )
            if (resId != 0) {
                templates.add(TemplateItem(resId, config))
            }
        }

        // The fallback is used only when the scan found nothing; a single valid file replaces both
        // built-in templates.
        if (templates.isEmpty()) {
            templates.addAll(getDefaultTemplates(context))
        }

        return templates
    }

    private fun getDefaultTemplates(context: Context): List<TemplateItem> {
        return listOf(
            TemplateItem(
                R.drawable.work_card_template_classic_0_320_480_480,
                WorkCardTemplateConfig(
                    templateName = "classic",
                    photoX = 0,
                    photoY = 320,
                    photoWidth = 480,
                    photoHeight = 480,
                    displayName = context.getString(R.string.work_card_template_classic_display)
                )
            ),
            TemplateItem(
                R.drawable.work_card_template_modern_100_100_280_280,
                WorkCardTemplateConfig(
                    templateName = "modern",
                    photoX = 100,
                    photoY = 100,
                    photoWidth = 280,
                    photoHeight = 280,
                    displayName = context.getString(R.string.work_card_template_modern_display)
                )
            )
        )
    }

    /**
     * Returns the config of the first template whose drawable ID matches, or null if none does.
     */
    fun getConfigByDrawableId(context: Context, drawableId: Int): WorkCardTemplateConfig? {
        return getAllTemplates(context).find { it.drawableId == drawableId }?.config
    }

    data class TemplateItem(
        val drawableId: Int,
        val config: WorkCardTemplateConfig
    )
}
