/*
 * Describes an account that is stored as JSON under fixed field names, passed between components
 * as a Parcelable, and compared with Google Sign-In accounts. Equality and hash depend only on
 * email. A set of Accounts therefore keeps one entry per email, whatever the id or token. The
 * default account uses one marker string as both id and email and is primary.
 */
package net.garvotia.settings.data.model

import android.net.Uri
import android.os.Parcel
import android.os.Parcelable
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.gson.annotations.SerializedName

data class Account(
        @SerializedName("id") var id: String? = null,
        @SerializedName("id_token") var idToken: String? = null,
        @SerializedName("display_name") var displayName: String? = null,
        @SerializedName("email") var email: String? = null,
        @SerializedName("photo_url") var photoUrl: String? = null,
        @SerializedName("is_primary") var isPrimary: Boolean = false
) : Parcelable {

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        // Only objects of exactly the Account class can be equal, so subclasses never match.
        if (other == null || javaClass != other.javaClass) return false

        other as Account

        // Two accounts with null emails are equal, and differing ids, tokens or names are ignored.
        return if (email != null) email == other.email else other.email == null

    }

    override fun hashCode(): Int {
        // This follows equals, so a null email hashes to 0.
        return email?.hashCode() ?: 0
    }

    val isDefault: Boolean get() {
        return id == Account.DEFAULT_ACCOUNT_ID
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun toString(): String {
        return "Account(id=$id, idToken=$idToken, displayName=$displayName, email=$email, photoUrl=$photoUrl, isPrimary=$isPrimary)"
    }

    /**
     * The write order must match the argument order in Creator.createFromParcel. The boolean is
     * sent as 1 or 0.
     */
    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeString(id)
        out.writeString(idToken)
        out.writeString(displayName)
        out.writeString(email)
        out.writeString(photoUrl)
        out.writeInt(if (isPrimary) 1 else 0)
    }

    class Creator: Parcelable.Creator<Account> {
        override fun createFromParcel(parcel: Parcel): Account = Account(
            parcel.readString(),
            parcel.readString(),
            parcel.readString(),
            parcel.readString(),
            parcel.readString(),
            parcel.readInt() != 0
        )

        override fun newArray(size: Int): Array<Account?> = arrayOfNulls(size)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<Account> = Creator()

        const val DEFAULT_ACCOUNT_ID = "no-account"

        /**
         * Compares display name, email, photo and token against a Google Sign-In account, unlike
         * the email-only instance equals. It returns false if either account is null. The photo
         * goes through the String/Uri overload because the Google account exposes it as a Uri.
         */
        @JvmStatic
        fun equals(
            account: GoogleSignInAccount?,
            account1: Account?
        ) = account != null
                && account1 != null
                && equals(account1.displayName, account.displayName)
                && equals(account1.email, account.email)
                && equals(account1.photoUrl, account.photoUrl)
                && equals(account1.idToken, account.idToken)

        /**
         * Because this is a getter, each access builds a new instance.
         */
        @JvmStatic
        val default: Account
            get() = Account(id = DEFAULT_ACCOUNT_ID, email = DEFAULT_ACCOUNT_ID, isPrimary = true)

        private fun equals(string: String?, string1: String?): Boolean {
            return string == string1
        }

        /**
         * Both null counts as equal, and exactly one null does not. Otherwise the string must
         * match the Uri's string form character for character.
         */
        private fun equals(string: String?, uri: Uri?): Boolean {
            if (string == null && uri == null) {
                return true
            }
            if (string == null || uri == null) {
                return false
            }
            return string == uri.toString()
        }
    }
}
