package net.garvotia.itineraries.ui.settings

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

// Makes the section title take the full width of the grid.
internal object RoutesGridSectionSpan : Function1<LazyGridItemSpanScope, GridItemSpan> {
    /**
     * Same full-width span as the item span, kept as its own object so section titles can change
     * independently.
     */
    override fun invoke(item: LazyGridItemSpanScope): GridItemSpan {
        return GridItemSpan(item.maxLineSpan)
    }
}
