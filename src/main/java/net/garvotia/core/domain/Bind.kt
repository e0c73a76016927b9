/*
 * Property delegates that find a view by id on first access and keep the result, for activities,
 * fragments, dialog fragments and views.
 */
package net.garvotia.core.domain

import android.app.Activity
import android.view.View
import androidx.annotation.IdRes
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment

fun <T : View> Activity.bind(@IdRes idRes: Int): Lazy<T> = unsafeLazy { findViewById(idRes) }
fun <T : View> Activity.mayBind(@IdRes idRes: Int): Lazy<T?> = unsafeLazy { findViewById(idRes) }

fun <T : View> Fragment.bind(@IdRes idRes: Int): Lazy<T> = unsafeLazy { view?.findViewById<T>(idRes) as T }
/**
 * Returns null when the fragment has no view or the id is not found, and that null stays cached
 * for later reads.
 */
fun <T : View> Fragment.mayBind(@IdRes idRes: Int): Lazy<T?> = unsafeLazy { view?.findViewById(idRes) }

fun <T : View> DialogFragment.bind(@IdRes idRes: Int): Lazy<T> = unsafeLazy { dialog?.findViewById<T>(idRes) as T }
fun <T : View> DialogFragment.mayBind(@IdRes idRes: Int): Lazy<T?> = unsafeLazy { dialog?.findViewById(idRes) }

fun <T : View> View.bind(@IdRes idRes: Int): Lazy<T> = unsafeLazy { findViewById(idRes) }
fun <T : View> View.mayBind(@IdRes idRes: Int): Lazy<T?> = unsafeLazy { findViewById(idRes) }

/**
 * Uses no synchronization. The first read runs the lookup, and later reads return the stored
 * value.
 */
private fun <T> unsafeLazy(initializer: () -> T) = lazy(LazyThreadSafetyMode.NONE, initializer)
