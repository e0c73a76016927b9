/*
 * Fetches bikes from the cloud gateway, writes them through the database gateway and publishes
 * them on one state flow that all instances share, which getBike and subscribe read.
 */
package net.garvotia.bikes.data

import android.content.Context
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.map
import net.garvotia.bikes.data.cloud.BikesCloudGateway
import net.garvotia.bikes.data.database.BikesDatabaseGateway
import net.garvotia.bikes.data.model.Bike

class BikesRepository {
    private val bikesCloudGateway = BikesCloudGateway()
    private val bikesDatabaseGateway = BikesDatabaseGateway()

    suspend fun getAll(context: Context): List<Bike> {
        val bikes = bikesCloudGateway.getAll(context)
        bikesDatabaseGateway.insert(bikes)
        // Set only after the database write returns, so a failure in either step leaves the flow
        // unchanged.
        channel.value = bikes
        return bikes
    }

    fun getBike(id: Long): Flow<Bike?> {
        // Emits null until a published list contains the id.
        return channel.map { list -> list.firstOrNull { it.id == id } }
    }

    fun subscribe(): MutableStateFlow<List<Bike>> {
        return channel
    }

    companion object {
        private val channel = MutableStateFlow<List<Bike>>(emptyList())
    }
}
