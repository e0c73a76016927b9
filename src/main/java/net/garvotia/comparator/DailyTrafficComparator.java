/*
 * Orders traffic entries by ascending start date, placing entries with a date before those without
 * one.
 */
package net.garvotia.comparator;

import java.util.Comparator;

import net.garvotia.data.model.Traffic;

public class DailyTrafficComparator implements Comparator<Traffic> {
	@Override
	public int compare(Traffic trafficA, Traffic trafficB) {
		if (trafficA.dateStart == null && trafficB.dateStart == null) {
			return 0;
		} else if (trafficA.dateStart != null && trafficB.dateStart == null) {
			return -1;
		} else if (trafficA.dateStart == null) {
			return 1;
		} else {
			return trafficA.dateStart.compareTo(trafficB.dateStart);
		}
	}
}
