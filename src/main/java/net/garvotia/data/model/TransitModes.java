/*
 * Mutable set of enabled transit modes backed by an EnumSet, which starts empty and is parceled as
 * a list of mode names.
 */
package net.garvotia.data.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.List;

public class TransitModes implements Parcelable {
	
	private EnumSet<TransitMode> mEnumSet = EnumSet.noneOf(TransitMode.class);

	public TransitModes() {

	}

	public boolean contains(TransitMode mode) {
		return mEnumSet.contains(mode);
	}

	public void enable(TransitMode mode) {
		mEnumSet.add(mode);
	}

	public void disable(TransitMode mode) {
		mEnumSet.remove(mode);
	}
	
	@Override
	public String toString() {
		return mEnumSet.toString();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		final Iterator<TransitMode> it = mEnumSet.iterator();
		final List<String> stringModes = new ArrayList<String>();
		while (it.hasNext()) {
			final TransitMode mode = it.next();
			stringModes.add(mode.name());
		}

		dest.writeStringList(stringModes);
	}

	/**
	 * The restored set starts with WALK and then adds each written name, so WALK is present
	 * whatever was written. An unknown name makes valueOf throw IllegalArgumentException.
	 */
	protected TransitModes(Parcel in) {
		final List<String> stringModes = new ArrayList<String>();
		in.readStringList(stringModes);

		mEnumSet = EnumSet.of(TransitMode.WALK);
		for (String stringMode : stringModes) {
			mEnumSet.add(TransitMode.valueOf(stringMode));	
		}
		
	}

	public static final Parcelable.Creator<TransitModes> CREATOR = new Parcelable.Creator<TransitModes>() {
		@Override
		public TransitModes createFromParcel(Parcel source) {
			return new TransitModes(source);
		}

		@Override
		public TransitModes[] newArray(int size) {
			return new TransitModes[size];
		}
	};

	/**
	 * Returns the backing set itself, not an iterator, so changes made through it alter this
	 * object.
	 */
	public EnumSet<TransitMode> iterator() {
		return mEnumSet;
	}

}
