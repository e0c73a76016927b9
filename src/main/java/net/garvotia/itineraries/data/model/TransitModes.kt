/*
 * Wraps a mutable EnumSet of TransitMode as a Parcelable value that callers toggle one mode at a
 * time and then query through grouped checks. The form controller reads these checks to label its
 * transit mode chip. As a data class, two instances are equal when their sets hold the same modes.
 */
package net.garvotia.itineraries.data.model

import android.os.Parcelable
import java.util.EnumSet
import kotlinx.parcelize.Parcelize

@Parcelize
data class TransitModes(
    private var enumSet: EnumSet<TransitMode> = EnumSet.noneOf(TransitMode::class.java)
) : Parcelable {

    operator fun contains(mode: TransitMode): Boolean {
        return enumSet.contains(mode)
    }

    fun enable(mode: TransitMode) {
        enumSet.add(mode)
    }

    fun disable(mode: TransitMode) {
        enumSet.remove(mode)
    }

    fun isBusAndTram(): Boolean {
        return enumSet.contains(TransitMode.BUS) && enumSet.contains(TransitMode.TRAM)
    }

    fun isRail(): Boolean {
        return enumSet.contains(TransitMode.RAIL)
    }

    fun isBike(): Boolean {
        return enumSet.contains(TransitMode.BICYCLE_RENT)
    }

    /**
     * True for the full set of bus, tram and rail without bike, or for none of those three. For
     * example, {BUS, TRAM, RAIL} and {BUS} give true, while {BUS, TRAM} and {RAIL, BICYCLE_RENT}
     * give false.
     */
    fun isCommon(): Boolean {
        return (isBusAndTram() && isRail() && !isBike()) || (!isBusAndTram() && !isRail() && !isBike())
    }

    override fun toString(): String {
        return enumSet.toString()
    }

    /**
     * Hands out the backing set itself, not a copy, so changes made through it alter this object.
     */
    operator fun iterator(): EnumSet<TransitMode> = enumSet

    companion object {
        /**
         * Starts from an empty set, so repeated modes collapse into one entry.
         */
        fun of(vararg modes: TransitMode): TransitModes {
            return TransitModes().apply {
                modes.forEach { mode ->
                    enable(mode)
                }
            }
        }
    }
}
