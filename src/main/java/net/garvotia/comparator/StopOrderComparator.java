/*
 * Orders trip stops by ascending order number.
 */
package net.garvotia.comparator;

import java.util.Comparator;

import net.garvotia.data.model.TripStop;

public class StopOrderComparator implements Comparator<TripStop> {

	@Override
	public int compare(TripStop lhs, TripStop rhs) {
		// A null stop compares equal to anything, so the sort decides where it ends up.
		if (lhs == null || rhs == null) {
			return 0;
		}

		return Integer.valueOf(lhs.getOrder()).compareTo(rhs.getOrder());
	}

}
