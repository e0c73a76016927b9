/*
 * Mutable holder for a stored stop bookmark as plain codes: a numeric id plus the route, direction
 * and stop codes, filled through setters and read back through getters.
 */
package net.garvotia.data.model;

public class StopBookmarkRaw {
	
	private long mId;
	private String mRouteCode;
	private String mDirectionCode;
	private String mStopCode;

	public StopBookmarkRaw() {
		
	}
	
	public void setId(long id) {
		this.mId = id;
	}

	public void setRouteCode(String routeCode) {
		this.mRouteCode = routeCode;
	}

	public void setDirectionCode(String directionCode) {
		this.mDirectionCode = directionCode;
	}

	public void setStopCode(String stopCode) {
		this.mStopCode = stopCode;
	}
	
	public long getId() {
		return mId;
	}

	public String getRouteCode() {
		return mRouteCode;
	}
	
	public String getDirectionCode() {
		return mDirectionCode;
	}
	
	public String getStopCode() {
		return mStopCode;
	}

}
