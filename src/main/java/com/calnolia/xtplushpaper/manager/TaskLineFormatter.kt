/*
 * Turns a taskId-to-TaskProgress map entry into one indented text line showing state, percent
 * progress and title. It fits a joinToString transform.
 */
package com.calnolia.xtplushpaper.manager

internal object TaskLineFormatter : (Map.Entry<String, GlobalProgressManager.TaskProgress>) -> CharSequence {
    override fun invoke(entry: Map.Entry<String, GlobalProgressManager.TaskProgress>): CharSequence {
        val (id, task) = entry
        return "  - $id: ${task.state}, 进度=${task.progress}%, 标题=${task.title}"
    }
}
