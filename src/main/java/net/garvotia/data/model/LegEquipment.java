/*
 * Extends an Equipment with the leg it belongs to, a display color and an intermediate flag.
 * Equality, hashing and parceling each handle the superclass part first and then these three
 * fields. The parcel layout is therefore the Equipment data followed by leg id, color and a flag
 * byte.
 */
package net.garvotia.data.model;

import android.os.Parcel;
import android.os.Parcelable;

public class LegEquipment extends Equipment {

	private int mColor;
	private int mLegId;
	private boolean mIsIntermediate;

	/**
	 * mIsIntermediate starts false and changes only through setIsIntermediate.
	 */
	public LegEquipment(final int legId, final int color, final Equipment equipment) {
		super(equipment);
		mLegId = legId;
		mColor = color;
	}

	public int getColor() {
		return mColor;
	}

	public void setColor(final int color) {
		this.mColor = color;
	}

	public boolean isIntermediate() {
		return mIsIntermediate;
	}

	public void setIsIntermediate(final boolean isIntermediate) {
		this.mIsIntermediate = isIntermediate;
	}

	public int getLegId() {
		return mLegId;
	}

	@Override
	public String toString() {
		return "LegEquipment{" +
		  "mColor=" + mColor +
		  ", mLegId=" + mLegId +
		  ", mIsIntermediate=" + mIsIntermediate +
		  "} " + super.toString();
	}

	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		// Requires the exact same class, so a LegEquipment never equals an instance of any other
		// class, a plain Equipment included.
		if (o == null || getClass() != o.getClass())
			return false;
		if (!super.equals(o))
			return false;

		LegEquipment that = (LegEquipment) o;

		if (mLegId != that.mLegId)
			return false;
		if (mColor != that.mColor)
			return false;
		return mIsIntermediate == that.mIsIntermediate;
	}

	@Override
	public int hashCode() {
		int result = super.hashCode();
		result = 31 * result + mLegId;
		result = 31 * result + mColor;
		result = 31 * result + (mIsIntermediate ? 1 : 0);
		return result;
	}

	protected LegEquipment(Parcel in) {
		super(in);
		this.mLegId = in.readInt();
		this.mColor = in.readInt();
		// Reads the flag as true only for byte 1, which is what writeToParcel emits for true.
		this.mIsIntermediate = in.readByte() == 1;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);
		dest.writeInt(this.mLegId);
		dest.writeInt(this.mColor);
		dest.writeByte(this.mIsIntermediate ? (byte) 1 : (byte) 0);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public static final Parcelable.Creator<LegEquipment> CREATOR = new Parcelable.Creator<LegEquipment>() {
		public LegEquipment createFromParcel(Parcel source) {
			return new LegEquipment(source); }
		public LegEquipment[] newArray(int size) {
			return new LegEquipment[size]; }
	};
}
