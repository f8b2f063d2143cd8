/*
 * Click handler for a hot-news item, usable wherever a () -> Unit is expected. Invoking it
 * launches a coroutine in the fragment's lifecycle scope. That coroutine checks attachment and
 * network, then passes the item's URL, title and id to the fragment's import handler through a
 * background service.
 */
package com.calnolia.xtplushpaper.fragment

import androidx.lifecycle.lifecycleScope

import com.calnolia.xtplushpaper.data.HotNews
import com.calnolia.xtplushpaper.manager.GlobalProgressManager
import com.calnolia.xtplushpaper.network.DeviceEndpointProvider
import com.calnolia.xtplushpaper.utils.Logger

import kotlinx.coroutines.launch

class HotNewsItemClickAction(
    private val fragment: HotNewsFragment,
    private val hotNews: HotNews
) : () -> Unit {
    override fun invoke() {
        fragment.lifecycleScope.launch {
            // Stop if the fragment detached before the coroutine ran, because requireContext below
            // would throw.
            if (!fragment.isAdded) {
                Logger.w("HotNewsFragment", "Fragment未附着，跳过精读")
                return@launch
            }
            if (!fragment.checkNetworkBeforeTask(GlobalProgressManager.TaskType.HOT_NEWS_READ)) {
                return@launch
            }

            fragment.executeWithService { service ->
                val importHandler = fragment.hotNewsImportHandler
                // Set the service before starting the import; if the handler is null, both calls
                // are skipped and the lambda still returns true.
                importHandler?.setBackgroundService(service)
                importHandler?.startHotNewsImport(
                    hotNews.url,
                    hotNews.title,
                    hotNews.id.toString()
                )
                DeviceEndpointProvider.isHotspotMode(fragment.requireContext())
                true
            }
        }
    }
}
