/*
 * Wraps a function that takes a value and a continuation as a FlowCollector, so emit runs it in
 * the caller's coroutine. Equality and hashing use the wrapped function, so adapters over one
 * function count as equal.
 */
package net.garvotia.routes.ui.compose

import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.suspendCoroutineUninterceptedOrReturn
import kotlin.jvm.internal.FunctionAdapter
import kotlinx.coroutines.flow.FlowCollector

/**
 * SAM adapter that bridges a suspend function lambda to FlowCollector,
 * comparing instances by the wrapped function
 */
internal class FlowCollectorSamAdapter(
    private val function: Function2<Any?, Continuation<Unit>?, Any?>
) : FlowCollector<Any?>, FunctionAdapter {

    override suspend fun emit(value: Any?) {
        // The function gets the raw continuation: it either returns a result at once or suspends
        // and resumes it later.
        return suspendCoroutineUninterceptedOrReturn { continuation ->
            function.invoke(value, continuation)
        }
    }

    override fun equals(other: Any?): Boolean {
        val otherFlowCollector = other as? FlowCollector<*>
        // Only collectors that are also FunctionAdapters compare by delegate; null or anything
        // else gives false.
        val otherFunctionAdapter = otherFlowCollector as? FunctionAdapter
        return if (otherFunctionAdapter != null) {
            getFunctionDelegate() == otherFunctionAdapter.getFunctionDelegate()
        } else {
            false
        }
    }

    override fun getFunctionDelegate(): Function<*> = function

    override fun hashCode(): Int = getFunctionDelegate().hashCode()
}
