/*
 * Timber tree that passes only WARN, ERROR and ASSERT calls to logcat, prefixing the tag with
 * "nao:"; DEBUG, INFO and VERBOSE are dropped.
 */
package net.garvotia.core.domain.timber

import android.util.Log

import timber.log.Timber

open class ProdTimberTree : Timber.DebugTree() {

    override fun log(priority: Int, tag: String?, message: String, t: Throwable?) {
        if (priority > Log.INFO) {
            super.log(
                priority,
                "nao:${tag}",
                message,
                t
            )
        }
    }

}
