/*
 * Runs as a suspend function of a coroutine scope, filling one mutable list that the fragment's
 * scan appends to in place before it is sorted with two chained comparators and returned.
 */
package com.calnolia.xtplushpaper.fragment.wallpaper

import android.graphics.Typeface
import com.calnolia.xtplushpaper.R
import kotlinx.coroutines.CoroutineScope

/**
 * Builds the sorted font list for the picker: the system default font, the fonts found by
 * [TextToImageFragment.scanSystemFonts], and framework typefaces when fewer than three are available.
 */
internal class AvailableFontsScan(
    private val fragment: TextToImageFragment,
) : suspend (CoroutineScope) -> List<FontInfo> {
    override suspend fun invoke(scope: CoroutineScope): List<FontInfo> {
        // A fragment that is not added yields an empty list before any strings are looked up.
        if (!fragment.isAdded) {
            return emptyList()
        }

        val fonts = ArrayList<FontInfo>()
        fragment.getStringSafe(R.string.text_to_image_system_default_font)?.let { defaultName ->
            fonts.add(FontInfo("default", defaultName, Typeface.DEFAULT))
        }

        fragment.scanSystemFonts(fonts)

        // The count includes the default entry, so default plus one scanned font (size 2) still
        // gets the fallbacks; each one is skipped when its label string comes back null.
        if (fonts.size < 3) {
            fragment.getStringSafe(R.string.text_to_image_system_bold_font)?.let { boldName ->
                fonts.add(FontInfo("default_bold", boldName, Typeface.DEFAULT_BOLD))
            }
            fragment.getStringSafe(R.string.text_to_image_sans_serif_font)?.let { sansName ->
                fonts.add(FontInfo("sans_serif", sansName, Typeface.SANS_SERIF))
            }
            fragment.getStringSafe(R.string.text_to_image_serif_font)?.let { serifName ->
                fonts.add(FontInfo("serif", serifName, Typeface.SERIF))
            }
            fragment.getStringSafe(R.string.text_to_image_monospace_font)?.let { monoName ->
                fonts.add(FontInfo("monospace", monoName, Typeface.MONOSPACE))
            }
        }

        // The entry named "default" sorts first, and ties fall back to displayName order.
        fonts.sortWith(ScanFontsThenByComparator<FontInfo>(DefaultLastComparator<FontInfo>()))
        return fonts
    }
}
