package net.garvotia.routes.data.database

import android.database.Cursor
import com.google.maps.android.PolyUtil
import java.util.BitSet
import net.garvotia.core.data.database.gateway.AbstractDatabaseGateway
import net.garvotia.routes.data.model.PolylineDescriptor

/**
 * The paths of the directions (table polylines): an encoded polyline and the mask of the stops it
 * serves, bit n for the stop of order n + 1.
 */
class PolylinesDatabaseGateway : AbstractDatabaseGateway<PolylineDescriptor>() {

    init {
        setProjection(PROJECTION)
    }

    fun getPolylines(directionId: Long): List<PolylineDescriptor> =
        getCursor(TABLE_NAME, COLUMN_DIRECTION_ID, directionId.toString()).toList()

    override fun getSingleFromCursor(cursor: Cursor) = PolylineDescriptor(
        points = PolyUtil.decode(cursor.getString(0)),
        stopsMask = BitSet.valueOf(longArrayOf(cursor.getLong(1))),
    )

    companion object {
        private const val TABLE_NAME = "polylines"
        private const val COLUMN_DIRECTION_ID = "directionId"
        private val PROJECTION = arrayOf("points", "stopsMask")
    }
}
