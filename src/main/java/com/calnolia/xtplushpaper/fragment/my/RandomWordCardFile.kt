/*
 * Delegates to the fragment's word-card generator, where null means no card was produced.
 */
package com.calnolia.xtplushpaper.fragment.my

import java.io.File

internal fun ImportFragment.createRandomWordCardFile(): File? = wordCardGenerator.generateWordCard()
