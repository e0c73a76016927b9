/*
 * Pairs a date with its schedules. The constructor copies both the date and the list, so later
 * changes by the caller do not leak in; null arguments throw NullPointerException.
 */
package net.garvotia.data.model;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class DaySchedules {

	private Date mDay;
	private List<Schedule> mSchedules;

	public DaySchedules(final Date day, final List<Schedule> schedules) {
		this.mDay = new Date(day.getTime());
		this.mSchedules = new ArrayList<Schedule>(schedules);
	}

	public Date getDay() {
		return mDay;
	}

	public List<Schedule> getSchedules() {
		return mSchedules;
	}

}
