package net.garvotia.routes.data.model

import android.os.Parcel
import android.os.Parcelable
import androidx.annotation.DrawableRes
import net.garvotia.core.ui.compose.RouteDecoration

data class Route(
    val id: Long,
    val type: Int,
    val code: String,
    val agencyCode: String,
    val letter: String,
    val name: String,
    val decoration: Int,
    val backColor: Int,
    val frontColor: Int,
    val lightColor: Int,
    val headsignFrom: String?,
    val headsignTo: String?,
) : Parcelable {

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeLong(id)
        dest.writeInt(type)
        dest.writeString(code)
        dest.writeString(agencyCode)
        dest.writeString(letter)
        dest.writeString(name)
        dest.writeInt(decoration)
        dest.writeInt(backColor)
        dest.writeInt(frontColor)
        dest.writeInt(lightColor)
        dest.writeString(headsignFrom)
        dest.writeString(headsignTo)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<Route> = object : Parcelable.Creator<Route> {
            override fun createFromParcel(source: Parcel): Route {
                return Route(
                    id = source.readLong(),
                    type = source.readInt(),
                    code = source.readString()!!,
                    agencyCode = source.readString()!!,
                    letter = source.readString()!!,
                    name = source.readString()!!,
                    decoration = source.readInt(),
                    backColor = source.readInt(),
                    frontColor = source.readInt(),
                    lightColor = source.readInt(),
                    headsignFrom = source.readString(),
                    headsignTo = source.readString(),
                )
            }

            override fun newArray(size: Int): Array<Route?> {
                return arrayOfNulls(size)
            }
        }

        @JvmStatic
        @DrawableRes
        fun getDecorationResId(decoration: Int?): Int {
            return RouteDecoration.getDecorationResId(decoration) ?: 0
        }
    }
}
