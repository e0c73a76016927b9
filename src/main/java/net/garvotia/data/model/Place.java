/*
 * Represents a place used in searches, tagged with a fixed Type such as current location, address,
 * stop or favorite, plus an id, name, vicinity, location and establishment category. Gson maps id,
 * name, vicinity and geometry through the serialized names, while location and category are set in
 * code. Equality and hashing rely on type, name and vicinity only. The Parcelable members carry
 * every field except the geometry.
 */
package net.garvotia.data.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.annotations.SerializedName;

import java.util.Arrays;

public class Place implements Parcelable {

	public static final String ESTABLISHMENT_BAR = "bar";
	public static final String ESTABLISHMENT_FOOD = "food";
	public static final String ESTABLISHMENT_TRAIN_STATION = "train_station";
	public static final String ESTABLISHMENT_TRANSIT_STATION = "transit_station";
	public static final String ESTABLISHMENT_MOVIE_THEATER = "cinema";
	public static final String ESTABLISHMENT_HEALTH = "health";
	public static final String ESTABLISHMENT_HOSPITAL = "hospital";
	public static final String ESTABLISHMENT_GROCERY = "grocery_or_supermarket";
	public static final String ESTABLISHMENT_LIBRARY = "library";
  public static final String ESTABLISHMENT_LODGING = "lodging";
	public static final String ESTABLISHMENT_CAFE = "cafe";
	public static final String ESTABLISHMENT_CITY = "city";
	public static final String ESTABLISHMENT_PARK = "park";
	public static final String ESTABLISHMENT_PARKING = "parking";

	/**
	 * Not kept in declaration order: the static block sorts it alphabetically at class load, which
	 * Arrays.binarySearch over it requires.
	 */
	public static final String[] ESTABLISHMENTS = {
			ESTABLISHMENT_BAR,
			ESTABLISHMENT_FOOD,
			ESTABLISHMENT_TRAIN_STATION,
			ESTABLISHMENT_TRANSIT_STATION,
			ESTABLISHMENT_MOVIE_THEATER,
			ESTABLISHMENT_HEALTH,
			ESTABLISHMENT_HOSPITAL,
			ESTABLISHMENT_GROCERY,
			ESTABLISHMENT_LIBRARY,
      ESTABLISHMENT_LODGING,
			ESTABLISHMENT_CAFE,
			ESTABLISHMENT_CITY,
			ESTABLISHMENT_PARK,
			ESTABLISHMENT_PARKING
	};

	static {
		Arrays.sort(ESTABLISHMENTS);
	}

	public enum Type {
		CURRENT_LOCATION,
		ADDRESS,
		STOP,
		BICLOO,
		PARK,
		FAVORITE,
		HISTORY
	}

	@SerializedName("place_id")
	private String mId;
	@SerializedName("name")
	private String mName;
	@SerializedName("vicinity")
	private String mVicinity;
	@SerializedName("geometry")
	private Geometry mGeometry;
	private LatLng mLocation;
	private String mEstablishmentType;
	/**
	 * Final, so a place's type changes only by building a new Place through the copying
	 * constructor.
	 */
	private final Type mType;

	public Place(final Type type) {
		mType = type;
	}

	/**
	 * Shallow copy under a new type: the geometry and location objects are shared with the source,
	 * not duplicated.
	 */
	public Place(final Place place, final Type type) {
		mType = type;
		mId = place.mId;
		mName = place.mName;
		mVicinity = place.mVicinity;
		mGeometry = place.mGeometry;
		mLocation = place.mLocation;
		mEstablishmentType = place.mEstablishmentType;
	}

	public String getId() {
		return mId;
	}

	public void setId(String id) {
		this.mId = id;
	}

	public String getName() {
		return mName;
	}

	public void setName(String name) {
		this.mName = name;
	}

	public LatLng getLocation() {
		return mLocation;
	}

	public void setLocation(LatLng location) {
		this.mLocation = location;
	}

	public String getVicinity() {
		return mVicinity;
	}

	public void setVicinity(String vicinity) {
		this.mVicinity = vicinity;
	}

	public void setEstablishmentType(String establishmentType) {
		mEstablishmentType = establishmentType;
	}

	public String getEstablishmentType() {
		return mEstablishmentType;
	}

	public Type getType() {
		return mType;
	}

	/**
	 * Comparing against the constant first yields false rather than throwing when mType is null.
	 */
	public boolean isCurrentLocation() {
		return Type.CURRENT_LOCATION.equals(mType);
	}

	public boolean isFavorite() {
		return Type.FAVORITE.equals(mType);
	}

	@Override
	public String toString() {
		return "Place{" +
			  "mId='" + mId + '\'' +
			  ", mName='" + mName + '\'' +
			  ", mType='" + mType + '\'' +
			  ", mVicinity='" + mVicinity + '\'' +
			  ", mEstablishmentType='" + mEstablishmentType + '\'' +
			  '}';
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass())
			return false;

		Place place = (Place) o;

		// Ignores id, location, geometry and establishment type, so two places of one type with
		// the same name and vicinity are equal even at different coordinates.
		if (mType != place.mType) return false;
		if (mName != null ? !mName.equals(place.mName) : place.mName != null)
			return false;
		return mVicinity != null ? mVicinity.equals(place.mVicinity) : place.mVicinity == null;

	}

	@Override
	public int hashCode() {
		// Combines the same three fields that equals compares, so equal places get equal hash
		// codes.
		int result = mName != null ? mName.hashCode() : 0;
		result = 31 * result + (mVicinity != null ? mVicinity.hashCode() : 0);
		result = 31 * result + (mType != null ? mType.hashCode() : 0);
		return result;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// writeValue tags each value with its kind, so a null type or location survives the round
		// trip; mGeometry is not written and comes back null.
		dest.writeValue(this.mType);
		dest.writeString(this.mId);
		dest.writeString(this.mName);
		dest.writeValue(this.mLocation);
		dest.writeString(this.mVicinity);
		dest.writeString(this.mEstablishmentType);
	}

	protected Place(Parcel in) {
		// Reads in exactly the order writeToParcel wrote.
		this.mType = (Type) in.readValue(Type.class.getClassLoader());
		this.mId = in.readString();
		this.mName = in.readString();
		this.mLocation = (LatLng) in.readValue(LatLng.class.getClassLoader());
		this.mVicinity = in.readString();
		this.mEstablishmentType = in.readString();
	}

	public static final Parcelable.Creator<Place> CREATOR = new Parcelable.Creator<Place>() {
		public Place createFromParcel(Parcel source) {
			return new Place(source);
		}

		public Place[] newArray(int size) {
			return new Place[size];
		}
	};

	public static class Geometry {

	}

	public static class Location {

	}
}
