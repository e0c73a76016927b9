/*
 * Stand-in for the app's own back-end (the *CloudGateway APIs, the trip-tracker web socket, the
 * feedback upload and the database download), which can't be had. One small server on loopback,
 * built on okhttp's MockWebServer (test scope): it answers every endpoint that the gateways call,
 * computing from the made-up network of the transit database that the build makes from
 * src/main/database/transit.sql and from what it was sent. Secured calls must carry the signature
 * that SecuredRouteInterceptor makes: the server makes a throwaway RSA key pair, hands the private
 * half to the app through the system property garvotia.traffic.api.key and checks with the public
 * half; garvotia.cloud.url points the app's base URLs at it (net.garvotia.core.data.cloud.CloudSettings).
 * It runs under Robolectric (its SQLite reads the database). README.md, "The back-end stand-in".
 */
package net.garvotia.backend;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import okhttp3.HttpUrl;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;
import okio.ByteString;

public final class BackendServer extends Dispatcher implements AutoCloseable {
    public static final String URL_PROPERTY = "garvotia.cloud.url";
    public static final String KEY_PROPERTY = "garvotia.traffic.api.key";

    private final MockWebServer server = new MockWebServer();
    private final KeyPair keys;
    private final File databases;
    private final boolean ownDatabases;
    private boolean closed;
    private final Network network;
    private final Planner planner;
    private final Gson gson = new Gson();

    /** Alerts by id, each with its author, likes, flags and comments (all keyed by user token). */
    private final Map<String, JsonObject> alerts = new LinkedHashMap<>();
    private final Map<String, String> alertAuthors = new ConcurrentHashMap<>();
    private final Map<String, Set<String>> likes = new ConcurrentHashMap<>();
    private final Map<String, Set<String>> flags = new ConcurrentHashMap<>();
    private final Map<String, List<JsonObject>> comments = new ConcurrentHashMap<>();
    /** Leaderboard users by token: {name, avatar}; scores come from what each one posted. */
    private final Map<String, JsonObject> users = new ConcurrentHashMap<>();
    private final List<JsonObject> donations = new ArrayList<>();
    private final List<String> feedbacks = new ArrayList<>();
    private volatile String latestVersion;
    /** Trip tracker channels: the receivers' sockets by "route:direction". */
    private final Map<String, Set<WebSocket>> receivers = new ConcurrentHashMap<>();

    private BackendServer(File databases, boolean ownDatabases) throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        keys = generator.generateKeyPair();
        this.databases = databases;
        this.ownDatabases = ownDatabases;
        network = new Network(newestDatabase());
        planner = new Planner(network);
    }

    /**
     * Starts on 127.0.0.1 (port 0: any free one) serving the databases of the given folder (null:
     * a new folder with the database the build made, full, and a lite copy), and points the app at it.
     */
    public static BackendServer start(int port, File databases) throws Exception {
        BackendServer backend = new BackendServer(databases != null ? databases : defaultDatabases(), databases == null);
        backend.server.setDispatcher(backend);
        backend.server.start(InetAddress.getByName("127.0.0.1"), port);
        backend.previousUrl = System.getProperty(URL_PROPERTY);
        System.setProperty(URL_PROPERTY, backend.url());
        System.setProperty(KEY_PROPERTY, Base64.getEncoder().encodeToString(backend.keys.getPrivate().getEncoded()));
        return backend;
    }

    public static BackendServer start() throws Exception {
        return start(0, null);
    }

    public String url() {
        return "http://127.0.0.1:" + server.getPort();
    }

    /** The app's base URL before this server took its place (surefire points it at a closed loopback port). */
    private String previousUrl;

    /** Stops the server and gives the app back its settings; closing again only does that. */
    @Override
    public void close() throws IOException {
        if (previousUrl != null) System.setProperty(URL_PROPERTY, previousUrl); else System.clearProperty(URL_PROPERTY);
        System.clearProperty(KEY_PROPERTY);
        if (closed) return;
        closed = true;
        server.shutdown();
        network.close();
        if (ownDatabases) {
            for (File f : databaseFiles()) f.delete();
            databases.delete();
        }
    }

    /** The folder of the built asset database, copied to a new folder with a lite copy beside it. */
    private static File defaultDatabases() throws IOException {
        File built = null;
        for (String dir : new String[] {"target/assets", "app/target/assets"}) {
            File[] files = new File(dir).listFiles((d, n) -> n.startsWith("data-") && n.endsWith(".db"));
            if (files != null && files.length > 0) { built = files[0]; break; }
        }
        if (built == null) throw new IOException("no built transit database (run the build first)");
        File folder = Files.createTempDirectory("garvotia-backend").toFile();
        File full = new File(folder, built.getName());
        Files.copy(built.toPath(), full.toPath());
        File lite = new File(folder, built.getName().replace(".db", "-lite.db"));
        Files.copy(built.toPath(), lite.toPath());
        SQLiteDatabase db = SQLiteDatabase.openDatabase(lite.getPath(), null, SQLiteDatabase.OPEN_READWRITE);
        db.execSQL("DELETE FROM schedules");
        db.execSQL("UPDATE metadata SET value = 'lite' WHERE key = 'database.mode'");
        db.execSQL("VACUUM");
        db.close();
        return folder;
    }

    private File[] databaseFiles() {
        File[] files = databases.listFiles((d, n) -> n.endsWith(".db"));
        Arrays.sort(files);
        return files;
    }

    private File newestDatabase() {
        File best = null;
        String bestVersion = null;
        for (File f : databaseFiles()) {
            String[] meta = meta(f);
            if ("full".equals(meta[1]) && (bestVersion == null || compareVersions(meta[0], bestVersion) > 0)) {
                best = f; bestVersion = meta[0];
            }
        }
        return best;
    }

    /** {version, mode} from a database's metadata. */
    private static String[] meta(File f) {
        SQLiteDatabase db = SQLiteDatabase.openDatabase(f.getPath(), null, SQLiteDatabase.OPEN_READONLY);
        try (Cursor c = db.rawQuery("SELECT (SELECT value FROM metadata WHERE key = 'database.version'),"
                + " (SELECT value FROM metadata WHERE key = 'database.mode')", null)) {
            c.moveToFirst();
            return new String[] {c.getString(0), c.getString(1)};
        } finally {
            db.close();
        }
    }

    private static int compareVersions(String a, String b) {
        String[] x = a.split("\\."), y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int d = Integer.compare(i < x.length ? Integer.parseInt(x[i]) : 0, i < y.length ? Integer.parseInt(y[i]) : 0);
            if (d != 0) return d;
        }
        return 0;
    }

    // ---------------------------------------------------------------- dispatch

    private static final Set<String> SECURED = new HashSet<>(Arrays.asList("alerts", "bikes", "parks", "donations", "users", "tracker"));

    @Override
    public synchronized MockResponse dispatch(RecordedRequest request) {
        HttpUrl url = request.getRequestUrl();
        List<String> path = url.pathSegments();
        String method = request.getMethod();
        String body = request.getBody().clone().readUtf8();
        String token = request.getHeader("X-Nao-User-Token");
        noteVersion(request.getHeader("User-Agent"));
        try {
            if (SECURED.contains(path.get(0)) && !signed(url.encodedPath(), request.getHeader("Date"), body, request.getHeader("Authorization"))) {
                return error(403, "bad or missing signature");
            }
            String route = method + " " + String.join("/", path);
            if (route.equals("GET alerts")) return json(alertList(token));
            if (route.equals("POST alerts")) return json(postAlert(JsonParser.parseString(body).getAsJsonObject(), token));
            if (path.get(0).equals("alerts")) return alert(method, path, body, token);
            if (route.equals("GET bikes")) return json(bikes());
            if (route.equals("GET parks")) return json(parks());
            if (method.equals("GET") && path.size() == 4 && path.get(0).equals("schedules")) return schedules(path);
            if (route.equals("GET schedules-realtime")) return json(realtime(url));
            if (route.equals("GET plan")) return plan(url);
            if (route.equals("GET places")) return json(places(url));
            if (route.equals("GET leaderboard")) return json(leaderboard(url.queryParameter("timeline"), token));
            if (route.equals("PUT leaderboard/users")) return putUser(body, token);
            if (route.equals("DELETE leaderboard/users")) { if (token != null) users.remove(token); return new MockResponse().setResponseCode(204); }
            if (route.equals("GET donations")) return json(gson.toJsonTree(donations));
            if (route.equals("POST donations")) return donate(JsonParser.parseString(body).getAsJsonObject());
            if (route.equals("GET fundings")) return json(fundings());
            if (route.equals("GET version")) return version();
            if (route.equals("POST acopole")) return feedback(request, body);
            if (route.equals("DELETE users/me")) return deleteUser(request.getHeader("X-Nao-User-Token"));
            if (route.equals("GET databases")) return json(databaseList());
            if (method.equals("GET") && path.size() == 2 && path.get(0).equals("databases")) return download(path.get(1));
            if (route.equals("GET tracker")) return tracker(url);
            return error(404, "no such endpoint: " + route);
        } catch (RuntimeException e) {
            return error(400, String.valueOf(e.getMessage()));
        }
    }

    /** SecuredRouteInterceptor's signature: SHA1withRSA of path + Date (+ "\n" + body), in Base64. */
    private boolean signed(String path, String date, String body, String authorization) {
        if (date == null || authorization == null || authorization.isEmpty()) return false;
        try {
            Signature signature = Signature.getInstance("SHA1withRSA");
            signature.initVerify(keys.getPublic());
            signature.update((path + date + (body.isEmpty() ? "" : "\n" + body)).getBytes(StandardCharsets.UTF_8));
            return signature.verify(Base64.getDecoder().decode(authorization));
        } catch (Exception e) {
            return false;
        }
    }

    private MockResponse json(JsonElement element) {
        return new MockResponse().setHeader("Content-Type", "application/json; charset=utf-8").setBody(gson.toJson(element));
    }

    private MockResponse error(int code, String message) {
        JsonObject o = new JsonObject();
        o.addProperty("error", message);
        return json(o).setResponseCode(code);
    }

    private static String isoDate(Date date) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.ENGLISH);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(date);
    }

    // ---------------------------------------------------------------- alerts, comments, likes, flags

    /** An alert as its reader sees it: counts and "by me" flags computed for the token. */
    private JsonObject view(String id, String token) {
        JsonObject a = alerts.get(id).deepCopy();
        a.addProperty("userIsMe", token != null && token.equals(alertAuthors.get(id)));
        a.addProperty("likesCount", likes.get(id).size());
        a.addProperty("likedByMe", token != null && likes.get(id).contains(token));
        a.addProperty("commentsCount", comments.get(id).size());
        a.addProperty("commentedByMe", token != null && comments.get(id).stream().anyMatch(c -> token.equals(c.get("token").getAsString())));
        return a;
    }

    /** The alerts not yet ended and not flagged by three readers or more. */
    private JsonArray alertList(String token) {
        JsonArray list = new JsonArray();
        String now = isoDate(new Date());
        for (String id : alerts.keySet()) {
            JsonObject a = alerts.get(id);
            boolean ended = a.has("dateEnd") && !a.get("dateEnd").isJsonNull() && a.get("dateEnd").getAsString().compareTo(now) < 0;
            if (!ended && flags.get(id).size() < 3) list.add(view(id, token));
        }
        return list;
    }

    private JsonObject postAlert(JsonObject alert, String token) {
        if (!alert.has("type")) throw new IllegalArgumentException("an alert needs a type");
        String id = UUID.randomUUID().toString();
        alert.addProperty("id", id);
        if (!alert.has("dateStart")) alert.addProperty("dateStart", isoDate(new Date()));
        JsonObject user = token != null ? users.get(token) : null;
        if (user != null) {
            alert.addProperty("userName", user.get("name").getAsString());
            alert.addProperty("userAvatar", user.get("avatar").getAsInt());
        }
        alerts.put(id, alert);
        alertAuthors.put(id, token == null ? "" : token);
        likes.put(id, new CopyOnWriteArraySet<>());
        flags.put(id, new CopyOnWriteArraySet<>());
        comments.put(id, new ArrayList<>());
        return view(id, token);
    }

    private MockResponse alert(String method, List<String> path, String body, String token) {
        String id = path.get(1);
        if (!alerts.containsKey(id)) return error(404, "no alert " + id);
        String who = token == null ? "" : token;
        String rest = method + " " + String.join("/", path.subList(2, path.size()));
        if (path.size() >= 4 && path.get(2).equals("comments")) {
            JsonObject comment = comments.get(id).stream().filter(c -> c.get("alertCommentId").getAsString().equals(path.get(3))).findFirst().orElse(null);
            if (comment == null) return error(404, "no comment " + path.get(3));
            String what = method + " " + (path.size() > 4 ? path.get(4) : "");
            Set<String> commentLikes = new HashSet<>(Arrays.asList(gson.fromJson(comment.get("likes"), String[].class)));
            if (what.equals("POST likes")) commentLikes.add(who);
            else if (what.equals("DELETE likes")) commentLikes.remove(who);
            else if (what.equals("POST flags")) { flag(body); comment.get("flags").getAsJsonArray().add(who); return new MockResponse().setResponseCode(204); }
            else return error(404, "no such endpoint");
            comment.add("likes", gson.toJsonTree(commentLikes));
            return new MockResponse().setResponseCode(204);
        }
        switch (rest) {
            case "GET ": return json(view(id, token));
            case "POST likes": likes.get(id).add(who); return new MockResponse().setResponseCode(204);
            case "DELETE likes": likes.get(id).remove(who); return new MockResponse().setResponseCode(204);
            case "POST flags": flag(body); flags.get(id).add(who); return new MockResponse().setResponseCode(204);
            case "POST comments": {
                String text = JsonParser.parseString(body).getAsJsonObject().get("comment").getAsString();
                if (text.trim().isEmpty()) return error(400, "empty comment");
                JsonObject c = new JsonObject();
                c.addProperty("alertCommentId", UUID.randomUUID().toString());
                c.addProperty("alertId", id);
                c.addProperty("createdAt", isoDate(new Date()));
                c.addProperty("comment", text);
                c.addProperty("token", who);
                c.add("likes", new JsonArray());
                c.add("flags", new JsonArray());
                comments.get(id).add(c);
                return new MockResponse().setResponseCode(201);
            }
            case "GET comments": {
                JsonArray list = new JsonArray();
                for (JsonObject c : comments.get(id)) {
                    JsonObject v = new JsonObject();
                    for (String key : new String[] {"alertCommentId", "alertId", "createdAt", "comment"}) v.add(key, c.get(key));
                    JsonObject user = users.get(c.get("token").getAsString());
                    v.addProperty("userIsMe", who.equals(c.get("token").getAsString()));
                    if (user != null) { v.add("userName", user.get("name")); v.add("userAvatar", user.get("avatar")); }
                    JsonArray l = c.getAsJsonArray("likes");
                    v.addProperty("likesCount", l.size());
                    v.addProperty("likedByMe", l.contains(new com.google.gson.JsonPrimitive(who)));
                    v.addProperty("deleted", c.getAsJsonArray("flags").size() >= 3);
                    list.add(v);
                }
                return json(list);
            }
            default: return error(404, "no such endpoint");
        }
    }

    private void flag(String body) {
        String flag = JsonParser.parseString(body).getAsJsonObject().get("flag").getAsString();
        if (!flag.equals("SPAM") && !flag.equals("INAPPROPRIATE")) throw new IllegalArgumentException("unknown flag " + flag);
    }

    // ---------------------------------------------------------------- bikes and parks

    /** Bike stations of the network; bikes and free stands move through the day, per station. */
    private JsonArray bikes() {
        JsonArray list = new JsonArray();
        int slot = minuteOfDay() / 15;
        try (Cursor c = network.db.rawQuery("SELECT _id, equipmentName, address, phone, url, latitude, longitude FROM equipments WHERE typeId = 1 ORDER BY _id", null)) {
            while (c.moveToNext()) {
                long id = c.getLong(0);
                int capacity = 10 + (int) (id * 4 % 15);
                int bikes = (int) ((slot + id * 7) % (capacity + 1));
                JsonObject b = new JsonObject();
                b.addProperty("id", id);
                b.addProperty("name", c.getString(1));
                b.addProperty("address", c.getString(2));
                b.addProperty("status", "OPEN");
                b.addProperty("phone", c.getString(3));
                b.addProperty("url", c.getString(4));
                b.addProperty("banking", id % 2 == 1);
                b.addProperty("bikes", bikes);
                b.addProperty("stands", capacity - bikes);
                b.addProperty("timestamp", isoDate(new Date()));
                b.addProperty("latitude", c.getDouble(5));
                b.addProperty("longitude", c.getDouble(6));
                list.add(b);
            }
        }
        return list;
    }

    /** Park-and-rides: capacity from their details ("320 places"), filling up in the morning, emptying at night. */
    private JsonArray parks() {
        JsonArray list = new JsonArray();
        int hour = minuteOfDay() / 60;
        int fill = hour < 6 ? 5 : hour < 10 ? 5 + (hour - 5) * 18 : hour < 17 ? 95 : Math.max(5, 95 - (hour - 16) * 12);
        try (Cursor c = network.db.rawQuery("SELECT _id, equipmentName, address, phone, url, details, latitude, longitude FROM equipments WHERE typeId = 2 ORDER BY _id", null)) {
            while (c.moveToNext()) {
                Matcher m = Pattern.compile("(\\d+) places").matcher(String.valueOf(c.getString(5)));
                int capacity = m.find() ? Integer.parseInt(m.group(1)) : 100;
                int level = Math.min(100, fill + (int) c.getLong(0) * 2);
                JsonObject p = new JsonObject();
                p.addProperty("id", c.getLong(0));
                p.addProperty("name", c.getString(1));
                p.addProperty("address", c.getString(2));
                p.addProperty("phone", c.getString(3));
                p.addProperty("url", c.getString(4));
                p.addProperty("details", c.getString(5));
                p.addProperty("status", "OPEN");
                p.addProperty("capacity", capacity);
                p.addProperty("spaces", capacity - capacity * level / 100);
                p.addProperty("completeLevel", level);
                p.addProperty("timestamp", isoDate(new Date()));
                p.addProperty("latitude", c.getDouble(6));
                p.addProperty("longitude", c.getDouble(7));
                list.add(p);
            }
        }
        return list;
    }

    private static int minuteOfDay() {
        Calendar cal = Calendar.getInstance();
        return cal.get(Calendar.HOUR_OF_DAY) * 60 + cal.get(Calendar.MINUTE);
    }

    // ---------------------------------------------------------------- schedules

    /** schedules/{databaseVersion}/{routeId}/{stopId}: the times of every trip of the route at the stop. */
    private MockResponse schedules(List<String> path) {
        String version = network.string("SELECT value FROM metadata WHERE key = 'database.version'");
        if (!version.split("\\.")[0].equals(path.get(1).split("\\.")[0])) return error(404, "no schedules for database " + path.get(1));
        JsonArray list = new JsonArray();
        try (Cursor c = network.db.rawQuery("SELECT s.tripId, t.directionId, s.stopId, s.minutes FROM schedules s"
                + " JOIN trips t ON t._id = s.tripId JOIN directions d ON d._id = t.directionId"
                + " WHERE d.routeId = ? AND s.stopId = ? ORDER BY s.minutes", new String[] {path.get(2), path.get(3)})) {
            while (c.moveToNext()) {
                JsonObject o = new JsonObject();
                o.addProperty("tripId", c.getInt(0));
                o.addProperty("directionId", c.getInt(1));
                o.addProperty("stopId", c.getInt(2));
                o.addProperty("minutes", c.getInt(3));
                list.add(o);
            }
        }
        return json(list);
    }

    /**
     * schedules-realtime?stopPoint=STOP;ROUTE (repeated) or ?stopArea=AREA: the next departures of
     * the next hour (today's trips, and yesterday's running past midnight), delay = minutes from now;
     * three per direction of a stop point, the next one alone per direction and stop of an area.
     */
    private JsonArray realtime(HttpUrl url) {
        List<Object[]> wanted = new ArrayList<>(); // {stop, routeCode or null, departures per direction}
        for (String point : url.queryParameterValues("stopPoint")) {
            String[] parts = point.split(";");
            for (Network.Stop s : network.stops.values()) {
                if (s.code.equals(parts[0])) wanted.add(new Object[] {s, parts.length > 1 ? parts[1] : null, 3});
            }
        }
        String area = url.queryParameter("stopArea");
        for (Network.Stop s : network.stops.values()) {
            if (s.areaCode.equals(area)) wanted.add(new Object[] {s, null, 1});
        }
        JsonArray list = new JsonArray();
        Date now = new Date();
        Date yesterday = new Date(now.getTime() - 86400000L);
        int minute = minuteOfDay();
        for (Object[] w : wanted) {
            Network.Stop stop = (Network.Stop) w[0];
            Map<Long, Integer> perDirection = new LinkedHashMap<>();
            List<long[]> departures = new ArrayList<>();
            for (long[] d : network.departures(stop.id, Network.day(yesterday))) departures.add(new long[] {d[0], d[1], d[2] - 1440});
            departures.addAll(network.departures(stop.id, Network.day(now)));
            for (long[] d : departures) {
                Network.Direction direction = network.directions.get(d[1]);
                long delay = d[2] - minute;
                boolean terminus = direction.stops.get(direction.stops.size() - 1) == stop.id;
                if (delay < 0 || delay > 60 || terminus || (w[1] != null && !w[1].equals(direction.routeCode))) continue;
                int count = perDirection.merge(direction.id, 1, Integer::sum);
                if (count > (int) w[2]) continue;
                JsonObject o = new JsonObject();
                o.addProperty("routeCode", direction.routeCode);
                o.addProperty("stopCode", stop.code);
                o.addProperty("directionCode", direction.code);
                o.addProperty("directionName", direction.name);
                o.addProperty("delay", delay);
                list.add(o);
            }
        }
        return list;
    }

    // ---------------------------------------------------------------- trip plan

    /** plan?fromPlace=label::lat,lng&toPlace=...&date=yyyy-MM-dd&time=HH:mm&mode=TRAM,BUS,WALK&... */
    private MockResponse plan(HttpUrl url) {
        Planner.Point from = point(url.queryParameter("fromPlace"));
        Planner.Point to = point(url.queryParameter("toPlace"));
        JsonObject response = new JsonObject();
        if (from == null || to == null) {
            response.add("error", plannerError(400, "LOCATION_NOT_FOUND", "Origin or destination unknown."));
            return json(response);
        }
        Date day;
        int time;
        try {
            day = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH).parse(url.queryParameter("date"));
            String[] hm = url.queryParameter("time").split(":");
            time = Integer.parseInt(hm[0]) * 60 + Integer.parseInt(hm[1]);
        } catch (Exception e) {
            throw new IllegalArgumentException("bad date or time");
        }
        Set<Integer> types = new HashSet<>();
        String modes = String.valueOf(url.queryParameter("mode")).toUpperCase(Locale.ENGLISH);
        if (modes.contains("TRAM") || modes.contains("TRANSIT")) types.add(0);
        if (modes.contains("BUS") || modes.contains("TRANSIT")) types.add(3);
        Set<String> banned = new HashSet<>();
        String bannedRoutes = url.queryParameter("bannedRoutes");
        if (bannedRoutes != null) banned.addAll(Arrays.asList(bannedRoutes.split(",")));
        String reluctance = url.queryParameter("walkReluctance");
        boolean arriveBy = "true".equals(url.queryParameter("arriveBy"));
        List<JsonObject> itineraries = planner.plan(from, to, day, arriveBy ? time - 90 : time, types, banned,
                reluctance == null ? 3 : Integer.parseInt(reluctance));
        if (arriveBy) {
            long limit = Network.midnight(day).getTime() + time * 60000L;
            itineraries.removeIf(i -> i.get("endTime").getAsLong() > limit);
        }
        JsonObject plan = new JsonObject();
        JsonObject fromJson = new JsonObject();
        fromJson.addProperty("name", from.name); fromJson.addProperty("lat", from.lat); fromJson.addProperty("lon", from.lon);
        JsonObject toJson = new JsonObject();
        toJson.addProperty("name", to.name); toJson.addProperty("lat", to.lat); toJson.addProperty("lon", to.lon);
        plan.add("from", fromJson);
        plan.add("to", toJson);
        plan.add("itineraries", gson.toJsonTree(itineraries));
        response.add("plan", plan);
        if (itineraries.isEmpty()) response.add("error", plannerError(404, "PATH_NOT_FOUND", "No trip found."));
        return json(response);
    }

    private static JsonObject plannerError(int id, String tag, String message) {
        JsonObject e = new JsonObject();
        e.addProperty("id", id);
        e.addProperty("msg", message);
        e.addProperty("message", tag);
        return e;
    }

    /** "label::lat,lng", or a label alone naming a stop area. */
    private Planner.Point point(String place) {
        if (place == null) return null;
        int sep = place.lastIndexOf("::");
        if (sep >= 0) {
            String[] ll = place.substring(sep + 2).split(",");
            return new Planner.Point(place.substring(0, sep), Double.parseDouble(ll[0]), Double.parseDouble(ll[1]));
        }
        try (Cursor c = network.db.rawQuery("SELECT equipmentName, latitude, longitude FROM equipments WHERE typeId = 0 AND (equipmentName = ? OR normalizedName = ?)",
                new String[] {place, place})) {
            return c.moveToFirst() ? new Planner.Point(c.getString(0), c.getDouble(1), c.getDouble(2)) : null;
        }
    }

    // ---------------------------------------------------------------- places

    /** places?q=&viewbox=&center=lng,lat&limit=: stop areas, bike stations and parks whose name holds q, nearest first. */
    private JsonArray places(HttpUrl url) {
        String q = Normalizer.normalize(String.valueOf(url.queryParameter("q")));
        String[] center = String.valueOf(url.queryParameter("center")).split(",");
        double lng = center.length == 2 ? Double.parseDouble(center[0]) : 0, lat = center.length == 2 ? Double.parseDouble(center[1]) : 0;
        int limit = url.queryParameter("limit") == null ? 10 : Integer.parseInt(url.queryParameter("limit"));
        List<JsonObject> found = new ArrayList<>();
        String[] types = {"STOP", "BIKE", "PARK"};
        try (Cursor c = network.db.rawQuery("SELECT _id, typeId, equipmentName, address, latitude, longitude, normalizedName FROM equipments WHERE typeId IN (0, 1, 2)", null)) {
            while (c.moveToNext()) {
                if (!Normalizer.normalize(c.getString(6)).contains(q) || q.isEmpty()) continue;
                JsonObject p = new JsonObject();
                p.addProperty("id", c.getLong(0));
                p.addProperty("name", c.getString(2));
                p.addProperty("address", c.getString(3));
                p.addProperty("latitude", c.getDouble(4));
                p.addProperty("longitude", c.getDouble(5));
                p.addProperty("type", types[c.getInt(1)]);
                p.addProperty("distance", Network.distance(lat, lng, c.getDouble(4), c.getDouble(5)));
                found.add(p);
            }
        }
        found.sort((a, b) -> Double.compare(a.get("distance").getAsDouble(), b.get("distance").getAsDouble()));
        JsonArray list = new JsonArray();
        for (JsonObject p : found.subList(0, Math.min(limit, found.size()))) { p.remove("distance"); list.add(p); }
        return list;
    }

    private static final class Normalizer {
        static String normalize(String s) {
            return java.text.Normalizer.normalize(s, java.text.Normalizer.Form.NFD).replaceAll("\\p{M}", "").toLowerCase(Locale.ROOT).trim();
        }
    }

    // ---------------------------------------------------------------- community, donations, version, users, feedback

    /** Score: 3 a posted alert, 2 a comment, 1 a like given, counted this month ("monthly") or ever. */
    private JsonObject leaderboard(String timeline, String token) {
        String since = "monthly".equals(timeline) ? new SimpleDateFormat("yyyy-MM", Locale.ENGLISH).format(new Date()) : "";
        Map<String, Integer> scores = new LinkedHashMap<>();
        for (String token2 : users.keySet()) scores.put(token2, 0);
        for (String id : alerts.keySet()) {
            String start = alerts.get(id).has("dateStart") ? alerts.get(id).get("dateStart").getAsString() : "";
            if (start.compareTo(since) >= 0) scores.computeIfPresent(alertAuthors.get(id), (k, v) -> v + 3);
            for (String liker : likes.get(id)) scores.computeIfPresent(liker, (k, v) -> v + 1);
            for (JsonObject c : comments.get(id)) {
                if (c.get("createdAt").getAsString().compareTo(since) >= 0) scores.computeIfPresent(c.get("token").getAsString(), (k, v) -> v + 2);
            }
        }
        List<Map.Entry<String, Integer>> ranked = new ArrayList<>(scores.entrySet());
        ranked.sort((a, b) -> b.getValue() - a.getValue());
        JsonArray rows = new JsonArray();
        JsonObject me = null;
        for (int i = 0; i < ranked.size(); i++) {
            JsonObject user = users.get(ranked.get(i).getKey());
            JsonObject row = new JsonObject();
            row.addProperty("rank", i + 1);
            row.add("userName", user.get("name"));
            row.add("avatar", user.get("avatar"));
            row.addProperty("score", ranked.get(i).getValue());
            row.addProperty("me", ranked.get(i).getKey().equals(token));
            row.addProperty("rowId", i + 1);
            rows.add(row);
            if (ranked.get(i).getKey().equals(token)) {
                me = new JsonObject();
                me.add("name", user.get("name")); me.add("avatar", user.get("avatar")); me.addProperty("score", ranked.get(i).getValue());
            }
        }
        JsonObject board = new JsonObject();
        board.add("me", me);
        board.add("rows", rows);
        return board;
    }

    private MockResponse putUser(String body, String token) {
        if (token == null) return error(401, "no user token");
        HttpUrl form = HttpUrl.get("http://form/?" + body);
        String name = form.queryParameter("name");
        if (name == null || name.trim().isEmpty()) return error(400, "a name is needed");
        JsonObject user = new JsonObject();
        user.addProperty("name", name.trim());
        user.addProperty("avatar", Integer.parseInt(String.valueOf(form.queryParameter("avatar"))));
        users.put(token, user);
        return new MockResponse().setResponseCode(204);
    }

    private MockResponse donate(JsonObject proof) {
        String sku = proof.has("sku") ? proof.get("sku").getAsString() : "";
        if (!sku.startsWith("donate.") && !sku.equals("android.test.purchased") || !proof.has("purchaseToken")) return error(400, "not a donation");
        JsonObject donation = new JsonObject();
        donation.addProperty("date", isoDate(new Date()));
        donation.addProperty("sku", sku);
        donation.add("displayName", proof.get("displayName"));
        donation.add("price", proof.get("price"));
        donations.add(donation);
        return json(donation);
    }

    /** The month's round: each donation's price (e.g. "€2.50") buys days at 1.50 a day from the 1st. */
    private JsonObject fundings() {
        Calendar start = Calendar.getInstance();
        start.setTime(Network.midnight(new Date()));
        start.set(Calendar.DAY_OF_MONTH, 1);
        double daily = 1.5, total = 0;
        for (JsonObject d : donations) {
            if (d.get("date").getAsString().compareTo(isoDate(start.getTime())) < 0 || !d.has("price") || d.get("price").isJsonNull()) continue;
            Matcher m = Pattern.compile("(\\d+)[.,]?(\\d*)").matcher(d.get("price").getAsString());
            if (m.find()) total += Double.parseDouble(m.group(1) + "." + (m.group(2).isEmpty() ? "0" : m.group(2)));
        }
        int days = (int) (total / daily);
        Calendar until = (Calendar) start.clone();
        until.add(Calendar.DAY_OF_MONTH, days);
        JsonObject f = new JsonObject();
        f.addProperty("fundingRatio", Math.min(1f, days / (float) start.getActualMaximum(Calendar.DAY_OF_MONTH)));
        f.addProperty("dailyFundingPrice", daily);
        f.addProperty("fundedUntilDate", isoDate(until.getTime()));
        f.addProperty("fundingRoundStartDate", isoDate(start.getTime()));
        return f;
    }

    /** Keeps the newest app version seen in the User-Agent ("garvotia-android/5.2.0.1010 (...)"). */
    private void noteVersion(String userAgent) {
        if (userAgent == null) return;
        Matcher m = Pattern.compile("garvotia-android/([\\d.]+)\\.(\\d+)").matcher(userAgent);
        if (m.find() && (latestVersion == null || Integer.parseInt(m.group(2)) > Integer.parseInt(latestVersion.split(" ")[1]))) {
            latestVersion = m.group(1) + " " + m.group(2);
        }
    }

    private MockResponse version() {
        if (latestVersion == null) return error(404, "no version known yet");
        JsonObject v = new JsonObject();
        v.addProperty("versionCode", Integer.parseInt(latestVersion.split(" ")[1]));
        v.addProperty("versionName", latestVersion.split(" ")[0]);
        return json(v);
    }

    /** The feedback messages received (their multipart bodies), oldest first. */
    public synchronized List<String> feedbacks() {
        return new ArrayList<>(feedbacks);
    }

    private MockResponse feedback(RecordedRequest request, String body) {
        String type = String.valueOf(request.getHeader("Content-Type"));
        if (!type.startsWith("multipart/") || !body.contains("name=\"body\"")) return error(400, "a multipart message with a body is needed");
        feedbacks.add(body);
        JsonObject o = new JsonObject();
        o.addProperty("received", feedbacks.size());
        o.addProperty("parts", body.split("Content-Disposition").length - 1);
        return json(o);
    }

    private MockResponse deleteUser(String token) {
        if (token == null) return error(401, "no user token");
        users.remove(token);
        for (String id : new ArrayList<>(alerts.keySet())) {
            if (token.equals(alertAuthors.get(id))) { alerts.remove(id); alertAuthors.remove(id); }
            else { likes.get(id).remove(token); comments.get(id).removeIf(c -> token.equals(c.get("token").getAsString())); }
        }
        return new MockResponse().setResponseCode(204);
    }

    // ---------------------------------------------------------------- databases

    /** Every database of the folder with its version and mode (from its metadata), size and download URL. */
    private JsonObject databaseList() {
        JsonArray list = new JsonArray();
        for (File f : databaseFiles()) {
            String[] meta = meta(f);
            JsonObject o = new JsonObject();
            o.addProperty("version", meta[0]);
            o.addProperty("mode", meta[1]);
            o.addProperty("url", url() + "/databases/" + f.getName());
            o.addProperty("size", f.length());
            list.add(o);
        }
        JsonObject o = new JsonObject();
        o.add("databases", list);
        return o;
    }

    private MockResponse download(String name) {
        File f = new File(databases, name);
        if (name.contains("/") || !f.isFile()) return error(404, "no database " + name);
        try {
            // Zipped, as the back-end serves its databases: the app unzips the first entry (DatabaseWorker).
            Buffer body = new Buffer();
            try (ZipOutputStream zip = new ZipOutputStream(body.outputStream())) {
                zip.putNextEntry(new ZipEntry(name));
                Files.copy(f.toPath(), zip);
            }
            return new MockResponse().setHeader("Content-Type", "application/zip").setBody(body);
        } catch (IOException e) {
            return error(500, e.getMessage());
        }
    }

    // ---------------------------------------------------------------- trip tracker

    private static int emitterId(HttpUrl url) {
        try { return Integer.parseInt(url.queryParameter("id")); } catch (RuntimeException e) { return 0; }
    }

    /** tracker?channel=route:direction&mode=emitter|receiver&id=: emitters' packets go to the channel's receivers. */
    private MockResponse tracker(HttpUrl url) {
        String channel = url.queryParameter("channel");
        String mode = url.queryParameter("mode");
        if (channel == null || !channel.contains(":") || !("emitter".equals(mode) || "receiver".equals(mode))) return error(400, "channel and mode are needed");
        Set<WebSocket> channelReceivers = receivers.computeIfAbsent(channel, k -> new CopyOnWriteArraySet<>());
        return new MockResponse().withWebSocketUpgrade(new WebSocketListener() {
            @Override public void onOpen(WebSocket webSocket, Response response) {
                if ("receiver".equals(mode)) channelReceivers.add(webSocket);
            }
            @Override public void onMessage(WebSocket webSocket, ByteString bytes) {
                if (!"emitter".equals(mode)) return;
                ByteString out = bytes;
                if (bytes.size() == 11 && bytes.getByte(0) == 0) {
                    // A location in (type 0, lat, lon, tag, accuracy) goes out (type 1, lat, lon, tag, emitter id).
                    java.nio.ByteBuffer b = java.nio.ByteBuffer.allocate(14).put((byte) 1).put(bytes.substring(1, 10).toByteArray());
                    out = ByteString.of(b.putInt(emitterId(url)).array());
                }
                for (WebSocket r : channelReceivers) r.send(out);
            }
            @Override public void onClosing(WebSocket webSocket, int code, String reason) {
                channelReceivers.remove(webSocket);
                if ("emitter".equals(mode)) for (WebSocket r : channelReceivers) r.send(ByteString.of(java.nio.ByteBuffer.allocate(5).put((byte) 2).putInt(emitterId(url)).array()));
                webSocket.close(1000, null);
            }
            @Override public void onFailure(WebSocket webSocket, Throwable t, Response response) {
                channelReceivers.remove(webSocket);
            }
        });
    }
}
