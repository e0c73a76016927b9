/*
 * Models one traffic message that Gson fills from the SerializedName keys or that is rebuilt from
 * a Parcel, with its targets held as TrafficTarget objects. The time helpers read the system clock
 * at call time, so their answers change as time passes. compareTo groups messages by type and then
 * puts the newest first, while equals and hashCode rely on id alone. isRead has no SerializedName
 * but is written to and read from the Parcel like the other fields.
 */
package net.garvotia.data.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class Traffic implements Parcelable, Comparable<Traffic> {

    public enum Type {
        @SerializedName("instant") INSTANT, @SerializedName("forecast") FORECAST;

        /**
         * Matches the enum name ignoring case, so 'forecast' gives FORECAST; any other text, null
         * included, throws IllegalStateException.
         */
        public static Type fromString(String type) {
            for (Type value : Type.values()) {
                if (value.name().equalsIgnoreCase(type)) {
                    return value;
                }
            }

            throw new IllegalStateException("No type found for '" + type + "'");
        }
    }

    @SerializedName("id")
    public String id;
    @SerializedName("title")
    public String title;
    @SerializedName("message")
    public String message;
    @SerializedName("dateStart")
    public Date dateStart;
    @SerializedName("dateEnd")
    public Date dateEnd;
    @SerializedName("sourceCode")
    public String sourceCode;
    @SerializedName("sourceLabel")
    public String sourceLabel;
    @SerializedName("sourcePicture")
    public String sourcePicture;
    @SerializedName("userToken")
    public String userToken;
    @SerializedName("targets")
    public List<TrafficTarget> targets;
    @SerializedName("type")
    public Type type;
    @SerializedName("deleted")
    public boolean deleted;

    public boolean isRead;

    public Traffic() {
    }

    public TrafficTarget getFirstTrafficTarget() {
        return targets != null && !targets.isEmpty() ? targets.get(0) : null;
    }

    public boolean hasTargets() {
        return targets != null && !targets.isEmpty();
    }

    public boolean isInstant() {
        return Type.INSTANT.equals(type);
    }

    /**
     * Start is inclusive and end exclusive. With only one bound, only that bound is checked, and
     * with neither the message is never ongoing. Example: a start one minute ago and no end gives
     * true.
     */
    public boolean isOngoing() {
        if (dateStart == null && dateEnd == null) {
            return false;
        }

        if (dateStart != null && dateEnd == null) {
            return dateStart.getTime() <= System.currentTimeMillis();
        }

        if (dateStart == null) {
            return dateEnd.getTime() > System.currentTimeMillis();
        }

        return dateStart.getTime() <= System.currentTimeMillis() && dateEnd.getTime() > System.currentTimeMillis();
    }

    /**
     * Compares the calendar day of dateStart with today's in the default time zone, year first and
     * then day of year, returning -1, 0 or 1; dateStart must be set. A start on the last day of
     * last year gives -1 from the year step alone.
     */
    public int compareToToday() {
        final Calendar calendar = Calendar.getInstance();
        calendar.setTime(dateStart);
        final int year = calendar.get(Calendar.YEAR);
        final int day = calendar.get(Calendar.DAY_OF_YEAR);

        calendar.setTimeInMillis(System.currentTimeMillis());
        final int currentYear = calendar.get(Calendar.YEAR);
        final int currentDay = calendar.get(Calendar.DAY_OF_YEAR);

        final int res = compare(year, currentYear);
        return res == 0 ? compare(day, currentDay) : res;
    }

    public boolean isToday() {
        return compareToToday() == 0;
    }

    /**
     * Hours are truncated: a start 90 minutes ago gives a difference of 5,400,000 ms, toHours
     * gives 1, and the result is true. A start in the future gives a negative difference and also
     * returns true.
     */
    public boolean isLessThanOneHour() {
        final long diff = System.currentTimeMillis() - dateStart.getTime();
        return TimeUnit.MILLISECONDS.toHours(diff) <= 1;
    }

    /**
     * Compares the route code, ignoring case, with each target's routeCode; route must be
     * non-null.
     */
    public boolean isTargeting(Route route) {
        if (targets == null || targets.isEmpty()) {
            return false;
        }

        for (TrafficTarget target : targets) {
            if (route.getCode().equalsIgnoreCase(target.routeCode)) {
                return true;
            }
        }

        return false;
    }

    @Override
    public int compareTo(Traffic o) {
        final int compareTo = Integer.compare(type.ordinal(), o.type.ordinal());
        return compareTo == 0 ? -dateStart.compareTo(o.dateStart) : compareTo;
    }

    @Override
    public String toString() {
        return "Traffic{" +
                "id='" + id + '\'' +
                ", title='" + title + '\'' +
                ", message='" + (message == null ? null : message.replaceAll("\n", " ")) + '\'' +
                ", dateStart=" + dateStart +
                ", dateEnd=" + dateEnd +
                ", sourceCode='" + sourceCode + '\'' +
                ", sourceLabel='" + sourceLabel + '\'' +
                ", sourcePicture='" + sourcePicture + '\'' +
                ", userToken='" + userToken + '\'' +
                ", targets=" + targets +
                ", type='" + type + '\'' +
                '}';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }

        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        Traffic traffic = (Traffic) o;

        return id.equals(traffic.id);

    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.id);
        dest.writeString(this.title);
        dest.writeString(this.message);
        // Null dates are written as -1 and read back as null by the Parcel constructor.
        dest.writeLong(this.dateStart == null ? -1 : this.dateStart.getTime());
        dest.writeLong(this.dateEnd != null ? this.dateEnd.getTime() : -1);
        dest.writeString(this.sourceCode);
        dest.writeString(this.sourceLabel);
        dest.writeString(this.sourcePicture);
        dest.writeString(this.userToken);
        dest.writeTypedList(this.targets);
        // The type is stored by ordinal with -1 for null, so the constructor's Type.values()
        // lookup depends on the constants being in the same order on both sides.
        dest.writeInt(this.type == null ? -1 : this.type.ordinal());
        dest.writeByte(this.deleted ? (byte) 1 : (byte) 0);
        dest.writeByte(this.isRead ? (byte) 1 : (byte) 0);
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them, including the targets list
     * through TrafficTarget.CREATOR.
     */
    protected Traffic(Parcel in) {
        this.id = in.readString();
        this.title = in.readString();
        this.message = in.readString();
        long tmpDateStart = in.readLong();
        this.dateStart = tmpDateStart == -1 ? null : new Date(tmpDateStart);
        long tmpDateEnd = in.readLong();
        this.dateEnd = tmpDateEnd == -1 ? null : new Date(tmpDateEnd);
        this.sourceCode = in.readString();
        this.sourceLabel = in.readString();
        this.sourcePicture = in.readString();
        this.userToken = in.readString();
        this.targets = in.createTypedArrayList(TrafficTarget.CREATOR);
        int tmpType = in.readInt();
        this.type = tmpType == -1 ? null : Type.values()[tmpType];
        this.deleted = in.readByte() != 0;
        this.isRead = in.readByte() != 0;
    }

    public static final Creator<Traffic> CREATOR = new Creator<Traffic>() {
        @Override
        public Traffic createFromParcel(Parcel source) {
            return new Traffic(source);
        }

        @Override
        public Traffic[] newArray(int size) {
            return new Traffic[size];
        }
    };

    /**
     * Three-way int comparison returning -1, 0 or 1, used by compareToToday.
     */
    public static int compare(int i1, int i2) {
        return (i1 < i2) ? -1 : ((i1 == i2) ? 0 : 1);
    }

}
