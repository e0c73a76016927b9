/*
 * Holds one user's profile, mapped from JSON through Gson's serialized names and passed between
 * Android components as a Parcelable. Setters return this so calls chain, as getDefault does.
 * Identity for equals and hashCode rests on the email alone. The static equals instead checks
 * display name, email and photo against a Google sign-in result. The parcel constructor must read
 * fields in exactly the order writeToParcel writes them.
 */
package net.garvotia.data.model;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.gson.annotations.SerializedName;

public class Account implements Parcelable {

    @SerializedName("id")
    private String mId;

    @SerializedName("display_name")
    private String mDisplayName;

    @SerializedName("email")
    private String mEmail;

    @SerializedName("photo_url")
    private String mPhotoUrl;

    @SerializedName("cover_url")
    private String mCoverUrl;

    @SerializedName("is_primary")
    public boolean mIsPrimary;

    @SerializedName("is_legacy")
    public boolean mIsLegacy;

    /**
     * Transient, so Gson skips it and it never comes from or goes to JSON, but the parcel still
     * carries it.
     */
    private transient boolean mIsNew;

    /**
     * Returns false if either side is null; otherwise all three fields must match. Name and email
     * use the String overload, while photo uses the String/Uri overload, so a null stored photo
     * matches only a null Uri.
     */
    public static boolean equals(final GoogleSignInAccount googleSignInAccount, final Account account) {
        if (googleSignInAccount == null || account == null) {
            return false;
        }
        return equals(account.getDisplayName(), googleSignInAccount.getDisplayName())
                && equals(account.getEmail(), googleSignInAccount.getEmail())
                && equals(account.getPhotoUrl(), googleSignInAccount.getPhotoUrl());
    }

    /**
     * Placeholder account whose id is "no-account" and which is marked primary; its email stays
     * null, so under equals it matches any other account with a null email.
     */
    public static Account getDefault() {
        return new Account()
                .setId("no-account")
                .setPrimary(true);
    }

    public Account() {
    }

    public boolean isNew() {
        return mIsNew;
    }

    public Account setIsNew(final boolean isNew) {
        mIsNew = isNew;
        return this;
    }

    public boolean isPrimary() {
        return mIsPrimary;
    }

    public Account setPrimary(final boolean isPrimary) {
        mIsPrimary = isPrimary;
        return this;
    }

    public boolean isLegacy() {
        return mIsLegacy;
    }

    public Account setLegacy(final boolean isLegacy) {
        mIsLegacy = isLegacy;
        return this;
    }

    public String getDisplayName() {
        return mDisplayName;
    }

    public Account setDisplayName(final String displayName) {
        mDisplayName = displayName;
        return this;
    }

    public String getEmail() {
        return mEmail;
    }

    public Account setEmail(final String email) {
        mEmail = email;
        return this;
    }

    public String getPhotoUrl() {
        return mPhotoUrl;
    }

    public Account setPhotoUrl(final String photoUrl) {
        mPhotoUrl = photoUrl;
        return this;
    }

    /**
     * Stores the Uri's string form so the field stays a plain string for JSON and the parcel; a
     * null Uri clears the stored photo.
     */
    public Account setPhotoUrl(final Uri photoUrl) {
        mPhotoUrl = photoUrl == null ? null : photoUrl.toString();
        return this;
    }

    public String getCoverUrl() {
        return mCoverUrl;
    }

    public Account setCoverUrl(final String coverUrl) {
        mCoverUrl = coverUrl;
        return this;
    }

    public String getId() {
        return mId;
    }

    public Account setId(final String id) {
        mId = id;
        return this;
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        final Account account = (Account) o;

        // Id, name, photo and flags are ignored, so two accounts with the same email, or both with
        // a null email, count as equal and collide in sets or maps; hashCode follows the same
        // rule.
        return mEmail != null ? mEmail.equals(account.mEmail) : account.mEmail == null;
    }

    @Override
    public int hashCode() {
        return mEmail != null ? mEmail.hashCode() : 0;
    }

    @Override
    public String toString() {
        return "Account{" +
                "mId='" + mId + '\'' +
                ", mDisplayName='" + mDisplayName + '\'' +
                ", mEmail='" + mEmail + '\'' +
                ", mPhotoUrl='" + mPhotoUrl + '\'' +
                ", mCoverUrl='" + mCoverUrl + '\'' +
                ", mIsPrimary=" + mIsPrimary +
                ", mIsNew=" + mIsNew +
                ", mIsLegacy=" + mIsLegacy +
                '}';
    }

    /**
     * Null-safe comparison: the reference check covers two nulls, and a null a with a non-null b
     * yields false.
     */
    private static boolean equals(final String a, final String b) {
        return a == b ||
                (a != null && a.equals(b));
    }

    /**
     * Compares the stored string with the Uri's toString text, so a match needs the same exact
     * spelling, not just the same resource.
     */
    private static boolean equals(final String a, final Uri b) {
        if (a == null && b == null) return true;
        if (a == null) return false;
        if (b == null) return false;

        final String s = b.toString();
        return a.equals(s);
    }

    /*
     * Parcelable
     */

    protected Account(final Parcel in) {
        // Reads five strings and then three flag bytes (primary, legacy, new) in writeToParcel's
        // order; any reordering would load values into the wrong fields.
        mId = in.readString();
        mDisplayName = in.readString();
        mEmail = in.readString();
        mPhotoUrl = in.readString();
        mCoverUrl = in.readString();
        // Any nonzero byte reads as true; writeToParcel writes only 1 or 0.
        mIsPrimary = in.readByte() != 0;
        mIsLegacy = in.readByte() != 0;
        mIsNew = in.readByte() != 0;
    }

    public static final Creator<Account> CREATOR = new Creator<Account>() {
        @Override
        public Account createFromParcel(final Parcel in) {
            return new Account(in);
        }

        @Override
        public Account[] newArray(final int size) {
            return new Account[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        dest.writeString(mId);
        dest.writeString(mDisplayName);
        dest.writeString(mEmail);
        dest.writeString(mPhotoUrl);
        dest.writeString(mCoverUrl);
        dest.writeByte((byte) (mIsPrimary ? 1 : 0));
        dest.writeByte((byte) (mIsLegacy ? 1 : 0));
        dest.writeByte((byte) (mIsNew ? 1 : 0));
    }
}
