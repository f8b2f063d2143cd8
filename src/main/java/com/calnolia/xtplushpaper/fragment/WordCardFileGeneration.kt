/*
 * Returns the word card generator's file, or null, unchanged.
 */
package com.calnolia.xtplushpaper.fragment

import java.io.File

internal suspend fun ImportFragment.generateWordCardFile(): File? {
    return wordCardGenerator.generateWordCard()
}
