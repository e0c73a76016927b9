/*
 * Shows a RecyclerView together with a progress indicator and an error view, all inflated from the
 * fragment's own layout. ensureList binds these views lazily on first use once the view exists. An
 * adapter passed before then is held and attached at that point, and if a progress bar exists the
 * list starts hidden behind it. setListShown swaps progress and list visibility, optionally with
 * fades, and onDestroyView drops the view references so the next view is bound afresh.
 */
package net.garvotia.core.ui

import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils

import androidx.recyclerview.widget.RecyclerView

import net.garvotia.R

open class RecyclerViewFragment : BaseFragment() {

    private val handler = Handler()

    private var list: RecyclerView? = null
    private var adapter: RecyclerView.Adapter<*>? = null

    private var listShown: Boolean = false
    private var progressBar: View? = null
    private var errorView: ErrorView? = null
    private var listContainer: View? = null

    /** Obtenir le [RecyclerView] de la vue du Fragment.  */
    val recyclerView: RecyclerView?
        get() {
            ensureList()
            return list
        }

    /**
     * Posted by ensureList and removed in onDestroyView, because it dereferences list, which is
     * nulled there.
     */
    private val requestFocus = Runnable { list!!.focusableViewAvailable(list) }

    val isListShown: Boolean
        get() = listShown

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_recycleriew, container, false)
    }

    override fun onDestroyView() {
        handler.removeCallbacks(requestFocus)
        list = null
        listShown = false
        progressBar = null
        errorView = null
        super.onDestroyView()
    }

    fun setHasFabVisible(visible: Boolean) {
        // Reserves bottom padding so the last items can scroll clear of the floating button; going
        // through the recyclerView getter binds the views and throws if none exist yet.
        val fabHeight = if (visible) resources.getDimensionPixelSize(R.dimen.fabBehindView_paddingBottom) else 0
        recyclerView?.setPadding(0, 0, 0, fabHeight)
    }

    fun setListAdapter(adapter: RecyclerView.Adapter<*>?) {
        // Before the views are bound, only the field is set and ensureList attaches the adapter
        // later; the list is animated in only when the view is attached to a window.
        val hadAdapter = this.adapter != null
        this.adapter = adapter
        if (list != null) {
            list!!.adapter = adapter
            if (!listShown && !hadAdapter) {
                // The list was hidden, and previously didn't have an
                // adapter.  It is now time to show it.
                setListShown(true, requireView().windowToken != null)
            }
        }
    }

    fun setErrorText(text: CharSequence) {
        ensureList()
        if (errorView == null) {
            throw IllegalStateException("Can't be used with a custom content view")
        }
        errorView!!.setErrorMessage(text)
    }

    fun setErrorMessageShown(show: Boolean) {
        // This does not call ensureList, so it does nothing until the error view has been bound.
        errorView?.visibility = if (show) View.VISIBLE else View.GONE
    }

    fun setListShownNoAnimation(shown: Boolean) {
        setListShown(shown, false)
    }

    @JvmOverloads
    fun setListShown(shown: Boolean, animate: Boolean = true) {
        ensureList()
        if (progressBar == null) {
            throw IllegalStateException("Can't be used with a custom content view")
        }
        // An unchanged state returns early, so repeated calls replay no animation.
        if (this.listShown == shown) {
            return
        }
        this.listShown = shown
        if (shown) {
            if (animate) {
                progressBar?.startAnimation(AnimationUtils.loadAnimation(activity, android.R.anim.fade_out))
                listContainer?.startAnimation(AnimationUtils.loadAnimation(activity, android.R.anim.fade_in))
            } else {
                progressBar?.clearAnimation()
                listContainer?.clearAnimation()
            }
            progressBar?.visibility = View.GONE
            listContainer?.visibility = View.VISIBLE
        } else {
            if (animate) {
                progressBar?.startAnimation(AnimationUtils.loadAnimation(activity, android.R.anim.fade_in))
                listContainer?.startAnimation(AnimationUtils.loadAnimation(activity, android.R.anim.fade_out))
            } else {
                progressBar?.clearAnimation()
                listContainer?.clearAnimation()
            }
            progressBar?.visibility = View.VISIBLE
            listContainer?.visibility = View.GONE
        }
    }

    private fun ensureList() {
        if (list != null) {
            return
        }
        val root = view ?: throw IllegalStateException("Content view not yet created")
        progressBar = root.findViewById(android.R.id.progress)
        listContainer = root.findViewById(R.id.listContainer)
        list = root.findViewById<RecyclerView>(R.id.list) ?: throw RuntimeException("Your content must have a ListView whose id attribute is 'android.R.id.getList'")
        errorView = root.findViewById(R.id.errorView)
        errorView?.visibility = View.GONE
        // Marked shown first so that setListShown(false, false) below really hides the list and
        // shows the progress bar.
        listShown = true
        when {
            adapter != null -> {
                // Clearing the field makes setListAdapter treat this as a first adapter; since
                // listShown is already true, the list stays visible.
                val adapter = this.adapter
                this.adapter = null
                setListAdapter(adapter)
            }
            progressBar != null -> setListShown(false, false)
        }
        handler.post(requestFocus)
    }
}
