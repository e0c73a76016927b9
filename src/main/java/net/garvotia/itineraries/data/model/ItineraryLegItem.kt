/*
 * Models one timed leg of an itinerary as a start/end span in milliseconds, with display text,
 * colors, a drawable resource and merge flags. Gson fills it from JSON by the serialized names,
 * and it passes between Android components as a Parcelable. Duration and minutes are recomputed
 * from start and end on each read, and writeToParcel and CREATOR must keep the same field order.
 */
package net.garvotia.itineraries.data.model

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.annotations.SerializedName

import java.util.concurrent.TimeUnit

data class ItineraryLegItem(
    @SerializedName("start")
    var start: Long = 0,
    @SerializedName("end")
    var end: Long = 0,
    @SerializedName("text")
    var text: String? = null,
    @SerializedName("mergeable")
    var isMergeable: Boolean = false,
    @SerializedName("merged")
    var isMerged: Boolean = false,
    @SerializedName("priority")
    var priority: Int = 1,
    @SerializedName("color")
    var color: Int = 0,
    @SerializedName("textColor")
    var textColor: Int = 0,
    @SerializedName("drawableColor")
    var drawableColor: Int = 0,
    @SerializedName("drawableResId")
    var drawableResId: Int = 0
) : Parcelable {

    /**
     * Whole minutes, truncated toward zero: a 150000 ms span gives 2, and the result is negative
     * if end is before start.
     */
    val minutes: Long
        get() = TimeUnit.MILLISECONDS.toMinutes(end - start)

    /**
     * Raw span in milliseconds, recomputed on every read so it follows later changes to start or
     * end.
     */
    val duration: Long
        get() = end - start

    // Copies every field except the merged flag, which is left at its default.
    fun copy(): ItineraryLegItem {
        val item = ItineraryLegItem()
        item.color = color
        item.drawableResId = drawableResId
        item.drawableColor = drawableColor
        item.end = end
        item.start = start
        item.isMergeable = isMergeable
        item.priority = priority
        item.text = text
        item.textColor = textColor
        return item
    }

    /**
     * The field order here is the parcel format: createFromParcel reads the same ten values in the
     * same sequence, so adding or moving a field means changing both sides.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeLong(start)
        dest.writeLong(end)
        dest.writeString(text)
        // Booleans go out as 1 or 0 and are read back with any nonzero value meaning true.
        dest.writeInt(if (isMergeable) 1 else 0)
        dest.writeInt(if (isMerged) 1 else 0)
        dest.writeInt(priority)
        dest.writeInt(color)
        dest.writeInt(textColor)
        dest.writeInt(drawableColor)
        dest.writeInt(drawableResId)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<ItineraryLegItem> =
            object : Parcelable.Creator<ItineraryLegItem> {
                override fun createFromParcel(source: Parcel): ItineraryLegItem {
                    // Named arguments follow the write order one for one, and a mismatch would
                    // shift every later field.
                    return ItineraryLegItem(
                        start = source.readLong(),
                        end = source.readLong(),
                        text = source.readString(),
                        isMergeable = source.readInt() != 0,
                        isMerged = source.readInt() != 0,
                        priority = source.readInt(),
                        color = source.readInt(),
                        textColor = source.readInt(),
                        drawableColor = source.readInt(),
                        drawableResId = source.readInt()
                    )
                }

                override fun newArray(size: Int): Array<ItineraryLegItem?> {
                    return arrayOfNulls(size)
                }
            }
    }
}
