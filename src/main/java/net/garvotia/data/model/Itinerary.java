/*
 * Holds one routed trip read from JSON through the @SerializedName keys, with nested types for its
 * legs, the places they join, each leg's encoded path and its route colours. An Itinerary owns an
 * ordered list of Leg objects and can also carry an ItineraryItem. Each Leg points to two Place
 * endpoints, a LegGeometry polyline and two HexaColor values. Every type here is Parcelable:
 * writeToParcel writes its fields in a fixed order and the Parcel constructor reads them back in
 * that same order, so the two must always change together. Times are longs that the TimeUnit
 * overloads treat as milliseconds.
 */
package net.garvotia.data.model;

import android.graphics.Color;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.annotations.SerializedName;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import net.garvotia.utils.PolylineDecoder;

/**
 * Equality and hashing cover all six fields, but getId covers only the four times, so two
 * itineraries with equal times and different legs share an id yet are not equal.
 */
public class Itinerary implements Parcelable {

    /**
     * Rebuilds an itinerary through the protected Parcel constructor; newArray only allocates an
     * empty array for the framework.
     */
    public static final Creator<Itinerary> CREATOR = new Creator<Itinerary>() {
        @Override
        public Itinerary createFromParcel(Parcel in) {
            return new Itinerary(in);
        }

        @Override
        public Itinerary[] newArray(int size) {
            return new Itinerary[size];
        }
    };
    @SerializedName("startTime")
    private long mStartTime;
    @SerializedName("endTime")
    private long mEndTime;
    @SerializedName("waitingTime")
    private long mWaitingTime;
    @SerializedName("walkTime")
    private long mWalkTime;
    @SerializedName("legs")
    private List<Leg> mLegs;
    @SerializedName("item")
    private ItineraryItem mItineraryItem;

    /**
     * Plain difference of end and start in the stored millisecond unit, with no clamping, so it
     * goes negative if end precedes start.
     */
    public long getDuration() {
        return mEndTime - mStartTime;
    }

    /**
     * TimeUnit.convert truncates toward zero, so a duration of 90,000 ms gives 1 for
     * TimeUnit.MINUTES.
     */
    public long getDuration(final TimeUnit timeUnit) {
        return timeUnit.convert(getDuration(), TimeUnit.MILLISECONDS);
    }

    public long getStartTime() {
        return mStartTime;
    }

    public long getEndTime() {
        return mEndTime;
    }

    public long getWaitingTime() {
        return mWaitingTime;
    }

    public long getWalkTime() {
        return mWalkTime;
    }

    public List<Leg> getLegs() {
        return mLegs;
    }

    public ItineraryItem getItineraryItem() {
        return mItineraryItem;
    }

    public void setItineraryItem(final ItineraryItem itineraryItem) {
        mItineraryItem = itineraryItem;
    }

    /**
     * Returns null when there are no legs, when the last leg has no to-place, or when that place's
     * name is itself null.
     */
    public String getDestination() {
        if (mLegs == null || mLegs.isEmpty()) {
            return null;
        } else {
            final Leg leg = mLegs.get(mLegs.size() - 1);
            final Place destination = leg.getTo();
            return destination == null ? null : destination.getName();
        }
    }

    /**
     * Identifier built from the itinerary times only.
     */
    public int getId() {
        // Each long is folded into an int by XORing its high and low 32-bit halves, e.g.
        // 0x1_00000002 gives 1 ^ 2 = 3; the four folds are then chained with the 31 multiplier,
        // matching the first four steps of hashCode.
        int result = (int) (mStartTime ^ (mStartTime >>> 32));
        result = 31 * result + (int) (mEndTime ^ (mEndTime >>> 32));
        result = 31 * result + (int) (mWaitingTime ^ (mWaitingTime >>> 32));
        result = 31 * result + (int) (mWalkTime ^ (mWalkTime >>> 32));
        return result;
    }

    public void setWalkTime(long walkTime) {
        mWalkTime = walkTime;
    }

    @Override
    public int hashCode() {
        // Same fold-and-multiply chain as getId, extended by the legs list and the item, so it
        // agrees with equals, which compares exactly these six fields; a null reference adds 0.
        int result = (int) (mStartTime ^ (mStartTime >>> 32));
        result = 31 * result + (int) (mEndTime ^ (mEndTime >>> 32));
        result = 31 * result + (int) (mWaitingTime ^ (mWaitingTime >>> 32));
        result = 31 * result + (int) (mWalkTime ^ (mWalkTime >>> 32));
        result = 31 * result + (mLegs != null ? mLegs.hashCode() : 0);
        result = 31 * result + (mItineraryItem != null ? mItineraryItem.hashCode() : 0);
        return result;
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o)
            return true;
        // Comparing getClass rather than using instanceof means a subclass instance never equals
        // an Itinerary, which keeps equals symmetric.
        if (o == null || getClass() != o.getClass())
            return false;

        final Itinerary itinerary = (Itinerary) o;

        if (mStartTime != itinerary.mStartTime)
            return false;
        if (mEndTime != itinerary.mEndTime)
            return false;
        if (mWaitingTime != itinerary.mWaitingTime)
            return false;
        if (mWalkTime != itinerary.mWalkTime)
            return false;
        // Null-safe checks: two null lists or two null items count as equal, and List.equals
        // compares legs pairwise in order.
        if (mLegs != null ? !mLegs.equals(itinerary.mLegs) : itinerary.mLegs != null)
            return false;
        return mItineraryItem != null ? mItineraryItem.equals(itinerary.mItineraryItem)
                : itinerary.mItineraryItem == null;
    }

    @Override
    public String toString() {
        return "Itinerary{" +
                "mStartTime=" + mStartTime +
                ", mEndTime=" + mEndTime +
                ", mWaitingTime=" + mWaitingTime +
                ", mWalkTime=" + mWalkTime +
                ", mLegs=" + mLegs +
                ", mItineraryItem=" + mItineraryItem +
                '}';
    }

    /**
     * Stops at the first leg whose mode is BICYCLE; calling equals on the constant means a leg
     * with a null mode simply does not match.
     */
    public boolean hasBikesLeg() {
        for (final Leg leg : mLegs) {
            if (Leg.MODE_BICYCLE.equals(leg.getMode())) {
                return true;
            }
        }
        return false;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        // Four longs, then the legs list, then the nested item; the Parcel constructor must read
        // them in exactly this order.
        dest.writeLong(mStartTime);
        dest.writeLong(mEndTime);
        dest.writeLong(mWaitingTime);
        dest.writeLong(mWalkTime);
        // writeTypedList writes a length followed by each leg's own writeToParcel, and a null list
        // is written so that createTypedArrayList reads it back as null.
        dest.writeTypedList(mLegs);
        dest.writeParcelable(mItineraryItem, flags);
    }

    /**
     * readParcelable needs the ItineraryItem class loader to find that type's Creator; a null item
     * written above reads back as null.
     */
    protected Itinerary(final Parcel in) {
        mStartTime = in.readLong();
        mEndTime = in.readLong();
        mWaitingTime = in.readLong();
        mWalkTime = in.readLong();
        mLegs = in.createTypedArrayList(Leg.CREATOR);
        mItineraryItem = in.readParcelable(ItineraryItem.class.getClassLoader());
    }

    /**
     * All fields start at zero or null, so getLegs returns null until the object is filled by Gson
     * or a Parcel.
     */
    public Itinerary() {
    }

    /**
     * Mode strings are compared with the MODE_ constants by value, so an unknown mode from the
     * data is kept as it is and matches none of them.
     */
    public static class Leg implements Parcelable {

        public static final String MODE_WALK = "WALK";
        public static final String MODE_BUS = "BUS";
        public static final String MODE_TRAM = "TRAM";
        public static final String MODE_BICYCLE = "BICYCLE";
        public static final String MODE_WAIT = "WAIT";
        public static final Creator<Leg> CREATOR = new Creator<Leg>() {
            @Override
            public Leg createFromParcel(Parcel in) {
                return new Leg(in);
            }

            @Override
            public Leg[] newArray(int size) {
                return new Leg[size];
            }
        };

        /**
         * Stays 0 when the JSON lacks this key, because the initialiser runs when the object is
         * built through the no-arg constructor.
         */
        @SerializedName("routeDecoration")
        private int mRouteDecoration = 0;
        @SerializedName("startTime")
        private long mStartTime;
        @SerializedName("endTime")
        private long mEndTime;
        @SerializedName("distance")
        private double mDistance;
        @SerializedName("mode")
        private String mMode;
        @SerializedName("routeShortName")
        private String mRouteLetter;
        @SerializedName("routeColor")
        private HexaColor mRouteColor;
        @SerializedName("routeTextColor")
        private HexaColor mRouteTextColor;
        @SerializedName("routeId")
        private String mRouteId;
        @SerializedName("from")
        private Place mFrom;
        @SerializedName("to")
        private Place mTo;
        @SerializedName("headsign")
        private String mHeadsign;
        @SerializedName("legGeometry")
        private LegGeometry mLegGeometry;
        @SerializedName("intermediateStops")
        private List<Place> mIntermediateStops;

        public Leg() {
        }

        public long getStartTime() {
            return mStartTime;
        }

        public void setStartTime(long mStartTime) {
            this.mStartTime = mStartTime;
        }

        public long getEndTime() {
            return mEndTime;
        }

        public void setEndTime(long mEndTime) {
            this.mEndTime = mEndTime;
        }

        /**
         * Same millisecond difference as Itinerary.getDuration, taken for this leg alone.
         */
        public long getDuration() {
            return mEndTime - mStartTime;
        }

        public long getDuration(final TimeUnit timeUnit) {
            return timeUnit.convert(mEndTime - mStartTime, TimeUnit.MILLISECONDS);
        }

        public double getDistance() {
            return mDistance;
        }

        /**
         * Accumulates rather than replaces: calling it with 120.0 on a leg holding 300.0 leaves
         * 420.0.
         */
        public void addDistance(final double distance) {
            mDistance += distance;
        }

        public String getMode() {
            return mMode;
        }

        /**
         * True only for the BUS and TRAM constants; a null mode gives false.
         */
        public boolean isBusOrTramMode() {
            return MODE_BUS.equals(mMode) || MODE_TRAM.equals(mMode);
        }

        public void setMode(final String mode) {
            mMode = mode;
        }

        /**
         * Takes the text after the last ':' and trims any '-' suffix, e.g. "1:C1-2" yields "C1";
         * an id without ':' is used whole because lastIndexOf returns -1 and the substring starts
         * at 0.
         */
        public String getRouteCode() {
            return mRouteId == null ? null : cleanupRouteCode(mRouteId.substring(mRouteId.lastIndexOf(":") + 1));
        }

        /**
         * Keeps only the text before the first '-', e.g. "C1-2" gives "C1"; a string without '-'
         * is returned unchanged.
         */
        private static String cleanupRouteCode(String routeCode) {
            if (routeCode == null) {
                return null;
            } else if (!routeCode.contains("-")) {
                return routeCode;
            } else {
                return routeCode.split("-")[0];
            }
        }

        /**
         * For "1:C1" the agency part is "1", the text before the first ':'.
         */
        public String getRouteAgencyId() {
            // Returns null when the id has no ':', since there is then no agency part.
            return mRouteId == null || mRouteId.indexOf(":") == -1 ? null : mRouteId.substring(0, mRouteId.indexOf(":"));
        }

        public String getRouteLetter() {
            return mRouteLetter;
        }

        /**
         * Falls back to defaultColor both when no route colour is set and when its hex text failed
         * to parse.
         */
        public int getRouteColor(final int defaultColor) {
            return mRouteColor == null
                    ? defaultColor : mRouteColor.getColor(defaultColor);
        }

        /**
         * Integer.toHexString of an ARGB int such as 0xFF112233 gives "ff112233"; dropping the
         * first two characters keeps "112233", the RGB text that HexaColor parses after prefixing
         * '#'.
         */
        public void setRouteColor(final int color) {
            mRouteColor = new HexaColor(Integer.toHexString(color).substring(2));
        }

        public void setRouteTextColor(final int color) {
            mRouteTextColor = new HexaColor(Integer.toHexString(color).substring(2));
        }

        /**
         * Null when the colour is unset or unparseable, so callers can tell "no colour" apart from
         * a real colour value.
         */
        public Integer getRouteColor() {
            return mRouteColor == null ? null : mRouteColor.getColor();
        }

        public int getRouteTextColor(final int defaultColor) {
            return mRouteTextColor == null ?
                    defaultColor : mRouteTextColor.getColor(defaultColor);
        }

        public void setRouteDecoration(final int routeDecoration) {
            this.mRouteDecoration = routeDecoration;
        }

        public int getRouteDecoration() {
            return mRouteDecoration;
        }

        public Place getFrom() {
            return mFrom;
        }

        public String getFromName() {
            return mFrom == null ? null : mFrom.getName();
        }

        public Place getTo() {
            return mTo;
        }

        public void setTo(final Place to) {
            mTo = to;
        }

        public void setFrom(final Place from) {
            mFrom = from;
        }

        public String getToName() {
            return mTo == null ? null : mTo.getName();
        }

        public String getHeadsign() {
            return mHeadsign;
        }

        public LegGeometry getLegGeometry() {
            return mLegGeometry;
        }

        /**
         * Appends another leg's path to this one: both encoded polylines are decoded, this leg's
         * points come first, and the joined list is re-encoded into this leg's LegGeometry in
         * place, leaving the other geometry unchanged.
         */
        public void addLegGeometry(final LegGeometry legGeometry) {
            final List<LatLng> points = new ArrayList<>();
            points.addAll(PolylineDecoder.decode(mLegGeometry.getPoints()));
            points.addAll(PolylineDecoder.decode(legGeometry.getPoints()));
            // Writes the private field directly, which the enclosing class may do for its nested
            // class, because LegGeometry has no setter.
            mLegGeometry.mPoints = PolylineDecoder.encode(points);
        }

        public List<Place> getIntermediateStops() {
            return mIntermediateStops;
        }

        @Override
        public String toString() {
            return "Leg{" +
                    "mStartTime=" + mStartTime +
                    ", mEndTime=" + mEndTime +
                    ", mDistance=" + mDistance +
                    ", mMode='" + mMode + '\'' +
                    ", mRouteLetter='" + mRouteLetter + '\'' +
                    ", mRouteColor=" + mRouteColor +
                    ", mRouteTextColor=" + mRouteTextColor +
                    ", mRouteId='" + mRouteId + '\'' +
                    ", mFrom=" + mFrom +
                    ", mTo=" + mTo +
                    ", mHeadsign='" + mHeadsign + '\'' +
                    ", mLegGeometry=" + mLegGeometry +
                    ", mIntermediateStops=" + mIntermediateStops +
                    ", mRouteDecoration=" + mRouteDecoration +
                    '}';
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(final Parcel dest, final int flags) {
            // Fourteen values in a fixed order that the Parcel constructor reads back one by one,
            // with mRouteDecoration last in both.
            dest.writeLong(mStartTime);
            dest.writeLong(mEndTime);
            dest.writeDouble(mDistance);
            dest.writeString(mMode);
            dest.writeString(mRouteLetter);
            dest.writeParcelable(mRouteColor, flags);
            dest.writeParcelable(mRouteTextColor, flags);
            dest.writeString(mRouteId);
            dest.writeParcelable(mFrom, flags);
            dest.writeParcelable(mTo, flags);
            dest.writeString(mHeadsign);
            dest.writeParcelable(mLegGeometry, flags);
            dest.writeTypedList(mIntermediateStops);
            dest.writeInt(mRouteDecoration);
        }

        /**
         * Each readParcelable gets the nested type's class loader so it can find that type's
         * Creator; a null written by writeParcelable reads back as null.
         */
        protected Leg(final Parcel in) {
            mStartTime = in.readLong();
            mEndTime = in.readLong();
            mDistance = in.readDouble();
            mMode = in.readString();
            mRouteLetter = in.readString();
            mRouteColor = in.readParcelable(HexaColor.class.getClassLoader());
            mRouteTextColor = in.readParcelable(HexaColor.class.getClassLoader());
            mRouteId = in.readString();
            mFrom = in.readParcelable(Place.class.getClassLoader());
            mTo = in.readParcelable(Place.class.getClassLoader());
            mHeadsign = in.readString();
            mLegGeometry = in.readParcelable(LegGeometry.class.getClassLoader());
            mIntermediateStops = in.createTypedArrayList(Place.CREATOR);
            mRouteDecoration = in.readInt();
        }

        /**
         * Source-retention annotation with no members; it is dropped at compile time and has no
         * effect at runtime.
         */
        @Retention(RetentionPolicy.SOURCE)
        public @interface LegMode {
        }

    }

    /**
     * A point on the route with coordinates, an optional stop id and bike-share id, and a vertex
     * type that classifies it.
     */
    public static class Place implements Parcelable {

        public static final Creator<Place> CREATOR = new Creator<Place>() {
            @Override
            public Place createFromParcel(Parcel in) {
                return new Place(in);
            }

            @Override
            public Place[] newArray(int size) {
                return new Place[size];
            }
        };
        @SerializedName("name")
        private String mName;
        /**
         * The JSON key stopId is kept as the stop code, which may carry a prefix before ':' that
         * extractStopCode strips.
         */
        @SerializedName("stopId")
        private String mStopCode;
        @SerializedName("lat")
        private double mLat;
        @SerializedName("lon")
        private double mLon;
        @SerializedName("bikeShareId")
        private long mBikeShareId;
        @SerializedName("vertexType")
        private VertexType mVertexType;

        public String getName() {
            return mName;
        }

        public void setName(String name) {
            mName = name;
        }

        public String getStopCode() {
            return mStopCode;
        }

        /**
         * Returns the text after the last ':', e.g. "SEM:1234" gives "1234"; a code with no ':' is
         * returned whole, and a null code gives null.
         */
        public String extractStopCode() {
            if (mStopCode == null) {
                return null;
            } else if (mStopCode.lastIndexOf(":") == -1) {
                return mStopCode;
            } else {
                return mStopCode.substring(mStopCode.lastIndexOf(":") + 1);
            }
        }

        public double getLat() {
            return mLat;
        }

        public double getLon() {
            return mLon;
        }

        public VertexType getVertexType() {
            return mVertexType;
        }

        /**
         * Calling equals on the constant makes a null vertex type yield false instead of throwing.
         */
        public boolean isBikeShare() {
            return VertexType.BIKESHARE.equals(mVertexType);
        }

        public boolean isTransit() {
            return VertexType.TRANSIT.equals(mVertexType);
        }

        public long getBikeShareId() {
            return mBikeShareId;
        }

        /**
         * Builds a new LatLng on every call from the stored latitude and longitude.
         */
        public LatLng getPosition() {
            return new LatLng(mLat, mLon);
        }

        @Override
        public String toString() {
            return "Place{" +
                    "mName='" + mName + '\'' +
                    ", mStopCode='" + mStopCode + '\'' +
                    ", mLat=" + mLat +
                    ", mLon=" + mLon +
                    '}';
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(mName);
            dest.writeString(mStopCode);
            dest.writeDouble(mLat);
            dest.writeDouble(mLon);
            dest.writeLong(mBikeShareId);
            // writeSerializable works here because every Java enum is Serializable; the
            // constructor casts it back, and a null type round-trips as null.
            dest.writeSerializable(mVertexType);
        }

        protected Place(Parcel in) {
            mName = in.readString();
            mStopCode = in.readString();
            mLat = in.readDouble();
            mLon = in.readDouble();
            mBikeShareId = in.readLong();
            mVertexType = (VertexType) in.readSerializable();
        }

        public enum VertexType {
            NORMAL,
            BIKESHARE,
            BIKEPARK,
            TRANSIT
        }
    }

    /**
     * Wraps one encoded polyline string, which PolylineDecoder turns into LatLng points and back,
     * as Leg.addLegGeometry does.
     */
    public static class LegGeometry implements Parcelable {

        public static final Creator<LegGeometry> CREATOR = new Creator<LegGeometry>() {
            @Override
            public LegGeometry createFromParcel(Parcel in) {
                return new LegGeometry(in);
            }

            @Override
            public LegGeometry[] newArray(int size) {
                return new LegGeometry[size];
            }
        };
        @SerializedName("points")
        private String mPoints;

        public String getPoints() {
            return mPoints;
        }

        @Override
        public String toString() {
            return "LegGeometry{" +
                    "mPoints='" + mPoints + '\'' +
                    '}';
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(final Parcel dest, final int flags) {
            dest.writeString(mPoints);
        }

        /**
         * Only constructor, used by CREATOR; mPoints is the single parcelled value.
         */
        protected LegGeometry(final Parcel in) {
            mPoints = in.readString();
        }

    }

    /**
     * Keeps both the hex text from the data and its parsed colour, parsed once in the constructor
     * so the getters do no further work.
     */
    public static class HexaColor implements Parcelable {

        public static final Creator<HexaColor> CREATOR = new Creator<HexaColor>() {
            @Override
            public HexaColor createFromParcel(Parcel in) {
                return new HexaColor(in);
            }

            @Override
            public HexaColor[] newArray(int size) {
                return new HexaColor[size];
            }
        };
        private String mHexaColor;
        /**
         * Null when the text could not be parsed.
         */
        private Integer mColor;

        public HexaColor(final String hexaColor) {
            mHexaColor = hexaColor;
            mColor = parseColor(mHexaColor);
        }

        public String getHexaColor() {
            return mHexaColor;
        }

        public Integer getColor() {
            return mColor;
        }

        public int getColor(final int defaultColor) {
            return mColor != null ? mColor : defaultColor;
        }

        /**
         * The '#' is prefixed here, so the stored text omits it; any text that Color.parseColor
         * rejects, including a null that becomes "#null", yields null instead of an exception.
         */
        private Integer parseColor(final String hexaColor) {
            Integer value;

            try {
                value = Color.parseColor("#" + hexaColor);
            } catch (final IllegalArgumentException e) {
                value = null;
            }

            return value;
        }

        @Override
        public String toString() {
            return mHexaColor;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(final Parcel dest, final int flags) {
            // Parcels the parsed result too, so the reading side does not parse again; writeValue
            // accepts a null Integer.
            dest.writeString(mHexaColor);
            dest.writeValue(mColor);
        }

        /**
         * Restores mColor straight from the parcel instead of calling parseColor, so it mirrors
         * whatever the writer held.
         */
        protected HexaColor(final Parcel in) {
            mHexaColor = in.readString();
            mColor = (Integer) in.readValue(Integer.class.getClassLoader());
        }

    }

}
