/*
 * Drives the app's cloud gateways into their error answers against a BackendServer started before
 * each test, with the database open; both are closed after. A closed server must surface as
 * IOException. An unknown alert must give 404, thrown as HttpException by getAlert but returned as
 * a response by like. A walk-only plan must give PlannerException with code 404. A wrong or empty
 * signing key must give 403. The tests change the system properties named by CloudSettings to
 * steer the gateways' address and key.
 */
package net.garvotia.core.data.cloud

import android.content.Context
import android.util.Base64
import androidx.test.core.app.ApplicationProvider
import com.google.android.gms.maps.model.LatLng
import java.io.IOException
import java.security.KeyPairGenerator
import kotlinx.coroutines.runBlocking
import net.garvotia.HostRunner
import net.garvotia.alerts.data.cloud.AlertsCloudGateway
import net.garvotia.alerts.data.model.Alert
import net.garvotia.backend.BackendServer
import net.garvotia.bikes.data.cloud.BikesCloudGateway
import net.garvotia.core.data.database.gateway.AbstractDatabaseGateway
import net.garvotia.core.data.model.LatLngExt
import net.garvotia.itineraries.data.cloud.ItineraryCloudGateway
import net.garvotia.itineraries.data.model.ItineraryRequest
import net.garvotia.itineraries.data.model.TransitMode
import net.garvotia.itineraries.data.model.TransitModes
import net.garvotia.itineraries.domain.PlannerException
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import retrofit2.HttpException

/** The error answers that the code handles: server down, a 4xx, no trip found, a bad or missing signature. */
@RunWith(HostRunner::class)
class CloudErrorsTest {

    private val context: Context = ApplicationProvider.getApplicationContext()
    private lateinit var server: BackendServer

    @Before
    fun start() {
        AbstractDatabaseGateway.open(context)
        server = BackendServer.start()
    }

    @After
    fun stop() {
        server.close()
        AbstractDatabaseGateway.close()
    }

    @Test
    fun serverDown() {
        // The address and key are read while the server is still up, and set again after close, so
        // the gateway still targets the closed address and the error comes from the connection,
        // not from missing settings.
        val url = server.url()
        val key = System.getProperty(CloudSettings.API_KEY_PROPERTY)
        server.close()
        System.setProperty(CloudSettings.URL_PROPERTY, url)
        System.setProperty(CloudSettings.API_KEY_PROPERTY, key)
        assertThrows(IOException::class.java) { runBlocking { BikesCloudGateway().getAll(context) } }
    }

    @Test
    fun unknownAlertAndNoTripFound() = runBlocking<Unit> {
        // Two handling styles are checked: getAlert throws on the 404, while like returns the
        // response and its code is read.
        val e = assertThrows(HttpException::class.java) { runBlocking { AlertsCloudGateway().getAlert("none") } }
        assertEquals(404, e.code())
        assertEquals(404, AlertsCloudGateway().like(Alert(type = Alert.Type.INSTANT, id = "none")).code())

        // Only walking is enabled, and the server is expected to find no trip between these
        // points; the gateway turns that answer into a PlannerException carrying the code.
        val walkOnly = ItineraryRequest(
            from = LatLngExt("Parc des Lilas", LatLng(46.504, 2.4665)),
            to = LatLngExt("Hôpital Nord", LatLng(46.524, 2.503)),
            transitModes = TransitModes().apply { enable(TransitMode.WALK) },
        )
        val noTrip = assertThrows(PlannerException::class.java) { runBlocking { ItineraryCloudGateway().getItineraries(context, walkOnly) } }
        assertEquals(404, noTrip.code)
    }

    @Test
    fun badOrMissingSignatureIsForbidden() {
        // A fresh 2048-bit RSA key, which the server cannot verify; its encoded form is Base64
        // without line breaks.
        val otherKey = KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }.generateKeyPair().private
        System.setProperty(CloudSettings.API_KEY_PROPERTY, Base64.encodeToString(otherKey.encoded, Base64.NO_WRAP))
        val bad = assertThrows(HttpException::class.java) { runBlocking { BikesCloudGateway().getAll(context) } }
        assertEquals(403, bad.code())

        // An empty key setting must also end in 403.
        System.setProperty(CloudSettings.API_KEY_PROPERTY, "")
        val unsigned = assertThrows(HttpException::class.java) { runBlocking { BikesCloudGateway().getAll(context) } }
        assertEquals(403, unsigned.code())
    }
}
