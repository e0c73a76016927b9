package net.garvotia.core.ui

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.widget.AdapterView
import android.widget.ListAdapter
import android.widget.ListView
import net.garvotia.R

// ---------------------------------------------------
// A fragment hosting a ListView with progress and empty views
// ---------------------------------------------------
open class ListFragment : BaseFragment() {

    private val onClickListener = AdapterView.OnItemClickListener { parent, v, position, id ->
        onListItemClick(parent as ListView, v, position, id)
    }

    private val handler = Handler(Looper.myLooper()!!)

    private val requestFocus = Runnable {
        list!!.focusableViewAvailable(list)
    }

    /**
     * The standard list container.
     */
    private var listContainer: View? = null

    /**
     * The list view associated.
     */
    private var list: ListView? = null

    private var listShown = false

    private var adapter: ListAdapter? = null

    private var progressBar: View? = null

    private var standardEmptyView: ErrorView? = null

    /**
     * Provide default implementation to return a simple list view.
     */
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.fragment_list, container, false)
    }

    /**
     * Pending focus requests are dropped because the list they touch is cleared here.
     */
    override fun onDestroyView() {
        handler.removeCallbacks(requestFocus)
        list = null
        listShown = false
        progressBar = null
        standardEmptyView = null
        super.onDestroyView()
    }

    /**
     * This method will be called when an item in the list is selected.
     *
     * @param listView The [ListView] where the click happened.
     */
    open fun onListItemClick(listView: ListView, v: View, position: Int, id: Long) {
        // Left blank. To be overridden where necessary.
    }

    /**
     * Provide the adapter for the list view.
     */
    var listAdapter: ListAdapter?
        get() = adapter
        set(adapter) {
        val hadAdapter = this.adapter != null
        this.adapter = adapter
        if (list != null) {
            list!!.adapter = adapter

            // The list was hidden, and previously didn't have an adapter. It is now
            // time to show it.
            if (!listShown && !hadAdapter) {
                // Only animates when the view is attached to a window, since a detached view has
                // no window token.
                setListShown(true, requireView().windowToken != null)
            }
        }
    }

    /**
     * Get the ListView.
     */
    val listView: ListView
        get() {
            ensureList()
            return list!!
        }

    /**
     * Set the text to put in the default empty view when there is no content.
     */
    fun setEmptyText(text: CharSequence) {
        ensureList()
        if (standardEmptyView == null) {
            throw IllegalStateException("Can't be used with a custom content view")
        }
        standardEmptyView!!.setErrorMessage(text)
    }

    fun setListShownNoAnimation(shown: Boolean) {
        setListShown(shown, false)
    }

    /**
     * Whether the list is currently displayed.
     */
    val isListShown: Boolean
        get() = listShown

    /**
     * Control whether the list is being displayed.
     *
     * @param shown True if the list is to be displayed.
     */
    fun setListShown(shown: Boolean) {
        setListShown(shown, true)
    }

    /**
     * Control whether the list is being displayed.
     *
     * @param shown   True if the list is to be displayed.
     * @param animate True if the transition should be animated.
     */
    private fun setListShown(shown: Boolean, animate: Boolean) {
        ensureList()
        if (progressBar == null) {
            throw IllegalStateException("Can't be used with a custom content view")
        }
        // Repeated calls with the same state do nothing, which keeps a running fade from
        // restarting.
        if (listShown == shown) {
            return
        }
        listShown = shown
        if (shown) {
            if (animate) {
                progressBar!!.startAnimation(
                    AnimationUtils.loadAnimation(
                        activity, android.R.anim.fade_out
                    )
                )
                listContainer!!.startAnimation(
                    AnimationUtils.loadAnimation(
                        activity, android.R.anim.fade_in
                    )
                )
            } else {
                // Without animation, any fade still running is stopped so the visibility changes
                // below take effect at once.
                progressBar!!.clearAnimation()
                list!!.clearAnimation()
            }
            progressBar!!.visibility = View.GONE
            listContainer!!.visibility = View.VISIBLE
        } else {
            if (animate) {
                progressBar!!.startAnimation(
                    AnimationUtils.loadAnimation(
                        activity, android.R.anim.fade_in
                    )
                )
                listContainer!!.startAnimation(
                    AnimationUtils.loadAnimation(
                        activity, android.R.anim.fade_out
                    )
                )
            } else {
                progressBar!!.clearAnimation()
                listContainer!!.clearAnimation()
            }
            progressBar!!.visibility = View.VISIBLE
            listContainer!!.visibility = View.GONE
        }
    }

    /**
     * Attach to list view once the view hierarchy has been created.
     */
    private fun ensureList() {
        if (list != null) {
            return
        }
        val root = view ?: throw IllegalStateException("Content view not yet created")
        progressBar = root.findViewById(android.R.id.progress)
        listContainer = root.findViewById(R.id.listContainer)
        list = root.findViewById<View>(android.R.id.list) as ListView?
        if (list == null) {
            throw RuntimeException("Your content must have a ListView whose id attribute is 'android.R.id.getList'")
        }

        val rawEmptyView = root.findViewById<View>(android.R.id.empty)
        // Only an ErrorView empty view supports setEmptyText; any other empty view is still hooked
        // up to the list.
        if (rawEmptyView is ErrorView) {
            standardEmptyView = rawEmptyView
        }
        rawEmptyView?.let {
            it.visibility = View.GONE
            list!!.emptyView = it
        }

        // Marked shown first so the setListShown(false, false) call below is not skipped as a
        // no-op.
        listShown = true
        list!!.onItemClickListener = onClickListener
        // The adapter is cleared before being set again so setListAdapter treats it as new and
        // shows the list.
        if (adapter != null) {
            val adapter = adapter
            this.adapter = null
            listAdapter = adapter
        } else if (progressBar != null) {
            // We are starting without an adapter, so assume we won't
            // have our data right away and start with the progress indicator.
            setListShown(false, false)
        }
        // Focus is requested after a post, once the list is attached to the window.
        handler.post(requestFocus)
    }

    /**
     * Returns as soon as a second checked item is found instead of counting them all.
     */
    protected fun hasMultipleItemsChecked(): Boolean {
        val checkedItemPositions = listView.checkedItemPositions ?: return false
        val length = checkedItemPositions.size()
        var checked = 0
        for (i in 0 until length) {
            if (checkedItemPositions.valueAt(i)) {
                checked++
            }
            if (checked > 1) {
                return true
            }
        }
        return false
    }

    protected fun hasItemChecked(): Boolean {
        val checkedItemPositions = listView.checkedItemPositions ?: return false

        val length = checkedItemPositions.size()
        for (i in 0 until length) {
            if (checkedItemPositions.valueAt(i)) {
                return true
            }
        }

        return false
    }

    /**
     * Returns -1 when no item is checked.
     */
    protected val firstCheckedPosition: Int
        get() {
            val checkedItemPositions = listView.checkedItemPositions
            val length = checkedItemPositions.size()
            for (i in 0 until length) {
                if (checkedItemPositions.valueAt(i)) {
                    return checkedItemPositions.keyAt(i)
                }
            }
            return -1
        }

    protected fun uncheckAll() {
        val checkedItemPositions = listView.checkedItemPositions
        val length = checkedItemPositions.size()
        // Entries are only unchecked, not removed, so the indexes this loop reads stay valid.
        for (i in 0 until length) {
            if (checkedItemPositions.valueAt(i)) {
                val key = checkedItemPositions.keyAt(i)
                listView.setItemChecked(key, false)
            }
        }
    }
}
