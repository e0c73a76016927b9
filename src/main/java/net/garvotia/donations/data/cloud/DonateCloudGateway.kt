/*
 * Fetches and posts donations through a Retrofit service that the base gateway builds, and reports
 * itself as secured to that base. post wraps a billing Purchase, together with the donor's display
 * name and price, into a DonationProof. Gson then turns that proof into the request body, using
 * its serialized names.
 */
package net.garvotia.donations.data.cloud

import com.android.billingclient.api.Purchase
import com.google.gson.annotations.SerializedName

import net.garvotia.core.data.cloud.gateway.AbstractCloudGateway
import net.garvotia.donations.data.model.Donation

import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST

class DonateCloudGateway : AbstractCloudGateway<DonateCloudGateway.DonateService>(
    endPoint = "https://api.busapp.example/"
) {

    override fun isSecured(): Boolean = true

    suspend fun get(): List<Donation> = getService(DonateService::class.java).get()

    /**
     * displayName and price may be null and are passed through unchanged.
     */
    suspend fun post(purchase: Purchase, displayName: String?, price: String?): Donation =
        getService(DonateService::class.java).donate(DonationProof(purchase, displayName, price))

    interface DonateService {
        @GET("donations")
        suspend fun get(): List<Donation>

        @POST("donations")
        suspend fun donate(
            @Body donationProof: DonationProof
        ): Donation
    }

    class DonationProof(
        purchase: Purchase,
        displayName: String?,
        price: String?
    ) {
        @SerializedName("sku")
        val sku: String = purchase.products.first()

        @SerializedName("purchaseToken")
        val purchaseToken: String = purchase.purchaseToken

        @SerializedName("orderId")
        val orderId: String? = purchase.orderId

        @SerializedName("signature")
        val signature: String = purchase.signature

        @SerializedName("displayName")
        val displayName: String? = displayName

        @SerializedName("price")
        val price: String? = price
    }
}
