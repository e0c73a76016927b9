/*
 * Lists backup files as selectable rows and passes a tapped file to the Callback. Each row shows
 * the file's last-modified date as its title and its size as its summary. setItems replaces the
 * whole list and triggers a full rebind, and onBindViewHolder reads that list by position. Each
 * ViewHolder reaches the same list through its adapter reference when it is clicked. Only the
 * first row's radio button is checked, so the order of the collection given to setItems decides
 * which file looks preselected.
 */
package net.garvotia.bookmarks.ui

import android.content.Context
import android.text.format.DateUtils
import android.text.format.Formatter
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RadioButton
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import java.io.File
import net.garvotia.R

/**
 * RecyclerView adapter for the bookmarks backup files.
 *
 * @property layoutInflater The layout inflater.
 * @property callback The adapter callback.
 */
class BookmarksRecoveryAdapter(
    private val layoutInflater: LayoutInflater,
    private val callback: Callback
) : RecyclerView.Adapter<BookmarksRecoveryAdapter.ViewHolder>() {

    /**
     * Stable ids are on, but getItemId returns the position itself, so a row's id is its index;
     * for example, the third file has id 2.
     */
    init {
        setHasStableIds(true)
    }

    /**
     * setItems copies files into this list, so later changes to the caller's collection do not
     * reach the adapter.
     */
    private val items = mutableListOf<File>()

    /**
     * Update the list of items.
     *
     * @param items The items.
     */
    fun setItems(items: Collection<File>) {
        // Clearing first makes the call a replacement rather than an append; an empty collection
        // leaves no rows.
        this.items.clear()
        this.items.addAll(items)
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val rootView = layoutInflater.inflate(R.layout.list_item_bookmark_recovery, parent, false)
        return ViewHolder(rootView, this)
    }

    override fun onBindViewHolder(viewHolder: ViewHolder, position: Int) {
        with(viewHolder) {
            with(items[position]) {
                val context = itemView.context
                // File.length() and lastModified() both return 0 for a file that no longer exists,
                // so such a row shows a zero size and the epoch date.
                val formattedSize = Formatter.formatFileSize(context, length())
                val formattedDate = DateUtils.formatDateTime(
                    context,
                    lastModified(),
                    DateUtils.FORMAT_SHOW_DATE
                            or DateUtils.FORMAT_SHOW_YEAR
                            or DateUtils.FORMAT_SHOW_TIME
                )

                title.text = formattedDate
                description.text = formattedSize
                // The checked state is set on every bind, so a recycled holder never keeps the
                // check from an earlier row.
                checkBox.isChecked = position == 0
            }
        }
    }

    override fun getItemCount() = items.size

    override fun getItemId(position: Int): Long = position.toLong()

    /**
     * A ViewHolder for a file item.
     */
    class ViewHolder(
        itemView: View,
        private val adapter: BookmarksRecoveryAdapter
    ) : RecyclerView.ViewHolder(itemView), View.OnClickListener {

        val title: TextView = itemView.findViewById(android.R.id.title)
        val description: TextView = itemView.findViewById(android.R.id.summary)
        val checkBox: RadioButton = itemView.findViewById(android.R.id.checkbox)

        init {
            itemView.setOnClickListener(this)
        }

        override fun onClick(view: View) {
            val position = adapterPosition
            // The position is NO_POSITION while the row is being removed or after the data changed
            // but before layout; returning here avoids indexing items with -1.
            if (position == RecyclerView.NO_POSITION) return
            adapter.callback.onItemClicked(adapter.items[position])
        }

    }

    /**
     * The adapter callback.
     */
    interface Callback {
        /**
         * Invoked when an item is clicked.
         *
         * @param item The clicked item.
         */
        fun onItemClicked(item: File)
    }
}
