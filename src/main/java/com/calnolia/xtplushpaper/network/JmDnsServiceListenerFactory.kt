/*
 * Builds a JmDnsServiceListener for a given service type. Calling the factory as a function gives
 * each type its own listener, and every listener shares the same JmDNS instance, completion flag,
 * lock, timeout scope, continuation and listener list.
 */
package com.calnolia.xtplushpaper.network

import java.util.concurrent.atomic.AtomicBoolean
import javax.jmdns.JmDNS
import javax.jmdns.ServiceListener
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.CoroutineScope

class JmDnsServiceListenerFactory(
    private val jmDNS: JmDNS,
    private val completed: AtomicBoolean,
    private val listenersLock: Any,
    private val timeoutScope: CoroutineScope,
    private val continuation: CancellableContinuation<String?>,
    private val listeners: MutableList<Pair<String, ServiceListener>>
) : (String) -> JmDnsServiceListener {
    override fun invoke(type: String): JmDnsServiceListener {
        return JmDnsServiceListener(
            type, jmDNS, completed, listenersLock, timeoutScope,
            continuation, listeners
        )
    }

}
