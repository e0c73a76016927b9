/*
 * Stand-in for the app's back-end (see BackendServer): a plain trip planner over the made-up
 * network, answering in the OpenTripPlanner form that ItineraryCloudGateway reads.
 */
package net.garvotia.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

/** Earliest arrival by a connection scan over the day's trips, walking to, between and from stops. */
final class Planner {
    private static final double WALK_METRES_PER_MINUTE = 80;
    private static final double MAX_WALK = 800;
    private static final int TRANSFER_MINUTES = 2;

    static final class Point {
        final String name; final double lat; final double lon;
        Point(String name, double lat, double lon) { this.name = name; this.lat = lat; this.lon = lon; }
    }

    /** How a stop was reached: a ride of a trip (board..alight), or a walk from another stop of its area. */
    private static final class Reach {
        Network.Connection board; Network.Connection alight; Network.Stop walkFrom;
    }

    private final Network network;

    Planner(Network network) { this.network = network; }

    /** Up to three itineraries leaving from minute {@code start} of {@code day}; empty when none. */
    List<JsonObject> plan(Point from, Point to, Date day, int start, Set<Integer> routeTypes, Set<String> bannedRoutes, int walkReluctance) {
        // Reluctance above 3 only halves the walking radius here, from 800 to 400 metres;
        // OpenTripPlanner instead uses walkReluctance to weigh walking time in its cost of an
        // itinerary.
        double maxWalk = walkReluctance > 3 ? MAX_WALK / 2 : MAX_WALK;
        List<Network.Connection> connections = new ArrayList<>();
        for (Network.Connection c : network.connections(Network.day(day))) {
            if (routeTypes.contains(c.direction.routeType)
                    && !bannedRoutes.contains(network.agencyCode + "__" + c.direction.routeCode)) {
                connections.add(c);
            }
        }
        List<JsonObject> itineraries = new ArrayList<>();
        double direct = Network.distance(from.lat, from.lon, to.lat, to.lon);
        if (direct <= maxWalk * 1.5) {
            long t = time(day, start);
            List<JsonObject> legs = new ArrayList<>();
            legs.add(walkLeg(from, to, t, direct));
            itineraries.add(itinerary(legs));
        }
        int departure = start;
        for (int i = 0; i < 3; i++) {
            List<JsonObject> legs = scan(from, to, day, departure, connections, maxWalk);
            if (legs == null) break;
            itineraries.add(itinerary(legs));
            departure = (int) ((legs.get(0).get("endTime").getAsLong() - Network.midnight(day).getTime()) / 60000) + 1;
        }
        return itineraries;
    }

    private List<JsonObject> scan(Point from, Point to, Date day, int start, List<Network.Connection> connections, double maxWalk) {
        Map<Long, Double> arrival = new HashMap<>();
        Map<Long, Reach> reached = new HashMap<>();
        Map<Long, Network.Connection> boarded = new HashMap<>();
        for (Network.Stop s : network.stops.values()) {
            double d = Network.distance(from.lat, from.lon, s.lat, s.lon);
            if (d <= maxWalk) arrival.put(s.id, start + d / WALK_METRES_PER_MINUTE);
        }
        double best = Double.MAX_VALUE;
        Network.Stop bestStop = null;
        for (Network.Connection c : connections) {
            if (c.dep < start) continue;
            if (c.dep > best) break;
            Network.Connection board = boarded.get(c.tripId);
            if (board == null) {
                Double at = arrival.get(c.from.id);
                if (at == null || at > c.dep) continue;
                board = c;
                boarded.put(c.tripId, c);
            }
            if (c.arr < arrival.getOrDefault(c.to.id, Double.MAX_VALUE)) {
                arrival.put(c.to.id, (double) c.arr);
                Reach r = new Reach();
                r.board = board; r.alight = c;
                reached.put(c.to.id, r);
                for (Network.Stop o : network.stops.values()) {
                    if (o.areaId == c.to.areaId && o.id != c.to.id
                            && c.arr + TRANSFER_MINUTES < arrival.getOrDefault(o.id, Double.MAX_VALUE)) {
                        arrival.put(o.id, (double) c.arr + TRANSFER_MINUTES);
                        Reach w = new Reach();
                        w.walkFrom = c.to;
                        reached.put(o.id, w);
                    }
                }
                double d = Network.distance(c.to.lat, c.to.lon, to.lat, to.lon);
                if (d <= maxWalk && c.arr + d / WALK_METRES_PER_MINUTE < best) {
                    best = c.arr + d / WALK_METRES_PER_MINUTE;
                    bestStop = c.to;
                }
            }
        }
        if (bestStop == null) return null;

        // Back from the last stop to the first one, then forwards as legs.
        List<Reach> path = new ArrayList<>();
        Network.Stop stop = bestStop;
        while (reached.containsKey(stop.id)) {
            Reach r = reached.get(stop.id);
            path.add(r);
            stop = r.walkFrom != null ? r.walkFrom : r.board.from;
        }
        Collections.reverse(path);
        List<JsonObject> legs = new ArrayList<>();
        Network.Connection first = path.get(0).board;
        double access = Network.distance(from.lat, from.lon, first.from.lat, first.from.lon);
        long boardTime = time(day, first.dep);
        legs.add(walkLeg(from, place(first.from), boardTime - Math.round(access / WALK_METRES_PER_MINUTE * 60000), access));
        long previousEnd = boardTime;
        Network.Stop lastStop = null;
        for (Reach r : path) {
            if (r.walkFrom != null) continue;
            if (lastStop != null && lastStop.id != r.board.from.id) {
                double d = Network.distance(lastStop.lat, lastStop.lon, r.board.from.lat, r.board.from.lon);
                legs.add(walkLeg(place(lastStop), place(r.board.from), previousEnd, d));
            }
            legs.add(rideLeg(day, r.board, r.alight));
            previousEnd = time(day, r.alight.arr);
            lastStop = r.alight.to;
        }
        double egress = Network.distance(lastStop.lat, lastStop.lon, to.lat, to.lon);
        legs.add(walkLeg(place(lastStop), to, previousEnd, egress));
        return legs;
    }

    private Point place(Network.Stop s) {
        return new Point(s.name, s.lat, s.lon);
    }

    private JsonObject placeJson(Point p) {
        JsonObject o = new JsonObject();
        o.addProperty("name", p.name);
        o.addProperty("lat", p.lat);
        o.addProperty("lon", p.lon);
        for (Network.Stop s : network.stops.values()) {
            if (s.lat == p.lat && s.lon == p.lon && s.name.equals(p.name)) {
                o.addProperty("stopId", network.agencyCode + ":" + s.code);
                o.addProperty("vertexType", "TRANSIT");
                return o;
            }
        }
        o.addProperty("vertexType", "NORMAL");
        return o;
    }

    private JsonObject walkLeg(Point from, Point to, long start, double metres) {
        JsonObject leg = new JsonObject();
        leg.addProperty("startTime", start);
        leg.addProperty("endTime", start + Math.round(metres / WALK_METRES_PER_MINUTE * 60000));
        // This stub takes the offset from the JVM's default time zone at the leg's start, whereas
        // OpenTripPlanner gives the offset of the agency's own time zone.
        leg.addProperty("agencyTimeZoneOffset", TimeZone.getDefault().getOffset(start));
        leg.addProperty("distance", Math.round(metres * 10) / 10.0);
        leg.addProperty("mode", "WALK");
        leg.add("from", placeJson(from));
        leg.add("to", placeJson(to));
        leg.add("legGeometry", geometry(new double[][] {{from.lat, from.lon}, {to.lat, to.lon}}));
        return leg;
    }

    private JsonObject rideLeg(Date day, Network.Connection board, Network.Connection alight) {
        Network.Direction d = board.direction;
        List<Long> stops = d.stops.subList(d.stops.indexOf(board.from.id), d.stops.lastIndexOf(alight.to.id) + 1);
        double[][] points = new double[stops.size()][];
        double metres = 0;
        JsonArray intermediate = new JsonArray();
        for (int i = 0; i < stops.size(); i++) {
            Network.Stop s = network.stops.get(stops.get(i));
            points[i] = new double[] {s.lat, s.lon};
            if (i > 0) metres += Network.distance(points[i - 1][0], points[i - 1][1], s.lat, s.lon);
            if (i > 0 && i < stops.size() - 1) intermediate.add(placeJson(place(s)));
        }
        JsonObject leg = new JsonObject();
        long start = time(day, board.dep);
        leg.addProperty("startTime", start);
        leg.addProperty("endTime", time(day, alight.arr));
        leg.addProperty("agencyTimeZoneOffset", TimeZone.getDefault().getOffset(start));
        leg.addProperty("distance", Math.round(metres * 10) / 10.0);
        // Route type 0 gives TRAM and every other type gives BUS in this stub, unlike
        // OpenTripPlanner, which reports the mode matching each GTFS route type, such as rail,
        // subway or ferry.
        leg.addProperty("mode", d.routeType == 0 ? "TRAM" : "BUS");
        leg.addProperty("routeShortName", d.routeCode);
        leg.addProperty("routeId", network.agencyCode + ":" + d.routeCode);
        leg.addProperty("headsign", d.name);
        leg.add("from", placeJson(place(board.from)));
        leg.add("to", placeJson(place(alight.to)));
        leg.add("legGeometry", geometry(points));
        leg.add("intermediateStops", intermediate);
        return leg;
    }

    private JsonObject itinerary(List<JsonObject> legs) {
        JsonObject it = new JsonObject();
        long start = legs.get(0).get("startTime").getAsLong();
        long end = legs.get(legs.size() - 1).get("endTime").getAsLong();
        long walk = 0, ride = 0;
        JsonArray array = new JsonArray();
        for (JsonObject leg : legs) {
            long d = leg.get("endTime").getAsLong() - leg.get("startTime").getAsLong();
            if ("WALK".equals(leg.get("mode").getAsString())) walk += d; else ride += d;
            array.add(leg);
        }
        it.addProperty("startTime", start);
        it.addProperty("endTime", end);
        it.addProperty("walkTime", walk / 1000);
        it.addProperty("waitingTime", Math.max(0, (end - start - walk - ride) / 1000));
        it.add("legs", array);
        return it;
    }

    private static long time(Date day, int minutes) {
        return Network.midnight(day).getTime() + minutes * 60000L;
    }

    /** The points as an encoded polyline (the format PolyUtil.decode reads). */
    private static JsonObject geometry(double[][] points) {
        StringBuilder sb = new StringBuilder();
        long lastLat = 0, lastLon = 0;
        for (double[] p : points) {
            long lat = Math.round(p[0] * 1e5), lon = Math.round(p[1] * 1e5);
            encode(lat - lastLat, sb);
            encode(lon - lastLon, sb);
            lastLat = lat; lastLon = lon;
        }
        JsonObject o = new JsonObject();
        o.addProperty("points", sb.toString());
        o.addProperty("length", points.length);
        return o;
    }

    private static void encode(long v, StringBuilder sb) {
        v = v < 0 ? ~(v << 1) : v << 1;
        while (v >= 0x20) {
            sb.append((char) ((0x20 | (v & 0x1f)) + 63));
            v >>= 5;
        }
        sb.append((char) (v + 63));
    }
}
