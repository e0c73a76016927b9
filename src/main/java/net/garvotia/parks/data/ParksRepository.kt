/*
 * Fetches the park list from the cloud gateway, stores it through the database gateway, then
 * publishes it on a state flow. The flow sits in the companion object, so every repository
 * instance shares one latest list, which stays empty until getAll succeeds.
 */
package net.garvotia.parks.data

import android.content.Context
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.map
import net.garvotia.parks.data.cloud.ParksCloudGateway
import net.garvotia.parks.data.database.ParksDatabaseGateway
import net.garvotia.parks.data.model.Park

class ParksRepository {
    private val parksCloudGateway = ParksCloudGateway()
    private val parksDatabaseGateway = ParksDatabaseGateway()

    suspend fun getAll(context: Context): List<Park> {
        val response = parksCloudGateway.getAll(context)
        parksDatabaseGateway.insert(response)
        // Publish only after the database write, so subscribers never see parks that failed to be
        // stored.
        channel.value = response
        return response
    }

    fun subscribe(): MutableStateFlow<List<Park>> {
        return channel
    }

    fun getPark(id: Long): Flow<Park?> {
        // Emits null while no park in the latest list has this id.
        return channel.map { parks -> parks.firstOrNull { it.id == id } }
    }

    companion object {
        private val channel = MutableStateFlow(listOf<Park>())
    }
}
