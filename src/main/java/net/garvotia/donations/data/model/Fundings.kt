/*
 * Carries the funding status returned by the fundings endpoint, and Gson maps each JSON key to the
 * field of the same name.
 */
package net.garvotia.donations.data.model

import com.google.gson.annotations.SerializedName

import java.util.Date

data class Fundings(
        @SerializedName("fundingRatio")
        val fundingRatio: Float,
        @SerializedName("dailyFundingPrice")
        val dailyFundingPrice: Float,
        @SerializedName("fundedUntilDate")
        val fundedUntilDate: Date,
        @SerializedName("fundingRoundStartDate")
        val fundingRoundStartDate: Date
)
