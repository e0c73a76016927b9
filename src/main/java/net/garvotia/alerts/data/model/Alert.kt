/*
 * Models a service-disruption alert that Gson fills from JSON through the @SerializedName keys,
 * and that also travels between Android components as a Parcelable. The Type and Tag enums give
 * each alert a kind and a category, and each Tag carries its display resources, whether it shows a
 * notification, and a byte id. Computed members compare the alert's dates with the current clock
 * to tell whether it is ongoing or falls today, and look at the entity list to find targets.
 * Alerts sort by type, then by newest start. writeToParcel and the Parcel constructor must read
 * and write the fields in the same order, with an int flag written before the nullable tag,
 * verified flag, avatar and entity list.
 */
package net.garvotia.alerts.data.model

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName
import net.garvotia.R
import java.util.Calendar
import java.util.Date
import java.util.concurrent.TimeUnit

/**
 * Information about service disruptions.
 */
data class Alert(
    @SerializedName("type")
    var type: Type,

    @SerializedName("id")
    var id: String? = null,

    @SerializedName("title")
    var title: String? = null,

    @SerializedName("message")
    var message: String? = null,

    @SerializedName("summary")
    var summary: String? = null,

    @SerializedName("tag")
    var tag: Tag? = null,

    @SerializedName("dateStart")
    var dateStart: Date? = null,

    @SerializedName("dateEnd")
    var dateEnd: Date? = null,

    @SerializedName("sourceCode")
    var sourceCode: String? = null,

    @SerializedName("sourceLabel")
    var sourceLabel: String? = null,

    @SerializedName("sourcePicture")
    var sourcePicture: String? = null,

    @SerializedName("sourceVerified")
    var sourceVerified: Boolean? = null,

    @SerializedName("userName")
    var userName: String? = null,

    @SerializedName("userAvatar")
    var userAvatar: Int? = null,

    @SerializedName("userIsMe")
    var userIsMe: Boolean = false,

    @SerializedName("likesCount")
    var likesCount: Int = 0,

    @SerializedName("likedByMe")
    var likedByMe: Boolean = false,

    @SerializedName("commentsCount")
    var commentsCount: Int = 0,

    @SerializedName("commentedByMe")
    var commentedByMe: Boolean = false,

    @SerializedName("entities")
    var entities: List<AlertEntity>? = null
) : Comparable<Alert>, Parcelable {

    /**
     * The type of the alert.
     */
    enum class Type {
        /**
         * Declaration order matters: compareTo sorts by ordinal, so INSTANT (0) sorts before
         * FORECAST (1).
         */
        @SerializedName("instant")
        INSTANT,

        @SerializedName("forecast")
        FORECAST;

        companion object {

            /**
             * Return the [Type] of the String.
             */
            @JvmStatic
            fun fromString(value: String): Type {
                // Matches the enum constant name ignoring case, not the serialized key; "Forecast"
                // and "FORECAST" both give FORECAST.
                Type.values().forEach {
                    if (it.name.equals(value, true)) {
                        return it
                    }
                }
                // An unknown value throws instead of returning null, so callers must pass only
                // known type names.
                throw IllegalStateException("No type found for '$value'")
            }
        }
    }

    /**
     * Tags to categories the alert.
     */
    enum class Tag(
        val titleResId: Int,
        val foregroundColor: Int,
        val backgroundColor: Int,
        val iconResId: Int,
        val displayNotification: Boolean,
        val id: Byte
    ) {

        /**
         * Ids run 1 to 10 with no repeats, and 0 is kept free so fromId can read it as "no tag".
         * The ids do not follow declaration order.
         */
        @SerializedName("delay")
        DELAY(
            R.string.ui_traffic_tag_delay,
            R.color.tag_severity_2_foreground,
            R.color.tag_severity_2_background,
            R.drawable.ic_traffic_tag_delay,
            true,
            2
        ),

        @SerializedName("delay_on_time")
        DELAY_ON_TIME(
            R.string.ui_traffic_tag_delay_on_time,
            R.color.tag_severity_0_foreground,
            R.color.tag_severity_0_background,
            R.drawable.ic_traffic_tag_delay,
            false,
            3
        ),

        @SerializedName("delay_minor")
        DELAY_MINOR(
            R.string.ui_traffic_tag_delay_minor,
            R.color.tag_severity_1_foreground,
            R.color.tag_severity_1_background,
            R.drawable.ic_traffic_tag_delay,
            true,
            4
        ),

        @SerializedName("delay_heavy")
        DELAY_HEAVY(
            R.string.ui_traffic_tag_delay_heavy,
            R.color.tag_severity_3_foreground,
            R.color.tag_severity_3_background,
            R.drawable.ic_traffic_tag_delay,
            true,
            5
        ),

        @SerializedName("reroute")
        REROUTE(
            R.string.ui_traffic_tag_reroute,
            R.color.tag_reroute_foreground,
            R.color.tag_reroute_background,
            R.drawable.ic_traffic_tag_reroute,
            true,
            6
        ),

        @SerializedName("incident")
        INCIDENT(
            R.string.ui_traffic_tag_incident,
            R.color.tag_severity_3_foreground,
            R.color.tag_severity_3_background,
            R.drawable.ic_traffic_tag_incident,
            true,
            7
        ),

        @SerializedName("crowd_low")
        CROWD_LOW(
            R.string.ui_traffic_tag_crowd_low,
            R.color.tag_severity_0_foreground,
            R.color.tag_severity_0_background,
            R.drawable.ic_traffic_tag_crowd,
            false,
            8
        ),

        @SerializedName("crowd_minor")
        CROWD_MINOR(
            R.string.ui_traffic_tag_crowd_minor,
            R.color.tag_severity_1_foreground,
            R.color.tag_severity_1_background,
            R.drawable.ic_traffic_tag_crowd,
            false,
            9
        ),

        @SerializedName("crowd_heavy")
        CROWD_HEAVY(
            R.string.ui_traffic_tag_crowd_heavy,
            R.color.tag_severity_3_foreground,
            R.color.tag_severity_3_background,
            R.drawable.ic_traffic_tag_crowd,
            false,
            10
        ),

        /**
         * MISC is declared last but has id 1, so a tag's ordinal and its id must not be used in
         * place of each other.
         */
        @SerializedName("misc")
        MISC(
            R.string.ui_traffic_tag_misc,
            R.color.tag_severity_none_foreground,
            R.color.tag_severity_none_background,
            R.drawable.ic_traffic_tag_misc,
            false,
            1
        );

        companion object {

            /**
             * Return the [Tag] of the String.
             */
            @JvmStatic
            fun fromString(value: String?): Tag? {
                // Only null maps to null here; any other unmatched string throws below.
                if (value == null) {
                    return null
                }

                // Matches on the constant name ignoring case, so "delay_on_time" resolves to
                // DELAY_ON_TIME because the name and key differ only in case.
                Tag.values().forEach {
                    if (it.name.equals(value, true)) {
                        return it
                    }
                }
                throw IllegalStateException("No Tag found for '$value'")
            }

            fun fromId(id: Byte): Tag? {
                // Unlike fromString, this never throws: 0 and any unknown id both give null.
                if (id == 0.toByte()) {
                    return null
                }

                Tag.values().forEach {
                    if (it.id == id) {
                        return it
                    }
                }
                return null
            }

        }
    }

    /**
     * @return `true` if the Alert is a [Type.INSTANT], `false` otherwise.
     */
    val isInstant: Boolean get() {
        return Type.INSTANT == type
    }

    /**
     * @return `true` if the Alert is ongoing, `false` otherwise.
     */
    val isOngoing: Boolean get() {
        // An instant alert is available for 2h.
        val expirationDate = dateStart
        // Despite its name, expirationDate holds dateStart; the branches below pick a rule from
        // which of the two dates are set.
        val endDate = dateEnd
        if (dateStart == null && dateEnd == null) {
            return false
        }
        // For instant alerts dateEnd is ignored and only a start within the last two hours counts,
        // with no upper bound. At 14:00, a start of 12:30 is ongoing, a start of 11:59 is not, and
        // a future start still counts as ongoing.
        if (isInstant) {
            if (expirationDate == null
                || expirationDate.time < System.currentTimeMillis() - TimeUnit.HOURS.toMillis(2)
            ) {
                return false
            }
        } else if (expirationDate != null && endDate == null) {
            if (expirationDate.time > System.currentTimeMillis()) {
                return false
            }
        } else if (expirationDate == null) {
            // Both dates being null was handled above, so dateEnd is set here and the forecast is
            // ongoing until that instant, exclusive.
            if (endDate!!.time <= System.currentTimeMillis()) {
                return false
            }
        } else {
            // With both dates set, the forecast is ongoing when start <= now < end.
            if (expirationDate.time > System.currentTimeMillis()) {
                return false
            }
            if (endDate!!.time <= System.currentTimeMillis()) {
                return false
            }
        }
        return true
    }

    /**
     * @return `true` if the [.getDateStart] is today's date, `false` otherwise.
     */
    fun isToday(): Boolean {
        // Throws NullPointerException through compareToToday when dateStart is null.
        return compareToToday() == 0
    }

    /**
     * @return `true` if there is an [AlertEntity] associated to the alert that can be targeted,
     * `false` otherwise.
     */
    fun hasTargets(): Boolean {
        // True only when the list exists and holds at least one entity.
        return entities != null && !entities.isNullOrEmpty()
    }

    /**
     * @return the first [AlertEntity] associated to the alert, `null` otherwise.
     */
    val firstAlertEntity: AlertEntity? get() {
        // Gives element 0, or null when the list is null or empty.
        entities?.let { alertEntities ->
            if (!alertEntities.isNullOrEmpty()) {
                return alertEntities[0]
            }
        }

        return null
    }

    /**
     * @return `1` if [.getDateStart] is after today, `-1` if it's before today, `0`
     * otherwise.
     */
    fun compareToToday(): Int {
        // Uses the default time zone and locale calendar, and reuses one instance for both the
        // alert date and now.
        val alertCal = Calendar.getInstance()
        alertCal.time = dateStart!!
        val alertYear = alertCal.get(Calendar.YEAR)
        val alertDayOfYear = alertCal.get(Calendar.DAY_OF_YEAR)

        alertCal.timeInMillis = System.currentTimeMillis()
        val todayYear = alertCal.get(Calendar.YEAR)
        val todayDayOfYear = alertCal.get(Calendar.DAY_OF_YEAR)

        // Year decides first. For the last day of one year against the first day of the next, the
        // result is -1 even though day-of-year 365 is greater than 1.
        var sameDay = compare(alertYear, todayYear)
        if (sameDay == 0) {
            sameDay = compare(alertDayOfYear, todayDayOfYear)
        }

        return sameDay
    }

    /**
     * @return `true` if [.sourceVerified] is `true`, `false`
     * otherwise.
     */
    val isFromVerifiedSource: Boolean get() {
        // A null sourceVerified counts as unverified.
        return sourceVerified == true
    }

    /**
     * @return `true` if [.sourceCode] starts with `garvotia-`, `false`
     * otherwise.
     */
    fun isFromGarvotiaSource(): Boolean {
        // Case-insensitive prefix check, so "GARVOTIA-x" matches; a null sourceCode gives false.
        return sourceCode?.startsWith("garvotia-", true) == true
    }

    /**
     * Compare the current [Alert] to another one: by type first, then by descending start date.
     *
     * @param o The other [Alert]
     * @return a negative value when lower, `0` when equal, a positive value when greater.
     */
    override fun compareTo(o: Alert): Int {
        var order = type.ordinal.compareTo(o.type.ordinal)
        if (order == 0) {
            // Negating the date comparison puts later starts first within a type. Both alerts need
            // a non-null dateStart here, or this throws NullPointerException.
            order = -dateStart!!.compareTo(o.dateStart!!)
        }
        return order
    }

    /**
     * Returns exactly -1, 0 or 1, which compareToToday passes on unchanged.
     */
    fun compare(a: Int, b: Int): Int {
        return if (a < b) -1 else if (a == b) 0 else 1
    }

    /* Parcelable implementation. */

    constructor(parcel: Parcel) : this(
        Type.valueOf(parcel.readString()!!),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        if (parcel.readInt() != 0) Tag.valueOf(parcel.readString()!!) else null,
        parcel.readSerializable() as Date?,
        parcel.readSerializable() as Date?,
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        if (parcel.readInt() != 0) parcel.readInt() != 0 else null,
        parcel.readString(),
        if (parcel.readInt() != 0) parcel.readInt() else null,
        parcel.readInt() != 0,
        parcel.readInt(),
        parcel.readInt() != 0,
        parcel.readInt(),
        parcel.readInt() != 0,
        if (parcel.readInt() == 0) null else mutableListOf<AlertEntity>().also {
            // The count is read only after the presence flag, matching the flag, size and items
            // written at the end of writeToParcel.
            val size = parcel.readInt()
            // Array(size) builds its elements in index order, so entities come back in the order
            // they were written.
            it.addAll(Array(size) { AlertEntity.CREATOR.createFromParcel(parcel) })
        }
    )

    /**
     * No special content flags are reported for this object.
     */
    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(out: Parcel, flags: Int) {
        // The constructor reads this back with Type.valueOf, which needs the exact constant name,
        // not the case-insensitive fromString.
        out.writeString(type.name)
        out.writeString(id)
        out.writeString(title)
        out.writeString(message)
        out.writeString(summary)
        // The name is written only when the tag is present; otherwise a single 0 marks it absent,
        // and the reader checks that int first.
        tag?.let {
            out.writeInt(1)
            out.writeString(it.name)
        } ?: out.writeInt(0)
        // The dates go in as Serializable; null is allowed and comes back cast to Date?.
        out.writeSerializable(dateStart)
        out.writeSerializable(dateEnd)
        out.writeString(sourceCode)
        out.writeString(sourceLabel)
        out.writeString(sourcePicture)
        // A nullable Boolean uses two ints: true gives 1,1, false gives 1,0, and null gives a
        // single 0.
        sourceVerified?.let {
            out.writeInt(1)
            out.writeInt(if (it) 1 else 0)
        } ?: out.writeInt(0)
        out.writeString(userName)
        // Same presence-flag scheme as sourceVerified, so null and 0 stay distinct: 0 becomes 1,0
        // and null becomes 0.
        userAvatar?.let {
            out.writeInt(1)
            out.writeInt(it)
        } ?: out.writeInt(0)
        // Non-null Booleans take one int each, 1 or 0.
        out.writeInt(if (userIsMe) 1 else 0)
        out.writeInt(likesCount)
        out.writeInt(if (likedByMe) 1 else 0)
        out.writeInt(commentsCount)
        out.writeInt(if (commentedByMe) 1 else 0)
        // Each entity writes itself with the same flags after the size; AlertEntity.CREATOR must
        // read exactly what it writes, or the fields after it would be misread.
        entities?.let {
            out.writeInt(1)
            out.writeInt(it.size)
            it.forEach {
                it.writeToParcel(out, flags)
            }
        } ?: out.writeInt(0)
    }

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<Alert> {
            override fun createFromParcel(parcel: Parcel): Alert {
                return Alert(parcel)
            }

            // Gives an array of the requested size with every slot null.
            override fun newArray(size: Int): Array<Alert?> {
                return arrayOfNulls(size)
            }
        }
    }
}
