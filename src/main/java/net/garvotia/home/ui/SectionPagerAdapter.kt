/*
 * A FragmentStatePagerAdapter that creates page fragments by class, with optional per-position
 * titles and argument bundles. It tracks live fragments in a list indexed by position, which
 * instantiateItem fills and destroyItem clears, so callers can look up a page or remove every live
 * one in one transaction. After an update pass that leaves every slot filled, it notifies a
 * listener once. setFragmentClasses must be called before the pager asks for the count or an item.
 */
package net.garvotia.home.ui

import android.app.Activity
import android.os.Bundle
import android.view.ViewGroup

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter

import timber.log.Timber

class SectionPagerAdapter(
    private val activity: Activity,
    supportFragmentManager: FragmentManager
) : FragmentStatePagerAdapter(supportFragmentManager) {

    var titles: IntArray? = null
    var args: List<Bundle>? = null
    var onItemCreatedListener: OnFragmentsCreatedListener? = null
    /**
     * Dereferenced with !! in getCount and getItem, so those throw NullPointerException until
     * setFragmentClasses is called.
     */
    private var fragmentClasses: List<Class<out Fragment>>? = null
    private var fragments: MutableList<Fragment?> = arrayListOf()
    /**
     * A latch that stops the listener from firing more than once per adapter.
     */
    private var onFragmentsCreatedListenerTriggered: Boolean = false

    /**
     * Resets tracking to one null slot per class, for example three classes give [null, null,
     * null], which drops any earlier fragment references.
     */
    fun setFragmentClasses(fragmentClasses: List<Class<out Fragment>>) {
        this.fragmentClasses = fragmentClasses
        fragments = ArrayList(fragmentClasses.size)
        for (i in fragmentClasses.indices)
            fragments.add(null)
    }

    /**
     * The superclass calls this only when it has no existing fragment for the position; the
     * instance is built from the class name.
     */
    override fun getItem(position: Int): Fragment {
        val fragmentClass = fragmentClasses!![position]
        Timber.d("getItem $position : ${fragmentClass.canonicalName}")
        return Fragment.instantiate(activity, fragmentClass.canonicalName)
    }

    /**
     * The slot is recorded for both new and reused fragments. Arguments apply only when the list
     * covers the position: with two bundles and three pages, page 2 gets none.
     */
    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val fragment = super.instantiateItem(container, position) as Fragment
        Timber.d("instantiateItem $position : $fragment")
        fragments[position] = fragment

        if (args != null && args!!.size > position)
            fragment.arguments = args!![position]

        return fragment
    }

    override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
        Timber.w("destroyItem $position")
        super.destroyItem(container, position, `object`)
        // Clearing the slot makes getFragment return null and stops finishUpdate counting this
        // page as created.
        fragments[position] = null
    }

    override fun finishUpdate(container: ViewGroup) {
        super.finishUpdate(container)

        // This callback is called whether the item was just created or it existed already
        // ie. Switching between 2 pages
        if (onItemCreatedListener != null && !onFragmentsCreatedListenerTriggered) {
            // Check if all fragments are created
            var areAllFragmentCreated = true
            for (content in fragments)
                if (content == null) {
                    areAllFragmentCreated = false
                    break
                }

            // With slots [f0, f1, null] nothing fires until page 2 is instantiated; with zero
            // classes no slot is null, so the first finishUpdate fires at once.
            if (areAllFragmentCreated) {
                Timber.d("finishUpdate")
                onItemCreatedListener!!.onFragmentsCreated()
                onFragmentsCreatedListenerTriggered = true
            }
        }
    }

    override fun getCount(): Int = fragmentClasses!!.size

    override fun getPageTitle(position: Int): CharSequence? {
        // Titles are string resource IDs indexed by position; a shorter array throws for later
        // pages.
        return if (titles == null) null else activity.getString(titles!![position])
    }

    /**
     * Returns null for pages that are not instantiated yet or already destroyed.
     */
    fun getFragment(position: Int): Fragment? {
        val fragment = fragments[position]
        Timber.d("getFragment $position : $fragment")
        return fragment
    }

    /**
     * Removes all created fragments from the given fragment manager.
     */
    fun removeFragments(fm: FragmentManager) {
        // Only non-null slots are removed, all in a single transaction committed asynchronously
        // with commit().
        val t = fm.beginTransaction()
        var i = 0
        for (f in fragments) {
            if (f != null) {
                Timber.d("removeFragments $f")
                t.remove(f)
                i++
            }
        }
        Timber.i("Removed Fragments : $i")
        t.commit()
    }

    interface OnFragmentsCreatedListener {

        fun onFragmentsCreated()
    }

}
