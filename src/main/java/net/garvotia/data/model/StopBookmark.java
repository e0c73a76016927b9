/*
 * Represents a stop saved as a bookmark: it extends Stop with the bookmark id, its group and its
 * position in that group, plus a route type and a route order weight that only compareTo reads.
 * Instances come from the nested Builder or from a Parcel. writeToParcel must emit the Stop fields
 * first and then the five extra fields in exactly the order the Parcel constructor reads them. The
 * Bookmarkable methods expose the id, group and order to code that handles bookmarks of any type.
 */
package net.garvotia.data.model;

import android.os.Parcel;
import android.os.Parcelable;

public class StopBookmark extends Stop implements Comparable<StopBookmark>, Bookmarkable {

    private final long mBookmarkId;
    private final long mGroupId;
    private final int mGroupOrder;

    private final int mRouteType;
    private final int mRouteOrderWeight;

    public StopBookmark(final Builder builder) {
        super(builder);

        this.mBookmarkId = builder.mBookmarkId;
        this.mGroupId = builder.mGroupId;
        this.mGroupOrder = builder.mGroupOrder;

        this.mRouteType = builder.mRouteType;
        this.mRouteOrderWeight = builder.mRouteOrderWeight;
    }

    /**
     * Reads the Stop part first, then the extra fields in the order writeToParcel wrote them;
     * changing either side alone misaligns every later read.
     */
    protected StopBookmark(Parcel in) {
        super(in);

        this.mBookmarkId = in.readLong();
        this.mGroupId = in.readLong();
        this.mGroupOrder = in.readInt();

        this.mRouteType = in.readInt();
        this.mRouteOrderWeight = in.readInt();
    }

    @Override
    public Equipment.Type getType() {
        return Equipment.Type.TYPE_STOP;
    }

    @Override
    public boolean isSameType(Bookmarkable otherBookmark) {
        return Equipment.Type.TYPE_STOP.equals(otherBookmark.getType());
    }

    public long getBookmarkId() {
        return mBookmarkId;
    }

    public long getGroupId() {
        return mGroupId;
    }

    @Override
    public long getBookmarkableId() {
        return mBookmarkId;
    }

    @Override
    public long getBookmarkableGroupId() {
        return mGroupId;
    }

    @Override
    public int getBookmarkableGroupOrder() {
        return mGroupOrder;
    }

    @Override
    public int compareTo(StopBookmark another) {

        int comparison = compare(mRouteType, another.mRouteType);
        if (comparison != 0) return comparison;

        // Negated so heavier routes come first: weights 5 and 2 give compare 1, times -1 gives -1,
        // so the weight-5 bookmark sorts ahead.
        comparison = compare(mRouteOrderWeight, another.mRouteOrderWeight) * -1;
        if (comparison != 0) return comparison;

        final String lineLabel = getRouteLetter();
        final String otherLineLabel = another.getRouteLetter();
        if (lineLabel != null && otherLineLabel != null) {
            comparison = lineLabel.compareTo(otherLineLabel);
            if (comparison != 0) return comparison;
        }

        final String stopLabel = getName();
        final String otherStopLabel = another.getName();
        if (stopLabel != null && otherStopLabel != null) {
            comparison = stopLabel.compareTo(otherStopLabel);
            if (comparison != 0) return comparison;
        }

        final String directionLabel = getDirectionCode();
        final String otherDirectionLabel = another.getDirectionCode();
        if (directionLabel != null && otherDirectionLabel != null) {
            comparison = directionLabel.compareTo(otherDirectionLabel);
            if (comparison != 0) return comparison;
        }

        // Reached when every key either matched or was skipped for a null.
        return 0;
    }

    @Override
    public String toString() {
        return "StopBookmarkRaw{" +
                "mBookmarkId=" + mBookmarkId +
                ", mGroupId=" + mGroupId +
                "}" + super.toString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);

        dest.writeLong(this.mBookmarkId);
        dest.writeLong(this.mGroupId);
        dest.writeInt(this.mGroupOrder);

        dest.writeInt(this.mRouteType);
        dest.writeInt(this.mRouteOrderWeight);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<StopBookmark> CREATOR = new Parcelable.Creator<StopBookmark>() {
        @Override
        public StopBookmark createFromParcel(Parcel source) {
            return new StopBookmark(source);
        }

        @Override
        public StopBookmark[] newArray(int size) {
            return new StopBookmark[size];
        }
    };

    /**
     * Three-way comparison of two longs returning -1, 0 or 1; the int route fields widen to long
     * here.
     */
    public int compare(long lhs, long rhs) {
        return lhs < rhs ? -1 : (lhs == rhs ? 0 : 1);
    }

    /**
     * Setters return void, so each value is set in its own statement before build(); unset fields
     * stay 0.
     */
    public static class Builder extends Stop.Builder {
        private long mBookmarkId;
        private long mGroupId;
        private int mGroupOrder;

        private int mRouteType;
        private int mRouteOrderWeight;

        public void setBookmarkId(long bookmarkId) {
            this.mBookmarkId = bookmarkId;
        }

        public void setGroupId(long groupId) {
            this.mGroupId = groupId;
        }

        public void setGroupOrder(int groupOrder) {
            this.mGroupOrder = groupOrder;
        }

        public void setRouteType(int routeType) {
            this.mRouteType = routeType;
        }

        public void setRouteOrderWeight(int routeOrderWeight) {
            this.mRouteOrderWeight = routeOrderWeight;
        }

        @Override
        public StopBookmark build() {
            return new StopBookmark(this);
        }

    }

}
