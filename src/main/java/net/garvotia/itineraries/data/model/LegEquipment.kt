/*
 * Extends Equipment with a leg id, a color and an intermediate flag that tie the equipment to one
 * itinerary leg. Its Equipment base is built from the wrapped equipment, and equality, hashing and
 * parceling cover both the base and these fields.
 */
package net.garvotia.itineraries.data.model

import android.os.Parcel
import android.os.Parcelable

import net.garvotia.equipments.data.model.Equipment

class LegEquipment(
    val legId: Int,
    val color: Int,
    val isIntermediate: Boolean,
    val equipment: Equipment
) : Equipment(equipment) {

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        // Comparing exact classes means a LegEquipment never equals a plain Equipment, which keeps
        // equals symmetric.
        if (other == null || LegEquipment::class.java != other.javaClass) return false
        if (!super.equals(other)) return false
        val that = other as LegEquipment?
        if (legId != that!!.legId) return false
        if (color != that.color) return false
        if (isIntermediate != that.isIntermediate) return false
        return true
    }

    override fun hashCode(): Int {
        // Folds the same fields that equals compares into the base hash with the factor 31, so
        // equal objects hash alike.
        var result = super.hashCode()
        result = 31 * result + legId
        result = 31 * result + color
        result = 31 * result + if (isIntermediate) 1 else 0
        return result
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(legId)
        dest.writeInt(color)
        dest.writeInt(if (isIntermediate) 1 else 0)
        // writeParcelable stores the class name, which readParcelable uses on read to pick the
        // creator, and the base is rebuilt from this equipment.
        dest.writeParcelable(equipment, flags)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<LegEquipment> = object : Parcelable.Creator<LegEquipment> {
            override fun createFromParcel(source: Parcel): LegEquipment {
                return LegEquipment(
                    legId = source.readInt(),
                    color = source.readInt(),
                    isIntermediate = source.readInt() != 0,
                    equipment = source.readParcelable<Equipment>(LegEquipment::class.java.classLoader)!!
                )
            }

            override fun newArray(size: Int): Array<LegEquipment?> {
                return arrayOfNulls(size)
            }
        }
    }
}
