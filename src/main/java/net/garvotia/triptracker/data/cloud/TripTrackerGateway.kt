/*
 * Keeps a WebSocket link to a tracker channel named by route and direction code, either as an
 * emitter that sends encoded trip packets or as a receiver of them. connect builds and stores the
 * URL, innerConnect opens the socket, and the inner WebSocketListener updates the shared state
 * field, forwards decoded Close and LocationOut packets and schedules reconnection after failures.
 * Every listener callback is posted to a main-looper handler, so listener code runs on the main
 * thread rather than on OkHttp's threads. Reconnect delays grow through BackoffController and
 * reset on each successful open.
 */
package net.garvotia.triptracker.data.cloud

import net.garvotia.core.data.cloud.CloudSettings
import android.net.Uri
import android.os.Handler
import android.os.Looper
import androidx.annotation.CallSuper
import net.garvotia.core.data.cloud.interceptor.NaoInterceptor
import net.garvotia.core.data.cloud.interceptor.SecuredRouteInterceptor
import net.garvotia.triptracker.data.model.TripTrackerPacket
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.ByteString
import okio.ByteString.Companion.toByteString
import timber.log.Timber
import java.nio.ByteBuffer
import java.security.SecureRandom
import java.util.concurrent.TimeUnit
import kotlin.math.min

open class TripTrackerGateway(
    var listener: TripTrackerListener? = null,
    private val userToken: String? = null,
) {
    private var webSocket: WebSocket? = null
    private var state: State = State.DISCONNECTED
    /**
     * Set only when connecting as emitter, to a fresh random int, but sent as the id query
     * parameter in both modes.
     */
    var sessionId: Int? = null
        private set
    /**
     * Last URL built by connect; reconnectCallback reuses it so reconnects target the same channel
     * and id.
     */
    private var url: String? = null

    /**
     * True only between onOpen and the next close, failure or disconnect, and only while a socket
     * reference is held.
     */
    val isConnected: Boolean
        get() = webSocket != null && state == State.CONNECTED

    private val reconnectionHandler = Handler(Looper.getMainLooper())
    /**
     * Runs on the main looper after the backoff delay and does nothing if connect has never stored
     * a URL.
     */
    private val reconnectCallback = Runnable {
        url?.let { innerConnect(it) }
    }
    private val handler = Handler(Looper.getMainLooper())

    private val backButtonController: BackoffController = BackoffController()
    /**
     * Once any connection has opened, every later attempt adds reconnect=true to the URL.
     */
    private var isFirstConnectionEstablished: Boolean = false
    private var isBanned: Boolean = false

    @CallSuper
    open fun connect(routeCode: String, directionCode: String, emitter: Boolean = false) {
        Timber.i("connect $routeCode:$directionCode emitter=$emitter")

        if (emitter) {
            sessionId = SecureRandom().nextInt()
        }

        val builder = Uri.parse(CloudSettings.url("https://api.transit.example")).buildUpon()
            .appendPath("tracker")
            .appendQueryParameter("channel", "$routeCode:$directionCode")
            .appendQueryParameter("mode", if (emitter) "emitter" else "receiver")

        builder.appendQueryParameter("id", "$sessionId")

        val uri = builder.build()
        url = uri.toString()
        innerConnect(url.orEmpty())
    }

    private fun innerConnect(url: String) {
        // Keeps a second socket from opening while an attempt is pending; state leaves CONNECTING
        // only through the listener callbacks or disconnect.
        if (state == State.CONNECTING) {
            return
        }

        val httpUrl = if (isFirstConnectionEstablished) {
            url.toHttpUrl()
                .newBuilder()
                .addQueryParameter("reconnect", "true")
                .build()
        } else {
            url.toHttpUrl()
        }
        Timber.i("innerConnect $httpUrl state=$state")
        val request = Request.Builder()
            .get()
            .url(httpUrl)
            .build()

        handler.post {
            listener?.onConnecting()
        }

        // A new client is built for each attempt, with both interceptors and a 10-second ping so
        // that a dead link ends in onFailure.
        val client = OkHttpClient.Builder()
            .addInterceptor(NaoInterceptor(userToken))
            .addInterceptor(SecuredRouteInterceptor())
            .pingInterval(10, TimeUnit.SECONDS)
            .build()

        // State is set before newWebSocket so that a callback arriving from OkHttp's thread
        // overwrites CONNECTING rather than being overwritten by it.
        state = State.CONNECTING
        webSocket = client.newWebSocket(request, webSocketListener)
    }

    fun reconnect(wasConnected: Boolean) {
        if (state == State.CONNECTING) {
            return
        }

        // Each call advances the backoff; removing the callback first keeps at most one delayed
        // reconnect scheduled. wasConnected is only logged.
        val newDelay = backButtonController.newDelay()
        Timber.i("reconnect newDelay=$newDelay wasConnected=$wasConnected state=$state")

        reconnectionHandler.removeCallbacks(reconnectCallback)
        reconnectionHandler.postDelayed(reconnectCallback, newDelay)
    }

    fun broadcast(tripTrackerPacket: TripTrackerPacket) {
        Timber.i("broadcast $tripTrackerPacket")
        // Sent as a binary frame; with no socket the packet is dropped without error.
        webSocket?.send(ByteBuffer.wrap(tripTrackerPacket.toByteArray()).toByteString())
    }

    @CallSuper
    open fun disconnect() {
        Timber.i("disconnect")
        // Marking DISCONNECTED and removing the pending callback keeps a scheduled backoff from
        // reopening the socket; 1000 is the WebSocket normal-closure code.
        state = State.DISCONNECTED
        reconnectionHandler.removeCallbacks(reconnectCallback)
        webSocket?.close(1000, "Goodbye")
        webSocket = null
    }

    private fun onTrackerPacketReceived(tripTrackerPacket: TripTrackerPacket) {
        Timber.d("onTrackerPacketReceived $tripTrackerPacket")
        // Packet types other than Close and LocationOut are ignored.
        when (tripTrackerPacket) {
            is TripTrackerPacket.Close ->
                onTrackerCloseReceived(tripTrackerPacket)

            is TripTrackerPacket.LocationOut ->
                onTrackerLocationReceived(tripTrackerPacket)

            else -> Unit
        }
    }

    private fun onTrackerCloseReceived(tripTrackerPacket: TripTrackerPacket.Close) {
        Timber.v("onTrackerCloseReceived $tripTrackerPacket")
        handler.post {
            listener?.onTrackerCloseReceived(tripTrackerPacket)
        }
    }

    private fun onTrackerLocationReceived(tripTrackerPacket: TripTrackerPacket.LocationOut) {
        Timber.v("onTrackerLocationReceived $tripTrackerPacket")
        handler.post {
            listener?.onTrackerLocationReceived(tripTrackerPacket)
        }
    }

    private val webSocketListener = object : WebSocketListener() {
        override fun onOpen(webSocket: WebSocket, response: Response) {
            super.onOpen(webSocket, response)
            Timber.v("onOpen  $response")
            state = State.CONNECTED
            isFirstConnectionEstablished = true
            handler.post {
                listener?.onConnected()
            }
            // Resetting after a successful open makes the next failure wait 2 seconds again.
            backButtonController.reset()
        }

        override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
            Timber.v("onMessage $bytes")
            try {
                // A frame that fails to decode is logged and dropped, and the socket stays open.
                val tripTrackerPacket = TripTrackerPacket.read(bytes.toByteArray())
                onTrackerPacketReceived(tripTrackerPacket)
            } catch (e: Exception) {
                Timber.e("Can't read packet : ${e.message}")
            }
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            super.onClosing(webSocket, code, reason)
            Timber.v("onClosing  ($code : $reason)")
            state = State.DISCONNECTED
            // Close code 4000 is sent by the server when the client is banned
            when (code) {
                4000 -> onBanned()
            }
        }

        private fun onBanned() {
            Timber.v("onBanned")
            // Once set, onFailure no longer schedules reconnects for this gateway.
            isBanned = true
            handler.post {
                listener?.onBanned()
            }
            reconnectionHandler.removeCallbacks(reconnectCallback)
        }

        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
            super.onClosed(webSocket, code, reason)
            Timber.v("onClosed  ($code : $reason)")
            // A clean close only notifies the listener; unlike onFailure it does not schedule a
            // reconnect.
            state = State.DISCONNECTED
            handler.post {
                listener?.onDisconnected()
            }
        }

        override fun onFailure(
            webSocket: WebSocket,
            t: Throwable,
            response: Response?,
        ) {
            super.onFailure(webSocket, t, response)
            Timber.e(t, "onFailure $response ${t.message}")
            // Captured before the state reset so reconnect learns whether the socket had been up.
            val wasConnected = state == State.CONNECTED
            state = State.DISCONNECTED
            // Cancelling releases the failed socket before any new attempt is made.
            webSocket.cancel()
            handler.post {
                listener?.onError(t)
            }
            if (!isBanned) {
                reconnect(wasConnected)
            }
        }
    }

    /**
     * Supplies reconnect delays in milliseconds that step through the array and then stay at its
     * last entry.
     */
    private class BackoffController {
        companion object {
            // Reconnection delays, in seconds
            val FIBONACCI = arrayOf(2, 3, 5, 8, 13)
        }

        private var attempt: Int = 0

        /**
         * attempt is post-incremented and capped by min at the last index: calls 1 to 5 return
         * 2000, 3000, 5000, 8000 and 13000, and the sixth call onward keeps returning 13000 until
         * reset.
         */
        fun newDelay(): Long {
            val delay = FIBONACCI[min(attempt++, FIBONACCI.size - 1)]
            return delay * 1000L
        }

        fun reset() {
            attempt = 0
        }
    }

    companion object {
    }

    private enum class State {
        CONNECTING,
        CONNECTED,
        DISCONNECTED,
    }

    interface TripTrackerListener {
        fun onConnecting()
        fun onConnected()
        fun onDisconnected()
        fun onTrackerCloseReceived(tripTrackerPacket: TripTrackerPacket.Close)
        fun onTrackerLocationReceived(tripTrackerPacket: TripTrackerPacket.LocationOut)
        fun onBanned()
        fun onError(e: Throwable)
    }

    /**
     * Empty implementations of every callback, so a subclass overrides only the events it handles.
     */
    open class AbstractTripTrackerListener : TripTrackerListener {
        override fun onConnected() {
        }

        override fun onDisconnected() {
        }

        override fun onTrackerCloseReceived(tripTrackerPacket: TripTrackerPacket.Close) {
        }

        override fun onTrackerLocationReceived(tripTrackerPacket: TripTrackerPacket.LocationOut) {
        }

        override fun onConnecting() {
        }

        override fun onBanned() {
        }

        override fun onError(e: Throwable) {
        }
    }
}
