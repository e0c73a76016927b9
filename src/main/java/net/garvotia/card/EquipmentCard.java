/*
 * Abstract card base whose subclasses take an Equipment through setEquipment, passing layout and
 * theme to Card.
 */
package net.garvotia.card;

import android.content.Context;

import net.garvotia.data.model.Equipment;

public abstract class EquipmentCard extends Card {

    public EquipmentCard(Context context, int mainLayout, int themeId) {
        super(context, mainLayout, themeId);
    }

    public abstract void setEquipment(Equipment equipment);
}
