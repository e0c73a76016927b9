/*
 * Change-log entry of version, date string and change lines; with no setters, values arrive
 * through Gson's field mapping.
 */
package net.garvotia.data.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class ChangeLog {

	@SerializedName("version")
	private String mVersion;

	@SerializedName("date")
	private String mDate;

	@SerializedName("changes")
	private List<String> mChanges;

	public String getVersion() {
		return mVersion;
	}

	public String getDate() {
		return mDate;
	}

	public List<String> getChanges() {
		return mChanges;
	}
}
