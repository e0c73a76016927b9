/*
 * Holds one timed segment of an itinerary display: a start and end instant, a label, colors, a
 * drawable reference, a priority and a mergeable flag. Gson fills the fields through their
 * serialized names. Parcelable lets the item travel between Android components, with writeToParcel
 * and the Parcel constructor sharing one field order. getMinutes and getDuration derive lengths
 * from the two timestamps, and copy builds a separate instance with the same values.
 */
package net.garvotia.data.model;

import android.graphics.Color;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import java.util.concurrent.TimeUnit;

public class ItineraryLegItem implements Parcelable {

	/**
	 * Starts at 1 unless a setter, the JSON or a parcel replaces it.
	 */
	@SerializedName("priority")
	private int mPriority = 1;
	/**
	 * Starts fully transparent until a setter, the JSON or a parcel supplies a color.
	 */
	@SerializedName("drawableColor")
	private int mDrawableColor = Color.TRANSPARENT;
	@SerializedName("start")
	private long mStart;
	@SerializedName("end")
	private long mEnd;
	@SerializedName("text")
	private String mText;
	@SerializedName("mergeable")
	private boolean mMergeable;
	@SerializedName("color")
	private int mColor;
	@SerializedName("textColor")
	private int mTextColor;
	@SerializedName("drawableResId")
	private int mDrawableResId;


	public void setStart(long start) {
		mStart = start;
	}

	public void setEnd(long end) {
		mEnd = end;
	}

	public long getStart() {
		return mStart;
	}

	public long getEnd() {
		return mEnd;
	}

	public int getPriority() {
		return mPriority;
	}

	public void setPriority(int priority) {
		mPriority = priority;
	}

	public int getColor() {
		return mColor;
	}

	public void setColor(int color) {
		mColor = color;
	}

	public int getTextColor() {
		return mTextColor;
	}

	public void setTextColor(int textColor) {
		mTextColor = textColor;
	}

	public String getText() {
		return mText;
	}

	public void setText(String text) {
		mText = text;
	}

	public int getDrawableResId() {
		return mDrawableResId;
	}

	public void setDrawableResId(int drawableResId) {
		mDrawableResId = drawableResId;
	}

	public int getDrawableColor() {
		return mDrawableColor;
	}

	public void setDrawableColor(int drawableColor) {
		mDrawableColor = drawableColor;
	}

	public boolean isMergeable() {
		return mMergeable;
	}

	public void setMergeable(boolean mergeable) {
		mMergeable = mergeable;
	}

	/**
	 * Treats end minus start as milliseconds and truncates toward zero: start 0 and end 150000
	 * give 2, while an end 90000 ms before the start gives -1.
	 */
	public long getMinutes() {
		long diff = mEnd - mStart;
		long diffInMinutes = TimeUnit.MILLISECONDS.toMinutes(diff);
		return diffInMinutes;
	}

	/**
	 * Raw difference in the timestamps' own unit, not clamped, so it is negative when the end
	 * precedes the start.
	 */
	public long getDuration() {
		long duration = mEnd - mStart;
		return duration;
	}

	@Override
	public String toString() {
		return "ItineraryLegItem{" +
		  "mStart=" + mStart +
		  ", mEnd=" + mEnd +
		  ", mText='" + mText + '\'' +
		  ", mMergeable=" + mMergeable +
		  ", mDrawableResId=" + mPriority +
		  ", mDrawable=" + mDrawableResId +
		  '}';
	}

	/**
	 * Duplique l'objet.
	 *
	 * @return copy.
	 */
	public ItineraryLegItem copy() {
		// Copies all nine fields one by one; the text String is shared, which is harmless because
		// Strings are immutable.
		final ItineraryLegItem copy = new ItineraryLegItem();
		copy.mColor = mColor;
		copy.mDrawableResId = mDrawableResId;
		copy.mDrawableColor = mDrawableColor;
		copy.mEnd = mEnd;
		copy.mStart = mStart;
		copy.mMergeable = mMergeable;
		copy.mPriority = mPriority;
		copy.mText = mText;
		copy.mTextColor = mTextColor;
		return copy;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Must match the order the Parcel constructor reads; adding or moving a field here without
		// the same change there misaligns every later value.
		dest.writeLong(this.mStart);
		dest.writeLong(this.mEnd);
		dest.writeString(this.mText);
		dest.writeByte(this.mMergeable ? (byte) 1 : (byte) 0);
		dest.writeInt(this.mPriority);
		dest.writeInt(this.mColor);
		dest.writeInt(this.mTextColor);
		dest.writeInt(this.mDrawableColor);
		dest.writeInt(this.mDrawableResId);
	}

	public ItineraryLegItem() {
	}

	protected ItineraryLegItem(Parcel in) {
		this.mStart = in.readLong();
		this.mEnd = in.readLong();
		this.mText = in.readString();
		// Any nonzero byte means true, matching the 1 or 0 written for mMergeable.
		this.mMergeable = in.readByte() != 0;
		this.mPriority = in.readInt();
		this.mColor = in.readInt();
		this.mTextColor = in.readInt();
		this.mDrawableColor = in.readInt();
		this.mDrawableResId = in.readInt();
	}

	public static final Creator<ItineraryLegItem> CREATOR = new Creator<ItineraryLegItem>() {
		public ItineraryLegItem createFromParcel(Parcel source) {
			return new ItineraryLegItem(source);
		}

		public ItineraryLegItem[] newArray(int size) {
			return new ItineraryLegItem[size];
		}
	};
}
