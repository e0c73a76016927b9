/*
 * Encodes and decodes the trip tracker's binary messages. Each message starts with a type byte: 0
 * for LocationIn, 1 for LocationOut, 2 for Close. Fixed-offset fields follow in ByteBuffer's
 * default big-endian order. read dispatches on the type byte, each fromByteBuffer reads fields by
 * absolute index, and toByteArray writes them in the same order into a buffer of exactly the
 * message size.
 */
package net.garvotia.triptracker.data.model

import android.os.Parcelable

import java.nio.ByteBuffer
import java.util.Date

import kotlin.math.roundToInt

import kotlinx.parcelize.Parcelize

sealed class TripTrackerPacket {
    companion object {
        fun read(byteArray: ByteArray): TripTrackerPacket {
            val buffer = ByteBuffer.wrap(byteArray)
            return read(buffer)
        }

        /**
         * Byte 0 is read by absolute index, so the buffer's position is ignored and left
         * unchanged. Any other type byte throws IllegalStateException, and a buffer too short for
         * its layout fails with IndexOutOfBoundsException.
         */
        fun read(buffer: ByteBuffer): TripTrackerPacket = when (buffer.get(0)) {
            0.toByte() -> LocationIn.fromByteBuffer(buffer)
            1.toByte() -> LocationOut.fromByteBuffer(buffer)
            2.toByte() -> Close.fromByteBuffer(buffer)
            else -> throw IllegalStateException("Unknown packet : ${buffer.get(0)}")
        }

        // Coordinates are encoded as fixed-point integers with 5 decimals
        private fun ByteBuffer.putCoordinates(coordinates: Double) = putInt((coordinates * 100000F).toInt())

        /**
         * Reverses the fixed-point encoding, so 4550171 reads back as 45.50171. Writing truncates
         * toward zero, so 45.501719 is sent as 4550171.
         */
        private fun ByteBuffer.getCoordinates(index: Int) = getInt(index) / 100000.0
    }

    abstract fun toByteArray(): ByteArray

    data class LocationIn(
            val latitude: Double,
            val longitude: Double,
            val tag: Byte,
            val accuracy: Float
    ) : TripTrackerPacket() {
        companion object {
            fun fromByteBuffer(buffer: ByteBuffer): LocationIn {
                return LocationIn(
                        latitude = buffer.getCoordinates(1),
                        longitude = buffer.getCoordinates(5),
                        tag = buffer.get(9),
                        accuracy = buffer.get(10).toFloat()
                )
            }
        }

        /**
         * Writes 11 bytes: type 0, latitude at 1, longitude at 5, tag at 9 and accuracy at 10.
         * Accuracy is rounded into one signed byte, so 12.6 is sent as 13.
         */
        override fun toByteArray(): ByteArray {
            val buffer = ByteBuffer.allocate(11)
            buffer.put(0)
            buffer.putCoordinates(latitude)
            buffer.putCoordinates(longitude)
            buffer.put(tag)
            buffer.put(accuracy.roundToInt().toByte())
            return buffer.array()
        }
    }

    @Parcelize
    data class LocationOut(
            val date: Date,
            val latitude: Double,
            val longitude: Double,
            val tag: Byte,
            val id: Int
    ) : TripTrackerPacket(), Parcelable {
        companion object {
            fun fromByteBuffer(buffer: ByteBuffer): LocationOut {
                // The date is not part of the message, so decoding stamps it with the current
                // time.
                return LocationOut(
                        date = Date(),
                        latitude = buffer.getCoordinates(1),
                        longitude = buffer.getCoordinates(5),
                        tag = buffer.get(9),
                        id = buffer.getInt(10)
                )
            }
        }

        /**
         * Writes 14 bytes: type 1, latitude at 1, longitude at 5, tag at 9 and the id as an int at
         * 10.
         */
        override fun toByteArray(): ByteArray {
            val buffer = ByteBuffer.allocate(14)
            buffer.put(1)
            buffer.putCoordinates(latitude)
            buffer.putCoordinates(longitude)
            buffer.put(tag)
            buffer.putInt(id)
            return buffer.array()
        }
    }

    data class Close(val id: Int) : TripTrackerPacket() {
        companion object {
            fun fromByteBuffer(buffer: ByteBuffer) = Close(
                    buffer.getInt(1)
            )
        }

        /**
         * Writes 5 bytes: type 2 and then the id at 1.
         */
        override fun toByteArray(): ByteArray {
            val buffer = ByteBuffer.allocate(5)
            buffer.put(2)
            buffer.putInt(id)
            return buffer.array()
        }
    }
}
