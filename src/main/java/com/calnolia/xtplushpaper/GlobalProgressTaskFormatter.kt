/*
 * Formats one task's progress as an indented line with its id, state, percentage and title.
 */
package com.calnolia.xtplushpaper

import com.calnolia.xtplushpaper.manager.GlobalProgressManager

internal val globalProgressTaskFormatter: (GlobalProgressManager.TaskProgress) -> CharSequence = {
    "  - ${it.taskId}: ${it.state}, 进度=${it.progress}%, 标题=${it.title}"
}
