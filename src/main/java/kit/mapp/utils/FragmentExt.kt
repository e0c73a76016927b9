/*
 * Finds a fragment by its tag in the activity's support fragment manager, or builds a new one
 * through the manager's fragment factory and hands it back without adding it.
 */
package kit.mapp.utils

import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import kotlin.reflect.KClass
import timber.log.Timber

internal fun <T : Fragment> AppCompatActivity.getFragmentOrCreate(
    tag: String, fragmentClass: KClass<T>,
): T {
    // A newly created fragment is not committed here, so the caller must add it under the same tag
    // or the next lookup will create another one.
    var fragment = supportFragmentManager.findFragmentByTag(tag)
    if (fragment == null) {
        Timber.v("getFragmentOrAdd: Creating fragment ${fragmentClass.java.simpleName}")
        fragment = supportFragmentManager.fragmentFactory.instantiate(
            classLoader, fragmentClass.java.name
        )
    }
    // T is erased at runtime, so a fragment of some other class stored under this tag is not
    // rejected here and only fails where the caller uses it as T.
    @Suppress("UNCHECKED_CAST")
    return fragment as T
}
