/*
 * Feeds a RecyclerView with leaderboard rows and shows loading placeholders until real data
 * arrives. While isLoading is true, the avatar array's length sets the item count and every row is
 * bound as a placeholder. setLeaderboardDisplays replaces the list and ends loading mode. After
 * that, each row binds rank styling, score, avatar and name. Neither setLeaderboardDisplays nor
 * addMe notifies the RecyclerView, so the caller must trigger a refresh after using them.
 */
package net.garvotia.community.ui

import android.content.Context
import android.graphics.Typeface
import android.os.Build
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.view.isInvisible
import androidx.core.view.isVisible
import androidx.core.widget.TextViewCompat
import androidx.recyclerview.widget.RecyclerView
import java.text.NumberFormat
import net.garvotia.R
import net.garvotia.community.data.model.LeaderboardRow
import net.garvotia.core.ui.ShadowLoadingDrawable

class LeaderboardAdapter(context: Context) : RecyclerView.Adapter<LeaderboardAdapter.ViewHolder>() {

    private val layoutInflater by lazy { LayoutInflater.from(context) }
    private val objects = ArrayList<LeaderboardRow>()
    /**
     * Read once at construction. Its length is the number of placeholder rows shown while loading.
     */
    private val avatarResIds = getAvatarResIds(context)

    /**
     * Starts true so placeholders appear before any data. Only setLeaderboardDisplays clears it,
     * and nothing sets it back.
     */
    private var isLoading = true
    private var numberFormat = NumberFormat.getNumberInstance()

    init {
        setHasStableIds(true)
    }

    /**
     * Returns null instead of throwing for out-of-range positions, including -1.
     */
    fun getItemAtPosition(position: Int): LeaderboardRow? {
        return objects.getOrNull(position)
    }

    /**
     * Copies each resource ID out, using 0 for entries that are not resources, before recycling.
     * The typed array cannot be read after recycle.
     */
    private fun getAvatarResIds(context: Context): IntArray {
        val res = context.resources.obtainTypedArray(R.array.avatars)
        val out = IntArray(res.length()) { i ->
            res.getResourceId(i, 0)
        }
        res.recycle()
        return out
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(
            layoutInflater.inflate(
                R.layout.list_item_leaderboard,
                parent,
                false
            )
        )
    }

    override fun getItemViewType(position: Int): Int {
        return if (isLoading) 0
        else 1
    }

    override fun getItemId(position: Int): Long {
        // Stable IDs come from rowId. Placeholder positions and rows without a rowId all map to 0.
        return objects.getOrNull(position)?.rowId?.toLong() ?: 0
    }

    override fun getItemCount(): Int {
        return if (isLoading) avatarResIds.size
        else objects.size
    }

    override fun onBindViewHolder(viewHolder: ViewHolder, position: Int) {
        if (isLoading) {
            // While loading, itemCount is the avatar count, so duration follows the number of
            // placeholder rows.
            ShadowLoadingDrawable.setLoading(
                holder = viewHolder,
                position = position,
                duration = itemCount,
            )
        } else {
            // Remove loading effect
            ShadowLoadingDrawable.setLoaded(viewHolder)

            // Rank
            val item = objects[position]
            // Only ranks 1 to 3 get a badge. Setting 0 clears a badge left on a recycled holder.
            val rankBackground = when(item.rank) {
                1 -> R.drawable.bkg_leaderboard_1
                2 -> R.drawable.bkg_leaderboard_2
                3 -> R.drawable.bkg_leaderboard_3
                else -> 0
            }
            viewHolder.itemRank.setBackgroundResource(rankBackground)

            val textAppearance = when(item.rank) {
                1 -> R.style.TextAppearance_Azure_Leaderboard_1
                2 -> R.style.TextAppearance_Azure_Leaderboard_2
                3 -> R.style.TextAppearance_Azure_Leaderboard_3
                else -> R.style.TextAppearance_Azure_Leaderboard
            }
            TextViewCompat.setTextAppearance(viewHolder.itemRank, textAppearance)
            // Typeface weights need API 28. Building from the current typeface keeps the family
            // that the text appearance just set, with weight 600 for the top three.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                val weight = if (item.rank in (1..3)) 600 else 0
                viewHolder.itemRank.typeface = Typeface.create(
                    viewHolder.itemRank.typeface,
                    weight,
                    false
                )
            }
            // A null rank makes the number invisible rather than gone, so the view keeps its
            // layout space.
            item.rank?.let {
                viewHolder.itemRank.text = "$it"
                viewHolder.itemRank.isVisible = true
            } ?: kotlin.run {
                viewHolder.itemRank.isInvisible = true
            }

            // Score
            viewHolder.itemScore.text = this.numberFormat.format(item.score)

            // Avatar
            viewHolder.itemIcon.setAvatar(item.avatar ?: 0)
            // The current user's name gets weight 600. Other rows get 0, which resets any bold
            // left on a recycled holder.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                val weight = if (item.me == true) 600 else 0
                viewHolder.itemTitle.typeface = Typeface.create(
                    viewHolder.itemTitle.typeface,
                    weight,
                    false
                )
            }

            // Description, only for the current user without a user name
            viewHolder.itemDescription.isVisible =
                item.me == true && item.userName == null

            // The current user's avatar gets a full 360-degree ring with its stroke shown.
            if (item.me == true) {
                viewHolder.itemIcon.sweepAngle = 360f
                viewHolder.itemIcon.isStrokeVisible = true
            } else {
                viewHolder.itemIcon.isStrokeVisible = false
            }

            // Username
            if (item.userName != null) {
                viewHolder.itemTitle.setText(item.userName)
            } else {
                viewHolder.itemTitle.setText(R.string.ui_donate_anonymous)
            }
        }
    }

    /**
     * Puts the current user's row first. Call this after setLeaderboardDisplays, because that
     * method clears objects.
     */
    fun addMe(me: LeaderboardRow) {
        objects.add(0, me)
    }

    /**
     * Replaces the contents and leaves loading mode. The caller must notify the adapter
     * afterwards.
     */
    fun setLeaderboardDisplays(leaderboardRows: List<LeaderboardRow>) {
        objects.clear()
        objects.addAll(leaderboardRows)
        isLoading = false
    }

    inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        var itemRank: TextView = view.findViewById(R.id.itemRank)
        var itemIcon: AvatarView = view.findViewById(R.id.itemIcon)
        var itemTitle: TextView = view.findViewById(R.id.itemTitle)
        var itemDescription: TextView = view.findViewById(R.id.itemDescription)
        var itemScore: TextView = view.findViewById(R.id.itemScore)
    }
}
