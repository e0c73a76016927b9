/*
 * Base card whose subclasses render an Equipment, possibly null, into the layout given at
 * construction.
 */
package net.garvotia.equipments.ui

import android.content.Context
import net.garvotia.core.ui.Card
import net.garvotia.equipments.data.model.Equipment

abstract class EquipmentCard(
    context: Context,
    titleResId: Int,
    layoutResId: Int
) : Card(context, titleResId, layoutResId) {

    abstract fun setEquipment(equipment: Equipment?)
}
