/*
 * Global IO coroutine scope; every read of the context makes a new SupervisorJob, so launches
 * share no parent job.
 */
package net.garvotia

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlin.coroutines.CoroutineContext

object AppScope : CoroutineScope {

    override val coroutineContext: CoroutineContext
        get() = SupervisorJob() + Dispatchers.IO
}
