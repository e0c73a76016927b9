/*
 * Fragment that hosts a sticky-header list and switches between a progress indicator and the list
 * container, with an optional ErrorView as the list's empty view. Views are bound lazily:
 * ensureList runs from each public accessor and from the adapter setter once the list exists. It
 * finds the views by id, wires the click and scroll listeners, re-applies any adapter stored
 * earlier, and posts a focus request. Subclasses react through onListItemClick and onScrollEnd.
 * onDestroyView drops the list reference, so the next access binds the views again.
 */
package net.garvotia.core.ui

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.widget.AbsListView
import android.widget.AdapterView
import android.widget.ListAdapter
import android.widget.ListView
import net.garvotia.R
import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter
import se.emilsjolander.stickylistheaders.StickyListHeadersListView

open class StickyListFragment : BaseFragment() {

	/**
	 * Bound to the looper of the thread that builds the fragment; the `!!` throws if that thread
	 * has none.
	 */
	private val handler = Handler(Looper.myLooper()!!)
	private var list: StickyListHeadersListView? = null
	/**
	 * True when the list container is visible rather than the progress bar; setListShown returns
	 * early when asked for the current state.
	 */
	private var listShown: Boolean = false
	private var progressBar: View? = null
	private var listContainer: View? = null
	private var errorView: ErrorView? = null
	/**
	 * Survives view recreation; ensureList re-applies it to a newly bound list.
	 */
	private var adapter: StickyListHeadersAdapter? = null

	override fun onCreateView(
		inflater: LayoutInflater,
		container: ViewGroup?,
		savedInstanceState: Bundle?
	): View? {
		return inflater.inflate(R.layout.fragment_list_sticky, container, false)
	}

	override fun onDestroyView() {
		// Without this, a pending requestFocus could run after list is nulled and throw on
		// `list!!`.
		handler.removeCallbacks(requestFocus)
		list = null
		listShown = false
		progressBar = null
		errorView = null
		super.onDestroyView()
	}

	private val requestFocus = Runnable {
		list!!.focusableViewAvailable(list)
	}

	private val onClickListener = AdapterView.OnItemClickListener { parent, v, position, id ->
		onListItemClick(parent as ListView, v, position, id)
	}

	private val onScrollListener = object : AbsListView.OnScrollListener {
		override fun onScrollStateChanged(view: AbsListView, scrollState: Int) {}

		// With 5 visible rows starting at 10 out of 15 total, 10 + 5 >= 15 fires onScrollEnd. It
		// fires again on every callback while the end stays in view, and never for an empty list.
		override fun onScroll(
			view: AbsListView,
			firstVisibleItem: Int,
			visibleItemCount: Int,
			totalItemCount: Int
		) {
			/* onScrollEnd */
			if (totalItemCount > 0 && firstVisibleItem + visibleItemCount >= totalItemCount) {
				onScrollEnd()
			}
		}
	}

	open fun onScrollEnd() {}

	open fun onListItemClick(
		l: ListView,
		v: View,
		position: Int,
		id: Long
	) {}

	/**
	 * Before the list is bound the setter only stores the adapter. After binding, it also applies
	 * the adapter, and the first one set while the progress bar shows reveals the list, animating
	 * only when the view is attached to a window.
	 */
	var listAdapter: StickyListHeadersAdapter?
		get() = adapter
		set(adapter) {
		val hadAdapter = this.adapter != null
		this.adapter = adapter
		if (list != null) {
			list!!.setAdapter(adapter)
			if (!listShown && !hadAdapter) {
				setListShown(true, requireView().windowToken != null)
			}
		}
	}

	fun setSelection(position: Int) {
		ensureList()
		list!!.setSelection(position)
	}

	/**
	 * Throws IllegalStateException before onCreateView has produced a view.
	 */
	val listView: StickyListHeadersListView
		get() {
			ensureList()
			return list!!
		}

	/**
	 * Works only when the view with id android.R.id.empty is an ErrorView; any other layout
	 * throws.
	 */
	fun setEmptyText(text: CharSequence) {
		ensureList()
		if (errorView == null) {
			throw IllegalStateException("Can't be used with a custom content view")
		}
		errorView!!.setErrorMessage(text)
	}

	fun setEmptyDrawable(drawableId: Int) {
		ensureList()
		if (errorView == null) {
			throw IllegalStateException("Can't be used with a custom content view")
		}
		errorView!!.setErrorDrawable(drawableId)
	}

	fun setListShownNoAnimation(shown: Boolean) {
		setListShown(shown, false)
	}

	val isListShown: Boolean
		get() {
			return listShown
		}

	fun setListShown(shown: Boolean) {
		setListShown(shown, true)
	}

	/**
	 * Visibility changes at once; the fade animations only play over that change.
	 */
	fun setListShown(shown: Boolean, animate: Boolean) {
		ensureList()
		if (progressBar == null) {
			throw IllegalStateException("Can't be used with a custom content view")
		}
		if (listShown == shown) {
			return
		}
		listShown = shown
		if (shown) {
			if (animate) {
				progressBar!!.startAnimation(
					AnimationUtils.loadAnimation(
						activity,
						android.R.anim.fade_out
					)
				)
				listContainer!!.startAnimation(
					AnimationUtils.loadAnimation(
						activity,
						android.R.anim.fade_in
					)
				)
			} else {
				progressBar!!.clearAnimation()
				list!!.clearAnimation()
			}
			progressBar!!.visibility = View.GONE
			listContainer!!.visibility = View.VISIBLE
		} else {
			if (animate) {
				progressBar!!.startAnimation(
					AnimationUtils.loadAnimation(
						activity,
						android.R.anim.fade_in
					)
				)
				listContainer!!.startAnimation(
					AnimationUtils.loadAnimation(
						activity,
						android.R.anim.fade_out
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

	private fun ensureList() {
		if (list != null) return
		val root = view ?: throw IllegalStateException("Content view not yet created")
		progressBar = root.findViewById(android.R.id.progress)
		listContainer = root.findViewById(R.id.listContainer)
		list = root.findViewById(android.R.id.list) ?: throw RuntimeException(
			"Your content must have a ListView whose id attribute is " +
					"'android.R.id.getList'"
		)
		val rawEmptyView = root.findViewById<View>(android.R.id.empty)

		// A plain empty view is still attached to the list but leaves errorView null, so
		// setEmptyText and setEmptyDrawable throw.
		if (rawEmptyView is ErrorView) {
			errorView = rawEmptyView
		}

		rawEmptyView?.apply {
			visibility = View.GONE
			list?.emptyView = rawEmptyView
		}

		// Set to true first so the setListShown(false, false) below is not skipped by its
		// equal-state check.
		listShown = true
		list!!.setOnItemClickListener(onClickListener)
		list!!.setOnScrollListener(onScrollListener)
		if (adapter != null) {
			val adapter = this.adapter
			// Clearing the field routes the stored adapter through the setter so list.setAdapter
			// runs; listShown is already true, so no reveal follows.
			this.adapter = null
			listAdapter = adapter
		} else {
			// We are starting without an adapter, so assume we won't
			// have our data right away and start with the progress indicator.
			if (progressBar != null) {
				setListShown(false, false)
			}
		}

		handler.post(requestFocus)
	}

}
