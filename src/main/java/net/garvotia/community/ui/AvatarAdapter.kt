package net.garvotia.community.ui

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import net.garvotia.R

class AvatarAdapter(context: Context) : RecyclerView.Adapter<AvatarAdapter.ViewHolder>() {

    private val layoutInflater by lazy { LayoutInflater.from(context) }
    /**
     * One fewer than the number of entries in the avatars array, because position 0 is skipped and
     * positions map to avatar indices starting at 1.
     */
    private val itemCount = context.resources.obtainTypedArray(R.array.avatars).length() - 1

    var onClickListener: ((Int) -> Unit)? = null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = layoutInflater.inflate(R.layout.list_item_avatar, parent, false)
        return ViewHolder(view)
    }

    override fun getItemCount() = itemCount
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // Offset by one so the list never shows avatar index 0, which setAvatar also uses as the
        // default in AvatarView.
        holder.itemIcon.setAvatar(position + 1)
    }

    inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view), View.OnClickListener {
        var itemIcon: AvatarView

        init {
            view.setOnClickListener(this)
            itemIcon = view.findViewById(R.id.itemIcon)
        }

        override fun onClick(view: View) {
            // Reports the adapter position, not the avatar index, so a listener must add 1 to
            // match what was bound. adapterPosition is NO_POSITION (-1) while a change is
            // pending, so a click in that window is ignored.
            val position = adapterPosition
            if (position == RecyclerView.NO_POSITION) return
            onClickListener?.invoke(position)
        }
    }
}
