/*
 * Mutable schedule entry of trip, direction and stop ids plus a minutes value, all public, with a
 * toString listing the four.
 */
package net.garvotia.data.model;

public class CloudSchedule {

    public int tripId;
    public int directionId;
    public int stopId;
    public int minutes;

    @Override
    public String toString() {
        return "CloudSchedule{" +
                "tripId=" + tripId +
                ", directionId=" + directionId +
                ", stopId=" + stopId +
                ", minutes=" + minutes +
                '}';
    }
}
