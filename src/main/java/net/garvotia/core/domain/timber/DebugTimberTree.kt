/*
 * Timber debug tree that prefixes every tag with "nao:" before normal logcat output, so a null tag
 * becomes "nao:null".
 */
package net.garvotia.core.domain.timber

import timber.log.Timber

open class DebugTimberTree : Timber.DebugTree() {

    override fun log(priority: Int, tag: String?, message: String, t: Throwable?) {
        super.log(
            priority,
            "nao:${tag}",
            message,
            t
        )
    }

}
