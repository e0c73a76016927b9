/*
 * Represents a Route in JSON by its code alone: serialization writes the code string, and
 * deserialization reads that string back and resolves it to a Route through a database gateway.
 */
package net.garvotia.data.cloud.adapter;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

import net.garvotia.routes.data.database.RoutesDatabaseGateway;
import net.garvotia.routes.data.model.Route;

/**
 * Adapter pour résoudre les objets {@link Route} référencés par leur code métier.
 */
@Deprecated
public class RouteJsonAdapter implements JsonDeserializer<Route>, JsonSerializer<Route> {

    private RoutesDatabaseGateway mRoutesDatabaseGateway;

    @Override
    public Route deserialize(final JsonElement json, final Type typeOfT, final JsonDeserializationContext context) throws JsonParseException {

        // The gateway is created on the first deserialization and then reused by this adapter
        // instance for every later one.
        if (mRoutesDatabaseGateway == null) {
            mRoutesDatabaseGateway = new RoutesDatabaseGateway();
        }

        final String routeCode = json.getAsString();

        return mRoutesDatabaseGateway.getRouteAsync(routeCode);
    }

    @Override
    public JsonElement serialize(final Route src, final Type typeOfSrc, final JsonSerializationContext context) {
        // Only the code is written, so reading depends on the database lookup to restore every
        // other Route field.
        return new JsonPrimitive(src.getCode());
    }

}
