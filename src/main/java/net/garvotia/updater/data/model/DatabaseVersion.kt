package net.garvotia.updater.data.model

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.annotations.SerializedName

import kotlin.math.sign

/**
 * Version d'une base de données.
 */
data class DatabaseVersion(
    @SerializedName("version")
    val version: String,
    @SerializedName("mode")
    val mode: String,
    @SerializedName("url")
    val url: String,
    @SerializedName("size")
    val size: Long,
) : Parcelable {

    /**
     * Compare l'instance par rapport à une
     * version spécifique.
     * @param version version dont la comparaison sera faite.
     * @return `true` si la version de l'instance est supérieure
     * à la version passée en argument, `false` sinon.
     */
    infix fun isNewerThan(version: String): Boolean {
        return versionCompare(this.version, version) > 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(version)
        parcel.writeString(mode)
        parcel.writeString(url)
        parcel.writeLong(size)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object {

        @JvmField
        val CREATOR = object : Parcelable.Creator<DatabaseVersion> {
            override fun createFromParcel(parcel: Parcel): DatabaseVersion {
                return DatabaseVersion(
                    parcel.readString()!!,
                    parcel.readString()!!,
                    parcel.readString()!!,
                    parcel.readLong()
                )
            }

            override fun newArray(size: Int): Array<DatabaseVersion?> {
                return arrayOfNulls(size)
            }
        }

        fun versionCompare(str1: String, str2: String): Int {
            val vals1 = str1.split("\\.".toRegex()).toTypedArray()
            val vals2 = str2.split("\\.".toRegex()).toTypedArray()
            var i = 0
            // set index to first non-equal ordinal or length of shortest version string
            while (i < vals1.size && i < vals2.size && vals1[i] == vals2[i]) {
                i++
            }
            // compare first non-equal ordinal number
            return if (i < vals1.size && i < vals2.size) {
                vals1[i].toInt().compareTo(vals2[i].toInt()).sign
            } else {
                (vals1.size - vals2.size).sign
            }
        }
    }
}
