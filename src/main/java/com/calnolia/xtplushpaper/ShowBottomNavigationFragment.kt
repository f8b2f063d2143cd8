/*
 * Shows the Vision or hot-news fragment depending on the flag, then refreshes the navigation text.
 */
package com.calnolia.xtplushpaper

suspend fun MainActivity.showBottomNavigationFragment(shouldShow: Boolean) {
    if (shouldShow) {
        showVisionFragment()
    } else {
        showHotNewsFragment()
    }
    updateBottomNavigationText()
}
