/*
 * Runs suspend blocks and flows in launched jobs, doing the work on the IO dispatcher and
 * delivering callbacks on the main dispatcher, for lifecycle owners (through their lifecycleScope)
 * and plain scopes alike. Owner variants delegate to scope variants, and the top-level executeFor
 * and executeIn only reorder arguments. Callback APIs (Play services Task, BillingClient product
 * queries, OkHttp Call) are turned into suspend functions by resuming a continuation from their
 * listeners. Every launch here shares the same do-nothing exceptionHandler.
 */
package net.garvotia.core.domain

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.QueryProductDetailsParams
import com.google.android.gms.tasks.Task
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.coroutines.suspendCoroutine
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.onCompletion
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import timber.log.Timber

/**
 * Ignores any uncaught exception handed to it, so a failure inside a job launched with it is not
 * passed on to the thread's default handler.
 */
val exceptionHandler: CoroutineExceptionHandler = object : AbstractCoroutineContextElement(CoroutineExceptionHandler.Key),
    CoroutineExceptionHandler {
    override fun handleException(context: CoroutineContext, exception: Throwable) {}
}

fun <T> LifecycleOwner.execute(
    block: suspend () -> T,
    onSuccess: (T) -> Unit,
    onError: ((Throwable) -> Unit)? = null,
    onCompleted: (() -> Unit)? = null
): Job = lifecycleScope.execute(block, onSuccess, onError, onCompleted)

fun <T> CoroutineScope.execute(
    block: suspend () -> T,
    onSuccess: (T) -> Unit,
    onError: ((Throwable) -> Unit)? = null,
    onCompleted: (() -> Unit)? = null
): Job {
    // Launched on Main so onSuccess, onError and onCompleted run on the main thread; only block
    // moves to IO.
    val job = launch(Dispatchers.Main + exceptionHandler) {
        try {
            val result = withContext(Dispatchers.IO) { block() }
            onSuccess(result)
        } catch (cancellationException: CancellationException) {
            Timber.e(cancellationException)
        } catch (throwable: Throwable) {
            // An exception thrown by onSuccess itself also lands here and is passed to onError.
            onError?.invoke(throwable)
        } finally {
            // Runs after success, error or cancellation alike, once the body has started.
            onCompleted?.invoke()
        }
    }

    // The cause is null on normal completion; a non-null cause, such as a cancellation, is
    // printed.
    job.invokeOnCompletion {
        it?.printStackTrace()
    }

    return job
}

/** The same, called with the owner or the scope as the first argument. */
@JvmName("executeFor")
fun <T> execute(
    owner: LifecycleOwner,
    action: suspend () -> T,
    onSuccess: (T) -> Unit,
    onError: ((Throwable) -> Unit)? = null,
    onComplete: (() -> Unit)? = null
): Job = owner.execute(action, onSuccess, onError, onComplete)

@JvmName("executeIn")
fun <T> execute(
    scope: CoroutineScope,
    action: suspend () -> T,
    onSuccess: (T) -> Unit,
    onError: ((Throwable) -> Unit)? = null,
    onComplete: (() -> Unit)? = null
): Job = scope.execute(action, onSuccess, onError, onComplete)

fun <T> LifecycleOwner.launchAndForget(
    block: suspend () -> T
): Job = lifecycleScope.launchAndForget(block)

/**
 * Drops the block's result and every exception, cancellation included, so the caller only gets the
 * Job.
 */
fun <T> CoroutineScope.launchAndForget(block: suspend () -> T): Job {
    return launch(Dispatchers.Main + exceptionHandler) {
        try {
            withContext(Dispatchers.IO) { block() }
        } catch (cancellationException: CancellationException) {
        } catch (throwable: Throwable) {
        }
    }
}

fun <T> LifecycleOwner.consume(
    flow: Flow<T>,
    onEach: (isFirst: Boolean, value: T) -> Unit,
    onError: ((Throwable) -> Unit)? = null,
    onComplete: (() -> Unit)? = null
): Job = lifecycleScope.consume(flow, onEach, onError, onComplete)

fun <T> CoroutineScope.consume(
    flow: Flow<T>,
    onEach: (isFirst: Boolean, value: T) -> Unit,
    onError: ((Throwable) -> Unit)? = null,
    onComplete: (() -> Unit)? = null
): Job {
    // The flow is collected on IO; each callback hops to Main.
    val job = launch(Dispatchers.IO + exceptionHandler) {
        var isFirst = true
        // Consecutive equal values are dropped: emissions 1, 1, 2 call onEach for 1 and 2 only.
        flow.distinctUntilChanged()
            .onCompletion {
                withContext(Dispatchers.Main) {
                    onComplete?.invoke()
                }
            }
            .catch { throwable ->
                withContext(Dispatchers.Main) {
                    onError?.invoke(throwable)
                }
            }
            .collect { value ->
                withContext(Dispatchers.Main) {
                    onEach(isFirst, value)
                    // Set inside the Main block, so only the first distinct value gets isFirst
                    // true.
                    isFirst = false
                }
            }
    }

    job.invokeOnCompletion {
        it?.printStackTrace()
    }

    return job
}

suspend fun <T> Task<T>.await(): T {
    // Fast path: an already finished task is read without suspending.
    return if (isComplete) {
        if (isSuccessful) {
            result
        } else if (isCanceled) {
            throw CancellationException("Task was cancelled")
        } else {
            // A failed task with no exception makes checkNotNull throw IllegalStateException.
            throw checkNotNull(exception)
        }
    } else {
        // Not cancellable: a cancelled caller keeps waiting until the task reports success,
        // failure or cancellation.
        suspendCoroutine { cont ->
            addOnSuccessListener {
                cont.resume(it)
            }
            addOnFailureListener {
                cont.resumeWithException(it)
            }
            addOnCanceledListener {
                cont.resumeWithException(CancellationException("Task was cancelled"))
            }
        }
    }
}

/**
 * Called with params only, this resolves to the extension; inside, the two-argument call resolves
 * to the member and resumes once with the result code and list.
 */
suspend fun BillingClient.queryProductDetailsAsync(
    params: QueryProductDetailsParams
): Pair<BillingResult, List<ProductDetails>> = suspendCoroutine { cont ->
    this.queryProductDetailsAsync(params) { billingResult, productDetails ->
        cont.resume(billingResult to productDetails)
    }
}

/**
 * Suspend function to start a [Call].
 *
 * ```
 * suspend fun executeCall(): Response {
 *   val call = okHttpClient.newCall(request)
 *   return call.await()
 * }
 * ```
 */
@OptIn(ExperimentalCoroutinesApi::class)
suspend fun Call.await(): Response {
    return suspendCancellableCoroutine { continuation ->
        enqueue(object : Callback {
            override fun onResponse(call: Call, response: Response) {
                // If the coroutine was cancelled before the response arrived, the lambda gets the
                // cause and prints it.
                continuation.resume(response) { throwable ->
                    throwable.printStackTrace()
                }
            }

            override fun onFailure(call: Call, e: IOException) {
                // Cancelling the call makes OkHttp report a failure; skipping it avoids resuming
                // an already cancelled continuation.
                if (continuation.isCancelled) return
                continuation.resumeWithException(e)
            }
        })

        // Cancelling the waiting coroutine cancels the HTTP call too.
        continuation.invokeOnCancellation {
            try {
                cancel()
            } catch (ex: Throwable) {
                ex.printStackTrace()
            }
        }
    }
}
