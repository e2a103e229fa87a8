package exec

import androidx.concurrent.futures.CallbackToFutureAdapter
import kotlin.coroutines.Continuation
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope

/**
 * Coroutine body that runs [block] and resolves [completer] with its result: a cancellation
 * cancels the completer, any other failure becomes its exception.
 */
class CompleterBlock<T>(
    private val block: suspend CoroutineScope.() -> T,
    private val completer: CallbackToFutureAdapter.Completer<T>,
    @Suppress("UNUSED_PARAMETER") continuation: Continuation<*>?,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        try {
            val result = scope.block()
            completer.set(result)
        } catch (e: CancellationException) {
            completer.setCancelled()
        } catch (throwable: Throwable) {
            completer.setException(throwable)
        }
    }
}
