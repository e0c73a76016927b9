/*
 * Carries a real-time delay for one route, direction and stop; getKey joins those three codes as
 * route:direction:stop to identify that combination.
 */
package net.garvotia.data.model;

public class RealtimeSchedule implements Comparable<RealtimeSchedule> {

	public String routeCode;
	public String stopCode;
	public String directionCode;
	public String directionName;
	public int delay;

	public String getKey() {
		return routeCode + ":" + directionCode + ":" + stopCode;
	}

	@Override
	public String toString() {
		return "RealtimeSchedule{" +
				"routeCode='" + routeCode + '\'' +
				", stopCode='" + stopCode + '\'' +
				", directionCode='" + directionCode + '\'' +
				", directionName='" + directionName + '\'' +
				", delay=" + delay +
				'}';
	}

	/**
	 * Each code is compared as the other object's value against this one, so codes sort in
	 * descending order, while delay, compared last, sorts ascending; route B comes before route A.
	 */
	@Override
	public int compareTo(RealtimeSchedule another) {
		int result = another.routeCode.compareTo(routeCode);
		if (result != 0) return result;

		result = another.directionCode.compareTo(directionCode);
		if (result != 0) return result;

		result = another.stopCode.compareTo(stopCode);
		if (result != 0) return result;

		return compare(delay, another.delay);
	}

	public int compare(long lhs, long rhs) {
		return lhs < rhs ? -1 : (lhs == rhs ? 0 : 1);
	}
}
