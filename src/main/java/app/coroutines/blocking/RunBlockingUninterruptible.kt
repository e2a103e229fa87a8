package app.coroutines.blocking

import kotlin.coroutines.ContinuationInterceptor
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.DelicateCoroutinesApi
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

/**
 * Runs [block] to completion on the calling thread. An interrupt of that thread
 * does not abort the wait; the wait is simply entered again.
 */
@OptIn(DelicateCoroutinesApi::class, ExperimentalCoroutinesApi::class)
fun <T> runBlockingUninterruptible(block: suspend CoroutineScope.() -> T): T {
    // Clears any pending interrupt first, so the runBlocking below does not throw
    // InterruptedException as soon as it starts waiting.
    Thread.interrupted()
    return runBlocking {
        val dispatcher = coroutineContext[ContinuationInterceptor]!!
        val deferred = CompletableDeferred<T>()
        // UNDISPATCHED starts block on this thread at once. GlobalScope keeps it out of the outer
        // scope, and failures reach the caller only through deferred.
        GlobalScope.launch(dispatcher, start = CoroutineStart.UNDISPATCHED) {
            runCatching { block() }.fold(
                onSuccess = { deferred.complete(it) },
                onFailure = { deferred.completeExceptionally(it) },
            )
        }
        // Wait again whenever the blocking wait is interrupted.
        while (!deferred.isCompleted) {
            try {
                // The nested runBlocking keeps running block's continuations on the same
                // dispatcher. An interrupt ends only this wait, and the loop enters it again.
                return@runBlocking runBlocking(dispatcher) { deferred.await() }
            } catch (e: InterruptedException) {}
        }
        // The wait did not run, so deferred was already complete. getCompleted rethrows block's
        // failure.
        deferred.getCompleted()
    }
}
