/*
 * Reloads local sources only while the fragment is attached.
 */
package com.calnolia.xtplushpaper.fragment.vision

internal fun ShenqingSubscriptionFragment.reloadLocalSourcesIfAdded() {
    if (isAdded) loadShenqingSourcesFromLocal()
}
