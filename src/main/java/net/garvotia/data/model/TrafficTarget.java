/*
 * Describes one route, direction or stop affected by a traffic message, filled by Gson and carried
 * through a Parcel. The Parcel format writes the strings in field order, with a presence byte
 * before the optional route decoration. The constructor reads them back in that same order.
 */
package net.garvotia.data.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

public class TrafficTarget implements Parcelable, Comparable<TrafficTarget> {
	
	@SerializedName("routeCode")
	public String routeCode;
	@SerializedName("routeLabel")
	public String routeLabel;
	@SerializedName("routeColor")
	public String routeColor;
	@SerializedName("routeDecoration")
	public Integer routeDecoration;
	@SerializedName("directionCode")
	public String directionCode;
	@SerializedName("directionLabel")
	public String directionLabel;
	@SerializedName("stopCode")
	public String stopCode;
	@SerializedName("stopLabel")
	public String stopLabel;

	
	/**
	 * Transient, so Gson neither reads nor writes it, and the Parcel format leaves it out too. It
	 * only orders targets through compareTo and is 0 after unparceling or deserialising.
	 */
	public transient int order;

	@Override
	public String toString() {
		return "TrafficTarget{" +
				"routeCode='" + routeCode + '\'' +
				", routeLabel='" + routeLabel + '\'' +
				", routeColor='" + routeColor + '\'' +
				", routeDecoration=" + routeDecoration +
				", directionCode='" + directionCode + '\'' +
				", directionLabel='" + directionLabel + '\'' +
				", stopCode='" + stopCode + '\'' +
				", stopLabel='" + stopLabel + '\'' +
				", order=" + order +
				'}';
	}

	public TrafficTarget() {
	}

	@Override
	public int compareTo(TrafficTarget o) {
		return Integer.compare(order, o.order);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(this.routeCode);
		dest.writeString(this.routeLabel);
		dest.writeString(this.routeColor);
		// A 0 byte marks a null decoration; a 1 byte is followed by the int value.
		if (this.routeDecoration == null) {
			dest.writeByte((byte) 0);
		} else {
			dest.writeByte((byte) 1);
			dest.writeInt(this.routeDecoration);
		}
		dest.writeString(this.directionCode);
		dest.writeString(this.directionLabel);
		dest.writeString(this.stopCode);
		dest.writeString(this.stopLabel);
	}

    protected TrafficTarget(Parcel in) {
        this.routeCode = in.readString();
        this.routeLabel = in.readString();
        this.routeColor = in.readString();
        // Mirrors the presence byte so that a null decoration reads back as null, not 0.
        if (in.readByte() == 0) {
            this.routeDecoration = null;
        } else {
            this.routeDecoration = in.readInt();
        }
        this.directionCode = in.readString();
        this.directionLabel = in.readString();
        this.stopCode = in.readString();
        this.stopLabel = in.readString();
    }

    public static final Parcelable.Creator<TrafficTarget> CREATOR = new Parcelable.Creator<TrafficTarget>() {
        @Override
        public TrafficTarget createFromParcel(Parcel source) {
            return new TrafficTarget(source);
        }

        @Override
        public TrafficTarget[] newArray(int size) {
            return new TrafficTarget[size];
        }
    };
}
