/*
 * Describes one park by identifier, name, an integer status code from the STATUS_ constants,
 * available and total space counts, a complete level, a time, coordinates and its linked
 * Equipment. createInvalidWithEquipment builds a placeholder that carries only the equipment, its
 * id and the invalid status.
 */
package net.garvotia.data.model;

import java.util.Date;

public class Park {

	/**
	 * The codes are 0, 1, 2 and 5, which are not contiguous, so compare against these constants
	 * rather than testing numeric ranges.
	 */
	public static final int STATUS_INVALID = 0;
	public static final int STATUS_CLOSED = 1;
	public static final int STATUS_SUBSCRIBERS = 2;
	public static final int STATUS_OPENED = 5;

	private Long mId;
	private String mName;
	private int mStatus;
	private int mSpacesAvailable;
	private int mSpacesCount;
	private int mCompleteLevel;
	private Date mTime;
	/**
	 * transient keeps the coordinates out of Java serialization and, by default, out of Gson
	 * mapping, so they stay null unless set through the setters.
	 */
	private transient Double mLatitude;
	private transient Double mLongitude;
	private Equipment mEquipment;

	/**
	 * equipment must be non-null, since its id is read first; name, counts and time keep their
	 * defaults.
	 */
	public static Park createInvalidWithEquipment(final Equipment equipment) {
		Park park =  new Park();
		park.setId(equipment.getId());
		park.setEquipment(equipment);
		park.setStatus(STATUS_INVALID);
		return park;
	}

	public Long getId() {
		return mId;
	}

	public void setId(Long id) {
		this.mId = id;
	}

	public String getName() {
		return mName;
	}

	public void setName(String name) {
		this.mName = name;
	}

	public int getStatus() {
		return mStatus;
	}

	public void setStatus(int status) {
		this.mStatus = status;
	}

	public int getSpacesAvailable() {
		return mSpacesAvailable;
	}

	public void setSpacesAvailable(int spacesAvailable) {
		this.mSpacesAvailable = spacesAvailable;
	}

	public int getSpacesCount() {
		return mSpacesCount;
	}

	public void setSpacesCount(int spacesCount) {
		this.mSpacesCount = spacesCount;
	}

	public int getCompleteLevel() {
		return mCompleteLevel;
	}

	public void setCompleteLevel(int completeLevel) {
		this.mCompleteLevel = completeLevel;
	}

	public Date getTime() {
		return mTime;
	}

	public void setTime(Date time) {
		this.mTime = time;
	}

	public Double getLatitude() {
		return mLatitude;
	}

	public void setLatitude(Double latitude) {
		this.mLatitude = latitude;
	}

	public Double getLongitude() {
		return mLongitude;
	}

	public void setLongitude(Double longitude) {
		this.mLongitude = longitude;
	}

	public Equipment getEquipment() {
		return mEquipment;
	}

	public void setEquipment(Equipment equipment) {
		this.mEquipment = equipment;
	}

	@Override
	public String toString() {
		return "Park{" +
		  "mId=" + mId +
		  ", mName='" + mName + '\'' +
		  ", mStatus=" + mStatus +
		  ", mSpacesAvailable=" + mSpacesAvailable +
		  ", mSpacesCount=" + mSpacesCount +
		  '}';
	}
}
