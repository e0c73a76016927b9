/*
 * Describes an available database version: version string, content location, size and a newer
 * flag, each with a getter and setter, plus a Parcelable form. isNewerThan orders dotted version
 * strings segment by segment as integers. The parcel carries only version, flag and size. Content
 * location is not written, so it is null after unparceling.
 */
package net.garvotia.data.model;

import android.os.Parcel;
import android.os.Parcelable;

public class DatabaseVersion implements Parcelable {

	private String mVersion;
	private String mContentLocation;
	private long mSize;
	private boolean mIsNewer;

	public DatabaseVersion() {
	}

	/**
	 * @return the version
	 */
	public String getVersion() {
		return mVersion;
	}

	/**
	 * @param version
	 *            the version to set
	 */
	public void setVersion(final String version) {
		this.mVersion = version;
	}

	/**
	 * @return the contentLocation
	 */
	public String getContentLocation() {
		return mContentLocation;
	}

	/**
	 * @param contentLocation
	 *            the contentLocation to set
	 */
	public void setContentLocation(final String contentLocation) {
		this.mContentLocation = contentLocation;
	}

	/**
	 * @return the size
	 */
	public long getSize() {
		return mSize;
	}

	/**
	 * @param size
	 *            the size to set
	 */
	public void setSize(final long size) {
		this.mSize = size;
	}

	/**
	 * @return the isNewer
	 */
	public boolean isNewer() {
		return mIsNewer;
	}

	/**
	 * @param isNewer
	 *            the isNewer to set
	 */
	public void setIsNewer(final boolean isNewer) {
		this.mIsNewer = isNewer;
	}

	/**
	 * False when either string is null; otherwise true only when this version sorts strictly after
	 * the argument.
	 */
	public boolean isNewerThan(final String version) {
		return mVersion != null
				&& version != null
				&& versionCompare(mVersion, version) > 0;
	}

	@Override
	public String toString() {
		return "DatabaseVersion{" +
				"mVersion='" + mVersion + '\'' +
				", mIsNewer=" + mIsNewer +
				", mSize=" + mSize +
				'}';
	}

	/**
	 * Skips equal leading segments, then compares the first differing pair as integers; if one
	 * string runs out, the longer one wins. Example: "1.10" against "1.9" gives 1, and "1.2"
	 * against "1.2.0" gives -1. A non-numeric differing segment makes Integer.valueOf throw
	 * NumberFormatException.
	 */
	private static int versionCompare(final String str1, final String str2) {
		String[] vals1 = str1.split("\\.");
		String[] vals2 = str2.split("\\.");
		int i = 0;
		while (i < vals1.length && i < vals2.length && vals1[i].equals(vals2[i])) {
			i++;
		}
		if (i < vals1.length && i < vals2.length) {
			// Integer rather than string comparison, so "10" ranks above "9", where text order
			// would put it below.
			int diff = Integer.valueOf(vals1[i]).compareTo(Integer.valueOf(vals2[i]));
			return Integer.signum(diff);
		} else {
			return Integer.signum(vals1.length - vals2.length);
		}
	}

	/*
	 * Parcelable
	 */

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(final Parcel dest, final int flags) {
		// Writes version, flag and size in the order the parcel constructor reads them; both sides
		// must change together.
		dest.writeString(mVersion);
		dest.writeByte((byte) (mIsNewer ? 1 : 0));
		dest.writeLong(mSize);
	}

	protected DatabaseVersion(final Parcel in) {
		this.mVersion = in.readString();
		this.mIsNewer = in.readByte() != 0;
		this.mSize = in.readLong();
	}

	// Required field that makes Parcelables from a Parcel
	public static final Creator<DatabaseVersion> CREATOR = new Creator<DatabaseVersion>() {
		public DatabaseVersion createFromParcel(final Parcel source) {
			return new DatabaseVersion(source);
		}

		public DatabaseVersion[] newArray(final int size) {
			return new DatabaseVersion[size];
		}
	};
}
