/*
 * Turns an Android Uri into a LatLngExt location inside an RxJava Single, and fails with
 * IllegalStateException when the scheme is missing or nothing can be parsed. A geo URI is matched
 * against one regex on its raw string. If that fails, it falls back to a coordinate pair or a q=
 * address. An http or https URI is read from its q parameter or from a maps/place path, and a
 * goo.gl link is first expanded through the URL shortener gateway. Coordinate pairs share one
 * regex, and an empty or exactly "0" component counts as missing.
 */
package net.garvotia.controller;

import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gms.maps.model.LatLng;

import io.reactivex.Single;
import io.reactivex.functions.Function;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.garvotia.data.gateway.cloud.GoogleUrlShortenerCloudGateway;
import net.garvotia.data.model.LatLngExt;
import net.garvotia.utils.LogUtil;

public class MapRouterController {

    private static final String TAG = LogUtil.makeLogTag(MapRouterController.class);

    /**
     * The work runs on the thread that subscribes. The goo.gl path blocks that thread on a gateway
     * call until it returns.
     */
    public Single<LatLngExt> parseUri(final Uri uri) {
        return Single.just(uri).map(new Function<Uri, LatLngExt>() {
            @Override
            public LatLngExt apply(Uri uri) throws Exception {
                final LatLngExt result;
                final String scheme = uri.getScheme();
                if (scheme == null) {
                    throw new IllegalStateException(String.format("Unknown uri : %s", uri.toString()));
                }

                // The scheme is compared case-sensitively, so a scheme such as "HTTP" falls to the
                // default branch and ends in the error below.
                switch (scheme) {
                    case "geo":
                        result = routeGeoScheme(uri);
                        break;
                    case "http":
                    case "https":
                        result = resolveHttpScheme(uri);
                        break;
                    default:
                        result = null;
                }
                // Each resolver reports failure as null, and this check turns it into an error, so
                // subscribers never receive null.
                if (result == null) {
                    throw new IllegalStateException(String.format("Can't parse uri : %s", uri.toString()));
                }
                return result;
            }
        });
    }

    private LatLngExt resolveHttpScheme(Uri uri) {
        final LatLngExt result;
        // Only the exact host "goo.gl" is expanded. Every other host, subdomains included, is
        // parsed as a regular URL.
        if ("goo.gl".equals(uri.getHost())) {
            result = resolveShortUrl(uri);
        } else {
            result = resolveRegularUrl(uri);
        }
        return result;
    }

    private LatLngExt resolveShortUrl(Uri uri) {
        final LatLngExt result;

        // blockingGet rethrows a gateway error, which leaves apply and reaches the subscriber as
        // the Single's error.
        String longUrl = new GoogleUrlShortenerCloudGateway().longUrl(uri.toString()).blockingGet();
        if (TextUtils.isEmpty(longUrl)) {
            Log.w(TAG, "No long url found.");
            result = null;
        } else {
            // The expanded URL goes straight to resolveRegularUrl, so a link is expanded at most
            // once.
            result = resolveRegularUrl(Uri.parse(longUrl));
        }

        return result;
    }

    private LatLngExt resolveRegularUrl(Uri uri) {
        final LatLngExt result;

        final Set<String> queries = uri.getQueryParameterNames();
        // A q parameter wins over the path, even when the path is a maps/place path.
        if(queries.contains("q")) {
            final String query = uri.getQueryParameter("q");
            result = resolveQuery(query);
        }
        else {
            final List<String> segments = uri.getPathSegments();
            // For a path such as /maps/place/Some+Place/@47.21,-1.55,15z, the address is "Some
            // Place" after decoding. The fourth segment yields 47.21,-1.55, because find skips the
            // "@". setLatLng receives null when no pair is found.
            if ("maps".equals(segments.get(0)) && "place".equals(segments.get(1))) {
                final String address = urldecode(segments.get(2));
                final LatLng latLng = extractLatLng(segments.get(3));

                result = new LatLngExt()
                        .setAddress(address)
                        .setLabel(address)
                        .setLatLng(latLng);
            } else {
                result = null;
            }
        }

        return result;
    }

    /**
     * If UTF-8 decoding is unavailable, the input is returned unchanged. Otherwise "+" becomes a
     * space and %XX escapes are decoded.
     */
    private String urldecode(final String address) {
        final String result;
        try {
            result = URLDecoder.decode(address, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            Log.e(TAG, e.getMessage(), e);
            return address;
        }
        return result;
    }

    private LatLngExt resolveQuery(final String query) {
        LatLngExt latLngExt;
        // The whole query must match. For example, "47.2,-1.5" gives latitude 47.2 and longitude
        // -1.5 with the query as label, while "Town Hall" fails the match and becomes an
        // address-only result. The pattern also accepts forms like "," or "1.2.3,4", and their
        // NumberFormatException yields null.
        final Pattern pattern = Pattern.compile("(-?[0-9\\.]*),(-?[0-9\\.]*)", 0);
        final Matcher matcher = pattern.matcher(query);
        if (matcher.matches()) {
            final String latStr = matcher.group(1);
            final String lngStr = matcher.group(2);
            try {
                final double latitude = Double.parseDouble(latStr);
                final double longitude = Double.parseDouble(lngStr);
                latLngExt = new LatLngExt()
                        .setLabel(query)
                        .setLatLng(latitude, longitude);
            } catch (NumberFormatException e) {
                Log.e(TAG, e.getMessage(), e);
                latLngExt = null;
            }
        }
        else {
            latLngExt = new LatLngExt()
                    .setLabel(query)
                    .setAddress(query);
        }

        return latLngExt;
    }

    private LatLngExt routeGeoScheme(final Uri uri) {
        final String rawUri = uri.toString();
        LatLngExt result;
        // Given geo:0,0?q=47.2,-1.5(Home), groups 1 to 4 are "0", "0", "47.2" and "-1.5", and
        // group 5 is "Home". A "0" in the first pair is then replaced by the q pair. The label
        // comes from the raw string undecoded and is null when absent.
        final Pattern pattern = Pattern.compile("geo:(-?[0-9\\.]*),(-?[0-9\\.]*)(?:\\?q=(-?[0-9\\.]*),(-?[0-9\\.]*)(?:\\((.*)\\))?)?", 0);
        final Matcher matcher = pattern.matcher(rawUri);
        if (matcher.matches()) {
            final String lat1Str = matcher.group(1);
            final String lng1Str = matcher.group(2);
            final String lat2Str = matcher.group(3);
            final String lng2Str = matcher.group(4);
            final String label = matcher.group(5);
            try {
                // firstNonEmpty keeps the first pair unless it is empty or "0". So geo:47.2,-1.5
                // uses 47.2,-1.5 even though groups 3 and 4 are null.
                final double latitude = Double.parseDouble(firstNonEmpty(lat1Str, lat2Str));
                final double longitude = Double.parseDouble(firstNonEmpty(lng1Str, lng2Str));
                result = new LatLngExt()
                        .setLabel(label)
                        .setLatLng(latitude, longitude);
            } catch (NumberFormatException e) {
                Log.e(TAG, e.getMessage(), e);
                result = null;
            }
        } else {
            // Coordinates followed by other parameters, such as geo:47.2,-1.5?z=15, keep their
            // position. Otherwise used for non-coordinate forms such as geo:0,0?q=some+address.
            // A leading "q=" is stripped and the rest decoded as the address.
            final String query = uri.getQuery();
            final LatLng latLng = query == null || query.startsWith("q=")
                    ? null : extractLatLng(uri.getSchemeSpecificPart());
            // A position read this way carries no label or address.
            if (latLng != null) {
                result = new LatLngExt()
                        .setLatLng(latLng);
            } else if (!TextUtils.isEmpty(query)) {
                // An empty query reaches the final branch and gives null, which parseUri turns
                // into an error.
                final String geoQuery = query.startsWith("q=") ? query.substring(2) : query;
                final String address = urldecode(geoQuery);
                result = new LatLngExt()
                        .setLabel(address)
                        .setAddress(address);
            } else {
                result = null;
            }
        }

        return result;
    }

    /**
     * Only the first value is checked. The second is returned as is, whether empty or null.
     */
    private static String firstNonEmpty(final String first, final String second) {
        if (isValidCoordinate(first)) {
            return first;
        }
        return second;
    }

    /**
     * Only the exact string "0" is treated as missing, so "0.0" or "-0" still count as values.
     */
    private static boolean isValidCoordinate(final String str) {
        return !TextUtils.isEmpty(str) && !"0".equals(str);
    }

    /**
     * find takes the first pair anywhere in the string, so text before or after it is ignored. If
     * either component is missing, no LatLng is built.
     */
    private LatLng extractLatLng(String coordinates) {
        LatLng result;
        final Pattern pattern = Pattern.compile("(-?[0-9\\.]*),(-?[0-9\\.]*)", 0);
        final Matcher matcher = pattern.matcher(coordinates);
        if (matcher.find()) {
            final String latStr = matcher.group(1);
            final String lngStr = matcher.group(2);
            if (isValidCoordinate(latStr) && isValidCoordinate(lngStr)) {
                try {
                    final double latitude = Double.parseDouble(latStr);
                    final double longitude = Double.parseDouble(lngStr);
                    result = new LatLng(latitude, longitude);
                } catch (NumberFormatException e) {
                    Log.e(TAG, e.getMessage(), e);
                    result = null;
                }
            } else {
                result = null;
            }
        } else {
            result = null;
        }

        return result;
    }

}
