/*
 * Collects the inputs of an itinerary search: two endpoints, a time, allowed transit modes, an
 * optimization goal, wheelchair, arrive-by and last-trip flags, and how many itineraries to
 * return. The no-arg constructor gives every object field a usable default. isReady gates the
 * search on both endpoints. The Parcelable members move the request between components in one
 * fixed field order.
 */
package net.garvotia.data.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

public class ItineraryRequest implements Parcelable {

	private LatLngExt mFrom;
	private LatLngExt mTo;
	private Date mTime;
	private TransitModes mTransitModes;
	private OptimizeType mOptimizeType;
	private boolean mWheelchair;
	private boolean mArriveBy;
	private boolean mLastTrip;
	private int mNumItineraries;

	/**
	 * Defaults are the current time, a fresh TransitModes, quickest optimization and six
	 * itineraries; the three flags stay false.
	 */
	public ItineraryRequest() {
		mFrom = new LatLngExt();
		mTo = new LatLngExt();
		mTime = new Date();
		mTransitModes = new TransitModes();
		mOptimizeType = OptimizeType.QUICK;
		mNumItineraries = 6;
	}

	public LatLngExt getFrom() {
		return mFrom;
	}

	public void setFrom(LatLngExt from) {
		mFrom = from;
	}

	public LatLngExt getTo() {
		return mTo;
	}

	public void setTo(LatLngExt to) {
		mTo = to;
	}

	public Date getTime() {
		return mTime;
	}

	public void setTime(Date time) {
		mTime = time;
	}

	/**
	 * Toggles one mode in place on mTransitModes, so it changes whatever instance getTransitModes
	 * handed out or setTransitModes installed.
	 */
	public void setTransitModeEnabled(TransitMode transitMode, boolean isEnable) {
		if (isEnable) {
			mTransitModes.enable(transitMode);
		} else {
			mTransitModes.disable(transitMode);
		}
	}

	public TransitModes getTransitModes() {
		return mTransitModes;
	}

	public void setTransitModes(TransitModes transitModes) {
		mTransitModes = transitModes;
	}

	public OptimizeType getOptimizeType() {
		return mOptimizeType;
	}

	public void setOptimizeType(OptimizeType optimizeType) {
		mOptimizeType = optimizeType;
	}

	public boolean isWheelchair() {
		return mWheelchair;
	}

	public void setWheelchair(boolean wheelchair) {
		mWheelchair = wheelchair;
	}

	public boolean isArriveBy() {
		return mArriveBy;
	}

	public void setArriveBy(boolean arriveBy) {
		mArriveBy = arriveBy;
	}

	public boolean isLastTrip() {
		return mLastTrip;
	}

	public void setLastTrip(boolean lastTrip) {
		mLastTrip = lastTrip;
	}

	public int getNumItineraries() {
		return mNumItineraries;
	}

	public void setNumItineraries(int numItineraries) {
		mNumItineraries = numItineraries;
	}

	/**
	 * True only when both endpoints are non-null and each reports itself ready; a null endpoint
	 * short-circuits to false instead of throwing.
	 */
	public boolean isReady() {
		return mFrom != null && mFrom.isReadyForSearch() && mTo != null && mTo.isReadyForSearch();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeParcelable(this.mFrom, flags);
		dest.writeParcelable(this.mTo, flags);
		// mTime must be non-null when parceling, since getTime() is called on it; the time travels
		// as epoch milliseconds.
		dest.writeLong(this.mTime.getTime());
		dest.writeParcelable(this.mTransitModes, flags);
		// mOptimizeType must be non-null here; it travels by constant name and comes back through
		// valueOf, which throws if the name matches no constant.
		dest.writeString(this.mOptimizeType.name());
		dest.writeByte((byte) (this.mWheelchair ? 1 : 0));
		dest.writeByte((byte) (this.mArriveBy ? 1 : 0));
		dest.writeByte((byte) (this.mLastTrip ? 1 : 0));
		dest.writeInt(this.mNumItineraries);
	}

	protected ItineraryRequest(Parcel in) {
		this.mFrom = in.readParcelable(LatLngExt.class.getClassLoader());
		this.mTo = in.readParcelable(LatLngExt.class.getClassLoader());
		this.mTime = new Date(in.readLong());
		this.mTransitModes = in.readParcelable(TransitModes.class.getClassLoader());
		this.mOptimizeType = OptimizeType.valueOf(in.readString());
		this.mWheelchair = in.readByte() != 0;
		this.mArriveBy = in.readByte() != 0;
		this.mLastTrip = in.readByte() != 0;
		this.mNumItineraries = in.readInt();
	}

	public static final Creator<ItineraryRequest> CREATOR = new Creator<ItineraryRequest>() {
		public ItineraryRequest createFromParcel(Parcel source) {
			return new ItineraryRequest(source);
		}

		public ItineraryRequest[] newArray(int size) {
			return new ItineraryRequest[size];
		}
	};
}
