/*
 * Base fragment that shows a GridView from fragment_grid and forwards item clicks to
 * onListItemClick, which does nothing unless overridden. Subclasses supply data through
 * listAdapter, which is valid only once onViewCreated has found the grid.
 */
package net.garvotia.core.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.GridView
import android.widget.ListAdapter

import net.garvotia.R

open class GridFragment : BaseFragment() {

	private lateinit var gridView: GridView

	private val onClickListener = AdapterView.OnItemClickListener { parent, v, position, id ->
		onListItemClick(parent as GridView, v, position, id)
	}

	override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
		return inflater.inflate(R.layout.fragment_grid, container, false)
	}

	override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
		super.onViewCreated(view, savedInstanceState)

		// The layout must give the grid the id android.R.id.list.
		gridView = view.findViewById<GridView>(android.R.id.list)
		gridView.onItemClickListener = onClickListener
	}

	open fun onListItemClick(list: GridView, view: View, position: Int, id: Long) {}

	/**
	 * Reads and writes the grid's adapter directly, so using it before onViewCreated throws
	 * because gridView is not yet initialized.
	 */
	var listAdapter: ListAdapter?
		get() = gridView.adapter
		set(adapter) {
			gridView.adapter = adapter
		}

}
