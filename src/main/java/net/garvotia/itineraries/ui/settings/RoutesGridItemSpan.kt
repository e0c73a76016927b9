package net.garvotia.itineraries.ui.settings

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

// Makes the item take the full width of the grid.
internal object RoutesGridItemSpan : Function1<LazyGridItemSpanScope, GridItemSpan> {
    /**
     * maxLineSpan is the column count of the current line, so the item spans every column whatever
     * the grid's column setting.
     */
    override fun invoke(item: LazyGridItemSpanScope): GridItemSpan {
        return GridItemSpan(item.maxLineSpan)
    }
}
