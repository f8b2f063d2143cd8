/*
 * Exercises TaskQueueManager on the reader's hotspot through a submit helper that records each
 * task id in ran before its operation runs, so the order of ran is the order in which tasks
 * started. GlobalProgressManager's active task map gives each task's state. Tests hold slots with
 * latches, fail a task once, and move the phone between home Wi-Fi, the hotspot and a LAN
 * connection to see when queued work starts.
 */
package com.calnolia.xtplushpaper.push

import com.calnolia.xtplushpaper.host.HostNetwork
import com.calnolia.xtplushpaper.manager.GlobalProgressManager
import com.calnolia.xtplushpaper.manager.GlobalProgressManager.TaskType
import com.calnolia.xtplushpaper.manager.TaskPriority
import com.calnolia.xtplushpaper.manager.TaskQueueManager
import com.calnolia.xtplushpaper.network.DeviceEndpointProvider
import com.calnolia.xtplushpaper.push.ReaderSession.until
import com.calnolia.xtplushpaper.wifi.WiFiManager
import java.util.Collections
import java.util.concurrent.CountDownLatch
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The push queue's rules, on the reader's hotspot: order by priority, retry, cancel, and waiting for the reader. */
@RunWith(RobolectricTestRunner::class)
class TaskQueueTest {
    /**
     * Synchronized because tasks add to it from threads other than the test's while the test reads
     * it.
     */
    private val ran = Collections.synchronizedList(mutableListOf<String>())
    private lateinit var queue: TaskQueueManager

    @Before
    fun setUp() {
        ReaderSession.start("13800138104")
        HostNetwork.joinReaderHotspot(ReaderSession.app)
        DeviceEndpointProvider.useHotspotEndpoint()
        queue = TaskQueueManager.getInstance(ReaderSession.app)
    }

    private fun state(id: String) = GlobalProgressManager.getInstance(ReaderSession.app).activeTasksFlow.value[id]?.state

    /**
     * A 10 ms retry delay keeps retries fast; by default the task succeeds.
     */
    private fun submit(id: String, priority: TaskPriority = TaskPriority.NORMAL, op: suspend () -> Boolean = { true }) =
        queue.submitTask(id, TaskType.FILE_IMPORT, id, priority, retryDelayMs = 10) { ran += id; op() }

    @Test
    fun urgentTaskOvertakesQueuedOnesAndACancelledOneNeverRuns() {
        // On the hotspot three pushes run at once: three held ones fill the queue's slots
        val gates = List(3) { CountDownLatch(1) }
        // Each busy task blocks on its own latch and holds a slot until released.
        gates.forEachIndexed { i, gate -> submit("busy$i") { gate.await(); true } }
        assertTrue(until { ran.size == 3 })
        submit("normal"); submit("dropped"); submit("urgent", TaskPriority.URGENT)
        assertTrue(runBlocking { queue.cancelTask("dropped") })
        gates[0].countDown()
        assertTrue(until(15000) { ran.size >= 4 })
        // One slot was freed, and urgent, submitted last, runs fourth, ahead of normal.
        assertEquals("urgent", ran[3])
        gates.drop(1).forEach { it.countDown() }
        assertTrue(until(15000) { state("normal") == GlobalProgressManager.TaskState.SUCCESS })
        // busy0 to busy2, urgent and normal make five runs; dropped never started.
        assertEquals(5, ran.size)
        assertEquals(GlobalProgressManager.TaskState.CANCELLED, state("dropped"))
    }

    @Test
    fun failedPushIsTriedAgain() {
        // The first run sees ran.size 1 and fails; the retry sees 2 and succeeds.
        submit("flaky") { ran.size > 1 }
        assertTrue(until(15000) { state("flaky") == GlobalProgressManager.TaskState.SUCCESS })
        assertEquals(listOf("flaky", "flaky"), ran.toList())
    }

    @Test
    fun pushWaitsWhileThePhoneIsOffTheReadersWiFi() {
        HostNetwork.connectWifi(ReaderSession.app)
        submit("later")
        // On home Wi-Fi without the reader the task is paused, and it does not run until the
        // hotspot is rejoined.
        assertTrue(until(15000) { queue.isTaskPausedForWiFi("later") })
        assertTrue(ran.isEmpty())
        HostNetwork.joinReaderHotspot(ReaderSession.app)
        assertTrue(until(15000) { ran == listOf("later") })
    }

    @Test
    fun pushGoesOverTheLanWhereThePhoneFindsTheReader() {
        HostNetwork.connectWifi(ReaderSession.app)
        // A successful LAN connection on home Wi-Fi is enough for the push to run.
        assertTrue(runBlocking { WiFiManager.getInstance(ReaderSession.app).tryLanConnection() })
        submit("lan")
        assertTrue(until(15000) { ran == listOf("lan") })
    }
}
