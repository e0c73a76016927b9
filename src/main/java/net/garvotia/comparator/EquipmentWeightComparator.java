/*
 * Orders equipment by weight, heaviest first.
 */
package net.garvotia.comparator;

import java.util.Comparator;

import net.garvotia.data.model.Equipment;

public class EquipmentWeightComparator implements Comparator<Equipment> {

	@Override
	public int compare(Equipment lhs, Equipment rhs) {
		// Negating Float.compare reverses the order, e.g. 2.5 precedes 1.0.
		return -Float.compare(lhs.getWeight(), rhs.getWeight());
	}

}
