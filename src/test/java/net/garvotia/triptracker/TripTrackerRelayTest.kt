/*
 * Connects two TripTrackerGateway clients, one of them as emitter, to the channel with "1" as both
 * of its arguments, on a BackendServer that the Before and After methods start and close around
 * each test. Both clients share one listener, so connected counts both connections and received
 * collects every Close packet either of them gets.
 */
package net.garvotia.triptracker

import net.garvotia.HostRunner
import net.garvotia.waitFor
import net.garvotia.backend.BackendServer
import net.garvotia.triptracker.data.cloud.TripTrackerGateway
import net.garvotia.triptracker.data.model.TripTrackerPacket
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith

/** The tracker web socket of the stand-in server relays an emitter's packet to the receivers of its channel. */
@RunWith(HostRunner::class)
class TripTrackerRelayTest {

    private lateinit var server: BackendServer

    @Before
    fun start() {
        server = BackendServer.start()
    }

    @After
    fun stop() = server.close()

    @Test
    fun emitterPacketReachesTheReceiver() {
        val received = mutableListOf<TripTrackerPacket.Close>()
        var connected = 0
        val listener = object : TripTrackerGateway.AbstractTripTrackerListener() {
            override fun onConnected() { connected++ }
            override fun onTrackerCloseReceived(tripTrackerPacket: TripTrackerPacket.Close) { received += tripTrackerPacket }
        }
        val receiver = TripTrackerGateway(listener).apply { connect("1", "1") }
        val emitter = TripTrackerGateway(listener).apply { connect("1", "1", emitter = true) }
        waitFor { connected == 2 }

        emitter.broadcast(TripTrackerPacket.Close(emitter.sessionId!!))
        waitFor { received.isNotEmpty() }
        // single() fails if the emitter's own client also got the packet, since both report into
        // the same list.
        assertEquals(emitter.sessionId, received.single().id)
        receiver.disconnect()
        emitter.disconnect()
    }
}
