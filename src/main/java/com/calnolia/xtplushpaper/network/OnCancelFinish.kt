/*
 * Serves as a (Throwable?) -> Unit handler that ignores its cause. It calls
 * invokeSuspendLambda12Finish with the same shared search state, passing null where the service
 * listener passes a matched address.
 */
package com.calnolia.xtplushpaper.network

import java.util.concurrent.atomic.AtomicBoolean
import javax.jmdns.JmDNS
import javax.jmdns.ServiceListener
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.CoroutineScope

class OnCancelFinish(
    private val completed: AtomicBoolean,
    private val listenersLock: Any,
    private val timeoutScope: CoroutineScope,
    private val continuation: CancellableContinuation<String?>,
    private val listeners: MutableList<Pair<String, ServiceListener>>,
    private val jmDNS: JmDNS
) : (Throwable?) -> Unit {
    override fun invoke(cause: Throwable?) {
        invokeSuspendLambda12Finish(
            completed, listenersLock, timeoutScope,
            continuation, listeners, jmDNS, null
        )
    }

}
