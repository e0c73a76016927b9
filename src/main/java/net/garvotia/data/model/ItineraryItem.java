/*
 * Holds a display-ready summary of an itinerary: an ordered list of leg items, their overall start
 * and end times, two time labels and an average leg duration. Calling setItems replaces the list
 * and recomputes the average, start and end from it. The labels are filled only by Gson, a Parcel
 * or copy. Parcelable writes and reads the six fields in one fixed order.
 */
package net.garvotia.data.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class ItineraryItem implements Parcelable {

    public final static Creator<ItineraryItem> CREATOR = new Creator<ItineraryItem>() {
        @Override
        public ItineraryItem createFromParcel(final Parcel source) {
            return new ItineraryItem(source);
        }

        @Override
        public ItineraryItem[] newArray(final int size) {
            return new ItineraryItem[size];
        }
    };
    /**
     * Starts as an empty list so the helpers below see no items rather than null before setItems
     * runs.
     */
    @SerializedName("legs")
    private List<ItineraryLegItem> mItems = new ArrayList<>();
    @SerializedName("averageLegDuration")
    private long mAverageLegDuration;
    @SerializedName("startTimeLabel")
    private String mStartTimeLabel;
    @SerializedName("endTimeLabel")
    private String mEndTimeLabel;
    @SerializedName("startMillis")
    private long mStartMillis;
    @SerializedName("endMillis")
    private long mEndMillis;

    public ItineraryItem() {
    }

    protected ItineraryItem(final Parcel in) {
        mItems = in.createTypedArrayList(ItineraryLegItem.CREATOR);
        mAverageLegDuration = in.readLong();
        mStartTimeLabel = in.readString();
        mEndTimeLabel = in.readString();
        mStartMillis = in.readLong();
        mEndMillis = in.readLong();
    }

    public long getStartMillis() {
        return mStartMillis;
    }

    public long getEndMillis() {
        return mEndMillis;
    }

    public String getStartTimeLabel() {
        return mStartTimeLabel;
    }

    public String getEndTimeLabel() {
        return mEndTimeLabel;
    }

    public List<ItineraryLegItem> getItems() {
        return mItems;
    }

    /**
     * Start and end are taken from the first and last items, so the list is expected in time
     * order; an empty list sets start, end and average to 0. The labels are not touched.
     */
    public void setItems(final List<ItineraryLegItem> items) {
        mItems = items;
        mAverageLegDuration = findAverageDuration(mItems);
        mStartMillis = getStartMillis(mItems);
        mEndMillis = getEndMillis(mItems);
    }

    public long getDuration() {
        return mEndMillis - mStartMillis;
    }

    public long getAverageLegDuration() {
        return mAverageLegDuration;
    }

    /**
     * Averages only non-mergeable items, and if none qualify, every item counts. For example,
     * non-mergeable durations 10 and 25 plus a mergeable 5 give 35 / 2 = 17 by integer division.
     * An empty list leaves the count at 0 and returns 0.
     */
    private static long findAverageDuration(final List<ItineraryLegItem> items) {
        long totalDuration = 0;
        int averageCount = 0;
        for (final ItineraryLegItem item : items) {
            if (!item.isMergeable()) {
                totalDuration += item.getDuration();
                averageCount++;
            }
        }
        if (averageCount == 0) {
            for (final ItineraryLegItem item : items) {
                totalDuration += item.getDuration();
                averageCount++;
            }
        }

        return averageCount == 0 ? 0 : totalDuration / averageCount;
    }

    private static long getStartMillis(final List<ItineraryLegItem> items) {
        return items.isEmpty() ? 0 : items.get(0).getStart();
    }

    private static long getEndMillis(final List<ItineraryLegItem> items) {
        return items.isEmpty() ? 0 : items.get(items.size() - 1).getEnd();
    }

    /**
     * Créé une deep-copy de l'objet.
     *
     * @return copie de l'objet.
     */
    public ItineraryItem copy() {
        // The two time labels are copied along with the other fields.
        final ItineraryItem newItineraryItem = new ItineraryItem();
        newItineraryItem.mAverageLegDuration = mAverageLegDuration;
        newItineraryItem.mStartTimeLabel = mStartTimeLabel;
        newItineraryItem.mEndTimeLabel = mEndTimeLabel;
        newItineraryItem.mStartMillis = mStartMillis;
        newItineraryItem.mEndMillis = mEndMillis;
        // Fresh list of matching size, filled with each element's own copy(), so adding or
        // removing items on the copy leaves the original list untouched.
        newItineraryItem.mItems = new ArrayList<>(mItems.size());
        for (final ItineraryLegItem item : mItems) {
            newItineraryItem.mItems.add(item.copy());
        }
        return newItineraryItem;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public String toString() {
        // hashCode() is appended after the closing brace with no separator.
        return "ItineraryItem{" +
                "mStartTimeLabel='" + mStartTimeLabel + '\'' +
                ", mEndTimeLabel='" + mEndTimeLabel + '\'' +
                '}' + hashCode();
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        // List, average, two labels, start, end: the Parcel constructor must read them in exactly
        // this order.
        dest.writeTypedList(mItems);
        dest.writeLong(mAverageLegDuration);
        dest.writeString(mStartTimeLabel);
        dest.writeString(mEndTimeLabel);
        dest.writeLong(mStartMillis);
        dest.writeLong(mEndMillis);
    }

}
