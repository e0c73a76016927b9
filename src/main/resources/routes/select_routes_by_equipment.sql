-- RoutesDatabaseGateway.getRoutesByEquipment (the old data/gateway/database/RoutesDatabaseGateway.java,
-- which stands for the absent routes.data.database.RoutesDatabaseGateway): the routes that serve a
-- stop area. Parameters: @equipmentId.
-- Columns: the routesView columns (RoutesTable.PROJECTION order, then agencyCode).
SELECT v._id, v.type, v.routeCode, v.letter, v.decoration, v.backColor, v.frontColor,
       v.darkColor, v.lightColor, v.headsignFrom, v.headsignTo, v.orderWeight, v.description,
       v.agencyId, v.agencyCode
FROM routesView v
WHERE v._id IN (
    SELECT d.routeId
    FROM directions d
    JOIN directionStops ds ON ds.directionId = d._id
    JOIN stops s ON s._id = ds.stopId
    WHERE s.equipmentId = @equipmentId
)
ORDER BY v.type, v.orderWeight, v.routeCode;
